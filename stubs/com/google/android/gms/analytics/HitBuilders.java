package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the analytics library's hit builders, which no registry serves. A built hit is
 * the map of its parameters: "&t" the hit type, "&cdN" the custom dimension N.
 */
public class HitBuilders {
    public static class HitBuilder {
        private final Map<String, String> params = new HashMap<String, String>();

        HitBuilder(String type) {
            params.put("&t", type);
        }

        public void setCustomDimension(int index, String value) {
            params.put("&cd" + index, value);
        }

        public Map<String, String> build() {
            return new HashMap<String, String>(params);
        }
    }

    public static class ScreenViewBuilder extends HitBuilder {
        public ScreenViewBuilder() {
            super("screenview");
        }
    }

    public static class EventBuilder extends HitBuilder {
        public EventBuilder() {
            super("event");
        }
    }
}
