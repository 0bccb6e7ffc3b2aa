/*
 * Shows one license's text under a toolbar titled with its name. newInstance puts both strings
 * into a Bundle handed to setArguments(), onCreate copies the values from the Bundle returned by
 * getArguments() into the fields, and onCreateView puts them on screen. The toolbar's white back
 * arrow calls onBackPressed on the result of getActivity().
 */
package com.sylazo.fragments;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sylazo.R;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link LicenseFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class LicenseFragment extends Fragment {

    /**
     * Both stay empty when getArguments() returns null, and each is read only once, when the view
     * is created.
     */
    String licenseText = "", title = "";

    public LicenseFragment() {
        // Required empty public constructor
    }

    /**
     * create an instance of this fragment.
     *
     * @return A new instance of fragment LicenseFragment.
     */
    public static LicenseFragment newInstance(String licenseText, String title) {
        LicenseFragment fragment = new LicenseFragment();
        Bundle args = new Bundle();
        // These keys must match the ones onCreate reads.
        args.putString("license", licenseText);
        args.putString("title", title);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_license, container, false);

        TextView textView = (TextView) v.findViewById(R.id.textView);
        textView.setText(licenseText);

        // Set up toolbar
        Drawable drawable = VectorDrawableCompat.create(getResources(), R.drawable.ic_arrow_back_24px, null);
        // SRC_IN keeps the arrow's shape but paints it white.
        drawable.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        Toolbar toolbar = (Toolbar) v.findViewById(R.id.toolbar);
        toolbar.setTitle(title);
        toolbar.setNavigationIcon(drawable);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Back navigation goes through onBackPressed of getActivity() rather than through a
                // listener interface.
                getActivity().onBackPressed();
            }
        });
        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            licenseText = getArguments().getString("license");
            // Absent keys yield null, replacing the empty defaults.
            title = getArguments().getString("title");
        }
    }
}
