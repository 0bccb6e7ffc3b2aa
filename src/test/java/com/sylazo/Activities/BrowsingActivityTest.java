package com.sylazo.Activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import com.sylazo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BrowsingActivityTest {
    @Test
    public void smoke() {
        BrowsingActivity a = Robolectric.buildActivity(BrowsingActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        WebView w = a.findViewById(R.id.webViewBrowser);
        assertEquals(null, shadowOf(w).getLastLoadedUrl());
    }
}
