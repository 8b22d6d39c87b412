/*
 * Submit handler for the comment dialog. It requires a non-empty author and comment, then passes
 * the fields to the owner's submitComment. It shows a toast with the outcome, dismisses the dialog
 * and sends an analytics event.
 */
package com.oblafen;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.Toast;

class SubmitCommentListener implements View.OnClickListener
{
    final CommentDialogClickListener opener;
    final Dialog dialog;

    SubmitCommentListener(CommentDialogClickListener opener, Dialog dialog)
    {
        this.opener = opener;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v)
    {
        EditText editAuthor = (EditText) dialog.findViewById(R.id.dialog_com_author);
        EditText editAuthorEmail = (EditText) dialog.findViewById(R.id.dialog_com_author_email);
        EditText editText = (EditText) dialog.findViewById(R.id.dialog_com_text);
        RatingBar ratingBar = (RatingBar) dialog.findViewById(R.id.dialog_com_rating);

        String author = editAuthor.getText() == null ? null : editAuthor.getText().toString();
        String comment = editText.getText() == null ? null : editText.getText().toString();

        // An empty field stops the submit with a toast, moves focus to that field and leaves the
        // dialog open. The author is checked before the comment.
        if (author == null || author.length() == 0)
        {
            Toast toast = Toast.makeText(v.getContext(), v.getContext().getString(R.string.cameraactivity_enter_name), Toast.LENGTH_SHORT);
            toast.show();
            editAuthor.requestFocus();
            return;
        }
        if (comment == null || comment.length() == 0)
        {
            Toast toast = Toast.makeText(v.getContext(), v.getContext().getString(R.string.cameraactivity_enter_comment), Toast.LENGTH_SHORT);
            toast.show();
            editText.requestFocus();
            return;
        }

        // The stars are doubled into the mark, e.g. 3.5 stars gives 7.0, the inverse of the
        // halving MarkerInfoAdapter uses for its star label.
        boolean res = opener.owner.submitComment(editAuthor.getText().toString(), editAuthorEmail.getText().toString(),
                editText.getText().toString(), ratingBar.getRating() * 2, opener.owner.getContext().getApplicationContext());

        if (res)
        {
            Toast toast = Toast.makeText(v.getContext(), v.getContext().getString(R.string.cameraactivity_comment_stored), Toast.LENGTH_SHORT);
            toast.show();
        } else
        {
            Toast toast = Toast.makeText(v.getContext(), v.getContext().getString(R.string.cameraactivity_comment_store_error), Toast.LENGTH_SHORT);
            toast.show();
        }

        // The dialog closes and the event is sent whether submitComment returned true or false.
        dialog.dismiss();
        opener.owner.tracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder()
                .setCategory("Action")
                .setAction("PostCameraReplyOk")
                .build());
    }
}
