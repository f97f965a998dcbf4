package app.chords;

import android.content.Context;

import app.music.Interval;
import app.music.IntervalTable;
import text.buffer.TextBuffer;

/**
 * Spelled notes. A spelled note id is letter * 5 + accidental + 2, where letter 0..6 is C D E F
 * G A B and accidental -2..2 runs from double flat to double sharp, so C is 2 and the ids run 0
 * to 34. Interval arguments are IntervalTable indices.
 */
public final class ChordNotes {

    /**
     * Semitones of the natural letters C D E F G A B.
     */
    private static final int[] NATURALS = { 0, 2, 4, 5, 7, 9, 11 };

    /**
     * Spelled id of each pitch class 0..11. Row 0 spells the black keys as sharps, row 1 as
     * flats; rowIndex picks the row.
     */
    public static final int[][] chordTable = {
        { 2, 3, 7, 8, 12, 17, 18, 22, 23, 27, 28, 32 },
        { 2, 6, 7, 11, 12, 17, 21, 22, 26, 27, 31, 32 }
    };

    /**
     * The current enharmonic row of chordTable (pref "note_enharmonic").
     */
    public static int rowIndex;

    /**
     * Spelling of a pitch class that is not in the scale: C# Eb F# Ab Bb.
     */
    public static final int[] blackKeys = { 2, 3, 7, 11, 12, 17, 18, 22, 26, 27, 31, 32 };

    /**
     * The note-name language (pref "note_language"): 0 letters, 1 solfege.
     */
    public static int languageIndex;

    /**
     * Per language, the widest note name, for measuring label widths.
     */
    public static final String[] noteLabels = { "G#", "Sol#" };

    private static final String[][] LETTERS = {
        { "C", "D", "E", "F", "G", "A", "B" },
        { "Do", "Re", "Mi", "Fa", "Sol", "La", "Si" }
    };

    private static final String[] ACCIDENTALS = { "bb", "b", "", "#", "##" };

    /**
     * The name of every spelled id in the current language.
     */
    public static final String[] noteNames = new String[35];

    static {
        fillNames();
    }

    private static void fillNames() {
        String[] letters = LETTERS[languageIndex];
        for (int id = 0; id < 35; id++) {
            noteNames[id] = letters[id / 5] + ACCIDENTALS[id % 5];
        }
    }

    /**
     * Sets the note-name language from its pref value and refills noteNames.
     */
    public static void setLanguage(Context context, String code) {
        languageIndex = Integer.parseInt(code);
        fillNames();
    }

    /**
     * The spelled id that lies the interval IntervalTable.intervals[intervalIndex] above noteId:
     * the letter moves by the interval's number, the accidental makes up the semitones.
     * Example: E (12) and a minor third (6) give G (22); D (7) and a major third (8) give F# (18).
     */
    public static int fingeringIndex(int noteId, int intervalIndex) {
        int letter = noteId / 5;
        int pitch = (NATURALS[letter] + noteId % 5 - 2 + 12) % 12;
        Interval interval = IntervalTable.intervals[intervalIndex];
        int letter2 = (letter + interval.number - 1) % 7;
        int target = (pitch + interval.semitones) % 12;
        int accidental = (target - NATURALS[letter2] + 18) % 12 - 6;
        if (accidental < -2) {
            accidental = -2;
        } else if (accidental > 2) {
            accidental = 2;
        }
        return letter2 * 5 + accidental + 2;
    }

    /**
     * Writes the note names of a scale or chord, separated by spaces: the root spelled from
     * rootStep, then the note of each interval bit 1..24 of intervalCode.
     */
    public static void drawChordNotes(TextBuffer out, int rootStep, long intervalCode, boolean fromStart) {
        int root = chordTable[rowIndex][rootStep];
        out.writeString(noteNames[root], fromStart);
        for (int i = 1; i < 25; i++) {
            if ((intervalCode & (1L << i)) != 0) {
                out.writeString(" ", false);
                out.writeString(noteNames[fingeringIndex(root, i)], false);
            }
        }
    }
}
