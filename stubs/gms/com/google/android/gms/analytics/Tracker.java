// Stand-in for Google Play services (not served here): only the members the app calls, doing nothing.
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {
    public void a(boolean enableExceptionReporting) {
    }

    public void b(boolean enableAutoActivityTracking) {
    }

    public void a(String screenName) {
    }

    public void send(Map<String, String> hit) {
    }
}
