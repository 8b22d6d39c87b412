/*
 * Animator callback that makes an ImageView invisible once its animation ends.
 */
package com.oblafen;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;
import android.widget.ImageView;

class HideViewListener extends AnimatorListenerAdapter
{
    final Tab1Fragment fragment;
    final ImageView view;

    HideViewListener(Tab1Fragment fragment, ImageView view)
    {
        super();
        this.fragment = fragment;
        this.view = view;
    }
    @Override
    public void onAnimationEnd(Animator base)
    {
        super.onAnimationEnd(base);
        // INVISIBLE, unlike GONE, keeps the view's space in the layout, so nearby views do not
        // shift.
        view.setVisibility(View.INVISIBLE);
    }
}
