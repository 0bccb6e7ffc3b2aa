package com.sylazo;

import android.os.Bundle;
import android.support.v7.app.e;

/**
 * Adds no behaviour beyond the base activity's onCreate.
 */
public class WhitelistActivity extends e {
    private static String TAG = "WhitelistActivity";

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
