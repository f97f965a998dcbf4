package chord;

import app.chord.Chord;
import app.chord.ChordCache;
import app.chords.ChordNotes;
import app.music.IntervalTable;
import data.scale.ScaleState;
import data.scale.ScaleTables;
import info.ChordInfo;

/**
 * The piano's notes: the chord, the scale and the pressed keys, and the labels drawn on them.
 * Label modes: 1 note name, 2 interval name, any other the note name.
 */
public class ChordTransposer {
    public final ChordInfo chordNotes = new ChordInfo();
    public final ChordInfo scaleNotes = new ChordInfo();
    public final ChordInfo selectedNotes = new ChordInfo();
    public final ScaleState scaleState = new ScaleState();

    /**
     * Fills chordNotes with the voicing placed at the octave: bit k of voicing is the note
     * octave * 12 + k. A voicing of 0 takes the current chord's voicing.
     */
    public void buildChord(int octave, int voicing) {
        long code = voicing != 0 ? voicing : ChordCache.current.voicingCode;
        chordNotes.clear();
        chordNotes.octave = octave;
        int base = octave * 12;
        for (int k = 0; k < 63 && base + k < 126; k++) {
            if ((code & (1L << k)) != 0) {
                chordNotes.press(base + k);
            }
        }
    }

    /**
     * Fills scaleNotes with every note of scaleState's scale, at octave harmonyType only when
     * plainChordMode is set.
     */
    public void setChord(boolean plainChordMode, int harmonyType) {
        scaleNotes.clear();
        int mask = scaleState.activeMask;
        for (int note = 0; note < 126; note++) {
            int degree = (note % 12 - scaleState.step + 12) % 12;
            if ((mask & (1 << degree)) == 0) {
                continue;
            }
            if (plainChordMode && note / 12 != harmonyType) {
                continue;
            }
            scaleNotes.press(note);
        }
    }

    public String scaleLabel(int midi, int pitchClass, int drawType, boolean intervals) {
        if (drawType == 2) {
            int degree = (pitchClass - scaleState.step + 12) % 12;
            return IntervalTable.names[scaleState.intervals[degree]];
        }
        return ChordNotes.noteNames[ScaleTables.pitchTable[pitchClass]];
    }

    public String chordLabel(int chordBase, int midi, int pitchClass, int chordInfoMode) {
        return noteLabel(pitchClass, chordInfoMode);
    }

    /**
     * The label of a note of the current chord: in mode 2 its interval name, otherwise its spelled
     * note name.
     */
    public static String noteLabel(int pitchClass, int mode) {
        Chord chord = ChordCache.current;
        if (mode == 2) {
            int semitones = (pitchClass - chord.tonalityIndex + 12) % 12;
            if (semitones == 0) {
                return IntervalTable.names[0];
            }
            for (int i = 0; i < 34; i++) {
                if ((chord.intervalCode & (1L << i)) != 0 && IntervalTable.intervals[i].semitones % 12 == semitones) {
                    return IntervalTable.names[i];
                }
            }
        }
        return ChordNotes.noteNames[ChordCache.noteTable[pitchClass]];
    }
}
