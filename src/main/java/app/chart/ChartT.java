/*
 * Describes one chord voicing: per-string frets and fingers packed into longs, plus measured
 * spans, fret bounds, bass position and muted-string values. An orderer such as
 * OrderBitsCalculator condenses these into orderBits and orderBitsEqual, and compareTo sorts
 * charts by those two keys alone. toString unpacks both packed longs string by string.
 */
package app.chart;

import text.buffer.TextBuffer;
import list.ListItem;
import app.notes.NoteNames;
import tables.BitTables;

public class ChartT implements ListItem, Comparable
{
    /* six bits per string, each holding fret + 2 */
    public long tab;

    /* four bits per string */
    public long fingering;
    public long capoFinger;

    public int fingerDistance;
    public int fretUsedDistance;

    /* finger count */
    public int fingerCount;

    public int firstFret, firstPitchFret, lastFret;

    /* fret of the bass note in chord */
    public int bassFret;

    /* string of the bass note */
    public int bassString;

    public int muteStringBelowBass, muteStringBetween;

    public boolean openChord;
    public boolean allStringFretted;

    public boolean isFingerCapo;

    /* sort keys set by ChartTOrderer implementations */
    public int orderBits = 0;
    /**
     * Tie-breaker used only when orderBits match; OrderBitsCalculator sets it to fingerDistance.
     */
    public int orderBitsEqual = 0;

    @Override
    public String toString()
    {
        // frets of the tab, six bits per string
        int stringCount = BitTables.stringCount;
        long tabBits = tab;
        TextBuffer tabText = new TextBuffer(16);
        tabText.writeChar('[', true);
        for (int i = 0; i < stringCount; i++)
        {
            // Low six bits 000101 (5) decode to fret 3; stored values 0 and 1 decode to -2 and -1.
            int fret = (int) (tabBits & 0x3fL) - 2;
            tabBits >>= 6;
            // format fills the static NoteNames.chars and NoteNames.length that the next line
            // reads, so the two calls must stay paired.
            NoteNames.format(fret, true);
            tabText.writeChars(NoteNames.chars, 0, NoteNames.length, false);
            if (i < stringCount - 1)
                tabText.writeString(", ", false);
        }
        tabText.writeChar(']', false);

        // fingers of the fingering, four bits per string
        stringCount = BitTables.stringCount;
        TextBuffer fingeringText = new TextBuffer(16);
        fingeringText.writeChar('[', true);
        for (int i = 0; i < stringCount; i++)
        {
            // Shift binds tighter than &, so for i = 2 this reads bits 8 to 11.
            NoteNames.format((int) (fingering >> i * 4 & 0xfL), true);
            fingeringText.writeChars(NoteNames.chars, 0, NoteNames.length, false);
            if (i < stringCount - 1)
                fingeringText.writeString(", ", false);
        }
        fingeringText.writeChar(']', false);

        return "ChartT{" +
                "tab=" + tab + " " + tabText.toString() +
                ", fingering=" + fingering + " " + fingeringText.toString() +
                ", capoFinger=" + capoFinger +
                ", fingerDistance=" + fingerDistance +
                ", fretUsedDistance=" + fretUsedDistance +
                ", fingerCount=" + fingerCount +
                ", firstFret=" + firstFret +
                ", firstPitchFret=" + firstPitchFret +
                ", lastFret=" + lastFret +
                ", bassFret=" + bassFret +
                ", bassString=" + bassString +
                ", muteStringBelowBass=" + muteStringBelowBass +
                ", muteStringBetween=" + muteStringBetween +
                ", openChord=" + openChord +
                ", allStringFretted=" + allStringFretted +
                ", isFingerCapo=" + isFingerCapo +
                ", orderBits=" + orderBits +
                ", orderBitsEqual=" + orderBitsEqual +
                '}';
    }

    @Override
    public int getId()
    {
        // Every chart reports id 0.
        return 0;
    }

    @Override
    public int compareTo(Object another)
    {
        // Sorts ascending by orderBits, then orderBitsEqual; an argument that is not a ChartT
        // throws ClassCastException.
        if (orderBits > ((ChartT) another).orderBits)
            return 1;
        if (orderBits < ((ChartT) another).orderBits)
            return -1;

        if (orderBitsEqual > ((ChartT) another).orderBitsEqual)
            return 1;
        if (orderBitsEqual < ((ChartT) another).orderBitsEqual)
            return -1;

        return 0;
    }
}
