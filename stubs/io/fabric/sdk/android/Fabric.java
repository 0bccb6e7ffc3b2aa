/*
 * Stand-in for Fabric's io.fabric.sdk.android.Fabric (not served by any registry): with() starts
 * the given kits once per process, as the real entry point does.
 */
package io.fabric.sdk.android;

import android.content.Context;

public final class Fabric {
    private static boolean started = false;

    private Fabric() {
    }

    public static synchronized void with(Context context, Kit... kits) {
        if (started) {
            return;
        }
        started = true;
        for (Kit kit : kits) {
            kit.onStart(context.getApplicationContext());
        }
    }
}
