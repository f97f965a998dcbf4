package com.mivatia.pocketcomposer.activity.main.chord;

import android.content.res.Resources;

import com.mivatia.pcomposer.R;
import com.mivatia.pocketcomposer.activity.main.MainActivity;

import app.chord.Chord;
import app.main.PreferenceItem;
import text.buffer.TextBuffer;

/**
 * The state of the chord screen that outlives its fragment: the open picker, whether the chord
 * plays, the chord shown, and the picker titles.
 */
public class ChordState extends PreferenceItem {
    public static ChordState instance;

    public int pickerMode;
    public boolean playing;
    public final Chord shape = new Chord();
    public final TextBuffer tonalityText;
    public final TextBuffer bassText;
    public final TextBuffer scaleText;

    public ChordState(MainActivity activity) {
        Resources res = activity.getResources();
        this.tonalityText = new TextBuffer(res.getString(R.string.chord_tonality));
        this.bassText = new TextBuffer(res.getString(R.string.chord_bass));
        this.scaleText = new TextBuffer(res.getString(R.string.scale_tonality));
    }
}
