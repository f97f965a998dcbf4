/*
 * Crash report screen. onCreate keeps the text passed in the "Details" extra. The send button then
 * offers it to an email client through a mailto: SENDTO intent, addressed to
 * AppConfig.supportEmail, with a fixed prefix and the version string as the subject. The cancel
 * button starts MainActivity instead.
 */
package com.mivatia.pocketcomposer.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import app.ui2.PermissionActivity;

import com.mivatia.pcomposer.R;
import com.mivatia.pocketcomposer.AppConfig;
import com.mivatia.pocketcomposer.activity.main.MainActivity;
import com.mivatia.pocketcomposer.widget.button.LabelButton;

public final class ReportActivity 
		extends PermissionActivity
		implements View.OnClickListener {

	public CharSequence details;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_report);
		
		Intent intent = this.getIntent();
		// This is null when the starting intent lacks the extra, and that null is then used as the
		// email body.
		CharSequence text = intent.getCharSequenceExtra("Details");
		details = text;

		LabelButton sendButton = (LabelButton) findViewById(R.id.ar_send);
		sendButton.setOnClickListener(this);

		LabelButton cancelButton = (LabelButton) findViewById(R.id.ar_cancel);
		cancelButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		
		if (id == R.id.ar_send) {
			StringBuilder subject = new StringBuilder("Crash report. Version:");
			subject.append(getResources().getString(R.string.activity_about_version));
			CharSequence text = details;

			Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
			emailIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			emailIntent.putExtra(Intent.EXTRA_EMAIL, AppConfig.supportEmail);
			emailIntent.putExtra(Intent.EXTRA_SUBJECT, (CharSequence) subject);
			emailIntent.putExtra(Intent.EXTRA_TEXT, text);
			// The intent is only started when some app can handle it; otherwise a toast reports
			// that no email client exists.
			if (emailIntent.resolveActivity(this.getPackageManager()) != null) {
				this.startActivity(emailIntent);
			} else {
				Toast.makeText(this.getApplicationContext(), R.string.error_no_email_client, Toast.LENGTH_SHORT)
						.show();
			}
			// The send button is disabled after one press, whether or not a client was found.
			view.setEnabled(false);
		} else if (id == R.id.ar_cancel)
			this.startActivity(new Intent(this, MainActivity.class));
	}

}
