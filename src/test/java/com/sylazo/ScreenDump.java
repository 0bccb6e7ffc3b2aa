/*
 * Starts MainActivity under Robolectric and prints its action bar title, then one indented line
 * per visible view of its window, found by a depth-first walk. If a dialog is still showing after
 * start-up, its window is printed the same way after a "== dialog" marker. Each line holds the
 * view's simple class name, its resource entry name (or the id in hex when no entry exists), the
 * text of a TextView, and the view's width and height.
 */
package com.sylazo;

import android.app.Dialog;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sylazo.Activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Not matched by surefire's includes; run through ShowMain. Prints what MainActivity shows. */
@RunWith(RobolectricTestRunner.class)
public class ScreenDump {
    @Test
    public void dump() {
        // setup() takes the activity through create, start, resume and visible, so the decor view
        // is attached to a window before it is walked.
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("== " + a.getClass().getName() + " title=" + a.getSupportActionBar().getTitle());
        dump(a.getWindow().getDecorView(), "");
        // getLatestDialog returns the last dialog created even if it was dismissed, so the
        // isShowing check keeps a closed dialog out of the output.
        Dialog d = ShadowDialog.getLatestDialog(); // on a first run: the policy dialog
        if (d != null && d.isShowing()) {
            System.out.println("== dialog");
            dump(d.getWindow().getDecorView(), "");
        }
    }

    /** Prints the shown views only: invisible and gone ones (and their children) are left out. */
    private static void dump(View v, String indent) {
        if (v.getVisibility() != View.VISIBLE) return;
        StringBuilder sb = new StringBuilder(indent).append(v.getClass().getSimpleName());
        // Views without an id get no "#" part at all.
        if (v.getId() != View.NO_ID) {
            try {
                sb.append(" #").append(v.getResources().getResourceEntryName(v.getId()));
            } catch (Resources.NotFoundException e) {
                // An id with no resource entry, such as one made at run time, throws
                // NotFoundException; it is then printed in hex, so an id of 255 prints as "#ff".
                sb.append(" #").append(Integer.toHexString(v.getId()));
            }
        }
        if (v instanceof TextView) sb.append(" \"").append(((TextView) v).getText()).append('"');
        sb.append(" [").append(v.getWidth()).append('x').append(v.getHeight()).append(']');
        System.out.println(sb);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            // Each level adds two spaces, so depth shows as indentation; children of a hidden
            // group are never reached, because the visibility check returns first.
            for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), indent + "  ");
        }
    }
}
