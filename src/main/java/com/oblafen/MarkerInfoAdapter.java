/*
 * Fills an osmdroid info window for a camera marker. When a bubble opens, the fragment maps the
 * marker to its RadarCamera. bindCamera then writes that camera's speed limit badge, rating bar,
 * star label, red title, road text and author line into the window view. The bubble layout gets a
 * click listener that opens the camera dialog. Each view lookup is null-checked, so a layout
 * missing one of these ids just skips that part.
 */
package com.oblafen;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.Html;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.infowindow.MarkerInfoWindow;

class MarkerInfoAdapter extends MarkerInfoWindow
{
    final Tab1Fragment fragment;

    MarkerInfoAdapter(Tab1Fragment fragment, int resId, MapView view)
    {
        super(resId, view);
        this.fragment = fragment;
    }

    /**
     * Writes one non-null camera into the inherited mView.
     */
    private void bindCamera(RadarCamera camera)
    {
        ImageView badge = (ImageView) mView.findViewById(R.id.info_badge);
        if (badge != null)
        {
            // A positive limit is drawn as its digits over the speedlimitwindow drawable, e.g. 60
            // gives a "60" badge. A limit of zero or less hides the badge but keeps its space.
            if (camera.getSpeedLimit() > 0)
            {
                Bitmap bmp = MainActivity.createLabelBitmap(fragment.findActivity(fragment.getContext()).getApplicationContext(),
                        R.drawable.speedlimitwindow, String.valueOf(camera.getSpeedLimit()), 20);
                badge.setImageBitmap(bmp);
                badge.setVisibility(View.VISIBLE);
            } else
            {
                badge.setVisibility(View.INVISIBLE);
            }
        }

        RatingBar bar = (RatingBar) mView.findViewById(R.id.info_ratingBar);
        if (bar != null)
        {
            // The mark is truncated to int for the bar's progress, e.g. 7.9 gives 7.
            bar.setProgress((int) camera.getMark());
        }

        ImageView imgRating = (ImageView) mView.findViewById(R.id.info_rating);
        if (imgRating != null)
        {
            // The label shows the mark halved and truncated, e.g. 7.0 shows 3.
            Bitmap bmp =
                    MainActivity.createLabelBitmap(fragment.getActivity().getApplicationContext(), R.drawable.ratingstar, String.valueOf((int) (camera.getMark() / 2.0)), 16);
            imgRating.setImageBitmap(bmp);
        }

        String s = camera.getTitle();
        TextView tview = (TextView) mView.findViewById(R.id.info_title);
        if (tview != null)
        {
            if (s != null)
            {
                // The span runs from 0 to the title's length, so the whole title is red.
                SpannableString ss = new SpannableString(s);
                ss.setSpan(new ForegroundColorSpan(Color.RED), 0, ss.length(), 0);
                tview.setText(ss);
            } else
            {
                tview.setText("");
            }
        }

        s = camera.getRoad();
        tview = (TextView) mView.findViewById(R.id.info_snippet);
        if (tview != null)
        {
            // The road string is parsed as HTML, so markup in it is rendered, not shown as text.
            if (s != null)
                tview.setText(Html.fromHtml(s));
            else
                tview.setText("");
        }

        // A missing author becomes an empty string, so the text then begins with a space before the
        // replies label.
        String author = (camera.getAuthor() != null ? camera.getAuthor() : "") + " " + fragment.getContext().getString(R.string.replies) + ":" + camera.getCount();

        tview = (TextView) mView.findViewById(R.id.info_author);
        if (tview != null)
            tview.setText(author);

    }

    // called when the info window opens for a marker
    @Override
    public void onOpen(Object marker_base)
    {
        if (marker_base == null)
            Log.e("onOpen", "item is null!");

        if (marker_base instanceof Marker)
        {
            Marker marker = (Marker) marker_base;
            final LinearLayout layout = (LinearLayout) mView.findViewById(R.id.bubble_layout);

            {
                // When no camera matches, the method only logs, and the view keeps whatever an
                // earlier bind wrote.
                RadarCamera camera = fragment.getCameraForMarker(marker);
                {
                    if (camera == null)
                    {
                        Log.e("CustomInfoWindowAdapter", "camera not found for marker id:" + marker);
                    } else
                    {
                        bindCamera(camera);

                        if (layout != null)
                        {
                            // A new listener on each open ties the click to this camera, replacing
                            // the one set on an earlier open.
                            layout.setOnClickListener(new MarkerClickListener(this, camera, marker));
                        } else
                            Log.d("onOpen", "Marker on open: layout is null ");
                    }
                }
            }
        } else
        {
            Log.e("onOpen", "item class is not marker!" + marker_base.getClass().getName());
        }
    }

    /**
     * Closing does nothing; the bound views and click listener stay until the next onOpen.
     */
    @Override
    public void onClose()
    {
    }
}
