// Stand-in for Google Play services (not served here): only the members the app calls, doing nothing.
// An event hit: a(category), b(action), a() builds it.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class l {
    private final Map<String, String> hit = new HashMap<String, String>();

    public l a(String category) {
        hit.put("category", category);
        return this;
    }

    public l b(String action) {
        hit.put("action", action);
        return this;
    }

    public Map<String, String> a() {
        return hit;
    }
}
