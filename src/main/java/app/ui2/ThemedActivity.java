package app.ui2;

import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.preference.PreferenceManager;

import e.g_2;

public class ThemedActivity extends e.e_2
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
        switch (theme)
        {
            case 0:
                g_2.y(1);
                break;
            case 1:
                g_2.y(2);
                break;
            case 2:
                g_2.y(3);
                break;
            case 3:
                g_2.y(-1);
                break;
        }
    }
}
