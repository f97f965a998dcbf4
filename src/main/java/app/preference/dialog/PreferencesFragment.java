package app.preference.dialog;

import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.a_2;
import androidx.preference.b_2;

import com.mivatia.pocketcomposer.preference.CircularSliderPreference;

import app.settings.Settings;

public class PreferencesFragment extends b_2 implements SharedPreferences.OnSharedPreferenceChangeListener {

    @Override
    public void b1(Bundle savedInstanceState, String rootKey) {
    }

    @Override
    public void E0() {
        super.E0();
        // Pairs with the registration in G0, so the fragment holds at most one registration at a
        // time.
        Settings.getPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void G0() {
        super.G0();
        Settings.getPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void o(Preference preference) {
        if (preference instanceof CircularSliderPreference || preference instanceof ListPreference) {
            final String key = preference.r;
            if (key == null) {
                return;
            }
            final a_2 dialog;

            if (preference instanceof CircularSliderPreference) {
                dialog = new CircularSliderPreferenceDialog();

                // Both dialogs read the preference key from the "key" argument. The bundle is
                // sized for that single entry.
                Bundle bundle = new Bundle(1);
                bundle.putString("key", key);
                dialog.W0(bundle);
            } else {
                dialog = new ListPreferenceDialog();

                Bundle bundle = new Bundle(1);
                bundle.putString("key", key);
                dialog.W0(bundle);
            }

            dialog.a1(this, 0);
            dialog.e1(l0(), "p.view.DIALOG");
        } else {
            super.o(preference);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Preference lp = R(key);
        if (lp instanceof CircularSliderPreference) {
            CircularSliderPreference cp = (CircularSliderPreference) lp;
            cp.setValue(sharedPreferences.getInt(key, 0));
        }
    }

}
