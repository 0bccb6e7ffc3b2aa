/*
 * Feedback screen opened from the drawer: a message field whose Send button hands the text to
 * another app of the user's choice (ACTION_SEND).
 */
package com.sylazo.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.sylazo.R;

public class FeedbackActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Works only after setSupportActionBar just above has installed the toolbar. The up arrow
        // it turns on arrives in onOptionsItemSelected as android.R.id.home.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Declared final so the click listener can read it, and the text is read when Send is
        // tapped, not when the screen is created.
        final EditText feedbackText = (EditText) findViewById(R.id.feedbackText);
        findViewById(R.id.sendButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // The subject is the app name followed by " feedback", and the body is the typed
                // text, which may be empty.
                intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name) + " feedback");
                intent.putExtra(Intent.EXTRA_TEXT, feedbackText.getText().toString());
                // The chooser, titled with the nav_feedback string, lets the user pick any app
                // that takes plain-text ACTION_SEND.
                startActivity(Intent.createChooser(intent, getString(R.string.nav_feedback)));
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow acts as back.
        if (item.getItemId() == android.R.id.home) {
            super.onBackPressed();
        }
        // Every item counts as handled, so none reaches the superclass.
        return true;
    }
}
