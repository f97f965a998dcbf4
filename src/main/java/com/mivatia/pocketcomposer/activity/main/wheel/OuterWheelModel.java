package com.mivatia.pocketcomposer.activity.main.wheel;

import android.content.SharedPreferences;

import com.mivatia.pcomposer.R;
import com.mivatia.pocketcomposer.activity.main.MainActivity;

import app.main.PreferenceItem;
import text.buffer.TextBuffer;

/**
 * The settings of the chord wheel screen: wheel order, inner function and behaviour, the chord
 * list filter and the picker state. scaleId is the picker's tonality label.
 */
public class OuterWheelModel extends PreferenceItem {
    public static OuterWheelModel instance;

    public boolean scaleListExpanded;
    public boolean allChords;
    public boolean animated = true;
    public boolean interactive = true;
    /** Outer ring order as LiveChordModel.setMode takes it; 7 (fifths) is the wheel's starting layout. */
    public int order = 7;
    public int innerFunction;
    public int pickerMode;
    /** Interval code of the chord root's scale. */
    public int currentChord;
    public final TextBuffer scaleId;

    public OuterWheelModel(MainActivity activity) {
        this.scaleId = new TextBuffer(activity.getResources().getString(R.string.scale_tonality));
    }

    @Override
    public void saveTo(SharedPreferences.Editor editor) {
        editor.putInt("cw_order", order);
        editor.putInt("cw_inner_f", innerFunction);
        editor.putBoolean("cw_animated", animated);
        editor.putBoolean("cw_interactive", interactive);
        editor.putBoolean("cw_all_chords", allChords);
    }

    public void loadPreferences(SharedPreferences preferences) {
        order = preferences.getInt("cw_order", order);
        innerFunction = preferences.getInt("cw_inner_f", innerFunction);
        animated = preferences.getBoolean("cw_animated", animated);
        interactive = preferences.getBoolean("cw_interactive", interactive);
        allChords = preferences.getBoolean("cw_all_chords", allChords);
    }
}
