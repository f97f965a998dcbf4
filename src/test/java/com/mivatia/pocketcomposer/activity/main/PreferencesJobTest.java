/*
 * Opens the general preferences through the main menu and sets the theme to dark, then checks the
 * stored value, the app-wide night mode and the summary. It reuses MenuJobsTest by hand: startApp
 * brings up the main activity and menu() taps the settings item; the preference screen is then
 * built from the intent Robolectric recorded.
 */
package com.mivatia.pocketcomposer.activity.main;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.ListPreference;

import com.mivatia.pcomposer.R;
import com.mivatia.pocketcomposer.activity.generalPreference.GeneralPreferenceActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.Robolectric;

import app.settings.SettingsFragment;

/**
 * Preferences, apart from MenuJobsTest because the night mode it sets is process-wide and
 * would recreate the main screen of every later test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PreferencesJobTest
{
    @Test
    public void preferencesChangeTheTheme() throws Exception
    {
        // Made with new, so JUnit's @Before never runs on it and startApp is called directly.
        MenuJobsTest app = new MenuJobsTest();
        app.startApp();
        MainActivity main = app.main;
        app.menu(R.id.general_settings_btn);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(GeneralPreferenceActivity.class.getName(), intent.getComponent().getClassName());
        GeneralPreferenceActivity settings = Robolectric.buildActivity(GeneralPreferenceActivity.class, intent).setup().get();
        // Idling lets the settings fragment commit before findFragmentById looks it up.
        shadowOf(Looper.getMainLooper()).idle();
        SettingsFragment fragment = (SettingsFragment) settings.getSupportFragmentManager().findFragmentById(R.id.settings);
        ListPreference theme = fragment.findPreference("theme");
        // What the list dialog does when the user picks "Dark".
        if (theme.callChangeListener("1")) theme.setValue("1");
        // The value reaches the preferences only through setValue, which runs only when the change
        // listener accepts "1".
        assertEquals("1", app.prefs.getString("theme", null));
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        // The summary shows the name at index 1 of THEME_NAMES for the stored "1".
        assertEquals(SettingsFragment.THEME_NAMES[1], theme.getSummary().toString());
    }

}
