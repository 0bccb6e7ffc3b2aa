/*
 * Shows one snapshot of a beacon's log, either as its label text with line numbers or as its saved
 * HTML page, optionally above the previous snapshot and a diff between the two labels.
 * onActivityCreated reads the index and mode, fetches both snapshots from the host's beacon and
 * starts a chain of asynchronous loads: the top text or HTML, then the previous snapshot's text
 * and HTML, then the diff, which is computed on a background thread and posted back to the diff
 * view. Each step is started from a WebViewClient.onPageFinished or a JavaScript callback of the
 * step before, and zero-delay Handler posts move some steps to a later message loop turn. The
 * mode, bottomVisible and diffVisible flags choose which of the stacked web views are shown,
 * through applyMode, setBottomVisible and setDiffVisible.
 */
package com.sylazo.fragments;

import android.animation.LayoutTransition;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sylazo.Beacon;
import com.sylazo.DiffMatcher;
import com.sylazo.R;
import com.sylazo.Snapshot;
import com.sylazo.ThemeColours;
import com.sylazo.UiUtils;
import com.sylazo.Views.CustomWebView;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LogFragment extends Fragment {
    private LogListener listener;

    /**
     * Supplied by the host in onActivityCreated; its log holds the snapshots, and its latest URL
     * is used as the CSS selector for scrolling the HTML pages.
     */
    private Beacon beacon;

    /**
     * Snapshot at index; previousPage is the one at index-1 and stays null for index 0, which ends
     * the load chain after the top views.
     */
    private Snapshot page;
    private Snapshot previousPage;
    private CustomWebView topTextWebView;
    private WebView topWebView;
    private TextView bottomTextView;
    private TextView topTextView;
    private WebView bottomTextWebView;
    private WebView bottomWebView;
    /**
     * Both flags start false and change only through setBottomVisible and setDiffVisible; unlike
     * mode they are not written to saved state.
     */
    private boolean bottomVisible = false;
    private boolean diffVisible = false;
    private CustomWebView diffWebView;
    /**
     * Files of the saved HTML pages, set in onActivityCreated and checked through hasTopFile and
     * hasBottomFile before an HTML view is chosen.
     */
    private File topFile;
    private File bottomFile;
    private RelativeLayout logLayout;
    private View topDivider;
    private View bottomDivider;
    private View centerDivider;
    /**
     * Used from the background thread in computeDiff.
     */
    private DiffMatcher differ = new DiffMatcher();
    /**
     * Filled by the diff thread with one quoted HTML row per line, then handed to the UI thread
     * through diffWebView.post.
     */
    private List<String> diffLines;
    /**
     * Position of the snapshot in the beacon's log, read from the "param2" argument.
     */
    private int index;
    /**
     * Set only when there is no top HTML file, so the layout is revealed once the top text has
     * loaded instead of when the HTML page finishes.
     */
    private boolean pendingReveal = false;
    /**
     * Bound to the looper of the thread that constructs the fragment; every postDelayed here uses
     * a zero delay, which defers the next load to a later turn of that loop.
     */
    private Handler handler = new Handler();
    /**
     * Set both when the load chain ends in notifyReady and in onDetach.
     */
    private boolean destroyed = false;
    /**
     * Label of the top snapshot, cached so the top text view and the diff view are filled with the
     * same text.
     */
    private String pageLabel;
    private int mode;
    /**
     * Theme colours read in onActivityCreated and built into the CSS of every highlighted text
     * page, so they must be set before the first load.
     */
    private int textColor;
    private int lineNumberColor;
    private int backgroundColor;

    public LogFragment()
    {
    }

    private void showLayout()
    {
        // show
        logLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Loads a fixed page holding one empty table, and once it finishes fills the table from text
     * by JavaScript, then calls back. The web view's client is replaced on each call, so only the
     * latest call's onPageFinished handler is in effect on that view.
     */
    private void loadHighlightedText(WebView textWebView, String text, final LoadCallback callback)
    {
        // CSS counters number the rows: the counter resets on the table, and each row's first cell
        // holds one span of class line whose ::before shows and increments it, giving 1, 2, 3 down
        // the rows. The number column gets the background colour and a border of the text colour
        // at 12% alpha.
        String table = "<!DOCTYPE html>\n" +
                "<html>\n" +
                "<head>\n" +
                    "<style>\n" +
                    "table {\n" +
                    "    counter-reset: line-numbering;\n" +
                    "    border-collapse: collapse;\n" +
                    "    white-space: pre-wrap; " +
                    "    color:"+ UiUtils.colorToCss(textColor) + ";" +
                        "}\n" +
                    "\n" +
                        "td .line::before {\n" +
                        "    content: counter(line-numbering);\n" +
                        "    counter-increment: line-numbering;\n" +
                        "    padding-right: 0.5em; /* space after numbers */\n" +
                        "    width: 1.5em;\n" +
                        "    text-align: top;\n" +
                        "    color:" + UiUtils.colorToCss(lineNumberColor) + ";" +
                        "    font-size: 0.65em;" +
                        "    }" +
                        "td:nth-child(1) { background-color: " + UiUtils.colorToCss(backgroundColor) + "; border-right: solid 1px " + UiUtils.rgbaString(Color.red(textColor), Color.green(textColor), Color.blue(textColor), 0.12F) + "; vertical-align:top;}" +
                        "td:nth-child(2) { padding-left: 0.5em;}" +
                        "body { background-color:" + UiUtils.colorToCss(backgroundColor) + "; }\n" +
                "</style>\n" +
                "</head>\n" +
                "<body>\n" +
                "<table id=\"myTable\"></table></body>\n" +
                "</html>\n";

        textWebView.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageFinished(WebView view, String url)
            {
                super.onPageFinished(view, url);

                // The text is escaped for a single-quoted JS string; the script splits it on
                // newlines into one numbered row per line, and an empty string leaves the table
                // empty.
                textWebView.evaluateJavascript(buildInitScript(escapeJs(text)),
                        new ValueCallback<String>() {
                            @Override
                            public void onReceiveValue(String s)
                            {
                                // The callback is optional; when null the table is only filled.
                                if (callback != null)
                                    callback.onLoaded();
                            }
                        });
            }
        });
        // The client is installed above before this load starts, so its onPageFinished sees this
        // page.
        textWebView.loadData(table,"text/html","UTF-8");
    }

    /**
     * Text mode chain: the top label text first, then the top HTML if its file exists, then the
     * bottom content. The top HTML client is set up front because its load only starts from the
     * text callback.
     */
    private void loadTopText()
    {
        topWebView.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageFinished(WebView view, String url)
            {
                super.onPageFinished(view, url);

                // Scrolling waits for the finished page so the selector has a DOM to search.
                scrollTopHtml();
                loadBottomContent();
            }
        });

        loadHighlightedText(topTextWebView, pageLabel, new LoadCallback() {
            @Override
            public void onLoaded()
            {
                // Without a saved HTML file the top web view is never loaded, so the chain goes
                // straight to the bottom views.
                if (hasTopFile())
                    topWebView.loadUrl("file:///" + page.getFilePath());
                else
                    loadBottomContent();

                // The layout is revealed as soon as the top text is in, without waiting for the
                // HTML or the bottom views.
                showLayout();
            }
        });
    }

    /**
     * Makes a web view display-only: long presses are consumed, and touches still reach the web
     * view but with the release point shifted.
     */
    private void disableInteraction(final WebView webView)
    {
        webView.setHapticFeedbackEnabled(false);
        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v)
            {
                // Returning true consumes the long press, so the web view does not act on it.
                return true;
            }
        });

        // moves the release point off the view
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Placing x at twice the width puts the release outside the view's bounds;
                    // e.g. a 500 px wide view gets x = 1000.
                    event.setLocation(webView.getWidth()*2, event.getY());
                }
                // Returning false lets the web view handle the event, so presses and moves reach
                // it unchanged.
                return false;
            }
        });
    }

    /**
     * Below Lollipop the offset is not applied, leaving the view where the selector scroll put it.
     */
    private void scrollToOffset(WebView webView, int offset)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            webView.scrollTo(0, offset);
    }

    /**
     * End of the load chain: sets destroyed and reports the index to the host through
     * onFragmentDetached.
     */
    private void notifyReady()
    {
        destroyed = true;
        if (listener != null)
            listener.onFragmentDetached(index);
    }

    /**
     * Loads the previous snapshot's label text, then its HTML, then the top label into the diff
     * view, then the diff; each step starts from the completion of the one before.
     */
    private void loadBottomContent()
    {
        // nothing to compare against
        if (previousPage == null)
            notifyReady();
        else {

            // Installed before loadBottom runs, so the finish of the previous HTML page drives the
            // rest of the chain.
            bottomWebView.setWebViewClient(new WebViewClient(){
                @Override
                public void onPageFinished(WebView view, String url)
                {
                    super.onPageFinished(view, url);

                    scrollBottomHtml();
                    // The diff view first gets the top label as plain numbered text; computeDiff
                    // later replaces its rows with the marked-up diff.
                    loadHighlightedText(diffWebView, pageLabel, new LoadCallback() {
                        @Override
                        public void onLoaded()
                        {
                            computeDiff();

                        }
                    });
                }
            });

            // loadBottom is posted only from the bottom text callback, so the bottom text is
            // filled before the bottom HTML page starts.
            final Runnable loadBottom = new Runnable() {
                @Override
                public void run()
                {
                    bottomWebView.loadUrl("file:///" + previousPage.getFilePath());
                }
            };

            final Runnable loadHighlight = new Runnable() {
                @Override
                public void run()
                {
                    loadHighlightedText(bottomTextWebView, previousPage.getLabel(), new LoadCallback() {
                        @Override
                        public void onLoaded()
                        {
                            handler.postDelayed(loadBottom,0);
                        }
                    });
                }
            };

            // A zero-delay post, so the bottom loads begin on a later message loop turn, after the
            // current callback returns.
            handler.postDelayed(loadHighlight,0);
        }

    }

    /**
     * HTML mode chain: the top HTML page when its file exists, then the top label text, then the
     * bottom content.
     */
    private void loadTopHtml()
    {
        final Runnable revealTop = new Runnable() {
            @Override
            public void run()
            {
               loadHighlightedText(topTextWebView, pageLabel, new LoadCallback() {
                    @Override
                    public void onLoaded()
                    {
                        // When a top HTML page exists, showLayout already ran on its finish, so
                        // only the no-file path reveals here.
                        if (pendingReveal)
                            showLayout();
                        // keep going
                        loadBottomContent();
                    }
                });
            }
        };

        topWebView.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                scrollTopHtml();

                // The text load is posted rather than called, so it starts after this finish
                // callback returns.
                handler.postDelayed(revealTop, 0);

                // show
                showLayout();
            }
        });
        // Without a top HTML file no page finishes here, so revealTop is posted directly and
        // pendingReveal makes it show the layout.
        if (hasTopFile()) {
            topWebView.loadUrl("file:///" + page.getFilePath());
        }
        else
        {
            pendingReveal = true;
            handler.postDelayed(revealTop,0);
        }
    }

    /**
     * False before onActivityCreated sets topFile; applyMode falls back to the text view in that
     * case.
     */
    private boolean hasTopFile()
    {
        return topFile != null && topFile.exists();
    }

    private boolean hasBottomFile()
    {
        return bottomFile != null && bottomFile.exists();
    }

    /**
     * Scrolls the saved page so the element matching the beacon's latest URL used as a CSS selector
     * comes into view. The result is ignored; the extra scroll is skipped when the fragment has no
     * context.
     */
    private void scrollTopHtml()
    {
        topWebView.evaluateJavascript(buildHighlightScript(beacon.getLatestUrl()), new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String s)
            {
                if (getActivity() != null)
                {
                    // The stored scroll is converted from dp to pixels with the activity's
                    // metrics, which is why a context is needed.
                    scrollToOffset(topWebView, UiUtils.dipToPixels(page.getScroll(), getActivity()));
                }
            }
        });

    }

    private void scrollBottomHtml()
    {
        bottomWebView.evaluateJavascript(buildHighlightScript(beacon.getLatestUrl()), new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String s)
            {
                if (getActivity() != null)
                {
                    // The previous page is scrolled to a quarter of its converted offset; e.g. a
                    // stored scroll that converts to 800 px lands at 200 px.
                    scrollToOffset(bottomWebView, UiUtils.dipToPixels(previousPage.getScroll(), getActivity()) / 4);
                }
            }
        });

    }

    /**
     * Diffs the previous label against the current one and builds one HTML row per output line:
     * inserted text on light blue, deleted text red and struck through, unchanged text plain. Rows
     * are filled from each change's text in order, so a row can mix pieces of several changes.
     */
    private void computeDiff()
    {
        // run in the background
        new Thread(){
            @Override
            public void run()
            {
                super.run();
                // diff the text
                LinkedList<DiffMatcher.DiffChange> diffs = differ.diff(previousPage.getLabel(), page.getLabel());
                differ.cleanup(diffs);
                // lineIndex is the row the next piece joins; it moves on only after a piece that
                // ends in a newline.
                int lineIndex = 0;
                diffLines = new ArrayList<>();
                for(DiffMatcher.DiffChange change : diffs)
                {
                    // With MULTILINE each match is one line plus its newline if any; e.g. "a\nb"
                    // yields "a\n" and "b", so "a\n" closes its row and "b" stays open for the
                    // next change's text to join.
                    String pattern = "^.*(\n)?";

                    if (change.operation == DiffMatcher.DiffOperation.INSERT)
                    {
                        Pattern lineSplitter = Pattern.compile(pattern, Pattern.MULTILINE);
                        Matcher lineMatcher = lineSplitter.matcher(change.text);
                        List<String> lines = new ArrayList<>();
                        while( lineMatcher.find()) {
                            lines.add(lineMatcher.group(0));
                        }

                        // Adding inserted lines
                        for(String line : lines)
                        {
                            // A row is appended when lineIndex reaches the end of the list, so an
                            // entry always exists before it is read.
                            if (diffLines.size() <= lineIndex)
                                diffLines.add("");

                            // light blue background
                            String diffLine = diffLines.get(lineIndex);
                            // The text is HTML-escaped first, then backslashes, newlines and
                            // single quotes are escaped, because every row becomes a single-quoted
                            // JS string literal in buildDiffScript.
                            diffLine += "<span style=\"background-color: lightblue;\">" + escapeJs(escapeHtml(line)) + "</span>";
                            diffLines.set(lineIndex, diffLine);
                            // Only a piece ending with a newline closes its row.
                            if (line.contains("\n"))
                                lineIndex++;
                        }
                    }
                    else if (change.operation == DiffMatcher.DiffOperation.DELETE)
                    {
                        Pattern lineSplitter = Pattern.compile(pattern, Pattern.MULTILINE);
                        Matcher lineMatcher = lineSplitter.matcher(change.text);
                        List<String> lines = new ArrayList<>();
                        while( lineMatcher.find()) {
                            lines.add(lineMatcher.group(0));
                        }

                        // Adding deleted lines
                        for(String line : lines)
                        {
                            if (diffLines.size() <= lineIndex)
                                diffLines.add("");

                            String diffLine = diffLines.get(lineIndex);
                            // Deleted and inserted pieces share rows, so a changed line shows its
                            // old and new text side by side.
                            diffLine += "<span style=\"background-color: red; text-decoration: line-through;\">" + escapeJs(escapeHtml(line)) + "</span>";
                            diffLines.set(lineIndex, diffLine);
                            if (line.contains("\n"))
                                lineIndex++;
                        }
                    }
                    else
                    {
                        Pattern lineSplitter = Pattern.compile(pattern, Pattern.MULTILINE);
                        Matcher lineMatcher = lineSplitter.matcher(change.text);
                        List<String> lines = new ArrayList<>();
                        while( lineMatcher.find()) {
                            lines.add(lineMatcher.group(0));
                        }

                        // Adding unchanged lines
                        for(String line : lines)
                        {
                            if (diffLines.size() <= lineIndex)
                                diffLines.add("");

                            String diffLine = diffLines.get(lineIndex);
                            diffLine += escapeJs(escapeHtml(line));
                            diffLines.set(lineIndex, diffLine);
                            if (line.contains("\n"))
                                lineIndex++;
                        }
                    }
                }

                // convert to strings
                for(int i = 0; i < diffLines.size(); ++i)
                    diffLines.set(i, "'" + diffLines.get(i) + "'");

                // diffLines is written on this thread and read on the UI thread only after this
                // post; notifyReady also runs there, ending the chain once the rows are shown.
                diffWebView.post(new Runnable() {
                    @Override
                    public void run()
                    {
                        showDiffRows(diffLines);
                        notifyReady();
                    }
                });
            }
        }.start();

    }

    /**
     * Stores index under "param2" and mode under "param4"; onActivityCreated reads both back, and
     * onAttach reads the index for the host.
     */
    public static LogFragment newInstance(int index, int mode)
    {
        LogFragment fragment = new LogFragment();
        Bundle args = new Bundle();
        args.putInt("param2", index);
        args.putInt("param4", mode);
        fragment.setArguments(args);
        return fragment;
    }


    /**
     * Signals that a highlighted text page has loaded and its table is filled.
     */
    private interface LoadCallback
    {
        void onLoaded();
    }

    /**
     * Builds a script that empties the table and adds one numbered row per entry. Each entry is
     * already a quoted JS string, so List.toString yields an array literal; e.g. ['a', 'b'] gives
     * two rows. Entries go into innerHTML, so their span markup is rendered.
     */
    private synchronized String buildDiffScript(List<String> lines)
    {
        String linesStr = lines.toString();
        return "function matchAndHighlight()" +
                        "{" +
                            "var rows = " + linesStr + ";" +
                            "var table = document.querySelector('#myTable');" +
                            "table.innerHTML = '';" +
                            "for (var i = 0; i < rows.length; ++i)" +
                            "{" +
                            "   var row = table.insertRow(i);" +
                            "   row.insertCell(0).innerHTML = '<span class=\"line\"></span>';" +
                            "   row.insertCell(1).innerHTML = rows[i];" +
                            "}" +
                        "}" +
                        "matchAndHighlight();";
    }

    /**
     * JavaScript is needed by every table fill and scroll script here; zoom works by gesture with
     * no on-screen controls.
     */
    private void configureWebView(WebView webView)
    {
        WebSettings webSettings = webView.getSettings();
        if (webSettings != null)
        {
            webSettings.setJavaScriptEnabled(true);
            webSettings.setSupportZoom(true);
            webSettings.setBuiltInZoomControls(true);
            webSettings.setDisplayZoomControls(false);
            // prevents data from being loaded from the network
            webSettings.setBlockNetworkLoads(true);
        }
    }

    /**
     * text must already be escaped for a single-quoted JS literal. Each line is set through
     * innerText, so the label shows as plain text, not markup; e.g. 'a\nb' gives rows 1 and 2.
     */
    private String buildInitScript(String text)
    {
        return "function initializeTextArea(){" +
                        "var text = '" + text + "';" +
                        "if (text.length == 0)" +
                        "{" +
                        "return;" +
                        "}" +
                        "var elem = document.querySelector('#myTable');" +
                        "elem.innerHTML = '';" +
                        "var array = text.split(\'\\n\');" +
                        "for (var i = 0; i < array.length; ++i)" +
                        "{" +
                        "   var row = elem.insertRow(i);" +
                        "   var lineNumberCell = row.insertCell(0);" +
                        "   var lineCell = row.insertCell(1);" +
                        "   lineNumberCell.innerHTML = \'<span class=\"line\"></span>\';" +
                        "   lineCell.innerText = array[i];" +
                        "}" +
                        "}" +
                        "initializeTextArea();";
    }

    private String escapeJs(String text)
    {
        // Backslashes are doubled first so the escapes added after are not doubled again; e.g.
        // it's becomes it\'s and a newline becomes \n.
        return   text.replace("\\", "\\\\").replace("\n", "\\n").replace("\r", "\\r").replace("'", "\\'");
    }

    private String escapeHtml(String text)
    {
        // The ampersand is replaced first so the entities added after keep their own ampersands;
        // quotes are left as they are.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    public boolean isBottomVisible()
    {
        return bottomVisible;
    }

    public boolean isDiffVisible()
    {
        return diffVisible;
    }

    public int getIndex()
    {
        return index;
    }

    /**
     * A result of 0 from isLandscape selects fragment_log, anything else fragment_log_landscape;
     * both layouts must hold every id looked up below.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View inf = null;
        if (UiUtils.isLandscape(getActivity()) == 0)
            inf = inflater.inflate(R.layout.fragment_log, container, false);
        else
            inf = inflater.inflate(R.layout.fragment_log_landscape, container, false);

        topTextView = (TextView)inf.findViewById(R.id.topTextView);
        bottomTextView = (TextView)inf.findViewById(R.id.bottomTextView);
        topDivider = inf.findViewById(R.id.topDivider);
        bottomDivider = inf.findViewById(R.id.bottomDivider);
        centerDivider = inf.findViewById(R.id.center_divider);
        diffWebView = (CustomWebView)inf.findViewById(R.id.diffs);
        topTextWebView = (CustomWebView)inf.findViewById(R.id.topWebViewText);
        bottomTextWebView = (WebView) inf.findViewById(R.id.bottomWebViewText);
        topWebView = (WebView) inf.findViewById(R.id.topWebViewHtml);
        bottomWebView = (WebView)inf.findViewById(R.id.bottomWebViewHtml);
        logLayout = (RelativeLayout)inf.findViewById(R.id.logFragmentLayout);

        return inf;
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // The host activity must implement LogListener; creation reads the beacon from it.
        if (context instanceof LogListener) {
            // save client for calling
            listener = (LogListener) context;
            // The index field is only read from the arguments later, in onActivityCreated.
            listener.onFragmentAttached(getArguments() != null ? getArguments().getInt("param2") : index);
        } else {
            // Attaching to a host without LogListener fails at once.
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The instance survives configuration changes, but its views are recreated, so
        // onActivityCreated runs again and restarts the load chain.
        setRetainInstance(true);
    }

    /**
     * Runs buildDiffScript through a javascript: URL in the diff view, replacing its table rows.
     */
    public void showDiffRows(List<String> lines)
    {
        diffWebView.loadUrl("javascript:" + buildDiffScript(lines));
    }

    /**
     * Showing sets the layout background and reveals the dividers and labels; hiding removes them
     * from layout but keeps the background. applyMode then matches the bottom web views to the new
     * flag.
     */
    public void setBottomVisible(boolean show)
    {
        if (show) {
            logLayout.setBackgroundColor(ThemeColours.logbookDividerColour);
            setDividersVisibility(View.VISIBLE);
        } else {
            setDividersVisibility(View.GONE);
        }

        bottomVisible = show;

        applyMode(mode);
    }

    /**
     * selector is escaped for a single-quoted JS string; the script scrolls the first matching
     * element into view.
     */
    public synchronized String buildHighlightScript(String selector)
    {
        return  "function highlight(){ var elem = document.querySelector('" + escapeJs(selector) + "');" +
                "   elem.scrollIntoView()}" +
                "highlight();";
    }

    /**
     * Swaps the diff view and the top text view. INVISIBLE keeps the hidden one laid out, so both
     * stay the same size and the scroll sync set in onActivityCreated keeps them aligned.
     */
    public synchronized void setDiffVisible(boolean show)
    {
        if (show) {
            diffWebView.setVisibility(View.VISIBLE);
            topTextWebView.setVisibility(View.INVISIBLE);
        } else {
            topTextWebView.setVisibility(View.VISIBLE);
            diffWebView.setVisibility(View.INVISIBLE);
        }

        diffVisible = show;
    }

    public boolean isDestroyed()
    {
        return destroyed;
    }

    /**
     * Reports the index to the host and drops the host reference.
     */
    @Override
    public void onDetach()
    {
        super.onDetach();
        destroyed = true;
        listener.onFragmentDetached(index);
        listener = null;
    }

    /**
     * Labels and dividers between the panes are toggled together.
     */
    public void setDividersVisibility(int visibility)
    {
        centerDivider.setVisibility(visibility);
        topTextView.setVisibility(visibility);
        bottomDivider.setVisibility(visibility);
        bottomTextView.setVisibility(visibility);
        topDivider.setVisibility(visibility);
    }

    /**
     * Runs after onAttach and onCreateView, so listener and every view field are already set.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getArguments() != null) {
            index = getArguments().getInt("param2");
            mode = getArguments().getInt("param4");
        }

        // rotation detection
        if (savedInstanceState != null)
        {
            // A saved mode overrides the argument, keeping a mode chosen through setMode across
            // recreation.
            mode = savedInstanceState.getInt("mode");
        }

        beacon = listener.getBeacon();
        page = beacon.getLog().getSnapshot(index);
        // Index 0 has no predecessor, which leaves previousPage and bottomFile null.
        if (index > 0)
            previousPage = beacon.getLog().getSnapshot(index-1);
        textColor = ThemeColours.primaryTextColour;
        lineNumberColor = ThemeColours.secondaryTextColour;
        backgroundColor = ThemeColours.backgroundColour;
        pageLabel = page.getLabel();


        // Configured before any load, since every load here relies on JavaScript.
        configureWebView(topTextWebView);
        configureWebView(topWebView);
        configureWebView(bottomTextWebView);
        configureWebView(bottomWebView);
        configureWebView(diffWebView);

        // The layout must have a LayoutTransition; the host hears of size changes only while the
        // bottom panes are shown.
        logLayout.getLayoutTransition().addTransitionListener(new LayoutTransition.TransitionListener() {

            @Override
            public void startTransition(LayoutTransition transition, ViewGroup container, View view, int transitionType) {

            }

            @Override
            public void endTransition(LayoutTransition transition, ViewGroup container, View view, int transitionType) {
                if (bottomVisible)
                    listener.onLayoutChanged();
            }
        });

        // The files must be set before applyMode, which checks them.
        topFile = new File(page.getFilePath());

        if (previousPage != null)
            bottomFile = new File(previousPage.getFilePath());

        disableInteraction(topWebView);
        disableInteraction(bottomWebView);

        // Visibility is settled before loading starts; setBottomVisible calls applyMode again with
        // the same mode.
        applyMode(mode);
        setBottomVisible(bottomVisible);
        setDiffVisible(diffVisible);

        if (mode == 0)
            // this kicks off the later loads
            loadTopText();
        else
            // html mode
            loadTopHtml();

        // sync scrolling
        topTextWebView.setOnScrollChangeListener(new CustomWebView.OnScrollChangeListener() {
            @Override
            public void onScrolled(WebView webview, int x, int y, int oldx, int oldy) {
                // The diff view and the top text view mirror each other's scroll position.
                diffWebView.scrollTo(x, y);
            }
        });

        diffWebView.setOnScrollChangeListener(new CustomWebView.OnScrollChangeListener() {
            @Override
            public void onScrolled(WebView webview, int x, int y, int oldx, int oldy) {
                topTextWebView.scrollTo(x, y);
            }
        });
    }

    /**
     * Only visibility changes here; content already loaded stays as it is.
     */
    public void setMode(int mode)
    {
        this.mode = mode;
        applyMode(mode);
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        state.putInt("mode", mode);
        super.onSaveInstanceState(state);

    }

    /**
     * Mode 0 shows the text views; mode 1 prefers the HTML views and falls back to a text view for
     * a snapshot without a file. Bottom views are GONE unless bottomVisible, and any other mode
     * value changes nothing.
     */
    public void applyMode(int mode)
    {
        switch(mode)
        {
            // text
            case 0:
                topTextWebView.setVisibility(View.VISIBLE);
                topWebView.setVisibility(View.INVISIBLE);
                if (bottomVisible)
                    bottomTextWebView.setVisibility(View.VISIBLE);
                else
                    bottomTextWebView.setVisibility(View.GONE);
                bottomWebView.setVisibility(View.GONE);
                break;
            // html
            case 1:
                if (hasTopFile()) {
                    topWebView.setVisibility(View.VISIBLE);
                    topTextWebView.setVisibility(View.INVISIBLE);
                } else {
                    topTextWebView.setVisibility(View.VISIBLE);
                    topWebView.setVisibility(View.INVISIBLE);
                }
                if (hasBottomFile()) {
                    if (bottomVisible)
                        bottomWebView.setVisibility(View.VISIBLE);
                    else
                        bottomWebView.setVisibility(View.GONE);
                    bottomTextWebView.setVisibility(View.GONE);
                } else {
                    if (bottomVisible)
                        bottomTextWebView.setVisibility(View.VISIBLE);
                    else
                        bottomTextWebView.setVisibility(View.GONE);
                    bottomWebView.setVisibility(View.GONE);
                 }
                break;
        }

    }

    /**
     * onFragmentAttached comes from onAttach, onFragmentDetached from onDetach and notifyReady,
     * getBeacon from onActivityCreated, and onLayoutChanged from the end of a layout transition
     * while the bottom panes are shown.
     */
    public interface LogListener {

        void onFragmentDetached(int index);
        void onFragmentAttached(int index);

        Beacon getBeacon();

        // one of the views has changed size
        void onLayoutChanged();
    }
}
