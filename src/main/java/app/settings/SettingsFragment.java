/*
 * Builds the general settings screen from its preference XML, then sets up the theme and
 * note-language lists in code. Both lists store their choice as index text from "0" to "3", so a
 * stored theme maps straight to its NIGHT_MODES entry. Choosing a theme switches the app's night
 * mode at once through AppCompatDelegate.
 */
package app.settings;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.ListPreference;
import androidx.preference.Preference;

import com.mivatia.pcomposer.R;

import app.preference.dialog.PreferencesFragment;

/**
 * The general settings: theme and note names. A new theme is applied at once, as ThemedActivity
 * applies the stored one at start.
 */
public class SettingsFragment extends PreferencesFragment {

    public static final String[] THEME_NAMES = {"Light", "Dark", "Battery saver", "System default"};
    /**
     * Stored values shared by both lists; a theme value of "2" matches THEME_NAMES[2] and
     * NIGHT_MODES[2].
     */
    public static final String[] INDEX_VALUES = {"0", "1", "2", "3"};
    /** Night mode of each theme index. */
    public static final int[] NIGHT_MODES = {AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.MODE_NIGHT_YES,
        AppCompatDelegate.MODE_NIGHT_AUTO_BATTERY, AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM};

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.general_preferences, rootKey);

        ListPreference theme = findPreference("theme");
        if (theme != null) {
            theme.setEntries(THEME_NAMES);
            theme.setEntryValues(INDEX_VALUES);
            theme.setSummaryProvider(ListPreference.SimpleSummaryProvider.getInstance());
            theme.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // The new value is the stored index text; for example "1" selects
                    // MODE_NIGHT_YES. Returning true lets the preference save it.
                    AppCompatDelegate.setDefaultNightMode(NIGHT_MODES[Integer.parseInt((String) newValue)]);
                    return true;
                }
            });
        }

        ListPreference language = findPreference("note_language");
        if (language != null) {
            CharSequence[] names = language.getEntries();
            String[] values = new String[names.length];
            // Keeps the entries from XML and gives them the values "0", "1", … in order, one per
            // entry, so the entries may number at most four.
            System.arraycopy(INDEX_VALUES, 0, values, 0, names.length);
            language.setEntryValues(values);
            language.setSummaryProvider(ListPreference.SimpleSummaryProvider.getInstance());
        }
    }
}
