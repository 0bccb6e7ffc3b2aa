/*
 * Stand-in for Google Analytics' hit builders (not served by any registry), under the shrunk
 * names the app calls: f.d builds a screen-view hit, f.a an event hit. Each builds the hit's
 * parameter map for real; nothing is sent anywhere.
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class f {

    /** Event hit builder: category, action, label, value. */
    public static class a {
        private final Map<String, String> hit = new HashMap<>();

        public a() {
            hit.put("&t", "event");
        }

        public a a(String category) {
            hit.put("&ec", category);
            return this;
        }

        public a b(String action) {
            hit.put("&ea", action);
            return this;
        }

        public a c(String label) {
            hit.put("&el", label);
            return this;
        }

        public a a(long value) {
            hit.put("&ev", Long.toString(value));
            return this;
        }

        public Map<String, String> a() {
            return new HashMap<>(hit);
        }
    }

    /** Screen-view hit builder. */
    public static class d {
        public Map<String, String> a() {
            Map<String, String> hit = new HashMap<>();
            hit.put("&t", "screenview");
            return hit;
        }
    }
}
