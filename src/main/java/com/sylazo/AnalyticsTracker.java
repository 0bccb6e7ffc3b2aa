package com.sylazo;

import android.app.Application;

import com.google.android.gms.analytics.f;

public class AnalyticsTracker {


    /**
     * Set only by initTracker; every send method dereferences it, so calling one before
     * initTracker throws a NullPointerException.
     */
    private static com.google.android.gms.analytics.i tracker;
    public static void initTracker(Application app){
        // The cast requires the app's Application class to be AnalyticsApplication, otherwise
        // ClassCastException.
        tracker = ((AnalyticsApplication) app).getTracker();
    }

    public static void sendScreenView(String name){
        // The screen name is set on the tracker first so the following hit is sent under it.
        tracker.a(name);
        tracker.a(new f.d().a());
    }
    public static void sendEvent(String category,String action){
        tracker.a(new f.a().a(category).b(action).a());
    }
    public static void sendEventWithLabel(String category,String action,String label){
        tracker.a(new f.a().a(category).b(action).c(label).a());
    }
    public static void sendTimedEvent(String category,String action,String label,long value){
        tracker.a(new f.a().a(category).b(action).c(label).a(value).a());
    }
}
