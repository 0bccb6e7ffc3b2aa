/*
 * Stand-in for the app store's billing service, which is not rebuilt here. It owns no purchase:
 * owns() answers false and the purchase flow ends unpurchased, telling the user so. Only test
 * code (in this package, under src/test) may mark a product as paid.
 */
package com.android.vending.billing;

import android.content.Context;
import android.widget.Toast;

import java.util.HashSet;
import java.util.Set;

public final class StoreBilling {
    static final Set<String> owned = new HashSet<>();

    private StoreBilling() {
    }

    public static synchronized boolean owns(String productId) {
        return owned.contains(productId);
    }

    /** Starts the purchase flow for productId; here it always ends unpurchased. */
    public static boolean purchase(Context context, String productId) {
        Toast.makeText(context, "The store's billing service is not available: nothing was purchased.",
                Toast.LENGTH_LONG).show();
        return false;
    }
}
