/*
 * Loads a beacon's URL in a WebView attached through the WindowManager, replays the beacon's
 * recorded action list on the main thread, and reports the text of the final target element
 * through the supplied handler. run executes on a worker thread. It announces the start, blocks
 * until the view exists, clears cookies, then posts configureTask to the main thread and waits
 * until waiting is cleared. Page callbacks schedule TaskStepHandler, which handles one action per
 * message once the page has loaded. The data action ends the run through onTextExtracted, errors
 * pass through TaskResultHandler, and finishTask, onTextExtracted and cancel each wake the waiting
 * worker.
 */
package com.sylazo.task;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.Log;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.ValueCallback;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.sylazo.Beacon;
import com.sylazo.BeaconService;
import com.sylazo.UiUtils;
import com.sylazo.scripts.ActionScripts;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Task that checks whether the content of a web page has changed and extracts
 * changes on it.
 */
public class ScheduledJob implements Runnable {
    /**
     * Created in run on the main looper. It handles the action list one entry per message, using
     * only message code 1.
     */
    private TaskStepHandler stepHandler;
    /**
     * Carries error reports to handler. Its accepting flag lets only one message through.
     */
    private TaskResultHandler resultHandler;
    /**
     * A flat list in which each action word is followed by its arguments, such as click then a
     * selector, or input then a selector and text. The last entry is used as the CSS path of the
     * element to highlight.
     */
    private List<String> actions = new ArrayList<>();
    private Context context;
    private WebView webView;
    private WebSettings webSettings;
    private String url;
    /**
     * The previous status text; the extracted text is compared with it to set hasChanged.
     */
    private String lastText;
    /**
     * Receives progress and results: what 0 marks the start, 1 carries a result bundle and 2 an
     * error.
     */
    private Handler handler;
    private WindowManager windowManager;
    /**
     * The main-thread setup runnable, which is also the monitor the worker waits on. cancel allows
     * it to still be null.
     */
    private Runnable configureTask;
    private int alertId;
    /**
     * Set by cancel, then checked before each step and on every resource load.
     */
    private boolean cancelled = false;
    /**
     * Position in actions. Each step moves it past the action word and any arguments that the step
     * consumed.
     */
    private int actionIndex = 0;
    /**
     * True only from onPageFinished until the next navigation starts; steps wait while it is
     * false.
     */
    private boolean pageLoaded = false;
    /**
     * The worker in run stays blocked while this is true.
     */
    private boolean waiting = false;
    /**
     * Set on the main thread once the WebView exists; this releases the first wait in run.
     */
    private boolean viewReady = false;

    /**
     * Reuses the given WebView, so run neither creates nor attaches a new one.
     */
    public ScheduledJob(Beacon beacon,
                        WindowManager windowManager, Handler handler, Context context, WebView webView) {
        this(beacon, windowManager, handler, context);
        this.webView = webView;
    }

    public ScheduledJob(Beacon beacon,
                        WindowManager windowManager, Handler handler, Context context) {
        this.windowManager = windowManager;
        this.handler = handler;
        this.context = context;
        url = beacon.getUrl();
        lastText = beacon.getLatestStatusMessage();
        actions = beacon.getUrls();
        alertId = beacon.getId();
    }

    /**
     * Tears down the run, then posts an error bundle to resultHandler, which forwards it to
     * handler as what 2 unless a result has already gone through. Codes used here are 2 when the
     * target is missing, 3 for a host lookup failure, 4 when BeaconService is not running, or
     * otherwise the WebView's own error code.
     */
    private void reportError(int error) {
        finishTask();
        Bundle data = new Bundle();
        data.putInt("alertId", alertId);
        data.putInt("error", error);
        Message message = resultHandler.obtainMessage();
        message.setData(data);
        message.what = 2;
        resultHandler.sendMessage(message);

    }

    /**
     * Drops the message when the handler's looper thread is dead; in that case waiting is left as
     * it was.
     */
    private void sendResult(Bundle data, int resultType) {
        if (handler.getLooper().getThread().isAlive()) {
            Message message = handler.obtainMessage();
            message.what = resultType;
            message.setData(data);
            handler.sendMessage(message);
            waiting = false;
        }
    }

    /**
     * evaluateJavascript delivers its result JSON-encoded, so a string arrives wrapped in quotes;
     * this unwraps it. Lenient mode accepts a bare top-level value. Any value that is not a
     * string, such as null or a number, gives null.
     */
    private String parseJsonString(String input) {
        JsonReader jsonReader = new JsonReader(new StringReader(input));
        String result = null;
        jsonReader.setLenient(true);

        try {
            if (jsonReader.peek() != JsonToken.NULL && jsonReader.peek() == JsonToken.STRING) {
                result = jsonReader.nextString();
            }
        } catch (IOException e) {
            Log.e("TAG", "MainActivity: IOException", e);
        } finally {
            try {
                jsonReader.close();
            } catch (IOException ignored) {
            }
        }
        return result;
    }

    private boolean isCancelled() {
        return cancelled;
    }

    private void onTextExtracted(String text) {

        if (isCancelled()) {
            finishTask();
            return;
        }

        // Closes resultHandler so that a later error is not forwarded once this run has a result.
        resultHandler.accepting = false;
        final Bundle bundle = new Bundle();

        // When the text equals lastText, the bundle is sent without scroll or filename entries.
        bundle.putBoolean("hasChanged", !text.equals(lastText));
        bundle.putBoolean("targetFound", true);
        bundle.putString("data", text);
        bundle.putInt("alertId", alertId);

        // Highlighting and archiving happen only on a change, and both run on the main thread
        // through webView.post.
        if (!text.equals(lastText)) {
            // Archive only if the contents of the page have changed.
            webView.post(new Runnable() {
                @Override
                public void run() {
                    // Highlights the element at the last action's selector. The script's value is
                    // that element's page offset as a JSON number, such as 1250.5, which is
                    // truncated to 1250; anything that cannot be parsed becomes 0.
                    webView.evaluateJavascript(buildHighlightScript(actions.get(actions.size() - 1)), new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String value) {
                            // the script returns the element's vertical offset
                            try {
                                bundle.putInt("scroll", (int) Float.parseFloat(value));
                            } catch (Exception e) {
                                bundle.putInt("scroll", 0);
                            }
                            // The archive is saved before the WebView is removed and destroyed.
                            // The callback receives the saved file name, or null if saving failed.
                            webView.saveWebArchive(archivePath(), false, new ValueCallback<String>() {
                                @Override
                                public void onReceiveValue(String value) {
                                    bundle.putString("filename", value);
                                    removeWebView();
                                    // The result is sent only after archiving completes, which can
                                    // be after the worker has already left run.
                                    sendResult(bundle, 1);
                                }
                            });
                        }
                    });
                }
            });
        } else {
            removeWebView();
            sendResult(bundle, 1);
        }
        // Wakes the worker now, while the archive callbacks carry on separately on the main
        // thread.
        waiting = false;
        synchronized (configureTask) {
            configureTask.notify();
        }
    }

    private boolean isServiceRunning() {
        return BeaconService.isRunning;
    }

    /**
     * Gives the element a light blue background and a thin red outline. It then returns the
     * element's distance from the top of the document by adding up offsetTop along the
     * offsetParent chain, with negative totals clamped to 0.
     */
    private static String buildHighlightScript(String cssPath) {
        String outline = UiUtils.colorToCss(Color.RED) + " thin solid";
        return "function highlight(){ " +
                "var elem = document.querySelector('" + ActionScripts.escapeJsString(cssPath) + "');" +
                "elem.style.backgroundColor = '" + UiUtils.colorToCss(0xFFADD8E6) + "';" +
                "elem.style.outline=\"" + outline + "\";" +
                "var position = window.pageYOffset;\n" +
                "\n" +
                "function getElemDistance( elem ) {\n" +
                "    var location = 0;\n" +
                "    if (elem.offsetParent) {\n" +
                "        do {\n" +
                "            location += elem.offsetTop;\n" +
                "            elem = elem.offsetParent;\n" +
                "        } while (elem);\n" +
                "    }\n" +
                "    return location >= 0 ? location : 0;\n" +
                "}" +
                "return getElemDistance(elem);" +
                "}" +
                "highlight();";
    }

    /**
     * Clearing ready and removing queued messages stops any further steps. The WebView is then
     * stopped and removed on the main thread, and the worker is woken. A run cancelled or
     * interrupted before these exist has none of them to stop.
     */
    private void finishTask() {
        if (stepHandler != null) {
            stepHandler.ready = false;
            stepHandler.removeCallbacksAndMessages(null);
        }
        if (webView != null) {
            webView.post(new Runnable() {
                @Override
                public void run() {
                    webView.stopLoading();
                    removeWebView();
                }
            });
        }
        waiting = false;
        if (configureTask != null) {
            synchronized (configureTask) {
                configureTask.notify();
            }
        }

    }

    private void reportFailure() {
        reportError(2);
    }

    /**
     * Marks the handler ready and queues a step immediately, without the one-second delay; the
     * click step uses it when its script returns "0".
     */
    private void scheduleNextStep() {
        stepHandler.markReady();
        stepHandler.sendEmptyMessage(1);
    }

    /**
     * Queues the next step after the usual delay, or tears down when the run is cancelled.
     */
    private void advanceStep() {
        if (!isCancelled()) {
            stepHandler.markReady();
            scheduleStepCheck();
        } else {
            finishTask();
        }
    }

    /**
     * The archive goes in the app's files directory, named from the alert id and the current date
     * text, with an .mht extension.
     */
    private String archivePath() {
        Date date = new Date();
        // use the alert id and date as the archive name
        return context.getFilesDir().getAbsolutePath() + File.separator + alertId + date.toString() + ".mht";
    }

    /**
     * Does nothing when there is no window manager, so the view is then neither removed nor
     * destroyed. A view that is already detached only logs the IllegalArgumentException, and
     * destroy still runs.
     */
    private void removeWebView() {
        if (windowManager != null) {
            try {
                windowManager.removeView(webView);
            } catch (IllegalArgumentException e) {
                Log.e("TaskCheckTarget", "windowManager.removeView() : view not found");
            }
            webView.destroy();
        }
    }

    /**
     * Debounces steps: each call cancels any pending step message and queues a new one a second
     * later. Steps therefore run only after a full second without resource loads. Nothing is
     * queued while a step is in progress, that is, while ready is false.
     */
    private void scheduleStepCheck() {
        if (stepHandler.isReady()) {
            stepHandler.removeMessages(1);
            stepHandler.sendEmptyMessageDelayed(1, 1000);
        }
    }

    /**
     * Can be called from any thread. It wakes a worker blocked in run, and steps that are already
     * queued see the flag and finish the task.
     */
    public void cancel() {
        cancelled = true;
        waiting = false;
        if (configureTask != null) {
            synchronized (configureTask) {
                configureTask.notify();
            }
        }
    }

    @Override
    public void run() {
        if (!isCancelled()) {
            Bundle bundle = new Bundle();
            bundle.putInt("alert_id", alertId);
            // Announces the start to handler as what 0, before any page work.
            sendResult(bundle, 0);

            // Must be true before configureTask is posted. The wait loop below ends once a result,
            // an error or cancel clears it.
            waiting = true;
            // Runs on the main thread. When no WebView was passed in, it creates a full-size one
            // and attaches it with BeaconService.layoutParams.
            final Runnable attachView = new Runnable() {
                @Override
                public void run() {
                    if (webView == null) {
                        webView = new WebView(context);
                        webView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT));
                        windowManager.addView(webView, BeaconService.layoutParams);
                    }
                    viewReady = true;
                    // Inside the anonymous Runnable, this is attachView itself, which is the same
                    // monitor the worker waits on.
                    synchronized (this) {
                        notify();
                    }
                }
            };
            // The lock is held while posting, and viewReady is checked again in a loop. The main
            // thread therefore cannot notify before the worker is waiting, because it blocks until
            // wait releases the lock.
            synchronized (attachView) {
                (new Handler(Looper.getMainLooper())).post(attachView);
                while (!viewReady) {
                    try {
                        attachView.wait();
                    } catch (InterruptedException e) {
                        // An interrupt abandons the run after tearing it down.
                        finishTask();
                        e.printStackTrace();
                        return;
                    }
                }
            }

            // Both handlers use the main looper, so step logic and WebView calls run on the UI
            // thread.
            stepHandler = new TaskStepHandler(Looper.getMainLooper());
            resultHandler = new TaskResultHandler(Looper.getMainLooper());
            // Cookies are cleared before each check, so every run starts without a stored session.
            // API 22 and later use removeAllCookies, while older versions go through
            // CookieSyncManager.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                CookieManager.getInstance().removeAllCookies(null);
                CookieManager.getInstance().flush();
            } else {
                CookieSyncManager cookieSyncMngr = CookieSyncManager.createInstance(context);
                cookieSyncMngr.startSync();
                CookieManager cookieManager = CookieManager.getInstance();
                cookieManager.removeAllCookie();
                cookieManager.removeSessionCookie();
                cookieSyncMngr.stopSync();
                cookieSyncMngr.sync();
            }

            try {
                // A fixed two-second pause on the worker thread; an interrupt only shortens it.
                Thread.sleep(2000);
            } catch (InterruptedException ignored) {
            }

            // Runs on the main thread. It enables JavaScript, storage and zoom, clears history and
            // cache, installs the client that drives the steps, and then loads the URL.
            configureTask = new Runnable() {
                @Override
                public void run() {
                    webSettings = webView.getSettings();
                    if (webSettings != null) {
                        webSettings.setJavaScriptEnabled(true);
                        webSettings.setLoadWithOverviewMode(true);
                        webSettings.setUseWideViewPort(true);
                        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
                        webSettings.setSupportMultipleWindows(true);
                        webSettings.setSupportZoom(true);
                        webSettings.setBuiltInZoomControls(true);
                        webSettings.setDisplayZoomControls(false);
                        webSettings.setAppCacheEnabled(true);
                        webSettings.setDatabaseEnabled(true);
                        webSettings.setDomStorageEnabled(true);
                    }

                    webView.clearHistory();
                    webView.clearCache(true);
                    webView.setWebViewClient(new WebViewClient() {
                        @Override
                        public void onLoadResource(WebView view, String s) {
                            super.onLoadResource(view, s);
                            if (isCancelled()) {
                                finishTask();
                            } else {
                                if (!isServiceRunning()) {
                                    reportError(4);
                                } else {
                                    scheduleStepCheck();
                                }
                            }
                        }

                        @Override
                        public void onPageFinished(WebView view, String url) {
                            super.onPageFinished(view, url);
                            if (!isServiceRunning()) {
                                reportError(4);
                            } else {
                                scheduleStepCheck();
                                pageLoaded = true;
                            }
                        }

                        @Override
                        public void onPageStarted(WebView view, String url, Bitmap favicon) {
                            // A new navigation drops any queued step and holds steps back until
                            // that navigation finishes.
                            super.onPageStarted(view, url, favicon);
                            if (!isServiceRunning()) {
                                reportError(4);
                            } else {
                                stepHandler.removeMessages(1);
                                pageLoaded = false;
                            }
                        }

                        @SuppressWarnings("deprecation")
                        @Override
                        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                            // This callback reports only before M. From M on, the request-based
                            // override below reports errors, and its call to super can reach this
                            // method, so the version check stops the same error being reported
                            // twice.
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                                if (!isServiceRunning()) {
                                    reportError(4);
                                } else {
                                    // WebViewClient error codes are negative, so passing them
                                    // through never clashes with codes 2, 3 or 4.
                                    if (isServiceRunning() && errorCode == WebViewClient.ERROR_HOST_LOOKUP) {
                                        reportError(3);
                                    } else {
                                        reportError(errorCode);
                                    }
                                }
                            }
                        }

                        @TargetApi(Build.VERSION_CODES.M)
                        @Override
                        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                            if (!isServiceRunning()) {
                                reportError(4);
                            } else if (request.isForMainFrame()) { // a failed image or script leaves the page checkable
                                if (isServiceRunning() && error.getErrorCode() == WebViewClient.ERROR_HOST_LOOKUP) {
                                    reportError(3);
                                } else {
                                    reportError(error.getErrorCode());
                                }
                                super.onReceivedError(view, request, error);
                            }
                        }

                        @TargetApi(Build.VERSION_CODES.N)
                        @Override
                        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                            // Returning false lets the WebView load the link itself. pageLoaded is
                            // cleared so that steps wait for the new page.
                            pageLoaded = false;
                            return false;
                        }

                        @SuppressWarnings("deprecation")
                        @Override
                        public boolean shouldOverrideUrlLoading(WebView view, String url) {
                            pageLoaded = false;
                            return false;
                        }
                    });
                    webView.loadUrl(url);
                }
            };
            // The worker holds configureTask while posting, then waits on it, releasing the lock,
            // until waiting becomes false.
            synchronized (configureTask) {
                webView.post(configureTask);
                while (waiting) {
                    try {
                        configureTask.wait();
                    } catch (InterruptedException e) {
                        finishTask();
                        return;
                    }
                }
            }
        } else {
            finishTask();
        }
    }

    /**
     * Handles one action per message on the main thread. ready stops a new step from starting
     * while the previous step's asynchronous script is still pending.
     */
    private class TaskStepHandler extends Handler {
        private boolean ready = true;

        TaskStepHandler(Looper looper) {
            super(looper);
        }

        public void markReady() {
            ready = true;
        }

        public synchronized boolean isReady() {
            return ready;
        }

        @Override
        public void handleMessage(Message message) {

            super.handleMessage(message);
            // Until the page has loaded, the step keeps requeueing itself; scheduleStepCheck does
            // this only while ready is true.
            if (!pageLoaded) {
                scheduleStepCheck();
                return;
            }
            if (!ready) {
                return;
            }
            // Cleared before the action runs; each action's completion path sets it again.
            ready = false;
            if (isCancelled()) {
                finishTask();
                return;
            }

            // Each case consumes its arguments with ++actionIndex, and the increment at the end
            // moves past the last one. For example, click at index 0 with its selector at index 1
            // leaves actionIndex at 2.
            switch (actions.get(actionIndex)) {
                case "enter":
                    // Only a key-down event is dispatched.
                    KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER);
                    webView.dispatchKeyEvent(event);
                    advanceStep();
                    break;
                case "form":
                    webView.evaluateJavascript(ActionScripts.submitFormScript(actions.get(++actionIndex)), new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String value) {
                            advanceStep();
                        }
                    });
                    break;
                case "click":
                    webView.evaluateJavascript(ActionScripts.clickElementScript(actions.get(++actionIndex)), new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String result) {
                            String clickResult = parseJsonString(result);
                            if (TextUtils.equals(clickResult, "0")) {
                                scheduleNextStep();
                            } else {
                                advanceStep();
                            }
                        }
                    });
                    break;
                case "back":
                    // back marks the handler ready without queuing a step; the next step comes
                    // from the page callbacks of that navigation.
                    webView.goBack();
                    stepHandler.markReady();
                    break;
                case "input":
                    // input takes two arguments, first the selector and then the text.
                    String selector = actions.get(++actionIndex);
                    String input = actions.get(++actionIndex);
                    webView.evaluateJavascript(ActionScripts.setInputScript(selector, input), null);

                    // This is the handler's own markReady, the same one stepHandler.markReady
                    // calls.
                    markReady();

                    // A following input runs at once, without the one-second wait, while anything
                    // else goes through the delayed check. This lookahead means input cannot be
                    // the last action.
                    if (actions.get(actionIndex + 1).equals("input")) {
                        stepHandler.sendEmptyMessage(1);
                    } else {
                        scheduleStepCheck();
                    }
                    break;
                case "data":
                    webView.evaluateJavascript(ActionScripts.elementTextScript(actions.get(++actionIndex)), new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String result) {
                            String textContent = parseJsonString(result);
                            if (textContent == null) { // a failed script answers null: not found
                                textContent = "false;";
                            }
                            // The result is 'true;' followed by the text, or 'false;'. Splitting
                            // at the first semicolon keeps any semicolons inside the text, so
                            // true;a;b gives text a;b.
                            int indexOfSemicolon = textContent.indexOf(';');
                            String targetFound = textContent.substring(0, indexOfSemicolon);
                            if (TextUtils.equals(targetFound, "true")) {
                                onTextExtracted(textContent.substring(indexOfSemicolon + 1));
                            } else {
                                // A missing element ends the run with error 2.
                                reportFailure();
                            }
                        }
                    });
                    break;
            }
            actionIndex++;
        }
    }

    /**
     * Forwards only the first error message to handler and ignores later ones. onTextExtracted
     * also closes it.
     */
    private class TaskResultHandler extends Handler {
        public boolean accepting = true;

        TaskResultHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            // Once closed by a result or an earlier error, later messages are dropped.
            if (!accepting) {
                return;
            }
            accepting = false;
            sendResult(message.getData(), message.what);
        }
    }
}
