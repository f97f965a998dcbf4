package com.mivatia.pocketcomposer.widget.instrument.stringed;

import app.chart.ChartTStringedView;
import chord.ChordTransposer;
import app.chords.ChordNotes;
import app.music.IntervalTable;
import data.scale.ScaleState;
import data.scale.ScaleTables;

/**
 * The state of a StringedView: its frets, capo key, scale, chart and the note masks it draws.
 * Label modes: 1 note name, 2 interval name, any other the note name.
 */
public class WheelModel {
    public int fretCount = 24;
    /** Lowest fret of each string, 5 bits per string. */
    public long packedKey;
    /** The BitTables.currentState the notes were last drawn for. */
    public long lastState;
    public final ScaleState scaleState = new ScaleState();
    public final ChartTStringedView chart = new ChartTStringedView();
    public final ChartTStringedView snapshot = new ChartTStringedView();

    /**
     * Scale notes, chord notes and the frets touched in the current gesture; resetNoteArrays
     * sizes them to the string count.
     */
    public IntMaskArray noteMask = new IntMaskArray(10);
    public IntMaskArray fingerMask = new IntMaskArray(10);
    public IntMaskArray selectMask = new IntMaskArray(10);
    public IntMaskArray noteFlags = new IntMaskArray(10);

    /**
     * The label of a chord note.
     */
    public String labelFor(int midi, int pitchClass, int mode) {
        return ChordTransposer.noteLabel(pitchClass, mode);
    }

    /**
     * The label of a scale note.
     */
    public String altLabelFor(int midi, int pitchClass, int mode) {
        if (mode == 2) {
            return IntervalTable.names[scaleState.intervals[(pitchClass - scaleState.step + 12) % 12]];
        }
        return ChordNotes.noteNames[ScaleTables.pitchTable[pitchClass]];
    }
}
