/*
 * Derives a chord state shifted one place from the live source. Every qualifying pitch gets the
 * same fixed chord code, and labels carry the prefix "subV/". computeAll runs layout first, then
 * sets codes, then labels; the labels read the notes that layout kept. Colors come from the chord
 * table at the shifted offset, with no interactive path.
 */
package com.mivatia.pocketcomposer.widget.cynenor;

import app.chord.ChordBuilder;
import app.chords.ChordNotes;
import app.music.IntervalTable;

/** Strategy for the subV chord mode using one fixed chord code. */
public class SubdominantShiftStrategy extends CyneNorState.ChordMode {

    /**
     * Codes are cleared for all pitches. A pitch gets the fixed code, whatever the pitch, only
     * when its source code is nonzero and its interval bit is active. keyMask takes pitch 0's
     * value, so it is 0 when pitch 0 does not qualify.
     */
    @Override
    public void computeAll(CyneNorState s, LiveChordModel src) {
        computeLayout(s, src);
        app.chord.ChordBuilder cb = ChordBuilder.getInstance();
        for (int i = 0; i < 12; i++) {
            s.chordData.notes[i] = 0;
            if (src.chordData.notes[i] != 0 && cb.isIntervalSet(src.chordData.activeMask, i)) {
                s.chordData.notes[i] = 18112785;
                s.chordData.intervals[i] = 0;
            }
        }
        s.chordData.keyMask = s.chordData.notes[0];
        computeLabels(s, src);
    }

    @Override
    public void computeLayout(CyneNorState s, LiveChordModel src) {
        // With all twelve bits set in 4095, every slot is treated as active.
        if (src.chordData.activeMask == 4095) {
            for (int i = 0; i < 12; i++) {
                s.slotOffsets[i] = src.slotOffsets[i] + 1;
                // Offsets in 0..11 wrap with one subtraction; for example 11 + 1 = 12 becomes 0.
                if (s.slotOffsets[i] >= 12) s.slotOffsets[i] -= 12;
                s.notes[i] = src.notes[i];
                // chordMask is ORed into and not cleared here.
                s.chordMask |= 1 << i;
            }
        } else {
            app.chord.ChordBuilder cb = ChordBuilder.getInstance();
            for (int i = 0; i < 12; i++) {
                s.slotOffsets[i] = src.slotOffsets[i] + 1;
                if (s.slotOffsets[i] >= 12) s.slotOffsets[i] -= 12;
                s.notes[i] = src.notes[i];
                if (src.notes[i] > -1) {
                    if (cb.isIntervalSet(src.chordData.activeMask, src.notes[i])) {
                        s.chordMask |= 1 << i;
                    } else {
                        // Notes outside the active set become -1, so their labels are skipped.
                        s.notes[i] = -1;
                    }
                }
            }
        }
        s.lastMask = s.chordMask;
    }

    @Override
    public void computeColors(CyneNorState s, LiveChordModel src) {
        for (int i = 0; i < 12; i++) {
            int shifted = src.slotOffsets[i] + 1;
            if (shifted >= 12) shifted -= 12;
            s.slotColors[i] = ChordNotes.chordTable[ChordNotes.rowIndex][shifted];
        }
    }

    @Override
    public void computeLabels(CyneNorState s, LiveChordModel src) {
        for (int i = 0; i < 12; i++) {
            if (s.notes[i] > -1) {
                // The label's numeral index is the source interval of the slot's note.
                s.labelInfos[i].writePos = src.chordData.intervals[s.notes[i]];
                s.labelInfos[i].buffer = "subV/";
                s.labelInfos[i].capacity = 9;
                s.labelViews[i].writeStrings(
                        true,
                        "subV/",
                        IntervalTable.romanNumerals[s.labelInfos[i].writePos]);
            }
            // Colors are recomputed with the computeColors rule.
            int shifted = src.slotOffsets[i] + 1;
            if (shifted >= 12) shifted -= 12;
            s.slotColors[i] = ChordNotes.chordTable[ChordNotes.rowIndex][shifted];
        }
    }
}
