/*
 * Holds the state of the scale screen: selection states, change flags, tonality and details text,
 * a note selector and a chord diagram. The staff display options, chord type index and expanded
 * children count are persisted: saveTo writes seven keys prefixed "sd_" and loadPreferences reads
 * the same seven. The constructor reads the tonality and no-other-name strings from the activity's
 * resources, so it needs a MainActivity with those resources.
 */
package app.scale;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.SpannableStringBuilder;

import com.mivatia.pcomposer.R;
import com.mivatia.pocketcomposer.activity.main.MainActivity;

import app.chord.Chord;
import app.composer.db.ComposerModels;
import app.main.PreferenceItem;
import selection.SelectionState;
import text.buffer.TextBuffer;

public class ScaleSettings extends PreferenceItem {

    public static ScaleSettings instance;

    public SelectionState selectionState = new SelectionState();

    /**
     * A second selection state next to selectionState, so a current and a previous selection can
     * be held at once.
     */
    public SelectionState previousSelectionState = new SelectionState();

    public boolean keyChanged = false;

    public boolean modeChanged = false;

    /**
     * Text that shows the scale tonality.
     */
    public TextBuffer tonality;

    public ComposerModels noteSelector;

    public int position;

    /** 3 while the tonality picker is open, so it is shown again when the view is rebuilt. */
    public int pendingAction;

    /**
     * Text shown when the scale has no other name.
     */
    public String noOtherName;

    public SpannableStringBuilder detailsText;

    public Chord diagram;

    public int chordTypeIndex = 0;

    /**
     * Text fields are filled from string resources once, here.
     */
    public ScaleSettings(MainActivity ui) {
        Resources resources = ui.getResources();
        tonality = new TextBuffer(resources.getString(R.string.scale_tonality));
        noteSelector = new ComposerModels();
        noOtherName = resources.getString(R.string.scale_details_no_other_name);
        detailsText = new SpannableStringBuilder();
        diagram = new Chord();
    }

    public int expandedChildren = 0;

    public int staffClef = 0;
    public int staffClefOffset = 0;
    public boolean staffKeySignature = true;
    public boolean fitToContent = true;
    public boolean touchEnabled = true;

    public boolean locked = false;

    @Override
    public void saveTo(SharedPreferences.Editor editor) {
        editor.putInt("sd_staff_clef", staffClef);
        editor.putInt("sd_staff_clef_offset", staffClefOffset);
        editor.putBoolean("sd_staff_key_signature", staffKeySignature);
        editor.putBoolean("sd_fit_to_content", fitToContent);
        editor.putBoolean("sd_touch_enabled", touchEnabled);
        editor.putInt("sd_chord_type_index", chordTypeIndex);
        editor.putInt("sd_expanded_children", expandedChildren);
    }

    /**
     * Except for expandedChildren, which falls back to 0, each missing key keeps the field's
     * current value; on a fresh object these are clef 0, offset 0, chord type index 0 and true for
     * the three flags.
     */
    public void loadPreferences(SharedPreferences preferences) {
        expandedChildren = preferences.getInt("sd_expanded_children", 0);
        staffClef = preferences.getInt("sd_staff_clef", staffClef);
        staffClefOffset = preferences.getInt("sd_staff_clef_offset", staffClefOffset);
        staffKeySignature = preferences.getBoolean("sd_staff_key_signature", staffKeySignature);
        fitToContent = preferences.getBoolean("sd_fit_to_content", fitToContent);
        touchEnabled = preferences.getBoolean("sd_touch_enabled", touchEnabled);
        chordTypeIndex = preferences.getInt("sd_chord_type_index", chordTypeIndex);
    }
}
