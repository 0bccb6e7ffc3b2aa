/*
 * A WebView that reports soft-keyboard editor actions and scroll changes to optional listeners. It
 * wraps the input connection the WebView creates for the keyboard, so every editor action is first
 * reported to the listener; only go, search and send then reach the page, and all other actions
 * are consumed. Scroll changes are passed on after the WebView's own handling.
 */
package com.sylazo.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.webkit.WebView;

public class CustomWebView extends WebView {

    public interface OnEditorActionListener {
        void onEditorAction(int actionCode);
    }

    public interface OnScrollChangeListener {
        void onScrolled(WebView view, int scrollX, int scrollY, int oldScrollX, int oldScrollY);
    }

    private OnEditorActionListener onEditorActionListener;
    private OnScrollChangeListener onScrollChangeListener;

    public CustomWebView(Context context) {
        super(context);
    }

    public CustomWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * As a non-static inner class, it reads the outer listener field at the moment of each action,
     * so a listener set after the connection was created still receives events.
     */
    private class EditorInputConnection extends InputConnectionWrapper {
        public EditorInputConnection(InputConnection target) {
            super(target, true);
        }

        @Override
        public boolean performEditorAction(int actionCode) {
            if (onEditorActionListener != null) {
                onEditorActionListener.onEditorAction(actionCode);
            }

            // Only go, search and send actions are passed on to the WebView
            if (actionCode == EditorInfo.IME_ACTION_GO ||
                    actionCode == EditorInfo.IME_ACTION_SEARCH ||
                    actionCode == EditorInfo.IME_ACTION_SEND) {
                return super.performEditorAction(actionCode);
            }
            // Returning true reports the action as handled; for example, IME_ACTION_NEXT or
            // IME_ACTION_DONE reaches the listener but not the page.
            return true;
        }
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo editorInfo) {
        InputConnection conn = super.onCreateInputConnection(editorInfo);
        // When the WebView offers no input connection, the result is null, no wrapper is created
        // and no editor actions are reported.
        return conn == null ? null : new EditorInputConnection(conn);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);

        if (onScrollChangeListener != null) {
            // l and t are the new horizontal and vertical scroll offsets, and oldl and oldt are
            // the previous ones.
            onScrollChangeListener.onScrolled(this, l, t, oldl, oldt);
        }
    }

    public void setOnEditorActionListener(OnEditorActionListener onEditorActionListener) {
        this.onEditorActionListener = onEditorActionListener;
    }

    public void setOnScrollChangeListener(OnScrollChangeListener onScrollChangeListener) {
        this.onScrollChangeListener = onScrollChangeListener;
    }
}
