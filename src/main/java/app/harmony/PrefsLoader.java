/*
 * Creates empty selection and import buffers, then replaces the nameId of the first ten scale
 * settings held by the generator singleton with values saved in the activity's shared preferences.
 * Each scale's tag is the preference key, and its current nameId is kept as the default when no
 * value is stored under that key.
 */
package app.harmony;

import android.content.SharedPreferences;

import bravaro.BravaRoGenerator;
import com.mivatia.pocketcomposer.activity.main.MainActivity;
import selection.SelectionState;
import app.composer.db.ImportBuffer;

public class PrefsLoader {
    public static PrefsLoader instance;
    public SelectionState buffer;
    public ImportBuffer selection;

    public PrefsLoader(MainActivity activity) {
        this.buffer = new SelectionState();
        this.selection = new ImportBuffer();
        SharedPreferences preferences = activity.preferences;
        // settings must be a ScaleModelCompact array with at least ten entries, or the cast or an
        // index below throws; a stored non-int value under a tag makes getInt throw as well.
        ScaleModelCompact[] scales = (ScaleModelCompact[])BravaRoGenerator.getInstance().settings;
        scales[0].nameId = preferences.getInt(scales[0].tag, scales[0].nameId);
        scales[1].nameId = preferences.getInt(scales[1].tag, scales[1].nameId);
        scales[2].nameId = preferences.getInt(scales[2].tag, scales[2].nameId);
        scales[3].nameId = preferences.getInt(scales[3].tag, scales[3].nameId);
        scales[4].nameId = preferences.getInt(scales[4].tag, scales[4].nameId);
        scales[5].nameId = preferences.getInt(scales[5].tag, scales[5].nameId);
        scales[6].nameId = preferences.getInt(scales[6].tag, scales[6].nameId);
        scales[7].nameId = preferences.getInt(scales[7].tag, scales[7].nameId);
        scales[8].nameId = preferences.getInt(scales[8].tag, scales[8].nameId);
        scales[9].nameId = preferences.getInt(scales[9].tag, scales[9].nameId);
    }
}
