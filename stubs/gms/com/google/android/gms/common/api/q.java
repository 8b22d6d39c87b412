// Stand-in for Google Play services (not served here): only the members the app calls, doing nothing.
// The API client: e() connects, g() disconnects.
package com.google.android.gms.common.api;

public class q {
    public void e() {
    }

    public void g() {
    }
}
