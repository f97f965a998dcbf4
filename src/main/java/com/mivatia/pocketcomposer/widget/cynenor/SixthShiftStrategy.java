/*
 * Builds a chord state whose slots are rotated 9 places from the live source. Each label is a
 * Roman numeral, followed by chord degrees when the chord fitter accepts the slot's code.
 * computeAll runs computeLayout, copies the active mask and intervals, and then copies the
 * per-pitch codes. When the source keyMask equals a fixed marker value, it instead fills all
 * twelve pitches with one fixed code. computeLabels then reads those codes. computeLayout also
 * stores each active note's interval measured from pitch 9's interval, for the numerals.
 */
package com.mivatia.pocketcomposer.widget.cynenor;

import app.chord.ChordFitter;
import app.chords.ChordNotes;
import app.music.IntervalTable;
import chord.ChordCodec;

/** Strategy for 6th shift chord mode. */
public class SixthShiftStrategy extends CyneNorState.ChordMode {

    @Override
    public void computeAll(CyneNorState s, LiveChordModel src) {
        computeLayout(s, src);
        s.chordData.activeMask = src.chordData.activeMask;
        System.arraycopy(src.chordData.intervals, 0,
                s.chordData.intervals, 0, 12);
        // When keyMask matches this marker, every pitch receives the same fixed code instead of
        // the source codes.
        if (src.chordData.keyMask == 23487897) {
            for (int i = 0; i < 12; i++) s.chordData.notes[i] = 17908817;
        } else {
            System.arraycopy(src.chordData.notes, 0,
                    s.chordData.notes, 0, 12);
        }
        computeLabels(s, src);
    }

    /**
     * Maps a slot back to a pitch by subtracting the selected value from the slot's offset and
     * wrapping once. For offset 2 and selected value 5, 2 - 5 = -3 becomes 9. A single wrap holds
     * only while both values lie in 0..11.
     */
    @Override
    public int noteAt(CyneNorState s, LiveChordModel src, int slot) {
        int localIdx = s.slotOffsets[slot] - src.view.selectedValue;
        if (localIdx < 0) localIdx += 12;
        return s.chordData.notes[localIdx];
    }

    @Override
    public void computeLayout(CyneNorState s, LiveChordModel src) {
        // Pitch 9's interval is the reference that each active note's chord index is measured
        // from.
        int refInterval = src.chordData.intervals[9];
        for (int i = 0; i < 12; i++) {
            int rotated = (src.pitchIndices[i] + 9) % 12;
            s.slotOffsets[i] = (src.slotOffsets[i] + 9) % 12;
            // The rotated pitch's bit in activeMask decides activity; pitch 5 rotates to (5 + 9) %
            // 12 = 2. Adding 24 before % 24 keeps the index in 0..23 when the note's interval is
            // below the reference: interval 3 with reference 7 gives 20.
            if ((src.chordData.activeMask & (1 << rotated)) != 0) {
                s.notes[i] = rotated;
                s.chordMask |= 1 << i;
                // interval relative to the sixth degree, wrapped modulo 24
                s.chordIndices[i] = (src.chordData.intervals[rotated] + 24 - refInterval) % 24;
            } else {
                // Inactive slots carry -1 in both arrays, so computeLabels skips them.
                s.notes[i] = -1;
                s.chordIndices[i] = -1;
            }
        }
        // lastMask is set to all twelve bits whichever slots became active.
        s.lastMask = 4095;
    }

    @Override
    public void computeColors(CyneNorState s, LiveChordModel src) {
        for (int i = 0; i < 12; i++) {
            // Interactive views use fingeringIndex with 18 on the unshifted offset's code.
            // Otherwise the table entry at (offset + 9) % 12 is used.
            if (s.view.interactive) {
                int baseCode = ChordNotes.chordTable[ChordNotes.rowIndex][src.slotOffsets[i]];
                s.slotColors[i] = ChordNotes.fingeringIndex(baseCode, 18);
            } else {
                int shifted = (src.slotOffsets[i] + 9) % 12;
                s.slotColors[i] = ChordNotes.chordTable[ChordNotes.rowIndex][shifted];
            }
        }
    }

    @Override
    public void computeLabels(CyneNorState s, LiveChordModel src) {
        for (int i = 0; i < 12; i++) {
            if (s.notes[i] > -1) {
                // The numeral comes from chordIndices, so romanNumerals is indexed with values up
                // to 23. buffer is set to null and only the numeral is written before any degrees.
                s.labelInfos[i].writePos = s.chordIndices[i];
                s.labelInfos[i].buffer = null;
                s.labelViews[i].writeString(
                        IntervalTable.romanNumerals[s.chordIndices[i]], true);
                // With the marker keyMask, the fitter reads the fixed code that computeAll placed
                // in s.chordData.notes, so this path relies on computeAll having run first.
                // Otherwise it reads the source code for the slot's rotated pitch. The third
                // argument is 1 when extended and 2 otherwise.
                if (src.chordData.keyMask == 23487897) {
                    if (ChordFitter.getInstance().fit(
                            s.chordData.notes[s.notes[i]],
                            s.voicing,
                            s.extended ? 1 : 2, 0)) {
                        // Flags are normalized and degrees written only when fitting succeeds; on
                        // failure the label keeps just the numeral.
                        ChordCodec.normalizeFlags(s.voicing.code, 0, s.voicing, false);
                        ChordCodec.writeDegrees(s.labelViews[i], s.voicing.symbolCode, false);
                    }
                } else if (ChordFitter.getInstance().fit(
                        src.chordData.notes[s.notes[i]],
                        s.voicing,
                        s.extended ? 1 : 2, 0)) {
                    ChordCodec.normalizeFlags(s.voicing.code, 0, s.voicing, false);
                    ChordCodec.writeDegrees(s.labelViews[i], s.voicing.symbolCode, false);
                }
            }
            // Colors are recomputed with the same rule as computeColors.
            if (s.view.interactive) {
                int baseCode = ChordNotes.chordTable[ChordNotes.rowIndex][src.slotOffsets[i]];
                s.slotColors[i] = ChordNotes.fingeringIndex(baseCode, 18);
            } else {
                int shifted = (src.slotOffsets[i] + 9) % 12;
                s.slotColors[i] = ChordNotes.chordTable[ChordNotes.rowIndex][shifted];
            }
        }
    }
}
