/*
 * Checks ChordCache's static chord state: a root and interval bits give a semitone mask, a new
 * root or inversion rewrites the voicing, and ChordInfo names the root of pressed keys. Each test
 * sets ChordNotes.rowIndex and the current chord's voicingId first, because values left by another
 * test would change the results.
 */
package app.chord;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import app.chords.ChordNotes;
import info.ChordInfo;

public class ChordCacheTest
{
    /**
     * Interval bits for root, major third and fifth, which getChordMask turns into semitones 0, 4
     * and 7.
     */
    static final long MAJOR_TRIAD = 1L | 1L << 8 | 1L << 14;

    @Test
    public void transposingMovesThePitchesAndSpellsChordTonesFromTheNewRoot()
    {
        ChordNotes.rowIndex = 1; // flats
        Chord chord = ChordCache.current;
        chord.voicingId = 0;
        ChordCache.setRoot(0, 0, false);
        ChordCache.setIntervals(MAJOR_TRIAD, 4, false);
        assertEquals(1 | 1 << 4 | 1 << 7, ChordCache.getChordMask());

        // With D as root (pitch 2) the voicing becomes 2, 6 and 9, while the mask stays relative.
        ChordCache.setRoot(2, 2, false);
        assertEquals(1 | 1 << 4 | 1 << 7, ChordCache.getChordMask());   // counted from the root
        assertEquals(7, chord.tonality);                   // D
        assertEquals(18, ChordCache.noteTable[6]);         // F#, although the row spells Gb
        assertEquals(26, ChordCache.noteTable[8]);         // a non-chord tone keeps the row: Ab
        assertEquals(1L << 2 | 1L << 6 | 1L << 9, chord.voicingCode);
        ChordNotes.rowIndex = 0;
    }

    @Test
    public void anInversionPutsAChordToneInTheBassBelowTheOthers()
    {
        ChordNotes.rowIndex = 0;
        Chord chord = ChordCache.current;
        chord.voicingId = 0;
        ChordCache.setRoot(0, 0, false);
        ChordCache.setIntervals(MAJOR_TRIAD, 4, false);
        // Inversion 1 puts the third in the bass and lifts C an octave, giving 4, 7 and 12.
        ChordCache.setInversion(1, false);
        assertEquals(4, chord.bassIndex);
        assertEquals(12, chord.bass);                      // E
        assertEquals(1, ChordCache.getInversion());
        assertEquals(1L << 4 | 1L << 7 | 1L << 12, chord.voicingCode);
        ChordCache.setInversion(0, false);
        assertEquals(0, ChordCache.getInversion());
    }

    @Test
    public void analyzeFindsTheRootOfAnInvertedChord()
    {
        ChordInfo info = new ChordInfo();
        info.press(52); // E
        info.press(55); // G
        info.press(72); // C
        // Keys 52, 55 and 72 fold to pitch classes 4, 7 and 0, yet the root found is C.
        info.analyze();
        assertEquals(0, info.rootNote);
        assertEquals(0x91, info.code);
        info.resolve();
        assertEquals(4, info.rootStep);
    }
}
