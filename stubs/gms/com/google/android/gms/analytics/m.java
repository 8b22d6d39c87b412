// Stand-in for Google Play services (not served here): only the members the app calls, doing nothing.
// An exception hit: a(description), a(fatal), a() builds it.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class m {
    private final Map<String, String> hit = new HashMap<String, String>();

    public m a(String description) {
        hit.put("description", description);
        return this;
    }

    public m a(boolean fatal) {
        hit.put("fatal", String.valueOf(fatal));
        return this;
    }

    public Map<String, String> a() {
        return hit;
    }
}
