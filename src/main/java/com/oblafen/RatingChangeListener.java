/*
 * Updates the comment dialog's rating label on every rating bar change. The label shows the title
 * prefix followed by a text for the number of whole stars.
 */
package com.oblafen;

import android.app.Dialog;
import android.widget.RatingBar;
import android.widget.TextView;

class RatingChangeListener implements RatingBar.OnRatingBarChangeListener
{
    final CommentDialogClickListener opener;
    final Dialog dialog;

    RatingChangeListener(CommentDialogClickListener opener, Dialog dialog)
    {
        this.opener = opener;
        this.dialog = dialog;
    }

    @Override
    public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser)
    {
        TextView textView = (TextView) dialog.findViewById(R.id.dialog_com_rating_str);
        // The rating is truncated to whole stars, e.g. 3.5 gives 3. Any value outside 1 to 5,
        // including 0, keeps the zero-rating text.
        int val = (int) rating;
        String s = dialog.getContext().getString(R.string.camera_rating_0);

        if (val == 5)
            s = dialog.getContext().getString(R.string.camera_rating_5);
        else if (val == 4)
            s = dialog.getContext().getString(R.string.camera_rating_4);
        else if (val == 3)
            s = dialog.getContext().getString(R.string.camera_rating_3);
        else if (val == 2)
            s = dialog.getContext().getString(R.string.camera_rating_2);
        else if (val == 1)
            s = dialog.getContext().getString(R.string.camera_rating_1);

        // The prefix comes from the owner's activity, while the rating text comes from the
        // dialog's context.
        textView.setText(opener.owner.getOwnerActivity().getString(R.string.camera_rating_title_) + s);
    }
}
