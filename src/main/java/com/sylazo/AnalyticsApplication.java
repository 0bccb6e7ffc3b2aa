package com.sylazo;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.android.vending.billing.StoreBilling;
import com.google.android.gms.analytics.Tracker;

/**
 * The Application: holds the analytics tracker, answers the premium check through the store's
 * billing service and starts the purchase, policies and rating flows.
 */
public class AnalyticsApplication extends Application {
    public static final String PREMIUM = "premium";
    private Tracker tracker;

    @Override
    public void onCreate() {
        super.onCreate();
        AnalyticsTracker.initTracker(this);
    }

    public synchronized Tracker getTracker() {
        if (tracker == null) {
            tracker = new Tracker();
        }
        return tracker;
    }

    public static boolean isPremium() {
        return StoreBilling.owns(PREMIUM);
    }

    /** Per-beacon notification settings are a premium feature. */
    public static boolean perBeaconSettingsEnabled() {
        return isPremium();
    }

    /** The one purchase flow; source names the screen that asked for it. */
    public void purchasePremium(String source) {
        AnalyticsTracker.sendEventWithLabel("Premium", "Purchase", source);
        StoreBilling.purchase(this, PREMIUM);
    }

    /** The app ships no policy text or address: it says so. */
    public void showPolicies() {
        Toast.makeText(this, R.string.policies_unavailable, Toast.LENGTH_LONG).show();
    }

    /** Opens this app's store listing. */
    public void rateApp() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }
}
