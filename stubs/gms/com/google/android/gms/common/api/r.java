// Stand-in for Google Play services (not served here): only the members the app calls, doing nothing.
// The API client builder: a(api) adds an API, b() builds the client.
package com.google.android.gms.common.api;

import android.content.Context;

public class r {
    public r(Context context) {
    }

    public r a(Object api) {
        return this;
    }

    public q b() {
        return new q();
    }
}
