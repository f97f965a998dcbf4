/*
 * Base for preference entries with a priority; saveTo writes nothing by default.
 */
package app.main;

import android.content.SharedPreferences;

public abstract class PreferenceItem {
    public int priority;

    public void saveTo(SharedPreferences.Editor editor) {
    }
}
