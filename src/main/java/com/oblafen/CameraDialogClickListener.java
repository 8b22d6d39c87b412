/*
 * Handles a tap in a list dialog opened for one map point. Position 0 starts a new camera frame.
 * Positions 1 and 4 file a report at the point. Positions 2 and 3 open a second list that asks for
 * the allowed speed. The constructor stores the activity, view, point and context so that the
 * callback can use them after the dialog closes.
 */
package com.oblafen;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Toast;

import org.osmdroid.util.GeoPoint;

class CameraDialogClickListener
    implements android.content.DialogInterface.OnClickListener
{
    /**
     * The activity whose new-radar and publish methods each branch calls.
     */
    final MainActivity activity;
    final View view;
    /**
     * The map point that branches 1 and 4 store with their report.
     */
    final GeoPoint point;
    final Context context;


    CameraDialogClickListener(MainActivity mainactivity, View view, GeoPoint point, Context context)
    {
        activity = mainactivity;
        this.view = view;
        this.point = point;
        this.context = context;
    }

    @Override
    public void onClick(DialogInterface dialoginterface, int i)
    {
        // i is the zero-based position of the tapped item, and any position outside 0 to 4 does
        // nothing.
        switch (i) {
            default:
                break;

            case 0:
                activity.onClickNewRadarCameraFrame(view);
                break;

            case 1:
                // Positions 1 and 4 post a report at point, close the new-radar view, then restart
                // the publish task.
                MainActivity.postErrorStore.insertNoGaiError(point, "");

                activity.getTracker().send((new com.google.android.gms.analytics.HitBuilders.EventBuilder()).setCategory("Action").setAction("PostNoGAI").build());

                Toast.makeText(context, R.string.post_camera_dialog_thanks, Toast.LENGTH_LONG).show();
                activity.onClickNewRadarCancel(view);

                activity.startPublishTask();
                break;

            case 2:
            case 3:
                // Positions 2 and 3 run the same flow: a second list offers speeds from 40 to 130
                // and ends with a cancel entry at index 10.
                AlertDialog.Builder builder = new android.app.AlertDialog.Builder(context);
                builder.setTitle("Укажите разрешённую скорость:");

                CharSequence speeds[] = {
                        "40", "50", "60", "70", "80", "90", "100", "110", "120", "130",
                        "Отмена"
                };

                // The listener gets this object, and with it the stored point, view and activity,
                // together with the same label array that the list shows.
                builder.setItems(speeds, new SpeedChoiceListener(this, speeds));


                android.app.AlertDialog alertdialog = builder.create();
                alertdialog.show();
                break;

            case 4:
                // Same steps as position 1, except that the point is stored through
                // insertManyCameras and a different analytics action is sent.
                MainActivity.postErrorStore.insertManyCameras(point, "");

                activity.getTracker().send((new com.google.android.gms.analytics.HitBuilders.EventBuilder()).setCategory("Action").setAction("PostMANYCAMERAS").build());

                Toast.makeText(context, R.string.post_camera_dialog_thanks, Toast.LENGTH_LONG).show();
                activity.onClickNewRadarCancel(view);

                activity.startPublishTask();
                break;
        }


    }
}
