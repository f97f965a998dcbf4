/*
 * Shows the about screen and handles its three buttons by view id. The done button closes the
 * activity. The feedback button sends a message made of a resource text, blank lines and the app
 * configuration text. The third button opens an external web page through an ACTION_VIEW intent.
 * onCreate reads the feedback subject and body strings before wiring the listeners, so onClick
 * sends the text read at creation.
 */
package com.mivatia.pocketcomposer.activity;

import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import app.ui2.ThemedActivity;

import com.mivatia.pcomposer.R;
import com.mivatia.pocketcomposer.AppConfig;
import com.mivatia.pocketcomposer.widget.button.IconButton;
import com.mivatia.pocketcomposer.widget.button.LabelButton;

public class AboutActivity extends ThemedActivity
        implements View.OnClickListener {


    public String feedbackSubject;
    public String feedbackContent;

    @Override
    public void onClick(View clicked) {
        int id = clicked.getId();
        if (id == R.id.ok_button) {
            finish();
        } else if (id == R.id.feedback) {
            // 100 is only the starting capacity; the builder grows to fit the configuration text
            // appended after it.
            StringBuilder build = new StringBuilder(100);
            build.append(feedbackContent);
            // These blank lines separate the resource text from the configuration that
            // appendConfig adds next.
            build.append("\n\n\n\n\n\n\n\n");
            AppConfig.getInstance().appendConfig(build);
            AppConfig.getInstance().sendFeedback(this, feedbackSubject, build);
        } else if (id == R.id.facebook) {
            Intent send = new Intent(Intent.ACTION_VIEW);
            Uri uriUrl = Uri.parse("https://www.facebook.com/groups/123456789012345/");
            send.setData(uriUrl);
            this.startActivity(send);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_about);
        // getSupportActionBar() may return null, so the action bar call is guarded.
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(true);

        Resources res = getResources();
        feedbackSubject = res.getString(R.string.feedback_subject);
        feedbackContent = res.getString(R.string.feedback_content);
        LabelButton feedbackButton = this.findViewById(R.id.feedback);
        LabelButton facebookButton = this.findViewById(R.id.facebook);
        IconButton doneButton = this.findViewById(R.id.ok_button);

        // All three buttons share this activity as their listener, and onClick tells them apart by
        // id.
        feedbackButton.setOnClickListener(this);
        facebookButton.setOnClickListener(this);
        doneButton.setOnClickListener(this);
    }

}
