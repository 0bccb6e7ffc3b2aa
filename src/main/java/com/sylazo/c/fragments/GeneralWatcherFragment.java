/*
 * Edits a numeric watcher's settings: a "greater than" minimum, a "less than" maximum, a
 * between/range flag, a format mode picked from a dialog, and an allow-empty option that hides the
 * number inputs. The InputValidator comes from the Host activity, fills the views in onCreateView,
 * and gets the edited values back only when save passes validate(). Text edits and the range
 * checkbox re-run validate(), so field errors update as the user types. Opening and closing are
 * circular reveals centred on the host's floating action button, and the shared animating flag
 * keeps the two from overlapping; closing ends with Host.onClose.
 */
package com.sylazo.c.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sylazo.AnalyticsTracker;
import com.sylazo.InputValidator;
import com.sylazo.R;
import com.sylazo.UiUtils;
import com.sylazo.Views.CheckBoxTextView;
import com.sylazo.fragments.FabFragment;

import io.codetail.animation.ViewAnimationUtils;
import io.codetail.widget.RevealFrameLayout;

public class GeneralWatcherFragment extends FabFragment {
    /**
     * Set in onAttach and cleared in onDetach(); only the close-animation callback checks it for null.
     */
    private Host listener;

    /**
     * Index into R.array.regex_modes. It starts as the watcher's type and the dialog changes it,
     * but it reaches the watcher only on save with allow-empty unchecked.
     */
    private int regexMode;
    private RevealFrameLayout revealLayout;
    private FloatingActionButton fab;
    private InputValidator watcher;
    private LinearLayout enabledLayout;
    private TextInputEditText lessThanEdit, greaterThanEdit;
    private RelativeLayout transitionLayout, contentLayout;
    private CheckBox betweenCheckbox;
    private CheckBoxTextView allowEmptyCheckBox;
    private TextInputLayout leftInputLayout;
    private TextInputLayout rightInputLayout;
    /**
     * True from the start of either reveal until its last-ending animation finishes; revealIn and
     * onFabDetached do nothing while it is set, so a close tap during opening is ignored.
     */
    private boolean animating = false;

    private void revealIn()
    {
        if(!animating){
            animating = true;
            // The layout's diagonal, e.g. 1080x1920 gives about 2203, which is at least the
            // distance from any point inside it to its farthest corner, so the circle covers the
            // whole view.
            float finalRadius = (float) Math.hypot(contentLayout.getWidth(), contentLayout.getHeight());

            // The centre is the midpoint of the fab's bounds, e.g. left 900 and right 1040 give x
            // 970.
            Animator anim =
                    ViewAnimationUtils.createCircularReveal(transitionLayout, (fab.getLeft() + fab.getRight()) / 2, (fab.getTop() + fab.getBottom()) / 2, 0, finalRadius);
            anim.addListener(new AnimatorListenerAdapter() {
                @Override public void onAnimationStart(Animator animation) {
                    super.onAnimationEnd(animation);
                    // Made visible at the start because a previous close leaves the content
                    // INVISIBLE.
                    transitionLayout.setVisibility(View.VISIBLE);
                }
            });
            anim.setDuration(500);

            // Same circle for the content, started 25 ms later so the background leads.
            Animator anim1 =
                    ViewAnimationUtils.createCircularReveal(contentLayout, (fab.getLeft() + fab.getRight()) / 2, (fab.getTop() + fab.getBottom()) / 2, 0, finalRadius);
            anim1.addListener(new AnimatorListenerAdapter() {
                @Override public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    // Only this animation clears the flag, because with the same duration and a
                    // later start it ends last.
                    animating = false;
                }

                @Override public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    contentLayout.setVisibility(View.VISIBLE);
                }
            });
            anim1.setDuration(500);
            anim1.setStartDelay(25);

            anim.start();
            anim1.start();
        }
    }

    /*
     * True for a lone ".", "-" or "-." that is not a number yet.
     */
    private boolean isIncompleteNumber(String str){
        // These strings pass the emptiness checks in validate() but are not numbers: "-" is
        // flagged, while "-5" and "5." are not.
        return (str.length() == 1 && str.equals(".")) || (str.length() == 1 && str.equals("-")) || str.equals("-.");
    }
    @Override
    public View onCreateView(LayoutInflater inflater,
                             final ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View root = inflater.inflate(R.layout.fragment_general_watcher, container, false);
        greaterThanEdit = (TextInputEditText)root.findViewById(R.id.greater_than);
        lessThanEdit = (TextInputEditText)root.findViewById(R.id.less_than);
        betweenCheckbox = (CheckBox) root.findViewById(R.id.betweenCheckbox);
        leftInputLayout = (TextInputLayout)root.findViewById(R.id.inputLayoutLeft);
        rightInputLayout = (TextInputLayout)root.findViewById(R.id.inputLayoutRight);
        enabledLayout = (LinearLayout) root.findViewById(R.id.enabledLinearLayout);
        allowEmptyCheckBox = (CheckBoxTextView) root.findViewById(R.id.checkBoxTextView);
        // Clicking toggles the state. The change listener then hides the range inputs while
        // allow-empty is on, and INVISIBLE keeps their space in the layout.
        allowEmptyCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                allowEmptyCheckBox.setChecked(!allowEmptyCheckBox.isChecked());
            }
        });
        allowEmptyCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    enabledLayout.setVisibility(View.INVISIBLE);
                }else{
                    enabledLayout.setVisibility(View.VISIBLE);
                }
            }
        });

        // watcher must already be set by onCreate(Bundle), and its type must be a valid index into
        // regexModes, since the summary text at the end of setup indexes the array with it.
        final String[] regexModes = getResources().getStringArray(R.array.regex_modes);
        regexMode = watcher.getType();
        root.findViewById(R.id.formatLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog preselects the current mode. Picking one updates regexMode and the
                // summary at once, but the watcher only on save.
                new AlertDialog.Builder(getActivity())
                        .setSingleChoiceItems(regexModes, regexMode, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                regexMode = which;
                                ((TextView) root.findViewById(R.id.formatSummary)).setText(regexModes[which]);
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton("Cancel", null).show();
            }
        });

        // Filled before the TextWatcher and the range listener are attached, so these
        // setText/setChecked calls trigger no validation; one explicit validate() follows later.
        greaterThanEdit.setText(watcher.getMinValue());
        lessThanEdit.setText(watcher.getMaxValue());
        betweenCheckbox.setChecked(watcher.isRangeMode());
        revealLayout = (RevealFrameLayout)root.findViewById(R.id.revealFrameLayout);
        contentLayout = (RelativeLayout)root.findViewById(R.id.contentLayout);
        transitionLayout = (RelativeLayout)root.findViewById(R.id.transitionBackground);
        disableHardwareLayer(revealLayout);

        final Toolbar toolbar = (Toolbar)root.findViewById(R.id.toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        // The white-tinted clear icon closes the screen through the same animation as
        // onFabDetached.
        Drawable drawable = VectorDrawableCompat.create(getResources(), R.drawable.ic_clear_24px, null);
        drawable.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        toolbar.setNavigationIcon(drawable);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onFabDetached();
            }
        });

        ((TextView)root.findViewById(R.id.formatSummary)).setText(regexModes[regexMode]);
        // Applied after the listener above is attached, so the inputs' visibility matches the
        // stored allow-empty value right away.
        allowEmptyCheckBox.setChecked(watcher.isAllowEmpty());
        // Setting the text to itself on focus loss fires the TextWatcher, so validate() runs again
        // for this field.
        greaterThanEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override public void onFocusChange(View v, boolean hasFocus) {
                if(!hasFocus) {
                    greaterThanEdit.setText(greaterThanEdit.getText());
                }
            }
        });
        lessThanEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(!hasFocus) {
                    lessThanEdit.setText(lessThanEdit.getText());
                }

            }
        });
        // Only afterTextChanged is used; any change in either field re-runs validate().
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
            @Override public void afterTextChanged(Editable s) {
                validate();
            }
        };
        betweenCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                validate();
            }
        });
        greaterThanEdit.addTextChangedListener(textWatcher);
        lessThanEdit.addTextChangedListener(textWatcher);
        // Shows errors for the loaded values right away.
        validate();
        // Both reveal methods read the fab's bounds, so it must be fetched before the first layout
        // pass.
        fab = listener.getFab();
        // The reveal waits for the first layout, when contentLayout has a real size, and the
        // listener removes itself so the reveal runs only once.
        revealLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                revealIn();
                revealLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);

            }
        });

        return root;
    }
    /**
     * Reverses the opening: the radius shrinks from the diagonal to 0, the content first and the
     * background 50 ms later; the background's end calls onClose.
     */
    @Override public void onFabDetached(){
        if(!animating){
            animating = true;
            float finalRadius = (float) Math.hypot(contentLayout.getWidth(), contentLayout.getHeight());
            Animator anim1 = ViewAnimationUtils.createCircularReveal(contentLayout, (fab.getLeft() + fab.getRight()) / 2, (fab.getTop() + fab.getBottom()) / 2, finalRadius, 0);
            anim1.addListener(new AnimatorListenerAdapter() {
                @Override public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    // Keeps the content hidden once its circle has closed, and frees the flag.
                    contentLayout.setVisibility(View.INVISIBLE);
                    animating = false;
                }
            });
            anim1.setDuration(500);
            anim1.setInterpolator(new FastOutSlowInInterpolator());
            Animator anim = ViewAnimationUtils.createCircularReveal(transitionLayout, (fab.getLeft() + fab.getRight()) / 2, (fab.getTop() + fab.getBottom()) / 2, finalRadius, 0);
            anim.addListener(new AnimatorListenerAdapter() {
                @Override public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);

                    // onDetach() nulls listener, so the fragment may be detached during the roughly 550
                    // ms animation.
                    if(listener != null){
                        listener.onClose();
                    }

                }
            });
            anim.setDuration(500);
            anim.setStartDelay(50);
            anim.setInterpolator(new FastOutSlowInInterpolator());
            anim1.start();
            anim.start();
        }
    }
    /**
     * Left empty; the fab comes from Host.getFab in onCreateView instead.
     */
    @Override public void attachFab(FloatingActionButton fab){

    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The hosting activity must implement Host; any other context fails at attach time.
        if (context instanceof Host) {
            listener = (Host) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // onCreateView reads watcher immediately, so this must have run before it.
        watcher = listener.getWatcher();
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clearing first means only this fragment's save and help items show.
        menu.clear();
        inflater.inflate(R.menu.menu_create_list_item, menu);
        menu.findItem(R.id.fragment_help).getIcon().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        switch(item.getItemId()){
            case R.id.fragment_save:
                // On save the numbers are normalised through UiUtils.formatNumber and written
                // back. Those setText calls re-run validate(), which has already passed.
                if(validate()){
                    greaterThanEdit.setText(UiUtils.formatNumber(greaterThanEdit.getText().toString()));
                    lessThanEdit.setText(UiUtils.formatNumber(lessThanEdit.getText().toString()));
                    // Range values and mode are copied only when allow-empty is off.
                    if(!allowEmptyCheckBox.isChecked()) {
                        watcher.setType(regexMode);
                        watcher.setMinValue(greaterThanEdit.getText().toString());
                        watcher.setMaxValue(lessThanEdit.getText().toString());
                        watcher.setRangeMode(betweenCheckbox.isChecked());
                    }
                    watcher.setAllowEmpty(allowEmptyCheckBox.isChecked());
                    // With allow-empty on, the watcher is reset to type 2 with empty bounds and
                    // range mode off, whatever the inputs hold.
                    if(watcher.isAllowEmpty()){
                        watcher.setType(2);
                        watcher.setMinValue("");
                        watcher.setMaxValue("");
                        watcher.setRangeMode(false);
                    }
                    // Always set for watchers saved from this screen.
                    watcher.setUseSimpleCheck(true);
                    AnalyticsTracker.sendEventWithLabel("Watcher list", "Create/Edit", "General");
                    // Closes directly after saving, without the shrink animation.
                    listener.saveWatcher(watcher);
                    listener.onClose();
                }
                break;
            case R.id.fragment_help:
                UiUtils.openHelp(getActivity(), "GeneralWatcherFragment");
                break;
        }
        return true;
    }
    /**
     * Returns true with no checks when allow-empty is checked. In range mode both fields are
     * required; otherwise at least one is. After that, a lone ".", "-" or "-." is rejected.
     * Example: range off, min "5", max "" is valid; range on, the same input fails with an error
     * on the right field.
     */
    public boolean validate(){
        boolean valid = true;
        if(!allowEmptyCheckBox.isChecked()) {
            if(betweenCheckbox.isChecked()){
                if(TextUtils.isEmpty(greaterThanEdit.getText().toString())){
                    leftInputLayout.setError("Cannot be empty");
                    valid = false;

                }else{
                    leftInputLayout.setError(null);
                }

                if(TextUtils.isEmpty(lessThanEdit.getText().toString())){
                    rightInputLayout.setError("Cannot be empty");
                    valid = false;
                }else{
                    rightInputLayout.setError(null);
                }
            }else if(TextUtils.isEmpty(greaterThanEdit.getText().toString()) && TextUtils.isEmpty(lessThanEdit.getText().toString())){
                leftInputLayout.setError("Cannot be empty");
                rightInputLayout.setError("Cannot be empty");
                valid = false;
            }
            if(isIncompleteNumber(greaterThanEdit.getText().toString())){
                leftInputLayout.setError("Enter a number");
                valid = false;
            }
            if(isIncompleteNumber(lessThanEdit.getText().toString())){
                rightInputLayout.setError("Enter a number");
                valid = false;
            }
            // Clears errors that the single-field branch never clears itself, e.g. a both-empty
            // error left before the user typed a minimum.
            if(valid){
                leftInputLayout.setError(null);
                rightInputLayout.setError(null);
            }
        }

        return valid;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the Host reference; the close callback checks for this.
        listener = null;
    }
    @Override
    public void onResume(){
        super.onResume();
        // Records a screen view each time onResume() runs.
        AnalyticsTracker.sendScreenView("GeneralWatcherFragment");

    }
    @Override
    public void onPause(){
        super.onPause();
        // Hides the soft keyboard when onPause() runs.
        UiUtils.hideKeyboard(getActivity());
    }
    /**
     * Must be implemented by the hosting activity: it supplies the watcher and fab before
     * onCreateView, saves the edited watcher, and closes the screen.
     */
    public interface Host{
        void onClose();
        void saveWatcher(InputValidator watcher);
        InputValidator getWatcher();
        FloatingActionButton getFab();
    }





}
