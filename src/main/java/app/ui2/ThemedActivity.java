/*
 * Base activity that loads the default shared preferences and applies the saved theme as the
 * app-wide night mode on each creation.
 */
package app.ui2;

import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.preference.PreferenceManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

public class ThemedActivity extends AppCompatActivity
{
    /* Shared preferences */
    public SharedPreferences preferences;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        // applies the night mode matching the saved theme choice
        int theme = Integer.parseInt(preferences.getString("theme", "3"));
        // The preference is a numeric string defaulting to "3": 0 sets MODE_NIGHT_NO, 1
        // MODE_NIGHT_YES, 2 MODE_NIGHT_AUTO_BATTERY, 3 MODE_NIGHT_FOLLOW_SYSTEM; other numbers
        // leave the mode unchanged, and a non-numeric string makes parseInt throw.
        switch (theme)
        {
            case 0:
                AppCompatDelegate.setDefaultNightMode(1);
                break;
            case 1:
                AppCompatDelegate.setDefaultNightMode(2);
                break;
            case 2:
                AppCompatDelegate.setDefaultNightMode(3);
                break;
            case 3:
                AppCompatDelegate.setDefaultNightMode(-1);
                break;
        }
    }
}
