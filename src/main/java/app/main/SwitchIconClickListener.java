/*
 * Click handler for the enharmonic switch. It flips the shared ChordNotes.rowIndex between 0 and
 * 1, then re-reads the current scale's pitch and the current chord's tonality from that row of
 * chordTable. It finally refreshes the omission view, the instrument panel, the progression view
 * and the activity listener.
 */
package app.main;

import android.view.View;

import com.mivatia.pocketcomposer.activity.main.MainActivity;
import com.mivatia.pocketcomposer.activity.main.MainPanelController;
import com.mivatia.pocketcomposer.widget.button.SwitchIcon;
import com.mivatia.pocketcomposer.widget.chordprogressionbuilder.BribeNorLayoutView;

import app.chord.Chord;
import app.chord.ChordCache;
import app.chords.ChordNotes;
import data.scale.ScaleState;
import data.scale.ScaleTables;

public class SwitchIconClickListener implements View.OnClickListener {
    public final MainPanelController owner;
    public final MainActivity activity;

    // notes style toggle
    @Override
    public void onClick(View v) {
        final SwitchIcon button = owner.enharmonicSwitch;
        // Cycles 0, 1, 0: any value above 1 after the increment wraps to 0.
        if (++ChordNotes.rowIndex > 1) {
            ChordNotes.rowIndex = 0;
        }
        button.setSwitchState(ChordNotes.rowIndex == 0 ? 0 : 1, true);

        final int rowIndex = ChordNotes.rowIndex;

        // re-derive the tonality of the current scale and chord from the selected row
        final int[][] noteTable = ChordNotes.chordTable;
        ScaleState scale = ScaleTables.state;
        // chordTable must have rows 0 and 1, each indexable by scale.step and chord.tonalityIndex.
        scale.pitch = noteTable[ChordNotes.rowIndex][scale.step];
        ScaleTables.computeNoteTable(scale);
        Chord chord = ChordCache.current;
        // The tonality change is bracketed by beforeChange and afterChange on the cached current
        // chord.
        ChordCache.beforeChange(chord);
        chord.tonality = (byte) noteTable[ChordNotes.rowIndex][chord.tonalityIndex];
        ChordCache.afterChange(chord);

        activity.omissionView.invalidate();

        activity.instrumentController.setPanelMode(rowIndex);

        // quick redraw
        BribeNorLayoutView layoutView = activity.screenState.progressionViewRef != null ? activity.screenState.progressionViewRef.get() : null;
        if (layoutView != null) {
            layoutView.updateChordWidths(0);
        }

        if (activity.currentListener != null) {
            MainActivity.ActivityListener l = activity.currentListener.get();
            if (l != null) {
                // A NullPointerException from onReady is logged and swallowed, so the toggle
                // itself still completes.
                try {
                    l.onReady();
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public SwitchIconClickListener(MainPanelController owner, MainActivity activity) {
        this.owner = owner;
        this.activity = activity;
    }
}
