/*
 * Base for fragments given a floating action button: subclasses implement attachFab and may
 * override the empty onFabDetached hook.
 */
package com.sylazo.fragments;

import android.os.Build;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.view.View;

public abstract class FabFragment extends Fragment {

    public abstract void attachFab(FloatingActionButton fab);

    public void onFabDetached()
    {
        // do nothing here
    }

    public void disableHardwareLayer(View view)
    {
        // Only below Lollipop is the view switched to a software layer.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }
}
