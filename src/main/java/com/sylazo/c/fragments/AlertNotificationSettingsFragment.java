/*
 * Lets the user edit how alerts notify them: an on/off switch, light colour, vibration pattern,
 * ringtone, a link to status notification settings and a test notification. Every value lives in
 * one NotificationSettings object obtained from the host listener's Beacon. Each picker writes its
 * choice into that object, updates the matching summary row, then calls saveAlerts so
 * AlertStorage saves the change. refreshViews copies the settings into all rows and is rerun
 * after defaults are restored. The host must implement AlertFragmentListener, which supplies the
 * settings, navigation and leaving the screen; onAttach throws otherwise.
 */
package com.sylazo.c.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.larswerkman.lobsterpicker.LobsterPicker;
import com.sylazo.AlertStorage;
import com.sylazo.AnalyticsTracker;
import com.sylazo.Beacon;
import com.sylazo.NotificationHelper;
import com.sylazo.NotificationSettings;
import com.sylazo.R;
import com.sylazo.ThemeColours;
import com.sylazo.UiUtils;
import com.sylazo.fragments.FabFragment;

public class AlertNotificationSettingsFragment extends FabFragment {

    private TextView vibrationSummary;
    private RelativeLayout notificationOnLayout;
    private TextView ringtoneSummary;
    private AppCompatCheckBox enabledCheckBox;
    private TextView lightSummary;

    private RelativeLayout lightLayout;
    private RelativeLayout vibrationLayout;
    private RelativeLayout ringtoneLayout;

    private RelativeLayout statusNotificationsLayout;
    private RelativeLayout testNotificationLayout;

    /**
     * Set from the listener before any view is built; every row reads from it and every picker
     * writes into it.
     */
    private NotificationSettings settings;

    /**
     * Host stored in onAttach and set back to null in onDetach; it supplies settings, opens the status
     * notifications screen and ends this one.
     */
    private AlertFragmentListener listener;

    /**
     * Plays vibration previews from the vibration dialog and is cancelled when that dialog closes.
     */
    private Vibrator vibrator;

    /**
     * Most recent "Restored defaults" message, null until restoreDefaults first runs; kept so
     * dismissSnackbar can close it later.
     */
    private Snackbar snackbar;

    public static AlertNotificationSettingsFragment newInstance() {
        AlertNotificationSettingsFragment fragment = new AlertNotificationSettingsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_alert_notification_settings,
                container, false);

        lightLayout = (RelativeLayout) rootView.findViewById(R.id.relativeLayoutLight);
        notificationOnLayout = (RelativeLayout) rootView.findViewById(R.id.relativeLayoutNotifOn);
        ringtoneLayout = (RelativeLayout) rootView.findViewById(R.id.relativeLayoutRingtone);
        vibrationLayout = (RelativeLayout) rootView.findViewById(R.id.relativeLayoutVibration);

        vibrationSummary = (TextView) rootView.findViewById(R.id.notificationVibrationSummary);
        ringtoneSummary = (TextView) rootView.findViewById(R.id.notificationRingtoneSummary);
        enabledCheckBox = (AppCompatCheckBox) rootView.findViewById(R.id.checkBoxEnabled);
        lightSummary = (TextView) rootView.findViewById(R.id.notificationLightSummary);

        statusNotificationsLayout = (RelativeLayout) rootView.findViewById(R.id.relativeLayoutStatusNotifications);
        testNotificationLayout = (RelativeLayout) rootView.findViewById(R.id.relativeLayoutTestNotification);

        final Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("Notification settings");
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);

        // refreshViews runs before setListeners, so setting the checkbox here does not fire the
        // change listener, which would rewrite settings and save alerts on every view creation.
        refreshViews();

        setListeners();

        return rootView;
    }

    /**
     * Calls load on settings and redraws every row. If the loaded on/off value differs from the
     * checkbox, setChecked inside refreshViews also fires the change listener, which saves it
     * a second time.
     */
    private void restoreDefaults() {
        settings.load(getActivity());
        refreshViews();
        saveAlerts();
        snackbar = Snackbar.make(lightLayout, "Restored defaults", Snackbar.LENGTH_SHORT);
        snackbar.getView().setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.detailsMenuColourDark, null));
        snackbar.show();
    }

    /**
     * Builds the test from the current in-memory values, so the user can check a change straight
     * away.
     */
    private void sendTestNotification() {
        NotificationHelper.sendTestNotification(getActivity(),
                settings.isNotificationsOn(), settings.getVibration(), settings.getLight(),
                settings.getRingtone());
        AnalyticsTracker.sendEvent("Alert settings", "Test notification");
    }

    /**
     * The ringtone is stored as a string; an empty string parses to an empty URI, which
     * showRingtoneName shows as "Silent".
     */
    private void refreshViews() {
        final String vibration = settings.getVibration();
        final String ringtone = settings.getRingtone();
        vibrationSummary.setText(vibration);
        showRingtoneName(Uri.parse(ringtone));
        enabledCheckBox.setChecked(settings.isNotificationsOn());
        updateLightSummary(settings.getLight());

        // The other rows are enabled only while notifications are on.
        if (enabledCheckBox.isChecked()) {
            enableSubOptions();
        } else {
            disableSubOptions();
        }
    }

    private void setListeners() {
        enabledCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton compoundButton, final boolean isChecked) {
                if (isChecked) {
                    enableSubOptions();
                } else {
                    disableSubOptions();
                }
                // Reads the checkbox itself rather than isChecked; both hold the same value when this
                // runs.
                settings.setNotificationsOn(enabledCheckBox.isChecked());
                saveAlerts();
            }
        });

        notificationOnLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // Tapping the row only toggles the checkbox, so saving and enabling happen in one
                // place, the change listener above.
                enabledCheckBox.setChecked(!enabledCheckBox.isChecked());
            }
        });

        lightLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                showLightPicker();
            }
        });

        vibrationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                showVibrationPicker();
            }
        });

        ringtoneLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                showRingtonePicker();
            }
        });

        statusNotificationsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                listener.openFragment(StatusNotificationsFragment.newInstance(), "notif", true);
            }
        });

        testNotificationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                sendTestNotification();
            }
        });
    }

    /**
     * Three outcomes: an empty URI shows "Silent", a URI RingtoneManager cannot resolve (null
     * Ringtone) clears the summary, anything else shows the ringtone's title.
     */
    private void showRingtoneName(final Uri uri) {
        if (TextUtils.isEmpty(uri.toString())) {
            ringtoneSummary.setText("Silent");
        } else {
            final Ringtone ring = RingtoneManager.getRingtone(getActivity(), uri);
            if (ring == null) {
                ringtoneSummary.setText(null);
            } else {
                ringtoneSummary.setText(ring.getTitle(getActivity()));
            }
        }
    }

    /**
     * Recurses through every descendant, so a row holding a label and a checkbox greys out all of
     * them, not just the container.
     */
    private static void setViewEnabled(View view, boolean enabled) {
        view.setEnabled(enabled);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;

            for (int idx = 0; idx < group.getChildCount(); idx++) {
                setViewEnabled(group.getChildAt(idx), enabled);
            }
        }
    }

    /**
     * Opens the picker at the palette index ThemeColours.indexOfColour gives for the stored
     * colour, with that colour in the history. Only "Set" saves; "Cancel" leaves settings
     * untouched.
     */
    private void showLightPicker() {
        final int currentColour = settings.getLight();

        final View dialogView = getLayoutInflater(null)
                .inflate(R.layout.lobster_picker, null);

        final LobsterPicker picker = (LobsterPicker) dialogView.findViewById(R.id.picker);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setView(dialogView)
                .setPositiveButton("Set", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        // Reads the picker's colour at the moment "Set" is pressed, not the last
                        // colour the callback saw.
                        final int colour = picker.getColor();
                        settings.setLight(colour);
                        updateLightSummary(colour);
                        saveAlerts();
                        // The colour is logged as a signed decimal int, e.g. opaque red 0xFFFF0000
                        // becomes "-65536".
                        AnalyticsTracker.sendEventWithLabel("Alert settings", "Light colour",
                                colour + "");
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {

                    }
                });

        picker.setColorPosition(ThemeColours.indexOfColour(currentColour));
        picker.setColorHistoryEnabled(true);
        picker.setHistory(currentColour);
        // onColorChanged pushes each colour it receives into the picker's history;
        // onColorSelected ignores its colour.
        picker.addOnColorListener(new com.larswerkman.lobsterpicker.OnColorListener() {
            @Override
            public void onColorChanged(int color) {
                picker.setHistory(color);
            }

            @Override
            public void onColorSelected(int color) {

            }
        });
        picker.setColorAdapter(ThemeColours.colourAdapter);

        builder.show();
    }

    /**
     * Single-choice list of four patterns, preselected with the stored one via vibrationIndex.
     */
    private void showVibrationPicker() {
        new AlertDialog.Builder(getActivity())
                .setSingleChoiceItems(new String[]{
                        "None",
                        "Short",
                        "Medium",
                        "Long"}, vibrationIndex(settings.getVibration()),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                // Tapping a row only previews its pattern; nothing is saved until
                                // "Set".
                                playVibrationPattern(which);
                            }
                        })
                .setPositiveButton("Set", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface di, final int i) {
                        final AlertDialog dialog = (AlertDialog) di;
                        final ListView listView = dialog.getListView();
                        // ListView.getCheckedItemPosition gives -1 when no row is checked;
                        // vibrationName maps that to "None".
                        final int index = listView.getCheckedItemPosition();

                        final String vibration = vibrationName(index);
                        settings.setVibration(vibration);
                        vibrationSummary.setText(vibration);
                        saveAlerts();
                        AnalyticsTracker.sendEventWithLabel("Alert settings", "Vibrate",
                                vibration + "");
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {

                    }
                })
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(final DialogInterface dialog) {
                        // Runs however the dialog closes (Set, Cancel or back), stopping any
                        // preview still vibrating.
                        vibrator.cancel();
                    }
                })
                .show();
    }

    /**
     * Asks the system ringtone picker for notification sounds, offering a silent choice and
     * preselecting the stored ringtone; the choice arrives in onActivityResult.
     */
    private void showRingtonePicker() {
        final Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE,
                "Select ringtone for notifications:");
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
        if (TextUtils.isEmpty(settings.getRingtone())) {
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, "");
        } else {
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI,
                    Uri.parse(settings.getRingtone()));
        }

        startActivityForResult(intent, 999);
    }

    private void enableSubOptions() {
        setViewEnabled(lightLayout, true);
        setViewEnabled(vibrationLayout, true);
        setViewEnabled(ringtoneLayout, true);
        setViewEnabled(statusNotificationsLayout, true);
        setViewEnabled(testNotificationLayout, true);
        // Restores full opacity on the colour swatch.
        lightSummary.setAlpha(1.0f);
    }

    private void disableSubOptions() {
        setViewEnabled(lightLayout, false);
        setViewEnabled(vibrationLayout, false);
        setViewEnabled(ringtoneLayout, false);
        setViewEnabled(statusNotificationsLayout, false);
        setViewEnabled(testNotificationLayout, false);
        // The swatch colour comes from a span that the disabled state does not change, so it is
        // dimmed by hand to half opacity.
        lightSummary.setAlpha(0.5f);
    }

    /**
     * Called after every change so AlertStorage saves it.
     */
    private void saveAlerts() {
        AlertStorage.saveAlerts(getActivity());
    }

    /**
     * Inverse of vibrationName: "None" to "Long" map to rows 0 to 3, and default falls into
     * "None", so an unknown string such as "Strong" preselects row 0.
     */
    private int vibrationIndex(final String vibration) {
        switch (vibration) {
            default:
            case "None":
                return 0;
            case "Short":
                return 1;
            case "Medium":
                return 2;
            case "Long":
                return 3;
        }
    }

    /**
     * Null until restoreDefaults has shown a message at least once.
     */
    private void dismissSnackbar() {
        if (snackbar != null) {
            snackbar.dismiss();
        }
    }

    /**
     * Draws a swatch: the placeholder "EX" gets transparent glyphs over a background of the given
     * colour, leaving a two-character block of that colour.
     */
    private void updateLightSummary(final int colour) {
        final Spannable spannable = new SpannableString("EX");
        spannable.setSpan(new ForegroundColorSpan(Color.TRANSPARENT),
                0, spannable.length(), 0);
        spannable.setSpan(new BackgroundColorSpan(colour),
                0, spannable.length(), 0);

        lightSummary.setText(spannable);
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any other result, such as the user backing out, leaves the ringtone unchanged.
        if (resultCode == Activity.RESULT_OK) {
            final Uri pickedUri = data
                    .getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);

            // A null picked URI means the silent entry was chosen; it is stored as "", which
            // showRingtoneName and refreshViews show as "Silent".
            if (pickedUri != null) {
                settings.setRingtone(pickedUri.toString());
                showRingtoneName(pickedUri);
            } else {
                settings.setRingtone("");
                showRingtoneName(Uri.parse(""));
            }
            // Logged after the update, so the label is the new value; silent logs an empty label.
            AnalyticsTracker.sendEventWithLabel("Alert settings", "Ringtone",
                    settings.getRingtone() + "");
            saveAlerts();
        }
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        // The host must implement AlertFragmentListener, since settings and navigation come only
        // from it.
        if (context instanceof AlertFragmentListener) {
            listener = (AlertFragmentListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    /**
     * Maps list rows 0 to 3 to names; default covers anything else, e.g. -1 from an unchecked
     * list, giving "None".
     */
    private String vibrationName(final int index) {
        switch (index) {
            default:
            case 0:
                return "None";
            case 1:
                return "Short";
            case 2:
                return "Medium";
            case 3:
                return "Long";
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needs listener, stored by onAttach, and must run before onCreateView, whose refreshViews
        // reads settings.
        settings = listener.getAlertConfig().getSettings();
        setHasOptionsMenu(true);
    }

    @Override
    public void attachFab(FloatingActionButton fab) {

    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        inflater.inflate(R.menu.menu_notification_settings, menu);
    }

    /**
     * Returns true for every item, including ids not listed here.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.returnToDefaults:
                restoreDefaults();
                break;
            case R.id.help:
                UiUtils.openHelp(getActivity(), "AlertNotificationSettingsFragment");
                break;
            case android.R.id.home:
                // The up arrow hands control back to the host via onPreviewDone.
                listener.onPreviewDone();
                break;
        }
        return true;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the host reference taken in onAttach.
        listener = null;
    }

    /**
     * Index 0 and any value outside 1 to 3 return without vibrating.
     */
    public void playVibrationPattern(final int index) {
        long duration;

        switch (index) {
            default:
                return;
            case 1: //Short
                duration = 500;
                break;
            case 2: //Medium
                duration = 1000;
                break;
            case 3: //Long
                duration = 1500;
                break;
        }

        // Pattern is off/on/off/on in milliseconds with no repeat (-1); Medium gives 0 wait, 1000
        // on, 200 off, 1000 on, 2200 ms in all.
        vibrator.vibrate(new long[]{0, duration, 200, duration}, -1);
    }

    @Override
    public void onResume() {
        super.onResume();

        AnalyticsTracker.sendScreenView("AlertNotificationSettingsFragment");
    }

    @Override
    public void onPause() {
        super.onPause();

        // Closes any restore message still showing.
        dismissSnackbar();
    }

    /**
     * Host contract: supplies the Beacon whose settings are edited, opens other screens, and is
     * told when the user leaves.
     */
    public interface AlertFragmentListener {
        Beacon getAlertConfig();

        void openFragment(final FabFragment frag, final String tag, boolean addToStack);

        void onPreviewDone();
    }
}
