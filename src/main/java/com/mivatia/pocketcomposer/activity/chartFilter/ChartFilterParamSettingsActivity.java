/*
 * Shows the chart filter parameters as a preference screen inside a toolbar-topped activity.
 * Leaving it by back or by the up button returns RESULT_OK with m_code 37, so the caller is told
 * on both paths that the parameters may have changed. The nested fragment builds its screen from a
 * preference XML resource. It handles a preference keyed "reset" itself by writing fixed defaults
 * into the fret, finger, list-limit and chord-type preferences.
 */
package com.mivatia.pocketcomposer.activity.chartFilter;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.Preference;
import androidx.preference.TwoStatePreference;

import com.mivatia.pcomposer.R;
import com.mivatia.pocketcomposer.preference.CircularSliderPreference;
import com.mivatia.pocketcomposer.preference.RangeSliderPreference;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import app.preference.dialog.PreferencesFragment;

public class ChartFilterParamSettingsActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chart_filter_param_settings_activity);
        // The fragment is added only on first creation; after recreation the fragment manager
        // restores it, and adding another here would stack a second copy.
        if (savedInstanceState == null) {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.settings, new ChartFilterPreferenceFragment());
            ft.commit();
        }

        setSupportActionBar(findViewById(R.id.toolbar));

        // Show the up button and hide the title.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
        }
    }

    @Override
    public void onBackPressed() {
        // The result is set before back is dispatched, because it has to be in place when the
        // activity finishes.
        setResult(RESULT_OK, new Intent().putExtra("m_code", 37));
        getOnBackPressedDispatcher().onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up button returns the same result as back and finishes the activity directly.
        if (item.getItemId() == android.R.id.home) {
            setResult(RESULT_OK, new Intent().putExtra("m_code", 37));
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Loads its preferences from chart_filter_param_preferences and handles the reset entry
     * locally.
     */
    public static class ChartFilterPreferenceFragment extends PreferencesFragment {

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

            setPreferencesFromResource(R.xml.chart_filter_param_preferences, rootKey);
        }

        @Override
        public void onDisplayPreferenceDialog(Preference preference) {
            boolean isCircularSlider = preference instanceof CircularSliderPreference;
            super.onDisplayPreferenceDialog(preference);
        }

        @Override
        public boolean onPreferenceTreeClick(Preference preference) {
            final String key = preference.getKey();
            // Each default is written through its preference object, so the values shown on screen
            // match the stored ones. Ranges are first packed with RangeSliderPreference.packRange.
            // Returning true marks the click as consumed; every other key goes to the superclass.
            if (key != null && key.equals("reset")) {
                ((CircularSliderPreference) findPreference("fretUsed")).setValue(4);
                ((RangeSliderPreference) findPreference("fretRange")).setValue(
                        RangeSliderPreference.packRange(0, 16, 0, 24));
                ((RangeSliderPreference) findPreference("bassFretRange")).setValue(
                        RangeSliderPreference.packRange(0, 12, 0, 24));
                ((CircularSliderPreference) findPreference("maxFingerNumber")).setValue(4);
                ((CircularSliderPreference) findPreference("listLimit")).setValue(40);
                ((TwoStatePreference) findPreference("barreChord")).setChecked(true);
                ((TwoStatePreference) findPreference("onlyFirstFingerBarre")).setChecked(true);
                ((TwoStatePreference) findPreference("openChord")).setChecked(true);
                ((TwoStatePreference) findPreference("onlyOpenChord")).setChecked(false);
                return true;
            } else
                return super.onPreferenceTreeClick(preference);
        }
    }
}
