// Stand-in for Google Play services (not served here): only the members the app calls, doing nothing.
// A screen view hit: a() builds it.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class o {
    public Map<String, String> a() {
        return new HashMap<String, String>();
    }
}
