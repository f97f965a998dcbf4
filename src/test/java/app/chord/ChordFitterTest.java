/*
 * Checks that ChordFitter stacks thirds from a scale given as interval bits counted from the chord
 * root, and that the resulting chord code is a semitone mask. It also covers a mask of intervals
 * to avoid, and a scale with no fifth, which is rejected and leaves the chord unchanged.
 */
package app.chord;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ChordFitterTest
{
    // IntervalTable bits of the scales seen from the chord root
    static final int MAJOR = 1 | 1 << 4 | 1 << 8 | 1 << 10 | 1 << 14 | 1 << 18 | 1 << 22;
    /**
     * Dorian's lower third (bit 6) and lower seventh (bit 20) make the four-note chord 0x489:
     * semitones 0, 3, 7 and 10.
     */
    static final int DORIAN = 1 | 1 << 4 | 1 << 6 | 1 << 10 | 1 << 14 | 1 << 18 | 1 << 20;
    static final int LOCRIAN = 1 | 1 << 2 | 1 << 6 | 1 << 10 | 1 << 12 | 1 << 16 | 1 << 20;

    @Test
    public void theChordOfADegreeIsStackedFromNotesOfTheScale()
    {
        ChordFitter fitter = ChordFitter.getInstance();
        Chord chord = new Chord();
        // 0x91 sets bits 0, 4 and 7, and passing 1 instead of 2 adds bit 11 for the major seventh.
        assertTrue(fitter.fit(MAJOR, chord, 2, 0));
        assertEquals(0x91, chord.code);               // major triad
        assertTrue(fitter.fit(MAJOR, chord, 1, 0));
        assertEquals(0x891, chord.code);              // major seventh
        assertTrue(fitter.fit(DORIAN, chord, 1, 0));
        assertEquals(0x489, chord.code);              // minor seventh
        assertTrue(fitter.fit(LOCRIAN, chord, 1, 0));
        assertEquals(0x449, chord.code);              // half-diminished
    }

    @Test
    public void avoidedThirdsGiveASuspendedChordAndNoFifthGivesNone()
    {
        ChordFitter fitter = ChordFitter.getInstance();
        Chord chord = new Chord();
        // With both thirds (bits 6 and 8) avoided, the fourth at bit 10 takes their place, so the
        // code is 0xA1: semitones 0, 5 and 7.
        assertTrue(fitter.fit(MAJOR, chord, 2, 1 << 6 | 1 << 8));
        assertEquals(0xA1, chord.code);               // sus4
        // A sentinel code shows that a failed fit writes nothing to the chord.
        chord.code = 7;
        assertFalse(fitter.fit(1 | 1 << 8 | 1 << 22, chord, 2, 0));
        assertEquals(7, chord.code);
    }

    @Test
    public void theStackedNotesOfAScaleAreItsThirdFifthSeventhNinthEleventhAndThirteenth()
    {
        ChordFitter fitter = ChordFitter.getInstance();
        fitter.fit(MAJOR);
        assertArrayEquals(new int[] { 8, 14, 22, 4, 10, 18 }, fitter.noteIndices);
        // A scale holding only root, third and fifth fills the first two slots, and every absent
        // step is -1.
        fitter.fit(1 | 1 << 8 | 1 << 14);
        assertArrayEquals(new int[] { 8, 14, -1, -1, -1, -1 }, fitter.noteIndices);
    }
}
