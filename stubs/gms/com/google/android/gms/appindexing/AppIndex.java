// Stand-in for Google Play services (not served here): only the members the app calls, doing nothing.
package com.google.android.gms.appindexing;

public class AppIndex {
    public static final Object API = new Object();
    public static final AppIndexApi AppIndexApi = new AppIndexApi() {
    };
}
