/*
 * Hosts the general settings screen: onCreate sets the layout, installs the toolbar as the support
 * action bar with an up arrow and no title, and then places a new SettingsFragment in the settings
 * container. Pressing the up arrow goes back and finishes the activity.
 */
package com.mivatia.pocketcomposer.activity.generalPreference;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.mivatia.pcomposer.R;

import app.settings.SettingsFragment;
import app.ui2.PermissionActivity;

public class GeneralPreferenceActivity extends PermissionActivity {

	// public methods

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_general_settings);

		Toolbar toolbar = this.findViewById(R.id.toolbar);
		this.setSupportActionBar(toolbar);

		ActionBar actionBar = this.getSupportActionBar();
		if (actionBar != null)
		{
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowTitleEnabled(false);
		}

		// Display the fragment as the main content.
		FragmentManager fragmentManager = this.getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		fragmentTransaction.replace(R.id.settings, new SettingsFragment());
		fragmentTransaction.commit();
	}

	// Events

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// The up arrow both goes back and finishes the activity. Every item, the up arrow
		// included, still returns the superclass result.
		if (item.getItemId() == android.R.id.home)
		{
			this.onBackPressed();
			this.finish();
		}
		return super.onOptionsItemSelected(item);
	}

}
