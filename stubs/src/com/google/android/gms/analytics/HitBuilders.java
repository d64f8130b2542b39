// Stand-in for Google Analytics' HitBuilders (not served here): builds screen-view and event hits
// as parameter maps.
package com.google.android.gms.analytics;

import java.util.LinkedHashMap;
import java.util.Map;

public final class HitBuilders {

    private HitBuilders() {
    }

    public static final class ScreenViewBuilder {

        /**
         * Only the hit type is set; the real builder also carries custom dimensions, metrics and
         * other parameters set on it.
         */
        public Map<String, String> build() {
            Map<String, String> hit = new LinkedHashMap<>();
            hit.put("&t", "screenview");
            return hit;
        }
    }

    public static final class EventBuilder {

        private final Map<String, String> hit = new LinkedHashMap<>();

        public EventBuilder(String category, String action) {
            hit.put("&t", "event");
            set("&ec", category);
            set("&ea", action);
        }

        public EventBuilder setLabel(String label) {
            return set("&el", label);
        }

        /** A null value leaves the parameter out. */
        public EventBuilder set(String key, String value) {
            if (value != null) {
                hit.put(key, value);
            }
            return this;
        }

        public Map<String, String> build() {
            return new LinkedHashMap<>(hit);
        }
    }
}
