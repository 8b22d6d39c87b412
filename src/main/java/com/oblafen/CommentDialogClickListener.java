package com.oblafen;

import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Opens the comment form for CameraDialog.currentCamera.
 */
class CommentDialogClickListener implements View.OnClickListener
{
    final CameraDialog owner;

    CommentDialogClickListener(CameraDialog owner)
    {
        this.owner = owner;
    }

    @Override
    public void onClick(View v)
    {
        // Comments need a published camera: a null or zero camera id stops here with a toast. A
        // null current camera passes through.
        if (CameraDialog.currentCamera != null && (CameraDialog.currentCamera.getCameraId() == null ||
                CameraDialog.currentCamera.getCameraId() == 0))
        {
            Toast toast = Toast.makeText(v.getContext(), R.string.object_no_published_to_website, Toast.LENGTH_SHORT);
            toast.show();
            return;
        }

        final Dialog loadingDialog = new Dialog(v.getContext());
        // Kept on the owner so it refers to the form now open.
        owner.loadingDialog = loadingDialog;

        loadingDialog.setContentView(R.layout.dialog_comment);
        loadingDialog.setTitle(R.string.post_comment);
        loadingDialog.setCancelable(true);

        EditText editText = (EditText) loadingDialog.findViewById(R.id.dialog_com_text);
        if (editText != null)
        {
            // Text wraps instead of scrolling sideways, with at most 20 visible lines.
            editText.setHorizontallyScrolling(false);
            editText.setMaxLines(20);
        }

        EditText editAuthor = (EditText) loadingDialog.findViewById(R.id.dialog_com_author);
        EditText editAuthorEmail = (EditText) loadingDialog.findViewById(R.id.dialog_com_author_email);
        // Saved name and email are filled in only when stored values exist.
        if (editAuthor != null && RadarApplication.settings.getAuthor() != null)
            editAuthor.setText(RadarApplication.settings.getAuthor());

        if (editAuthorEmail != null && RadarApplication.settings.getAuthorEmail() != null)
            editAuthorEmail.setText(RadarApplication.settings.getAuthorEmail());

        // A non-empty session key hides the name and email fields, but SubmitCommentListener still
        // reads and checks them.
        if (RadarApplication.settings.getToken() != null
                && RadarApplication.settings.getToken().length() > 0)
        {
            editAuthor.setVisibility(View.GONE);
            editAuthorEmail.setVisibility(View.GONE);
        } else
        {
            editAuthor.setVisibility(View.VISIBLE);
            editAuthorEmail.setVisibility(View.VISIBLE);
        }

        Button btnCancel = (Button) loadingDialog.findViewById(R.id.dialog_com_btn_cancel);
        btnCancel.setOnClickListener(new CancelCommentListener(this, loadingDialog));

        Button btnOk = (Button) loadingDialog.findViewById(R.id.dialog_com_btn_ok);
        btnOk.setOnClickListener(new SubmitCommentListener(this, loadingDialog));
        loadingDialog.show();

        RatingBar ratingBar = (RatingBar) loadingDialog.findViewById(R.id.dialog_com_rating);
        ratingBar.setOnRatingBarChangeListener(new RatingChangeListener(this, loadingDialog));

        TextView textView = (TextView) loadingDialog.findViewById(R.id.dialog_com_rating_str);
        // Starts with the rating-0 caption until RatingChangeListener replaces it.
        textView.setText(owner.getOwnerActivity().getString(R.string.camera_rating_title_) +
                loadingDialog.getContext().getString(R.string.camera_rating_0));

        LinearLayout linearLayout = (LinearLayout) loadingDialog.findViewById(R.id.dialog_com_lin);
        if (linearLayout != null)
        {
            // Touching the background hides the soft keyboard.
            linearLayout.setOnTouchListener(new HideKeyboardTouchListener(this, loadingDialog));
        }
    }
}
