/*
 * Shows the text handed to newInstance, or an empty-state view when it is blank, as a preview step
 * before the alert menu. The text travels in the argument Bundle under ARG_TEXT and is read back
 * in onCreate, which must run before onCreateView uses it. The button opens EditAlertMenuFragment
 * through PreviewListener, while the up arrow and onFabDetached both end the preview with
 * onPreviewDone. onAttach throws unless the host implements PreviewListener.
 */
package com.sylazo.c.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.sylazo.Activities.BrowsingActivity;
import com.sylazo.AnalyticsTracker;
import com.sylazo.R;
import com.sylazo.fragments.FabFragment;

public class DataPreviewFragment extends FabFragment {
    private static final String ARG_TEXT = "param1";

    /**
     * Preview text from the argument Bundle; it stays null if no arguments were set.
     */
    private String text;

    private PreviewListener listener;

    public static DataPreviewFragment newInstance(final String text) {
        DataPreviewFragment fragment = new DataPreviewFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TEXT, text);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_data_preview, container, false);

        final TextView textView = (TextView) rootView.findViewById(R.id.textView);
        final TextView emptyTextView = (TextView) rootView.findViewById(R.id.emptyTextView);
        final Button button = (Button) rootView.findViewById(R.id.continueButton);
        final Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        toolbar.setTitle("Preview");
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Trimming first means whitespace-only text such as "  \n" also shows the empty view, as
        // does no text at all.
        if (text == null || TextUtils.isEmpty(text.trim())) {
            emptyTextView.setVisibility(View.VISIBLE);
        } else {
            textView.setText(text);
        }

        // The label depends only on whether the host is a BrowsingActivity; the click does the
        // same thing either way.
        button.setText(getActivity() instanceof BrowsingActivity ? "Finish" : "Continue");
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View button) {
                // Opens the alert menu with the back-stack flag set, so going back returns here.
                listener.openFragment(EditAlertMenuFragment.newInstance(), "fragment menu", true);
            }
        });

        return rootView;
    }

    /**
     * Also reached from the up arrow, so both paths end the preview the same way.
     */
    @Override
    public void onFabDetached() {
        listener.onPreviewDone();
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        if (context instanceof PreviewListener) {
            listener = (PreviewListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            text = getArguments().getString(ARG_TEXT);
        }
        setHasOptionsMenu(true);
    }

    @Override
    public void attachFab(FloatingActionButton fab) {

    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        // Clears whatever items the menu already holds and adds none of its own.
        menu.clear();
    }

    /**
     * Returns true for every item, whether or not it is the up arrow.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onFabDetached();
        }
        return true;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the host reference taken in onAttach.
        listener = null;
    }

    @Override
    public void onResume() {
        super.onResume();

        AnalyticsTracker.sendScreenView("DataPreviewFragment");
    }

    public interface PreviewListener {
        void onPreviewDone();

        void openFragment(final FabFragment frag, final String backStackTag, boolean shouldStack);
    }
}
