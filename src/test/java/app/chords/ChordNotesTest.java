package app.chords;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import text.buffer.TextBuffer;

public class ChordNotesTest
{
    @Test
    public void aNoteIsSpelledFromItsLetterAndAccidental()
    {
        assertEquals("C", ChordNotes.noteNames[2]);
        assertEquals("F#", ChordNotes.noteNames[18]);
        assertEquals("Bb", ChordNotes.noteNames[31]);
        assertEquals("Cbb", ChordNotes.noteNames[0]);
        // The two rows spell a black key as a sharp and as a flat.
        assertEquals("C#", ChordNotes.noteNames[ChordNotes.chordTable[0][1]]);
        assertEquals("Db", ChordNotes.noteNames[ChordNotes.chordTable[1][1]]);
    }

    @Test
    public void anIntervalMovesTheLetterByItsNumberAndTheAccidentalMakesUpTheSemitones()
    {
        assertEquals(22, ChordNotes.fingeringIndex(12, 6));  // E + minor third = G
        assertEquals(18, ChordNotes.fingeringIndex(7, 8));   // D + major third = F#
        assertEquals(17, ChordNotes.fingeringIndex(31, 14)); // Bb + fifth = F
        assertEquals(6, ChordNotes.fingeringIndex(2, 2));    // C + minor second = Db, not C#
        assertEquals(3, ChordNotes.fingeringIndex(2, 3));    // C + augmented unison = C#
    }

    @Test
    public void aScaleIsWrittenWithOneLetterPerDegree()
    {
        long major = 1L << 4 | 1L << 8 | 1L << 10 | 1L << 14 | 1L << 18 | 1L << 22;
        TextBuffer out = new TextBuffer(16);
        ChordNotes.rowIndex = 0;
        ChordNotes.drawChordNotes(out, 5, major, true);
        assertEquals("F G A Bb C D E", out.toString());
        ChordNotes.drawChordNotes(out, 2, major, true);
        assertEquals("D E F# G A B C#", out.toString());
    }
}
