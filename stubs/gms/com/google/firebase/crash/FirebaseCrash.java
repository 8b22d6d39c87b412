// Stand-in for Firebase crash reporting (not served here): only the member the app calls, doing nothing.
package com.google.firebase.crash;

public class FirebaseCrash {
    public static void report(Throwable error) {
    }
}
