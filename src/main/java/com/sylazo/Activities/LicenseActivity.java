/*
 * Lists the names of the libraries the app ships from the license_names string array. A tapped
 * name opens a LicenseFragment with the text at the same position of license_texts over the list;
 * back returns to the list.
 */
package com.sylazo.Activities;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.sylazo.R;
import com.sylazo.adapters.LicenseAdapter;
import com.sylazo.fragments.LicenseFragment;

public class LicenseActivity extends BaseActivity implements LicenseAdapter.LicenseClickListener {
    private String[] names;
    private String[] texts;

    @Override
    public void onLicenseClick(int position) {
        getSupportFragmentManager().beginTransaction()
            .add(R.id.fragment_container, LicenseFragment.newInstance(texts[position], names[position]), "License fragment")
            .addToBackStack("License Fragment")
            .commit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_license);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        names = getResources().getStringArray(R.array.license_names);
        texts = getResources().getStringArray(R.array.license_texts);

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(new LicenseAdapter(names, this));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow acts as back.
        if (item.getItemId() == android.R.id.home) {
            super.onBackPressed();
        }
        return true;
    }
}
