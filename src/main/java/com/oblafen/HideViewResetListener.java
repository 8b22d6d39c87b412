/*
 * Animator callback that hides an ImageView when its animation ends. It also clears the fragment's
 * settingsVisible flag, so the flag changes only after the animation has finished.
 */
package com.oblafen;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;
import android.widget.ImageView;

class HideViewResetListener extends AnimatorListenerAdapter
{
    final Tab1Fragment fragment;
    final ImageView view;

    HideViewResetListener(Tab1Fragment fragment, ImageView view)
    {
        super();
        this.fragment = fragment;
        this.view = view;
    }
    @Override
    public void onAnimationEnd(Animator base)
    {
        super.onAnimationEnd(base);
        view.setVisibility(View.INVISIBLE);
        fragment.settingsVisible = false;

    }
}
