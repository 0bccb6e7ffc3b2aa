package com.sylazo;

import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.test.core.app.ApplicationProvider;

import com.larswerkman.lobsterpicker.LobsterPicker;
import com.sylazo.Activities.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsDbgTest {
    SettingsActivity activity;
    PreferenceFragment top() { return (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content); }
    void idle() { shadowOf(Looper.getMainLooper()).idle(); }
    void click(String key) {
        PreferenceFragment f = top();
        ListView list = (ListView) f.getView().findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) if (adapter.getItem(i) == f.findPreference(key)) { list.performItemClick(null, i, adapter.getItemId(i)); idle(); return; }
        throw new RuntimeException("no " + key);
    }
    @Test
    public void dbg() {
        PreferenceManager.setDefaultValues(ApplicationProvider.getApplicationContext(), R.xml.pref_notifications, true);
        System.out.println("DBG default light " + PreferenceManager.getDefaultSharedPreferences(ApplicationProvider.getApplicationContext()).getAll());
        activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        idle();
        click("pref_highlight");
        System.out.println("DBG top " + top() + " added " + activity.getFragmentManager().getBackStackEntryCount());
        shadowOf(activity).clickMenuItem(android.R.id.home);
        idle();
        System.out.println("DBG after home top " + top() + " bs " + activity.getFragmentManager().getBackStackEntryCount());
        android.app.FragmentManager fm = activity.getFragmentManager();
        System.out.println("DBG saved " + fm.isStateSaved() + " frags " + fm.getFragments());
        try { java.lang.reflect.Field fa = android.app.Activity.class.getDeclaredField("mActionBar"); fa.setAccessible(true); System.out.println("DBG ab " + fa.get(activity)); } catch (Throwable t) { t.printStackTrace(System.out); }
        activity.onBackPressed();
        System.out.println("DBG frags " + fm.getFragments() + " bs " + fm.getBackStackEntryCount());
        idle();
        System.out.println("DBG after back top " + top());
        click("pref_notifications");
        click("pref_notification_light");
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        LobsterPicker p = (LobsterPicker) d.findViewById(R.id.picker);
        System.out.println("DBG picker " + p + " color " + Integer.toHexString(p.getColor()) + " pos " + p.getColorPosition());
        p.setColorPosition(2);
        System.out.println("DBG picker color " + Integer.toHexString(p.getColor()));
        idle();
        System.out.println("DBG picker color after idle " + Integer.toHexString(p.getColor()));
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        System.out.println("DBG stored " + PreferenceManager.getDefaultSharedPreferences(activity).getAll());
    }
}
