/*
 * Preference screen fragment that opens its own dialog classes for CircularSliderPreference and
 * ListPreference entries and leaves every other preference to the library. While the fragment is
 * resumed it listens on the shared preferences from Settings, and when a key changes it copies the
 * stored integer into the matching slider preference.
 */
package app.preference.dialog;

import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceDialogFragmentCompat;
import androidx.preference.PreferenceFragmentCompat;

import com.mivatia.pocketcomposer.preference.CircularSliderPreference;

import app.settings.Settings;

public class PreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so the fragment holds at most one registration at a
        // time.
        Settings.getPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registering here and unregistering in onPause limits change callbacks to the time the
        // screen is visible.
        Settings.getPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onDisplayPreferenceDialog(Preference preference) {
        if (preference instanceof CircularSliderPreference || preference instanceof ListPreference) {
            final String key = preference.getKey();
            // Without a key the dialog could not find its preference, so no dialog is shown.
            if (key == null) {
                return;
            }
            final PreferenceDialogFragmentCompat dialog;

            if (preference instanceof CircularSliderPreference) {
                dialog = new CircularSliderPreferenceDialog();

                // PreferenceDialogFragmentCompat reads the argument "key" to look up the
                // preference it edits.
                Bundle bundle = new Bundle(1);
                bundle.putString("key", key);
                dialog.setArguments(bundle);
            } else {
                dialog = new ListPreferenceDialog();

                Bundle bundle = new Bundle(1);
                bundle.putString("key", key);
                dialog.setArguments(bundle);
            }

            // The library dialog finds the preference through its target fragment, which is why
            // this fragment is set as the target.
            dialog.setTargetFragment(this, 0);
            // The tag lets the dialog be found in the fragment manager by name.
            dialog.show(getParentFragmentManager(), "p.view.DIALOG");
        } else {
            super.onDisplayPreferenceDialog(preference);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // findPreference may return null for keys not on this screen; instanceof is false for
        // null, so those changes are ignored.
        Preference lp = findPreference(key);
        if (lp instanceof CircularSliderPreference) {
            CircularSliderPreference cp = (CircularSliderPreference) lp;
            // A missing value reads as 0.
            cp.setValue(sharedPreferences.getInt(key, 0));
        }
    }

}
