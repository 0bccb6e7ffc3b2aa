/*
 * Forwards screen views and events to one static analytics Tracker taken from
 * AnalyticsApplication, so any class can report without holding the application. initTracker must
 * run first: every send method dereferences the shared tracker field, which is null until then.
 */
package com.sylazo;

import android.app.Application;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class AnalyticsTracker {


    private static Tracker tracker;
    /**
     * The cast requires the application to be an AnalyticsApplication; any other Application
     * subclass throws ClassCastException here.
     */
    public static void initTracker(Application app){
        tracker = ((AnalyticsApplication) app).getTracker();
    }

    public static void sendScreenView(String name){
        tracker.setScreenName(name);
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }
    public static void sendEvent(String category,String action){
        tracker.send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).build());
    }
    public static void sendEventWithLabel(String category,String action,String label){
        tracker.send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).setLabel(label).build());
    }
    public static void sendTimedEvent(String category,String action,String label,long value){
        tracker.send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).setLabel(label).setValue(value).build());
    }
}
