/*
 * Shows one camera as a card: type, title, road, speed limit, rating, reply count, author and the
 * comments held for it. The constructor sets the layout and the data sources, and onCreate fills
 * the card from the static currentCamera and wires the close, add-comment and load buttons.
 * loadComments starts LoadCommentsTask, which receives this dialog and a PendingCameraCallback.
 * submitComment stores a new comment through CommDatasource and rebuilds the card, so a fresh
 * comment shows before it is posted.
 */
package com.oblafen;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.Tracker;
import com.oblafen.tasks.LoadCommentsTask;

/**
 * Camera card: details of currentCamera, its local and server comments, the load button and the
 * add-comment form.
 */
public class CameraDialog extends Dialog {

    /**
     * The camera the card shows; set by Tab1Fragment.showCameraDialog before the card is built.
     */
    public static RadarCamera currentCamera = null;

    /**
     * The comment form now open (set by CommentDialogClickListener).
     */
    Dialog commentDialog = null;

    /**
     * Taken from the application object when the dialog is built.
     */
    Tracker tracker;

    CameraDao cameraDao;
    CommDatasource commDatasource;
    PostErrorDao postErrorDao;
    TrackDatasource trackDatasource;

    public CameraDialog(Context context, Activity activity, CameraDao cameraDao, CommDatasource commDatasource,
                        PostErrorDao postErrorDao, TrackDatasource trackDatasource) {
        super(context);
        // The layout is set in the constructor, so findViewById already works when onCreate runs.
        setContentView(R.layout.dialog_camera);
        if (activity != null)
            setOwnerActivity(activity);
        this.cameraDao = cameraDao;
        this.commDatasource = commDatasource;
        this.postErrorDao = postErrorDao;
        this.trackDatasource = trackDatasource;
        tracker = ((RadarApplication) context.getApplicationContext()).getTracker();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The card is filled before the buttons are wired, from whatever camera is current at that
        // moment.
        bindCameraView(this);

        Button btnClose = (Button) findViewById(R.id.w_camera_btn_close);
        btnClose.setOnClickListener(new CloseCameraDialogListener(this, this));

        Button btnComment = (Button) findViewById(R.id.w_camera_btn_addcomment);
        btnComment.setOnClickListener(new CommentDialogClickListener(this));

        Button btnLoadComments = (Button) findViewById(R.id.w_camera_btn_loadcomments);
        btnLoadComments.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadComments();
            }
        });

        // Auto-load runs after the buttons are wired, so its task finds the same views a manual
        // load would.
        if (RadarApplication.settings.isAutoLoadComments())
            loadComments();
    }

    /**
     * Shows the loading row and starts LoadCommentsTask; the task hides the row and shows the
     * button again on an error.
     */
    void loadComments() {
        LinearLayout layWeb = (LinearLayout) findViewById(R.id.w_camera_lay_web);
        layWeb.setVisibility(View.VISIBLE);
        Button btnLoadComments = (Button) findViewById(R.id.w_camera_btn_loadcomments);
        // Hiding the button while the row shows keeps the user from starting a second load.
        btnLoadComments.setVisibility(View.GONE);

        LoadCommentsTask task = new LoadCommentsTask(getContext(), currentCamera, cameraDao, commDatasource,
                postErrorDao, trackDatasource, this, new PendingCameraCallback(this, this));
        // Kept in a static field of MainActivity.
        MainActivity.commentsTask = task;
        task.execute();
    }

    /**
     * Stores the comment unsent (no msg_id) under the camera's server id; RadarApi.publishComments
     * posts it later. A camera without a server id takes no comments.
     */
    public boolean submitComment(String author, String email, String text, float mark, Context context) {
        // Both a null and a zero server id are refused with a toast and false, before anything is
        // stored.
        if (currentCamera.getCameraId() == null || currentCamera.getCameraId() == 0) {
            Toast.makeText(context, R.string.object_no_published_to_website, Toast.LENGTH_SHORT).show();
            return false;
        }
        boolean stored = false;
        try {
            Comment msg = commDatasource.save(new Comment(currentCamera.getCameraId(), author, email, text, mark));
            // A saved row has a positive id, so an id of 0 or less counts as not stored.
            stored = msg.getId() > 0;
        } catch (Exception e) {
            // A failed save leaves stored false, so the caller gets false and the card is not
            // rebuilt.
            e.printStackTrace();
        }
        if (stored)
            bindCameraView(this);
        return stored;
    }

    /**
     * Fills the card from currentCamera and the comments held for it; unsent comments are marked
     * by CommDatasource.buildHtml.
     */
    public static void bindCameraView(CameraDialog dialog) {
        // Reads the static once and does nothing when no camera is set.
        RadarCamera camera = currentCamera;
        if (camera == null)
            return;

        TextView tview = (TextView) dialog.findViewById(R.id.w_camera_type);
        String s = RadarApi.cameraTypeName(camera.getType());
        // A type without a name shows as an empty text.
        tview.setText(s != null ? s : "");

        tview = (TextView) dialog.findViewById(R.id.w_camera_title);
        tview.setText(camera.getTitle() != null ? camera.getTitle() : "");

        tview = (TextView) dialog.findViewById(R.id.w_camera_road);
        // The road text is parsed as HTML before it is shown.
        tview.setText(camera.getRoad() != null ? Html.fromHtml(camera.getRoad()) : "");

        tview = (TextView) dialog.findViewById(R.id.w_camera_speed);
        // A limit of 0 or less hides the speed row instead of showing zero.
        if (camera.getSpeedLimit() > 0) {
            tview.setText(dialog.getContext().getString(R.string.max_speed_alloved) + ": " + camera.getSpeedLimit());
            tview.setVisibility(View.VISIBLE);
        } else {
            tview.setVisibility(View.GONE);
        }

        // The mark is 0..10, the bar shows 5 stars.
        RatingBar bar = (RatingBar) dialog.findViewById(R.id.w_camera_rating);
        // For example, a mark of 7 gives 3.5 stars.
        bar.setRating((float) (camera.getMark() / 2.0));

        tview = (TextView) dialog.findViewById(R.id.w_camera_replies);
        tview.setText(dialog.getContext().getString(R.string.replies) + ": " + camera.getCount());

        tview = (TextView) dialog.findViewById(R.id.w_camera_author);
        tview.setText(camera.getAuthor() != null ? camera.getAuthor() : "");

        // Comments are looked up only by server id, and only when the dialog was given a
        // CommDatasource.
        if (camera.getCameraId() != null && dialog.commDatasource != null) {
            String comments = dialog.commDatasource.buildHtml(camera.getCameraId());
            // Without held comments the text is left as it is (empty, or the task's message).
            if (comments != null) {
                tview = (TextView) dialog.findViewById(R.id.w_camera_all_comments);
                tview.setText(Html.fromHtml(comments));
            }
        }
    }
}
