package app.settings;

import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.mivatia.pocketcomposer.AppConfig;

/** The app's default shared preferences, which every screen reads. */
public class Settings {
    public static SharedPreferences getPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(AppConfig.getInstance());
    }
}
