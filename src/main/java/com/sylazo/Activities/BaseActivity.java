/*
 * Base for app activities. It picks the theme from the "pref_theme_top" preference or the saved
 * "THEME" state and applies it after the parent's onCreate. If theming is enabled, it listens to
 * ThemeManager while resumed and recreates the activity with the new theme when notified. It also
 * tints every options-menu icon with ThemeColours.iconTint. It can force overflow menu items to
 * show icons by calling setOptionalIconsVisible through reflection.
 */
package com.sylazo.Activities;

import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.View;

import com.sylazo.R;
import com.sylazo.ThemeColours;
import com.sylazo.ThemeManager;

import java.lang.reflect.Method;

public class BaseActivity extends AppCompatActivity implements ThemeManager.ThemeListener
{
    /**
     * Defaults to false, so unless setThemeEnabled changes it, onThemeChanged ignores
     * notifications and onResume neither registers the listener nor reapplies the theme.
     */
    private boolean themeEnabled = false;
    private boolean optionalIconsVisible = false;
    int themeId;


    // Makes overflow menu icons visible through reflection when enabled
    @Override
    protected boolean onPrepareOptionsPanel(View view, Menu menu)
    {
        if (!optionalIconsVisible) {
            return super.onPrepareOptionsPanel(view, menu);
        }
        // The menu is matched only by the simple class name "MenuBuilder", and getDeclaredMethod
        // searches that exact class. Any failure is logged and super is still called, so the menu
        // is shown with or without icons.
        if (menu != null && menu.getClass().getSimpleName().equals("MenuBuilder")) {
            try {
                Method m = menu.getClass().getDeclaredMethod("setOptionalIconsVisible", Boolean.TYPE);
                m.setAccessible(true);
                m.invoke(menu, true);
            }
            catch (Exception e) {
                Log.e(getClass().getSimpleName(), "Unable to set icons for overflow menu", e);
            }
        }
        return super.onPrepareOptionsPanel(view, menu);
    }


    public void setOptionalIconsVisible(boolean enabled)
    {
        optionalIconsVisible = enabled;
    }


    // Enables theming
    public void setThemeEnabled(boolean enabled)
    {
        themeEnabled = enabled;

        if (enabled)
            ThemeManager.getInstance().addListener(this);

        else
            ThemeManager.getInstance().removeListener(this);
    }




    /**
     * Does nothing on API 21 and above; below that the view is switched to a software layer.
     */
    public void disableHardwareAcceleration(View view)
    {
        // Use software rendering below API 21
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }


    @Override
    public void onThemeChanged(int newThemeId)
    {
        if (themeEnabled)
        {
            themeId = newThemeId;
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            // commit writes synchronously, so the stored id is in place before recreate;
            // onSaveInstanceState then carries it into the new instance.
            prefs.edit().putInt("pref_theme_top", themeId).commit();
            recreate();
        }
    }


    public int getThemeId()
    {
        return themeId;
    }


    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        themeId = prefs.getInt("pref_theme_top", R.style.LightTheme);

        // Restore the theme of a recreated activity
        if (savedInstanceState != null)
        {
            themeId = savedInstanceState.getInt("THEME");
        }

        ThemeManager.applyTheme(this, themeId);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Tints the icons of all items present at this point. Subclasses inflate first and may
        // re-tint single items afterwards, as LogbookSettingsActivity does when it sets its help
        // icon white.
        for (int i = 0; i < menu.size(); i++)
        {
            Drawable drawable = menu.getItem(i).getIcon();

            if (drawable != null)
                drawable.setColorFilter(ThemeColours.iconTint, PorterDuff.Mode.SRC_IN);
        }

        return true;
    }


    @Override
    public void onPause()
    {
        super.onPause();
        // Removed on every pause. onResume adds it back and reapplies themeId only while
        // themeEnabled is true.
        ThemeManager.getInstance().removeListener(this);
    }


    @Override
    public void onResume()
    {
        super.onResume();

        if (themeEnabled)
        {
            ThemeManager.getInstance().addListener(this);
            ThemeManager.applyTheme(this, themeId);
        }
    }


    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        outState.putInt("THEME", themeId);                // Save theme for recreation
        super.onSaveInstanceState(outState);
    }
}
