/*
 * Opens the comment-posting dialog for the camera shown in a CameraDialog. It first refuses a
 * camera with no id. It then builds a new Dialog and stores it on the owner. It prefills the name
 * and email fields from saved settings and hides them when a token is saved. Last, it wires the
 * cancel, submit, rating and keyboard-hiding listeners, each given this listener and the new
 * dialog.
 */
package com.oblafen;

import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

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

        final Dialog commentDialog = new Dialog(v.getContext());
        // The owner's commentDialog field is replaced on every click, so it points at the latest
        // dialog this listener opened.
        owner.commentDialog = commentDialog;

        commentDialog.setContentView(R.layout.dialog_comment);
        commentDialog.setTitle(R.string.post_comment);
        commentDialog.setCancelable(true);

        EditText editText = (EditText) commentDialog.findViewById(R.id.dialog_com_text);
        if (editText != null)
        {
            // Wrapping instead of horizontal scrolling lets a long comment grow downward, up to 20
            // lines.
            editText.setHorizontallyScrolling(false);
            editText.setMaxLines(20);
        }

        EditText editAuthor = (EditText) commentDialog.findViewById(R.id.dialog_com_author);
        EditText editAuthorEmail = (EditText) commentDialog.findViewById(R.id.dialog_com_author_email);
        if (editAuthor != null && RadarApplication.settings.getAuthor() != null)
            editAuthor.setText(RadarApplication.settings.getAuthor());

        if (editAuthorEmail != null && RadarApplication.settings.getAuthorEmail() != null)
            editAuthorEmail.setText(RadarApplication.settings.getAuthorEmail());

        // An empty token counts as none. A non-empty token hides the name and email fields, but
        // they keep the values prefilled from settings. SubmitCommentListener still reads them, so
        // its empty-name check then depends on the saved author.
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

        Button btnCancel = (Button) commentDialog.findViewById(R.id.dialog_com_btn_cancel);
        btnCancel.setOnClickListener(new CancelCommentListener(this, commentDialog));

        Button btnOk = (Button) commentDialog.findViewById(R.id.dialog_com_btn_ok);
        btnOk.setOnClickListener(new SubmitCommentListener(this, commentDialog));
        // The rating and label lookups below run after show; they work because setContentView
        // already ran.
        commentDialog.show();

        RatingBar ratingBar = (RatingBar) commentDialog.findViewById(R.id.dialog_com_rating);
        ratingBar.setOnRatingBarChangeListener(new RatingChangeListener(this, commentDialog));

        // The label starts as the title prefix plus the zero-rating text, the same text
        // RatingChangeListener shows for a rating below 1.
        TextView textView = (TextView) commentDialog.findViewById(R.id.dialog_com_rating_str);
        textView.setText(owner.getOwnerActivity().getString(R.string.camera_rating_title_) +
                commentDialog.getContext().getString(R.string.camera_rating_0));

        LinearLayout linearLayout = (LinearLayout) commentDialog.findViewById(R.id.dialog_com_lin);
        if (linearLayout != null)
        {
            // Touches on the dialog's background layout hide the soft keyboard.
            linearLayout.setOnTouchListener(new HideKeyboardTouchListener(this, commentDialog));
        }
    }
}
