// Stand-in for Google Play services (not served here): only the members the app calls, doing nothing.
// App indexing: the API (a) and its calls (c: a starts an action, b ends it).
package com.google.android.gms.b;

import com.google.android.gms.common.api.q;

public class d {
    public static final Object a = new Object();
    public static final Calls c = new Calls();

    public static class Calls {
        public void a(q client, a action) {
        }

        public void b(q client, a action) {
        }
    }
}
