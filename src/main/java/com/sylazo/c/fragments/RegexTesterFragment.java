/*
 * Lets the user edit a regular expression, shows its matches highlighted live in a WebView that
 * holds sample text, and saves the expression into a shared set. The pattern comes from
 * regexEditText and the subject text from the page's editable divs. A change on either side runs
 * updateHighlights, which finds match offsets in Java with findMatches and sends them to the page
 * as a script from buildHighlightScript. setupWebView loads the page and fills it with
 * buildInitScript, and page input comes back through JsBridge. revealIn and onFabDetached share
 * the animating flag, so neither animation starts while another is running.
 */
package com.sylazo.c.fragments;

import android.animation.Animator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.sylazo.AlertStorage;
import com.sylazo.AnalyticsTracker;
import com.sylazo.R;
import com.sylazo.ThemeColours;
import com.sylazo.UiUtils;
import com.sylazo.fragments.FabFragment;

import io.codetail.animation.ViewAnimationUtils;
import io.codetail.animation.arcanimator.ArcAnimator;
import io.codetail.animation.arcanimator.Side;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The host context must implement RegexTesterListener; onAttach throws otherwise, and the
 * animations and menu actions all call through that listener.
 */
public class RegexTesterFragment extends FabFragment {
    /**
     * Sample text from argument param1, loaded into the page by setupWebView.
     */
    private String sampleText = "";
    private TreeSet<String> savedRegexes;
    private EditText regexEditText;
    private WebView webView;
    private RegexTesterListener listener;
    private int textColor;
    /**
     * Subject text the pattern is matched against; it starts as the param1 text and is replaced by
     * JsBridge on every page input event.
     */
    private String matchText = "";
    /**
     * Pattern from argument param3: prefilled into regexEditText and treated on save as the entry
     * being edited.
     */
    private String regexText = "";
    private ProgressBar progressBar;
    /**
     * Set when an animation begins; only the reveal-in end listener clears it.
     */
    private boolean animating = false;
    private RelativeLayout appBarFrame;
    private AppBarLayout appBar;
    private View revealLayout;
    private ArcAnimator revealAnimator;
    private String listType = "";
    private int backgroundColor;

    /**
     * Runs once, from the global layout listener in onCreateView, because it needs the measured
     * app bar size.
     */
    private void revealIn() {
        if (!animating) {
            animating = true;
            final FloatingActionButton fab = listener.getFab();
            // The centre is the middle of the app bar; for a 1080x200 bar this gives (540, 100).
            int centerX = (appBar.getWidth()) / 2;
            int centerY = (appBar.getHeight()) / 2;

            // The radius reaches the bottom-right corner of revealLayout, so the circle covers the
            // whole layout; with a 1080x1920 layout and centre (540, 100) it is hypot(540, 1820),
            // about 1898.
            float endRadius = (float) Math.hypot(
                    revealLayout.getWidth() - centerX,
                    revealLayout.getHeight() - centerY);

            // The same 45 and LEFT values go to listener.collapseReveal in onFabDetached when the
            // screen closes.
            revealAnimator =
                    ArcAnimator.createArcAnimator(fab,
                            centerX,
                            centerY,
                            45,
                            Side.LEFT).setDuration(250);

            final Animator animator =
                    ViewAnimationUtils.createCircularReveal(appBarFrame, centerX, centerY, 0, endRadius);
            animator.setDuration(500);
            animator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // Focus moves to the pattern field only after the frame is fully shown;
                    // clearing animating here lets onFabDetached run.
                    regexEditText.requestFocus();
                    animating = false;
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });

            revealAnimator.addListener(new com.nineoldandroids.animation.Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(com.nineoldandroids.animation.Animator animation) {

                }

                @Override
                public void onAnimationEnd(com.nineoldandroids.animation.Animator animation) {
                    // The frame is made visible and its animator started only in this callback of
                    // revealAnimator, so the frame's animation always follows the FAB's.
                    appBarFrame.setVisibility(View.VISIBLE);
                    fab.hide();
                    animator.start();

                }

                @Override
                public void onAnimationCancel(com.nineoldandroids.animation.Animator animation) {

                }

                @Override
                public void onAnimationRepeat(com.nineoldandroids.animation.Animator animation) {

                }
            });
            // The listener receives revealAnimator so the host can refer to the running animation.
            listener.setRevealAnimator(revealAnimator);
            // Every edit to the pattern re-runs the highlighting against the current subject text.
            regexEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    updateHighlights();
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
        }
    }

    /**
     * Runs on the UI thread only: JsBridge, which WebView calls on its own background thread,
     * posts its calls there, and loadUrl is posted to the WebView as well.
     */
    private synchronized void updateHighlights() {
        // The pattern field is the regex and matchText the subject; offsets are computed before
        // the post, while matchText is read again when the script is built.
        final List<Integer> positions = findMatches(regexEditText.getText().toString(), matchText);

        webView.post(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl("javascript:" +
                        buildHighlightScript(positions, escapeForJs(matchText)));
            }
        });

    }

    /**
     * The positions list prints as a JavaScript array literal, such as [1, 2, 3, 4], so it is
     * pasted straight into the script; the matchText parameter is never used in the script.
     */
    private synchronized String buildHighlightScript(List<Integer> positions, String matchText) {
        // The text is HTML-escaped before it is written through innerHTML
        return "function escapeHtml(s){return s.replace(/&/g, '&amp;').replace(/</g, '&lt;').replace(/>/g, '&gt;');}"
                + "function matchAndHighlight(){var positions = " + positions.toString() + ";"
                + "var elem = document.querySelector('#myDiv');"
                + "var elem2 = document.querySelector('#myDiv2');"
                + "var text = elem2.innerText;"
                + "var newText = '';"
                + "var lastPosition = 0;"
                + "for (var i = 0; i < positions.length; i += 2){"
                + "newText += escapeHtml(text.substring(lastPosition, positions[i])) + "
                + "'<span style=\"background: linear-gradient(to right, transparent 1px, lightblue 1px, lightblue 100%);\">' + "
                + "escapeHtml(text.substring(positions[i], positions[i+1])) + '</span>';"
                + "lastPosition = positions[i+1];}"
                + "newText += escapeHtml(text.substring(positions[positions.length - 1], text.length));"
                + "elem.innerHTML = newText;"
                + "elem2.focus();}"
                + "matchAndHighlight();";
    }

    /**
     * Returns start and end offsets of every match, flattened in order; for regex "a" on "banana"
     * it gives [1, 2, 3, 4, 5, 6].
     */
    private List<Integer> findMatches(String regex, String matchText) {
        List<Integer> matchPositions = new ArrayList<>();
        // An empty pattern yields no offsets rather than the zero-length matches it would produce
        // at every position.
        if (!regex.equals("")) {
            Pattern pattern;

            try  {
                // An expression that does not compile, for example while the user is still typing
                // "(", yields an empty list, so no error reaches the UI.
                pattern = Pattern.compile(regex);
            } catch (Exception e) {
                return matchPositions;
            }
            Matcher matcher = pattern.matcher(matchText);

            // Check all occurrences
            while (matcher.find()) {
                // A zero-length match adds a pair with equal start and end, which the page script
                // turns into an empty span.
                matchPositions.add(matcher.start());
                matchPositions.add(matcher.end());
            }
        }
        return matchPositions;
    }

    /**
     * Builds the two-layer page, then fills it with the sample text once loading finishes.
     */
    private void setupWebView(final WebView webView, final String text) {
        // Two stacked editable divs: myDiv draws the highlights behind, myDiv2 shows the text
        String data = "<!DOCTYPE html>\n" +
                "<html>\n" +
                "<head>\n" +
                "<style>\n" +
                "body, html {\n" +
                "  height: 100%; width: 100%;}" +
                "div.myDiv {white-space: pre-wrap; outline:none; " +
                "padding-left:" + UiUtils.dpToPx(16, getActivity()) / getResources().getDisplayMetrics().density + "px; " +
                "  padding-right:" + UiUtils.dpToPx(16, getActivity()) / getResources().getDisplayMetrics().density + "px; " +
                "  padding-top:" + UiUtils.dpToPx(8, getActivity()) / getResources().getDisplayMetrics().density + "px; " +
                "  padding-bottom:" + UiUtils.dpToPx(8, getActivity()) / getResources().getDisplayMetrics().density + "px;}\n" +
                "body { background-color:" + UiUtils.colorToCss(backgroundColor) + "; }\n" +
                "</style>\n" +
                "</head>\n" +
                "<body>\n" +

                "<div id=\"myDiv\" class='myDiv' contenteditable=\"true\" " +
                "style=\"" +
                "width:100%; height:100%; " +
                "position:absolute; left:0px;top:0px; " +
                "color: rgba(0, 0, 0, 0); " +
                "\"></div>\n" +
                "<div id=\"myDiv2\" class='myDiv' contenteditable=\"true\" " +
                "style=\"width:100%; height:100%; " +
                "position:absolute; left:0px;top:0px; " +
                "color: " + UiUtils.colorToCss(textColor) + ";\"></div>" +
                "</body>\n" +
                "</html>\n";

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // The text is escaped because buildInitScript puts it inside a single-quoted
                // JavaScript string.
                webView.evaluateJavascript(buildInitScript(escapeForJs(text)),
                        new ValueCallback() {

                    public void onInitialised(String result) {
                        updateHighlights();
                        // The WebView is shown and the progress bar hidden only after the text is
                        // in place and highlighted once; progressBar is assigned in onCreateView
                        // after this call, but the page finishes loading asynchronously.
                        webView.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.GONE);
                    }

                    @Override
                    public void onReceiveValue(Object value) {
                        onInitialised((String)value);
                    }
                });
            }

        });

        webView.loadData(data, "text/html",
                "UTF-8");

    }

    /**
     * Backslashes are doubled first so the backslashes added by the later replacements are not
     * doubled again: a'b followed by a newline becomes a\'b\n.
     */
    private String escapeForJs(String text) {
        text = text.replace("\\", "\\\\");
        text = text.replace("\r", "\\r");
        text = text.replace("\n", "\\n");
        text = text.replace("'", "\\'");
        return text;
    }

    /**
     * Calls AlertStorage.saveAlerts on a new thread so the save path does not block the UI thread.
     */
    private void saveInBackground() {
        Thread thread = new Thread() {
            public void run() {
                super.run();
                AlertStorage.saveAlerts(getActivity());
            }
        };
        thread.start();
    }

    /**
     * Puts the text into both divs and registers an input listener on the whole document, which
     * sends myDiv2's text to the "android" bridge added in onCreateView.
     */
    private String buildInitScript(String text) {
        return "function initializeTextArea(){" +
                "var text = '" + text + "';" +
                "var myDivElem = document.querySelector('#myDiv');" +
                "myDivElem.innerText = text;" +
                "var elem2 = document.querySelector('#myDiv2').innerText = text;" +
                "document.querySelector('html').addEventListener('input', function(){" +
                "window.android.updateMatches(document.querySelector('#myDiv2').innerText)});}" +
                "initializeTextArea();";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_regex_tester, container, false);
        regexEditText = v.findViewById(R.id.regexEditText);
        regexEditText.append(regexText);
        webView = v.findViewById(R.id.regexTestWebView);
        appBar = v.findViewById(R.id.appBar);
        // The bridge is registered before setupWebView loads the page, so window.android exists
        // when the init script adds its listener.
        webView.addJavascriptInterface(new JsBridge(), "android");
        revealLayout = v.findViewById(R.id.revealLinearLayout);
        disableHardwareLayer(revealLayout);

        webView.getSettings().setJavaScriptEnabled(true);

        setupWebView(webView, sampleText);

        progressBar = v.findViewById(R.id.progressBar);

        Toolbar toolbar = v.findViewById(R.id.toolbar);

        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);

        Drawable drawable = VectorDrawableCompat.create(getResources(), R.drawable.ic_clear_24px, null);
        drawable.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);

        toolbar.setNavigationIcon(drawable);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The clear button closes the screen with the same animation used after saving.
                onFabDetached();
            }
        });

        appBarFrame = v.findViewById(R.id.appBarFrame);

        // Width and height are zero before layout, so revealIn waits for the first layout pass and
        // the listener removes itself so the reveal runs once.
        appBar.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                revealIn();
                appBar.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

        // Returning false leaves every touch to the WebView's own handling.
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });

        return v;
    }

    @Override
    public void onFabDetached() {
        if (!animating) {
            animating = true;
            final FloatingActionButton fab = listener.getFab();
            // Centre and radius are derived as in revealIn, but the circle shrinks from endRadius
            // to 0.
            int centerX = (appBar.getLeft() + appBar.getRight()) / 2;
            int centerY = (appBar.getTop() + appBar.getBottom()) / 2;

            float endRadius = (float) Math.hypot(
                    appBarFrame.getWidth() - centerX,
                    appBarFrame.getHeight() - centerY);

            Animator animator =
                    ViewAnimationUtils.createCircularReveal(appBarFrame,
                            centerX, centerY, endRadius, 0);
            animator.setDuration(500);
            animator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // After the frame is hidden, the FAB is restored and the host collapses its
                    // reveal with the same 45 and LEFT values revealIn used.
                    UiUtils.hideKeyboard(getActivity());
                    appBarFrame.setVisibility(View.INVISIBLE);
                    fab.show();
                    listener.collapseReveal(45, Side.LEFT);
                    listener.onRevealEnd();
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            animator.start();
        }
    }

    public interface RegexTesterListener {
        FloatingActionButton getFab();
        void collapseReveal(int degree,
                            Side side);
        void setRevealAnimator(ArcAnimator animator);
        void onRevealEnd();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast succeeds only for a host implementing RegexTesterListener; the exception text
        // names a different interface.
        if (context instanceof RegexTesterListener) {
            listener = (RegexTesterListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments are optional; without them the sample text, pattern and list type keep their
        // empty defaults and savedRegexes stays null.
        if (getArguments() != null) {
            sampleText = getArguments().getString("param1");
            savedRegexes = (TreeSet<String>) getArguments().getSerializable("param2");
            regexText = getArguments().getString("param3");
            listType = getArguments().getString("param4");
        }

        // The first highlight pass matches against the sample text that setupWebView loads.
        matchText = sampleText;

        setHasOptionsMenu(true);

        // Colours are captured here because setupWebView writes them into the page's CSS.
        textColor = ThemeColours.primaryTextColour;
        backgroundColor = ThemeColours.backgroundColour;
    }

    /**
     * The arguments are read back in onCreate under the same keys: sample text, the set the
     * pattern is saved into, the pattern being edited ("" for a new one) and the list type.
     */
    public static RegexTesterFragment newInstance(String sampleText, TreeSet<String> regexes,
                                                  String regex, String listType) {
        RegexTesterFragment fragment = new RegexTesterFragment();
        Bundle args = new Bundle();
        args.putString("param1", sampleText);
        args.putSerializable("param2", regexes);
        args.putString("param3", regex);
        args.putString("param4", listType);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void attachFab(FloatingActionButton fab) {
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clearing first removes items inflated earlier, so only the save and help actions show.
        menu.clear();
        inflater.inflate(R.menu.menu_create_list_item, menu);
        // help menu
        menu.findItem(R.id.fragment_help).getIcon().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case R.id.fragment_save:
                String newRegex = regexEditText.getText().toString();

                // An empty pattern is refused with a toast and the screen stays open.
                if (newRegex.length() == 0) {
                    Toast.makeText(getActivity(), "Enter a regular expression", Toast.LENGTH_SHORT).show();
                    return true;
                }

                // The event is labelled Edit only when the starting pattern was already saved; a
                // new pattern is labelled Create.
                if (!savedRegexes.contains(regexText)) {
                    AnalyticsTracker.sendEventWithLabel(listType, "Create", "Regex");
                } else {
                    AnalyticsTracker.sendEventWithLabel(listType, "Edit", "Regex");
                }

                // The old entry is removed before the new one is added, so an edit replaces it;
                // saving an unchanged pattern leaves the set as it was.
                savedRegexes.remove(regexText);
                savedRegexes.add(newRegex);
                saveInBackground();
                onFabDetached();
                return true;
            case R.id.fragment_help:
                // Any list type other than exactly "Whitelist", including null, opens the
                // blacklist help.
                UiUtils.openHelp(getActivity(), "Regex tester - "
                        + (TextUtils.equals(listType, "Whitelist") ? "whitelist" : "blacklist"));
                return true;
        }

        return true;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // revealAnimator is set only once revealIn has run.
        if (revealAnimator != null) {
            revealAnimator.cancel();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Highlights are recomputed whenever this method runs, keeping the page in step with the
        // current pattern and text.
        updateHighlights();
        AnalyticsTracker.sendScreenView("RegexTesterFragment");
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    public class JsBridge {
        @JavascriptInterface
        public void logMessage(String msg) {
        }

        @JavascriptInterface
        public synchronized void updateMatches(final String text) {
            // Stores the page's latest text and recomputes matches on the UI thread, where the
            // pattern field lives; WebView calls bridge methods off it.
            webView.post(new Runnable() {
                @Override
                public void run() {
                    RegexTesterFragment.this.matchText = text;
                    RegexTesterFragment.this.updateHighlights();
                }
            });
        }

    }
}
