/*
 * Fragment whose view holds a WebView that loads the start hint page at StartHintActivity.hintUrl.
 */
package com.oblafen;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

public class StartHintFragment extends Fragment
{

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_start_hint, container, false);
        WebView webView = (WebView) rootView.findViewById(R.id.dialog_start_hint_web);

        // LOAD_NO_CACHE makes the WebView load the page from the network each time instead of from
        // its cache, so an updated hint page shows at once.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.loadUrl(StartHintActivity.hintUrl);

        return rootView;
    }

}
