/*
 * Hides the soft keyboard whenever the comment dialog's layout is touched, using the token of the
 * dialog's decor view window.
 */
package com.oblafen;

import android.app.Dialog;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

class HideKeyboardTouchListener implements View.OnTouchListener
{
    final CommentDialogClickListener opener;
    final Dialog dialog;

    HideKeyboardTouchListener(CommentDialogClickListener opener, Dialog dialog)
    {
        this.opener = opener;
        this.dialog = dialog;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        InputMethodManager imm = (InputMethodManager) dialog.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(dialog.getWindow().getDecorView().getWindowToken(), 0);
        // Returning false leaves the touch unconsumed, so the views still get their normal
        // handling.
        return false;
    }
}
