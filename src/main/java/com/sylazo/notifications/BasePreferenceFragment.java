package com.sylazo.notifications;

import android.preference.PreferenceFragment;

/**
 * Common base of the settings screens that are shown in SettingsActivity.
 */
public class BasePreferenceFragment extends PreferenceFragment {
}
