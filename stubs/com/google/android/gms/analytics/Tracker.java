/*
 * Stand-in for Google Analytics' Tracker (not served by any registry): setScreenName sets the
 * screen name, send sends a hit. It records what it is sent, with the screen name it was sent
 * under, and sends nothing anywhere.
 */
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {
    private final List<Map<String, String>> sent = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    private String screenName;

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> hit) {
        Map<String, String> copy = new HashMap<>(hit);
        if (screenName != null) {
            copy.put("&cd", screenName);
        }
        sent.add(copy);
    }

    public List<Map<String, String>> getSent() {
        return sent;
    }
}
