/*
 * Checks that BitTables, which keeps its results in static fields, derives the per-string pitches
 * and offsets from a tuning string. It also checks that a partial capo sets the pattern fret, bits
 * and first frets.
 */
package tables;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import app.model.IntTriple;
import app.tuning.TuningModel;

public class BitTablesTest
{
    @Test
    public void aTuningGivesEachStringItsPitchAndAPartialCapoItsStrings()
    {
        TuningModel tuning = new TuningModel();
        // Six strings are listed from highest to lowest, so index 0 is D4 (MIDI 62) and index 5 is
        // D2 (MIDI 38).
        tuning.tuning.writeString("D4 Bb3 G3 D3 G2 D2", true);
        BitTables.setTuning(tuning);
        assertEquals(6, BitTables.stringCount);
        assertEquals(62, BitTables.openPitches[0]);
        assertEquals(58, BitTables.openPitches[1]);
        assertEquals(38, BitTables.openPitches[5]);
        assertEquals(2, BitTables.stringOffsets[5]);      // counted from the C below D2
        // D4 is 24 semitones above D2, so its offset is 2 + 24 = 26.
        assertEquals(26, BitTables.stringOffsets[0]);

        IntTriple capo = new IntTriple();
        capo.first = 2;
        // The mask marks three strings for the capo at fret 2, which is taken from first.
        capo.third = 0b000111;
        BitTables.setOffsets(capo);
        assertEquals(2, BitTables.patternFret);
        assertEquals(-1, BitTables.markerFret);
        assertEquals(0x20, BitTables.patternBits);        // strings 0 to 2
        assertEquals(2, BitTables.firstFrets[2]);
        assertEquals(0, BitTables.firstFrets[3]);
        // Each of the three capoed strings contributes fret 2 in its own 5-bit field.
        assertEquals(2L | 2L << 5 | 2L << 10, BitTables.currentState);
    }
}
