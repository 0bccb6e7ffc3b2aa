/*
 * A ViewPager whose swiping can be turned off. While it is disabled, it neither intercepts nor
 * handles touches, so events go to its children and the user cannot swipe; paging is enabled by
 * default.
 */
package com.sylazo.Views;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A custom ViewPager for being able to disable paging
 */
public class MyViewPager extends ViewPager {
    private boolean pagingEnabled;

    public MyViewPager(Context context) {
        super(context);
        this.pagingEnabled = true;
    }

    public MyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.pagingEnabled = true;
    }

    public boolean isPagingEnabled() {
        return this.pagingEnabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Because of short-circuiting, super is not called while paging is off, so ViewPager's
        // drag tracking never sees those events.
        return this.pagingEnabled && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return this.pagingEnabled && super.onTouchEvent(event);
    }

    public void setPagingEnabled(boolean enabled) {
        pagingEnabled = enabled;
    }
}
