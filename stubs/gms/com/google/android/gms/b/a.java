// Stand-in for Google Play services (not served here): only the members the app calls, doing nothing.
// An app indexing action: static a(type, name, web URL, app URI).
package com.google.android.gms.b;

import android.net.Uri;

public class a {
    public static a a(String type, String name, Uri webUrl, Uri appUri) {
        return new a();
    }
}
