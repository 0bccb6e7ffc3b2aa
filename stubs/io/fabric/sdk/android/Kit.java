/*
 * Stand-in for Fabric's io.fabric.sdk.android.Kit (not served by any registry): a service that
 * Fabric.with starts once for the app.
 */
package io.fabric.sdk.android;

import android.content.Context;

public abstract class Kit {
    protected abstract void onStart(Context context);
}
