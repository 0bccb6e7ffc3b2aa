/*
 * Forwards a PreferenceActivity's content-view, menu-inflater, options-menu, title, configuration,
 * toolbar and lifecycle calls to a single AppCompatDelegate instance. In onCreate the delegate calls come before
 * the platform's onCreate; for the other lifecycle steps the platform method runs first and the
 * delegate follows.
 */
package com.sylazo.Activities;

import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.Toolbar;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

// PreferenceActivity that forwards its lifecycle and content calls to an AppCompat delegate
public abstract class DelegatePreferenceActivity extends PreferenceActivity
{

    /**
     * Created lazily by getDelegate and kept for the activity's lifetime; every forwarded call
     * goes through this same instance.
     */
    private AppCompatDelegate delegate;

    /**
     * Builds the instance with AppCompatDelegate.create(this, null) on the first call and returns the stored one after
     * that, so whichever caller comes first decides when it exists.
     */
    private AppCompatDelegate getDelegate()
    {
        if (delegate == null)
        {
            delegate = AppCompatDelegate.create(this, null);
        }

        return delegate;
    }

    public android.support.v7.app.ActionBar getSupportActionBar()
    {
        return getDelegate().getSupportActionBar();
    }

    public void setSupportActionBar(Toolbar toolbar)
    {
        getDelegate().setSupportActionBar(toolbar);
    }

    @Override
    public void addContentView(View view, ViewGroup.LayoutParams params)
    {
        getDelegate().addContentView(view, params);
    }

    @Override
    public MenuInflater getMenuInflater()
    {
        return getDelegate().getMenuInflater();
    }

    @Override
    public void invalidateOptionsMenu()
    {
        getDelegate().invalidateOptionsMenu();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        getDelegate().onConfigurationChanged(newConfig);
    }

    /**
     * Both delegate calls run before super.onCreate, in this order.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        getDelegate().installViewFactory();
        getDelegate().onCreate(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        getDelegate().onDestroy();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        getDelegate().onPostCreate(savedInstanceState);
    }

    @Override
    protected void onPostResume()
    {
        super.onPostResume();
        getDelegate().onPostResume();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        getDelegate().onStop();
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color)
    {
        super.onTitleChanged(title, color);
        getDelegate().setTitle(title);
    }

    /**
     * All three setContentView overloads and addContentView skip the PreferenceActivity versions
     * and go only to the delegate.
     */
    @Override
    public void setContentView(int layoutResID)
    {
        getDelegate().setContentView(layoutResID);
    }

    @Override
    public void setContentView(View view)
    {
        getDelegate().setContentView(view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params)
    {
        getDelegate().setContentView(view, params);
    }
}
