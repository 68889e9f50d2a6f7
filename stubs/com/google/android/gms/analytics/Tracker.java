package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for the analytics library's tracker, which no registry serves. Values set on it go
 * with every later hit; each hit is written to the log with the tag "Analytics".
 */
public class Tracker {
    private final Map<String, String> values = new TreeMap<String, String>();

    public synchronized void set(String key, String value) {
        values.put(key, value);
    }

    public synchronized void send(Map<String, String> params) {
        Map<String, String> hit = new TreeMap<String, String>(values);
        hit.putAll(params);
        Log.i("Analytics", "hit " + hit);
    }
}
