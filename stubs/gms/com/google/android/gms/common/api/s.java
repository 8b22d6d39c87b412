// Stand-in for Google Play services (not served here): only the members the app calls, doing nothing.
// Connection callbacks: a(Bundle) connected, a(int) suspended.
package com.google.android.gms.common.api;

import android.os.Bundle;

public interface s {
    void a(Bundle connectionHint);

    void a(int cause);
}
