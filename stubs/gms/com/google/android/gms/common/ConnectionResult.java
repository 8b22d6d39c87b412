// Stand-in for Google Play services (not served here): only the members the app calls, doing nothing.
// a() has a resolution, a(activity, code) starts it, c() the error code.
package com.google.android.gms.common;

import android.app.Activity;
import android.content.IntentSender;

public class ConnectionResult {
    public boolean a() {
        return false;
    }

    public void a(Activity activity, int requestCode) throws IntentSender.SendIntentException {
    }

    public int c() {
        return 0;
    }
}
