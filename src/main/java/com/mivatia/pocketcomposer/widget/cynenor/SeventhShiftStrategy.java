/*
 * Derives a chord state s from the live source model by moving each slot offset 11 places around a
 * 12-slot ring. computeAll runs computeLayout, then fills per-pitch codes from
 * ChordBuilder.getSixthCode with 11, then runs computeLabels. Labels read the notes that layout
 * kept, so the order matters. computeLabels also repaints slot colors with the computeColors rule,
 * so computeAll leaves colors current.
 */
package com.mivatia.pocketcomposer.widget.cynenor;

import app.chord.ChordBuilder;
import app.chords.ChordNotes;
import app.music.IntervalTable;

/** Strategy for 7th shift chord mode. */
public class SeventhShiftStrategy extends CyneNorState.ChordMode {

    /**
     * Codes start at 0 for all twelve pitches. A pitch gets a builder code only when its source
     * code is nonzero and its interval bit is active. keyMask then mirrors pitch 0's code, which
     * is 0 if pitch 0 was skipped.
     */
    @Override
    public void computeAll(CyneNorState s, LiveChordModel src) {
        computeLayout(s, src);
        app.chord.ChordBuilder cb = ChordBuilder.getInstance();
        for (int i = 0; i < 12; i++) {
            s.chordData.notes[i] = 0;
            if (src.chordData.notes[i] != 0 && cb.isIntervalSet(src.chordData.activeMask, i)) {
                s.chordData.notes[i] =
                        cb.getSixthCode(src.chordData.activeMask, i, 11);
                s.chordData.intervals[i] = 0;
            }
        }
        s.chordData.keyMask = s.chordData.notes[0];
        computeLabels(s, src);
    }

    @Override
    public void computeLayout(CyneNorState s, LiveChordModel src) {
        // With all twelve bits set in 4095, every slot counts as active and no builder lookup is
        // needed.
        if (src.chordData.activeMask == 4095) {
            for (int i = 0; i < 12; i++) {
                s.slotOffsets[i] = src.slotOffsets[i] + 11;
                // Adding 11 and subtracting 12 once keeps offsets from 0..11 in range; for example
                // 3 + 11 = 14 becomes 2.
                if (s.slotOffsets[i] >= 12) s.slotOffsets[i] -= 12;
                s.notes[i] = src.notes[i];
                // chordMask is ORed into, never cleared here, so earlier bits in s remain.
                s.chordMask |= 1 << i;
            }
        } else {
            app.chord.ChordBuilder cb = ChordBuilder.getInstance();
            for (int i = 0; i < 12; i++) {
                s.slotOffsets[i] = src.slotOffsets[i] + 11;
                if (s.slotOffsets[i] >= 12) s.slotOffsets[i] -= 12;
                s.notes[i] = src.notes[i];
                if (src.notes[i] > -1) {
                    if (cb.isIntervalSet(src.chordData.activeMask, src.notes[i])) {
                        s.chordMask |= 1 << i;
                    } else {
                        // Marking the note -1 hides the slot from computeLabels.
                        s.notes[i] = -1;
                    }
                }
            }
        }
        // lastMask is a copy of chordMask after the layout pass.
        s.lastMask = s.chordMask;
    }

    @Override
    public void computeColors(CyneNorState s, LiveChordModel src) {
        for (int i = 0; i < 12; i++) {
            // Interactive views use fingeringIndex with 22 on the unshifted offset's table code.
            // Otherwise the color is the table entry at the offset shifted by 11.
            if (s.view.interactive) {
                int baseCode = ChordNotes.chordTable[ChordNotes.rowIndex][src.slotOffsets[i]];
                s.slotColors[i] = ChordNotes.fingeringIndex(baseCode, 22);
            } else {
                int shifted = src.slotOffsets[i] + 11;
                if (shifted >= 12) shifted -= 12;
                s.slotColors[i] = ChordNotes.chordTable[ChordNotes.rowIndex][shifted];
            }
        }
    }

    @Override
    public void computeLabels(CyneNorState s, LiveChordModel src) {
        for (int i = 0; i < 12; i++) {
            if (s.notes[i] > -1) {
                // The label shows the prefix followed by the numeral at the source interval of the
                // slot's note. That interval must index romanNumerals.
                s.labelInfos[i].writePos = src.chordData.intervals[s.notes[i]];
                s.labelInfos[i].buffer = "VII\u2070/";
                s.labelInfos[i].capacity = 10;
                s.labelViews[i].writeStrings(
                        true,
                        "VII\u2070/",
                        IntervalTable.romanNumerals[s.labelInfos[i].writePos]);
            }
            // Slot colors are recomputed here exactly as computeColors does.
            if (s.view.interactive) {
                int baseCode = ChordNotes.chordTable[ChordNotes.rowIndex][src.slotOffsets[i]];
                s.slotColors[i] = ChordNotes.fingeringIndex(baseCode, 22);
            } else {
                int shifted = src.slotOffsets[i] + 11;
                if (shifted >= 12) shifted -= 12;
                s.slotColors[i] = ChordNotes.chordTable[ChordNotes.rowIndex][shifted];
            }
        }
    }
}
