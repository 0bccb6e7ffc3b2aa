/*
 * Pages through snapshot logs with one LogFragment per snapshot position, each page titled with
 * its snapshot's timestamp. Pages are kept by position in a map from when they are created or
 * instantiated until destroyItem drops them. The listener is told whenever a different page
 * becomes the primary one.
 */
package com.sylazo.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import com.sylazo.SnapshotList;
import com.sylazo.fragments.LogFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Pager of log fragments, one per snapshot, that remembers which pages exist so a filter
 * change reaches them all.
 */
public class LogPagerAdapter extends FragmentStatePagerAdapter {

    private SnapshotList snapshots;
    /**
     * Filter given to pages created from now on. Pages that already exist receive it through
     * setFilter.
     */
    private int filter;
    private LogFragment currentFragment;
    /**
     * Holds only pages between instantiation and destruction, keyed by position.
     */
    private Map<Integer, LogFragment> fragments = new HashMap<>();
    private PrimaryFragmentListener listener;

    public LogPagerAdapter(FragmentManager fm, SnapshotList snapshots) {
        super(fm);
        this.snapshots = snapshots;
    }

    @Override
    public Fragment getItem(int i) {
        return getFragment(i);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int i) {
        return instantiatePage(container, i);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);
        // Drops the page from the map so later filter changes skip a fragment that no longer
        // exists.
        fragments.remove(position);
    }

    public void setListener(PrimaryFragmentListener listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return snapshots.getSize();
    }

    public LogFragment instantiatePage(ViewGroup container, int position) {
        // The superclass may return a fragment it already held instead of calling getItem, so the
        // map is updated with whatever it returns.
        LogFragment fragment = (LogFragment) super.instantiateItem(container, position);
        fragments.put(position, fragment);
        return fragment;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return getSnapshotTimestamp(position);
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        // The listener hears only about a change of primary page, not every call. It is used
        // without a null check, so it must be set before the pager shows a page.
        if (getCurrentFragment() != object) {
            currentFragment = (LogFragment) object;
            listener.onPrimaryFragmentChanged(currentFragment);
        }
        super.setPrimaryItem(container, position, object);
    }

    public LogFragment getFragment(int position) {
        LogFragment fragment = LogFragment.newInstance(position, filter);
        fragments.put(position, fragment);
        return fragment;
    }

    public ArrayList<LogFragment> getAllFragments() {
        return new ArrayList<>(fragments.values());
    }

    public LogFragment getCurrentFragment() {
        return currentFragment;
    }

    public String getSnapshotTimestamp(int position) {
        return snapshots.getSnapshot(position).getTimestamp();
    }

    public void setFilter(int filter) {
        // The filter is stored first so pages created afterwards start with the new value.
        this.filter = filter;
        if (currentFragment != null) {
            currentFragment.setMode(filter);
        }
        for (LogFragment frag : getAllFragments()) {
            // The current page was already updated above, so it is skipped here to avoid calling
            // setMode on it twice.
            if (frag != currentFragment) {
                frag.setMode(filter);
            }
        }
    }

    public interface PrimaryFragmentListener {
        public void onPrimaryFragmentChanged(LogFragment fragment);
    }
}
