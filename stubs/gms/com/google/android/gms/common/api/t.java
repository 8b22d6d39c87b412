// Stand-in for Google Play services (not served here): only the members the app calls, doing nothing.
// Connection failure callback.
package com.google.android.gms.common.api;

import com.google.android.gms.common.ConnectionResult;

public interface t {
    void a(ConnectionResult result);
}
