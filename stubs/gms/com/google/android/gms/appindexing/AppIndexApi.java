// Stand-in for Google Play services (not served here): only the members the app calls, doing nothing.
package com.google.android.gms.appindexing;

import com.google.android.gms.common.api.GoogleApiClient;

public interface AppIndexApi {
    default void start(GoogleApiClient client, Action action) {
    }

    default void end(GoogleApiClient client, Action action) {
    }
}
