/*
 * Adds theme handling to preference screens. The theme id comes from the "pref_theme_top"
 * preference, or from the saved "THEME" state when the activity is recreated, and is applied
 * before the parent's onCreate. While resumed and enabled, the activity listens to ThemeManager. A
 * theme change saves the new id and recreates the activity, which carries the id across through
 * onSaveInstanceState.
 */
package com.sylazo.Activities;

import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;

import com.sylazo.R;
import com.sylazo.ThemeColours;
import com.sylazo.ThemeManager;

public class WebCheckerPreferenceActivity extends DelegatePreferenceActivity implements ThemeManager.ThemeListener
{
    private int themeId;
    /**
     * Defaults to true here, so theme changes are followed unless setThemeEnabled(false) is
     * called.
     */
    private boolean themeEnabled = true;


    // Enables theming
    public void setThemeEnabled(boolean enabled)
    {
        themeEnabled = enabled;

        if (enabled)
            ThemeManager.getInstance().addListener(this);

        else
            ThemeManager.getInstance().removeListener(this);
    }



    public int getThemeId()
    {
        return themeId;
    }


    @Override
    public void onThemeChanged(int newThemeId)
    {
        if (themeEnabled)
        {
            themeId = newThemeId;
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            // commit writes synchronously, so the id is stored before recreate rebuilds the
            // activity and onCreate reads it again.
            prefs.edit().putInt("pref_theme_top", themeId).commit();
            recreate();
        }
    }


    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        themeId = prefs.getInt("pref_theme_top", R.style.LightTheme);

        // Restore the theme of a recreated activity
        if (savedInstanceState != null)
        {
            themeId = savedInstanceState.getInt("THEME");
        }

        // Applied before super.onCreate so the theme is in place before the parent's creation
        // steps run.
        ThemeManager.applyTheme(this, themeId);

        super.onCreate(savedInstanceState);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Tints every icon already in the menu with ThemeColours.iconTint, so subclasses need to
        // inflate their items before calling this. Items without an icon are skipped.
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
        // The listener is dropped on every pause. onResume adds it back, and reapplies the current
        // id, only when theming is enabled.
        ThemeManager.getInstance().removeListener(this);
    }


    @Override
    public void onResume()
    {
        super.onResume();

        if (themeEnabled)
        {
            ThemeManager.getInstance().addListener(this);
            ThemeManager.applyTheme(this, getThemeId());
        }
    }


    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        outState.putInt("THEME", themeId);                // Save theme for recreation
        super.onSaveInstanceState(outState);
    }
}
