package com.mivatia.pocketcomposer.widget.instrument.stringed;

import app.chart.ChartTCodec;
import tables.BitTables;
import ui.view.ChordParams;

/**
 * One int of fret bits per string: bit n of bits[s] is fret n of string s.
 */
public class IntMaskArray {
    /** The per-string fret bits, an int[]. */
    public Object bits;
    /** The bits as they were at the last commit. */
    public final int[] committed;

    public IntMaskArray(int strings) {
        bits = new int[strings];
        committed = new int[strings];
    }

    /**
     * Flips the bit of the place; exclusivePerString first clears the other frets of its string.
     * Returns whether the bit is now set.
     */
    public boolean toggle(ChordParams place, boolean exclusivePerString) {
        int[] b = (int[]) bits;
        int bit = 1 << place.fretIndex;
        int value = b[place.stringIndex] ^ bit;
        if (exclusivePerString) {
            value &= bit;
        }
        b[place.stringIndex] = value;
        return (value & bit) != 0;
    }

    /**
     * Keeps the bits as committed and puts the pitches they stop (open pitch + fret) into
     * ChartTCodec.chordConstants, which the fretboard plays and hands to its listener.
     */
    public void commit() {
        System.arraycopy((int[]) bits, 0, committed, 0, committed.length);
        ChartTCodec.chordConstants.clear();
        for (int i = 0; i < BitTables.stringCount && i < committed.length; i++) {
            for (int fret = 0; fret < 32; fret++) {
                if ((committed[i] & 1 << fret) != 0) {
                    ChartTCodec.chordConstants.press(BitTables.openPitches[i] + fret);
                }
            }
        }
    }

    /**
     * Clears the bits of the first stringCount strings.
     */
    public void fill(int stringCount) {
        int[] b = (int[]) bits;
        for (int i = 0; i < stringCount; i++) {
            b[i] = 0;
        }
    }

    /**
     * Whether the first stringCount strings are all cleared, as fill leaves them.
     */
    public boolean isFull(int stringCount) {
        int[] b = (int[]) bits;
        for (int i = 0; i < stringCount; i++) {
            if (b[i] != 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Sets each string's fret from a tab (6 bits per string, fret + 2; below 0 is muted). Fret 0
     * is the string's lowest fret in key (5 bits per string: the capo); frets under it are left
     * out.
     */
    public void setFrom(long key, long frets) {
        int[] b = (int[]) bits;
        for (int i = 0; i < BitTables.stringCount && i < b.length; i++) {
            int fret = (int) (frets >> (6 * i) & 0x3F) - 2;
            int lowest = (int) (key >> (5 * i) & 31);
            if (fret == 0) fret = lowest;
            b[i] = fret >= 0 && fret >= lowest ? 1 << fret : 0;
        }
    }

    public void reset(long frets) {
        setFrom(0L, frets);
    }
}
