/*
 * Mutable scale state shared through ScaleTables: twelve interval and note slots, bit masks for
 * the active degrees and the key, and the current step with its pitch looked up from ChordNotes.
 * copyFrom copies every field except unusedValue.
 */
package data.scale;

import app.chords.ChordNotes;

public class ScaleState {
    public final int[] intervals = new int[12];
    public final int[] notes = new int[12];
    public int activeMask;

    public int keyMask;
    public int unusedValue;

    public int step;
    public int pitch;
    public byte stepIndex;

    public ScaleState() {
        this.keyMask = 0;
        this.unusedValue = 0;
        this.step = 0;
        this.pitch = 2;
        this.stepIndex = 4;
    }

    public void copyFrom(final ScaleState source) {
        this.step = source.step;
        this.pitch = source.pitch;
        this.stepIndex = source.stepIndex;
        this.activeMask = source.activeMask;
        this.keyMask = source.keyMask;

        System.arraycopy(source.intervals, 0, this.intervals, 0, 12);
        System.arraycopy(source.notes, 0, this.notes, 0, 12);
    }

    public void setStep(final int step) {
        this.step = step;
        // ChordNotes.rowIndex must already be set, and step indexes a column of that row.
        this.pitch = ChordNotes.chordTable[ChordNotes.rowIndex][step];
    }
}
