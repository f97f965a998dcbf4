/*
 * Derives a chord state s from the live source model by moving each slot offset 7 places around a
 * 12-slot ring. computeAll runs computeLayout, then fills per-pitch codes from
 * ChordBuilder.getTriadCode, then runs computeLabels. Labels read the notes that computeLayout
 * kept, so layout has to run before them. computeLabels also repaints slot colors with the same
 * rule as computeColors, so computeAll leaves colors current without calling computeColors.
 */
package com.mivatia.pocketcomposer.widget.cynenor;

import app.chord.ChordBuilder;
import app.chords.ChordNotes;
import app.music.IntervalTable;

/** Strategy for 5th shift chord mode. */
public class FifthShiftStrategy extends CyneNorState.ChordMode {

    /**
     * Every pitch's code is reset to 0. It is refilled only when the source code is nonzero and
     * the pitch's interval bit is set in activeMask. keyMask then copies the code at pitch 0, so
     * it stays 0 when pitch 0 does not qualify.
     */
    @Override
    public void computeAll(CyneNorState s, LiveChordModel src) {
        computeLayout(s, src);
        app.chord.ChordBuilder cb = ChordBuilder.getInstance();
        for (int i = 0; i < 12; i++) {
            s.chordData.notes[i] = 0;
            if (src.chordData.notes[i] != 0 && cb.isIntervalSet(src.chordData.activeMask, i)) {
                s.chordData.notes[i] =
                        cb.getTriadCode(src.chordData.activeMask, i, 7);
                s.chordData.intervals[i] = 0;
            }
        }
        s.chordData.keyMask = s.chordData.notes[0];
        computeLabels(s, src);
    }

    @Override
    public void computeLayout(CyneNorState s, LiveChordModel src) {
        // 4095 has all twelve low bits set, so every slot joins chordMask without asking the
        // builder.
        if (src.chordData.activeMask == 4095) {
            for (int i = 0; i < 12; i++) {
                s.slotOffsets[i] = src.slotOffsets[i] + 7;
                // One subtraction is enough while source offsets stay in 0..11; for example 8 + 7
                // = 15 becomes 3.
                if (s.slotOffsets[i] >= 12) s.slotOffsets[i] -= 12;
                s.notes[i] = src.notes[i];
                // Bits are only ORed into chordMask, so bits already present in s carry over.
                s.chordMask |= 1 << i;
            }
        } else {
            app.chord.ChordBuilder cb = ChordBuilder.getInstance();
            for (int i = 0; i < 12; i++) {
                s.slotOffsets[i] = src.slotOffsets[i] + 7;
                if (s.slotOffsets[i] >= 12) s.slotOffsets[i] -= 12;
                s.notes[i] = src.notes[i];
                if (src.notes[i] > -1) {
                    if (cb.isIntervalSet(src.chordData.activeMask, src.notes[i])) {
                        s.chordMask |= 1 << i;
                    } else {
                        // A note outside the active set becomes -1, which makes computeLabels skip
                        // the slot.
                        s.notes[i] = -1;
                    }
                }
            }
        }
        // lastMask records the mask as it stands after this pass.
        s.lastMask = s.chordMask;
    }

    @Override
    public void computeColors(CyneNorState s, LiveChordModel src) {
        for (int i = 0; i < 12; i++) {
            // Interactive views pass the unshifted source offset's table code through
            // fingeringIndex with 14. Other views take the table entry at the offset shifted by 7.
            if (s.view.interactive) {
                int baseCode = ChordNotes.chordTable[ChordNotes.rowIndex][src.slotOffsets[i]];
                s.slotColors[i] = ChordNotes.fingeringIndex(baseCode, 14);
            } else {
                int shifted = src.slotOffsets[i] + 7;
                if (shifted >= 12) shifted -= 12;
                s.slotColors[i] = ChordNotes.chordTable[ChordNotes.rowIndex][shifted];
            }
        }
    }

    @Override
    public void computeLabels(CyneNorState s, LiveChordModel src) {
        for (int i = 0; i < 12; i++) {
            if (s.notes[i] > -1) {
                // The numeral index is the source interval of the slot's note, so that interval
                // must be a valid index into romanNumerals.
                s.labelInfos[i].writePos = src.chordData.intervals[s.notes[i]];
                s.labelInfos[i].buffer = "V/";
                s.labelInfos[i].capacity = 3;
                s.labelViews[i].writeStrings(
                        true,
                        "V/",
                        IntervalTable.romanNumerals[s.labelInfos[i].writePos]);
            }
            // Colors are recomputed here with the same rule as computeColors.
            if (s.view.interactive) {
                int baseCode = ChordNotes.chordTable[ChordNotes.rowIndex][src.slotOffsets[i]];
                s.slotColors[i] = ChordNotes.fingeringIndex(baseCode, 14);
            } else {
                int shifted = src.slotOffsets[i] + 7;
                if (shifted >= 12) shifted -= 12;
                s.slotColors[i] = ChordNotes.chordTable[ChordNotes.rowIndex][shifted];
            }
        }
    }
}
