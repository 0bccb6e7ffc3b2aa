/*
 * Preview screen for choosing a day, night or twilight theme. Twilight shows two time pickers, and
 * updateTheme picks light or dark by whether the current time falls between them. The choice, the
 * times and whether the premium dialog was closed are saved across recreation. After the first
 * layout the saved choice is replayed by clicking its row. Picker changes wait 300 ms before
 * updating the theme. The switch methods animate background layers from the last touch point with
 * an animator from ViewAnimationUtils.createCircularReveal, sized to the screen diagonal.
 */
package com.sylazo;

import android.animation.Animator;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;

import io.codetail.animation.ViewAnimationUtils;

import java.lang.reflect.Field;
import java.util.Calendar;

import com.sylazo.Activities.BaseActivity;

public class ThemePreferenceActivity extends BaseActivity {

    TimePicker startTimePicker;
    TimePicker endTimePicker;
    ScrollView timeLayout;
    Handler handler;

    ImageView dayImage;
    ImageView nightImage;
    ImageView twilightImage;

    TextView dayText;
    TextView nightText;
    TextView twilightText;

    /**
     * Raw screen coordinates of the last touch on an option row or the time layout; they set the
     * start point of the theme animation.
     */
    private float touchX;
    private float touchY;

    /**
     * The style currently previewed, starting at LightTheme; the switch methods compare against it
     * and update it.
     */
    private int theme = R.style.LightTheme;
    /**
     * 0 is day, 1 is night, 2 is twilight, matching the cases replayed by the global layout
     * listener.
     */
    private int selection = 0;

    private boolean premiumDialogShown = false;

    /**
     * The default twilight window runs from 06:00 to 20:00 in 24-hour time.
     */
    private int startHour = 6;
    private int startMinute = 0;
    private int endHour = 20;
    private int endMinute = 0;

    /**
     * Sets each child's text colour, then uses reflection to reach NumberPicker's private
     * mSelectorWheelPaint and recolour the wheel. Reflection failures are logged and the loop
     * continues.
     */
    private void tintNumberPicker(NumberPicker numberPicker, int color) {
        for (int index = 0; index < numberPicker.getChildCount(); index++) {
            View view = numberPicker.getChildAt(index);

            try {
                ((EditText) view).setTextColor(color);
                // getDeclaredField looks only at the runtime class, so the lookup finds the field
                // only if that class itself declares it.
                Field selectorWheelPaintField = numberPicker.getClass()
                        .getDeclaredField("mSelectorWheelPaint");
                selectorWheelPaintField.setAccessible(true);
                ((Paint) selectorWheelPaintField.get(numberPicker)).setColor(color);
                // Invalidating makes the wheel redraw with the changed paint colour.
                numberPicker.invalidate();
            } catch (NoSuchFieldException e) {
                Log.w("setNumberPickerTextColor", e);
            } catch (IllegalAccessException e) {
                Log.w("setNumberPickerTextColor", e);
            } catch (IllegalArgumentException e) {
                Log.w("setNumberPickerTextColor", e);
            }
        }
    }

    private void tintTimePicker(TimePicker timePicker, int color) {

        // The hour, minute and amPm pickers are internal children with framework ids, so their ids
        // are looked up in the "android" package.
        Resources systemResources = Resources.getSystem();
        NumberPicker hourPicker = (NumberPicker) timePicker.findViewById(systemResources.getIdentifier("hour", "id", "android"));
        NumberPicker minutePicker = (NumberPicker) timePicker.findViewById(systemResources.getIdentifier("minute", "id", "android"));
        NumberPicker amPmPicker = (NumberPicker) timePicker.findViewById(systemResources.getIdentifier("amPm", "id", "android"));

        tintNumberPicker(hourPicker, color);
        tintNumberPicker(minutePicker, color);
        tintNumberPicker(amPmPicker, color);
    }

    /**
     * Hours are 0-23; onCreate calls this before attaching listeners, so the initial values never
     * schedule updateTheme.
     */
    private void setTime(TimePicker timePicker, int hour, int minute) {

        timePicker.setCurrentHour(hour);
        timePicker.setCurrentMinute(minute);
    }

    private void applyTextColor(int color) {
        tintTimePicker(startTimePicker, color);
        tintTimePicker(endTimePicker, color);

        TextView startTimeLabel = (TextView) findViewById(R.id.textView);
        startTimeLabel.setTextColor(color);
        TextView endTimeLabel = (TextView) findViewById(R.id.textView2);
        endTimeLabel.setTextColor(color);

    }

    /**
     * Both orientations hide the same time layout.
     */
    private void hideTimeLayout() {
        if (UiUtils.isLandscape(this) == 0) {
            timeLayout.setVisibility(View.GONE);
        } else {
            timeLayout.setVisibility(View.GONE);
        }
    }

    private void showTimeLayout() {
        if (UiUtils.isLandscape(this) == 0) {
            timeLayout.setVisibility(View.VISIBLE);
        } else {
            timeLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Synchronized because the debounce runnables and the click handlers can both call it.
     */
    private synchronized void updateTheme() {
        Calendar startCal = Calendar.getInstance();
        // The end calendar is cloned from the same instant, so both share today's date before
        // their hour and minute are set.
        Calendar endCal = (Calendar) startCal.clone();

        startCal.set(Calendar.HOUR_OF_DAY, startHour);
        startCal.set(Calendar.MINUTE, startMinute);

        endCal.set(Calendar.HOUR_OF_DAY, endHour);
        endCal.set(Calendar.MINUTE, endMinute);

        // A switch happens only when the shown theme disagrees with the range check, so repeated
        // calls with the same times only refresh the icons.
        if (theme == R.style.LightTheme && !TimeRange.isNowInRange(startCal, endCal)) {
            switchToDarkTheme();
        } else if (theme == R.style.DarkTheme && TimeRange.isNowInRange(startCal, endCal)) {
            switchToLightTheme();
        }
        updateIcons();
    }

    private void updateIcons() {
        // The selected option gets the accent colour and the others get black on light or white on
        // dark. Example: selection 1 on dark gives white day, accent night and white twilight.
        int defaultColor = theme == R.style.LightTheme ? Color.BLACK : Color.WHITE;

        int dayColor = selection == 0 ? ThemeColours.accentColour : defaultColor;
        Drawable dayDrawable = android.support.graphics.drawable.VectorDrawableCompat.create(getResources(), R.drawable.ic_brightness_5_24px, null);
        // SRC_IN replaces the icon's colours with the chosen colour inside its shape.
        dayDrawable.setColorFilter(dayColor, PorterDuff.Mode.SRC_IN);
        dayImage.setImageDrawable(dayDrawable);

        dayText.setTextColor(dayColor);

        int nightColor = selection == 1 ? ThemeColours.accentColour : defaultColor;
        Drawable nightDrawable = android.support.graphics.drawable.VectorDrawableCompat.create(getResources(), R.drawable.ic_brightness_3_24px, null);
        nightDrawable.setColorFilter(nightColor, PorterDuff.Mode.SRC_IN);
        nightImage.setImageDrawable(nightDrawable);

        nightText.setTextColor(nightColor);

        int twilightColor = selection == 2 ? ThemeColours.accentColour : defaultColor;
        Drawable twilightDrawable = android.support.graphics.drawable.VectorDrawableCompat.create(getResources(), R.drawable.ic_brightness_4_24px, null);
        twilightDrawable.setColorFilter(twilightColor, PorterDuff.Mode.SRC_IN);
        twilightImage.setImageDrawable(twilightDrawable);
        twilightText.setTextColor(twilightColor);
    }

    private void switchToLightTheme() {
        View from;
        // The layer is chosen before theme changes: topBackground when leaving dark. The other
        // branch only applies when already light, where the guard skips the animation.
        if (theme == R.style.DarkTheme) {
            from = findViewById(R.id.topBackground);
        } else {
            from = findViewById(R.id.bottomBackground);
        }
        if (theme != R.style.LightTheme) {
            theme = R.style.LightTheme;
            // The diagonal reaches every corner from any point inside. Example: a 1080x1920
            // coordinator gives a radius of about 2203 px.
            final float radius = (float) Math.hypot(findViewById(R.id.coordinator).getWidth(), findViewById(R.id.coordinator).getHeight());

            Animator anim =
                    ViewAnimationUtils.createCircularReveal(from, (int) touchX, (int) touchY, 0, radius);
            anim.setDuration(500);

            // The layer is made visible before the animation starts.
            from.setVisibility(View.VISIBLE);

            applyTextColor(Color.BLACK);
            anim.start();
        }
    }

    private void switchToDarkTheme() {
        View from = findViewById(R.id.middleBackground);

        // White text is applied even when the theme is already dark, outside the guard.
        applyTextColor(Color.WHITE);

        if (theme != R.style.DarkTheme) {
            theme = R.style.DarkTheme;
            final float radius = (float) Math.hypot(findViewById(R.id.coordinator).getWidth(), findViewById(R.id.coordinator).getHeight());
            Animator anim =
                    ViewAnimationUtils.createCircularReveal(from, (int) touchX, (int) touchY, 0, radius);
            anim.setDuration(500);

            from.setVisibility(View.INVISIBLE);
            // Hides topBackground and shows bottomBackground; the next switch from dark to light
            // animates topBackground.
            findViewById(R.id.topBackground).setVisibility(View.INVISIBLE);
            findViewById(R.id.bottomBackground).setVisibility(View.VISIBLE);
            from.setVisibility(View.VISIBLE);

            applyTextColor(Color.WHITE);

            anim.start();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Created before super.onCreate because the picker listeners post to it.
        handler = new Handler();

        // Enabled before super.onCreate and disabled again in onResume.
        setThemeEnabled(true);
        super.onCreate(savedInstanceState);

        // Only a recreated activity restores values; a fresh start keeps the field defaults.
        if (savedInstanceState != null) {
            selection = savedInstanceState.getInt("selection");
            premiumDialogShown = savedInstanceState.getBoolean("dialog");
            startHour = savedInstanceState.getInt("startHour");
            startMinute = savedInstanceState.getInt("startMinute");
            endHour = savedInstanceState.getInt("endHour");
            endMinute = savedInstanceState.getInt("endMinute");
        }


        if (UiUtils.isLandscape(this) == 0) {
            setContentView(R.layout.activity_theme_preference);
        } else {
            // The landscape layout turns off layout transitions on revealLayout.
            setContentView(R.layout.activity_theme_preference_landscape);
            ((LinearLayout) findViewById(R.id.revealLayout)).setLayoutTransition(null);
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("Theme");
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        startTimePicker = (TimePicker) findViewById(R.id.timePickerStart);
        endTimePicker = (TimePicker) findViewById(R.id.timePickerEnd);
        timeLayout = (ScrollView) findViewById(R.id.timeLayout);
        // The saved or default times are set before the listeners exist, so this does not trigger
        // a theme update.
        setTime(startTimePicker, startHour, startMinute);
        setTime(endTimePicker, endHour, endMinute);

        // Each picker has its own runnable, so removing one pending update does not cancel the
        // other picker's.
        final Runnable startRunnable = new Runnable() {
            @Override
            public void run() {
                updateTheme();
            }
        };

        final Runnable endRunnable = new Runnable() {
            @Override
            public void run() {
                updateTheme();
            }
        };

        startTimePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                startHour = hourOfDay;
                startMinute = minute;
                // Removing and reposting restarts the 300 ms wait. Example: scrolling the hour
                // from 6 to 9 in quick steps runs updateTheme once, 300 ms after the last step.
                handler.removeCallbacks(startRunnable);
                handler.postDelayed(startRunnable, 300);
            }
        });

        endTimePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                endHour = hourOfDay;
                endMinute = minute;
                handler.removeCallbacks(endRunnable);
                handler.postDelayed(endRunnable, 300);
            }
        });

        dayText = (TextView) findViewById(R.id.dayText);
        nightText = (TextView) findViewById(R.id.nightText);
        twilightText = (TextView) findViewById(R.id.twilightText);

        dayImage = (ImageView) findViewById(R.id.dayImage);
        nightImage = (ImageView) findViewById(R.id.nightImage);
        twilightImage = (ImageView) findViewById(R.id.twilightImage);

        // Returns false so the touch still reaches the click listeners; the position is therefore
        // recorded before onClick uses it.
        View.OnTouchListener listener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                touchX = event.getRawX();
                touchY = event.getRawY();

                return false;
            }
        };

        // Twilight shows the pickers and lets the time range decide the theme.
        findViewById(R.id.twilightLayout).setOnClickListener((new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selection = 2;
                showTimeLayout();
                updateTheme();
            }
        }));

        findViewById(R.id.twilightLayout).setOnTouchListener(listener);

        findViewById(R.id.dayLayout).setOnTouchListener(listener);
        findViewById(R.id.nightLayout).setOnTouchListener(listener);
        timeLayout.setOnTouchListener(listener);

        // Day always forces light; updateIcons runs separately because the switch does nothing
        // when light is already shown.
        findViewById(R.id.dayLayout).setOnClickListener((new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selection = 0;
                hideTimeLayout();
                switchToLightTheme();
                updateIcons();
            }
        }));
        findViewById(R.id.nightLayout).setOnClickListener((new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selection = 1;
                hideTimeLayout();
                switchToDarkTheme();
                updateIcons();
            }
        }));

        // Runs once after the first layout, when the coordinator has a size for the radius; it
        // replays the saved selection through its row's click handler. On a new instance the touch
        // fields are still 0, so that animation starts at (0,0).
        timeLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                switch (selection) {
                    case 0:
                        findViewById(R.id.dayLayout).performClick();
                        break;
                    case 1:
                        findViewById(R.id.nightLayout).performClick();
                        break;
                    case 2:
                        findViewById(R.id.twilightLayout).performClick();
                        break;
                }
                timeLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

        // bottomBackground starts visible as the base layer.
        findViewById(R.id.bottomBackground).setVisibility(View.VISIBLE);

        disableHardwareAcceleration(findViewById(R.id.hiddenBackgrounds));

        // The accent tint is applied only on Lollipop and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            UiUtils.setTimePickerColor(startTimePicker, ThemeColours.accentColour);
            UiUtils.setTimePickerColor(endTimePicker, ThemeColours.accentColour);
        }

        // The dialog is skipped once any close path has set the flag in this instance or in
        // restored state. All three close paths, including dismissal after "Get Premium", set it.
        if (!premiumDialogShown) {
            new AlertDialog.Builder(this)
                    .setMessage("Alternate themes are for Premium users only, however you may preview them in this screen.")
                    .setPositiveButton("Got it", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            premiumDialogShown = true;
                        }
                    })
                    .setNegativeButton("Get Premium", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ((AnalyticsApplication) getApplication()).purchasePremium("ThemePreferenceActivity");
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    premiumDialogShown = true;
                }
            }).setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    premiumDialogShown = true;
                }
            }).show();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_free_theme_preference, menu);
        super.onCreateOptionsMenu(menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar's home button behaves like the back key.
            case android.R.id.home:
                super.onBackPressed();
                break;
            case R.id.premium:
                ((AnalyticsApplication) getApplication()).purchasePremium("ThemePreferenceActivity");
                break;
        }
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Disabled only after the activity is resumed, pairing with the enable call in onCreate.
        setThemeEnabled(false);
        AnalyticsTracker.sendScreenView("ThemePreferenceActivity");
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // The keys must match those read in onCreate, or the restored values fall back to 0 and
        // false.
        savedInstanceState.putBoolean("dialog", premiumDialogShown);
        savedInstanceState.putInt("selection", selection);

        savedInstanceState.putInt("startHour", startHour);
        savedInstanceState.putInt("startMinute", startMinute);
        savedInstanceState.putInt("endHour", endHour);
        savedInstanceState.putInt("endMinute", endMinute);

        super.onSaveInstanceState(savedInstanceState);
    }
}
