/*
 * Holds a fixed table of 34 intervals and three further 34-entry arrays, and turns 64-bit
 * selection masks into text or a semitone bit mask. Bit i of a selection refers to intervals[i]
 * and names[i], and writeIntervals, writeNames, semitoneMask and indexOf each scan indices 0 to
 * 33. pickDegree and pickAlteration map a degree to one of two numbers: pickDegree chooses by
 * qualityId, and pickAlteration chooses by a bit in a chord mask.
 */
package app.music;

import app.notes.NoteNames;
import text.buffer.TextBuffer;

public final class IntervalTable {

    public static String[] shortNames;

    /**
     * Each entry's position is its selection bit, so reordering entries changes what existing
     * masks mean. Several positions share a label with a different number, for example indices 0
     * and 1 are both " root" with numbers 1 and 2.
     */
    public static Interval[] intervals = {
        Interval.create(0, 1, " root"),
        Interval.create(3, 2, " root"),

        Interval.create(2, 2, "b9"),
        Interval.create(4, 1, "b9"),
        Interval.create(1, 2, "2"),
        Interval.create(3, 3, "2"),

        Interval.create(2, 3, "3"),
        Interval.create(4, 2, "3"),
        Interval.create(1, 3, "3"),
        Interval.create(3, 4, "3"),
        Interval.create(0, 4, "4"),
        Interval.create(4, 3, "4"),

        Interval.create(3, 5, "5"),
        Interval.create(4, 4, "5"),
        Interval.create(0, 5, "5"),
        Interval.create(3, 6, "5"),
        Interval.create(2, 6, "5"),
        Interval.create(4, 5, "5"),

        Interval.create(1, 6, "6"),
        Interval.create(3, 7, "7"),
        Interval.create(2, 7, "7"),
        Interval.create(4, 6, "7"),
        Interval.create(1, 7, "7"),
        Interval.create(3, 8, "7"),

        Interval.create(0, 8, "root"),
        Interval.create(2, 9, "b9"),
        Interval.create(1, 9, "9"),
        Interval.create(4, 9, "#9"),
        Interval.create(3, 11, "b11"),
        Interval.create(0, 11, "11"),
        Interval.create(4, 11, "#11"),
        Interval.create(2, 13, "b13"),
        Interval.create(1, 13, "13"),
        Interval.create(4, 13, "#13")
    };

    /**
     * Writes one token per set bit from 0 to 33, separated by single spaces with none at either
     * end; bits above 33 are ignored. With stylizeFlats, the flatChars letter for the quality
     * comes before NoteNames' text for the number. Otherwise the number comes first and the
     * sharpChars letter follows. Example: bit 0 alone, with stylizeFlats, writes 'P' and then the
     * formatted 1.
     */
    public static void writeIntervals(long selection, boolean stylizeFlats, TextBuffer out) {
        int index = 0;
        boolean first = true;
        for (int i = 0; i < 34; ++ i) {
            if (((1L << i) & selection) != 0) {
                if (! first) {
                    out.writeString(" ", false);
                }
                first = false;
                if (stylizeFlats) {
                    Interval interval = intervals[index];
                    char qual = interval.flatChars[interval.quality];
                    out.writeChar(qual, false);
                    // format() fills the shared chars buffer
                    NoteNames.format(interval.number, true);
                    // The shared buffer is copied out before the next format call overwrites it.
                    out.writeChars(NoteNames.chars, 0, NoteNames.length, false);
                }
                else {
                    Interval interval = intervals[index];
                    NoteNames.format(interval.number, true);
                    out.writeChars(NoteNames.chars, 0, NoteNames.length, false);
                    char qual = interval.sharpChars[interval.quality];
                    out.writeChar(qual, false);
                }
            }
            // index advances on every pass, so it always equals i.
            ++ index;
        }
    }

    public static String[] names = {
        "1", "bb2", "b2",
        "#1", "2", "bb3", "b3",
        "#2", "3", "b4", "4", "#3", "b5",
        "#4", "5", "bb6", "b6", "#5",
        "6", "bb7", "b7", "#6",
        "7", "b8", "8", "b9",
        "9", "#9", "b11", "11", "#11", "b13", "13", "#13"
    };

    public static int[] degrees = {
        0, 1, 1,
        0, 1, 2, 2,
        1, 2, 3, 3, 2, 4,
        3, 4, 5, 5, 4,
        5, 6, 6, 5,
        6, 6, 0, 1,
        1, 1, 3, 3, 3, 5, 5, 5
    };

    public static String[] romanNumerals = {
        "I", "bbII", "bII",
        "#I", "II", "bbIII", "bIII",
        "#II", "III", "bIV", "IV", "#III", "bV",
        "#IV", "V", "bbVI", "bVI", "#V",
        "VI", "bbVII", "bVII", "#VI",
        "VII", "#VII", "I", "bII",
        "II", "#II", "bIV", "IV", "#IV", "bVI", "VI", "#VI"
    };

    /**
     * Uses the same bit walk as writeIntervals but writes the fixed names[i] strings. Example:
     * selection 0b10001 writes "1 2".
     */
    public static void writeNames(long selection, TextBuffer out) {
        boolean first = true;
        for (int i = 0; i < 34; ++ i) {
            if (((1L << i) & selection) != 0) {
                if (! first) {
                    out.writeString(" ", false);
                }
                out.writeString(names[i], false);

                first = false;
            }
        }
    }

    /**
     * Matches by id only, and the first match wins. An unknown id returns 0, the same as a match
     * on the first entry, so callers cannot tell the two apart.
     */
    public static int indexOf(Interval interval) {
        for (int i = 0; i < 34; ++ i) {
            if (intervals[i].id == interval.id) {
                return i;
            }
        }
        return 0;
    }

    /**
     * For degrees 1 to 11, returns one of a fixed pair chosen by comparing qualityId with 2, 3, 5
     * or 7 depending on the degree. Any other degree, including 0, gives 1 when qualityId is 2 and
     * 0 otherwise. Example: degree 3 gives 7 for qualityId 2 and 6 for anything else.
     */
    public static int pickDegree(int degree, int qualityId) {
        switch (degree) {
            case 1: {
                return (qualityId == 2) ? 2 : 3;
            }
            case 2: {
                return (qualityId == 2) ? 4 : 5;
            }
            case 3: {
                return (qualityId == 2) ? 7 : 6;
            }
            case 4: {
                return (qualityId == 3) ? 8 : 9;
            }
            case 5: {
                return (qualityId == 3) ? 11 : 10;
            }
            case 6: {
                return (qualityId == 5) ? 12 : 13;
            }
            case 7: {
                return (qualityId == 5) ? 14 : 15;
            }
            case 8: {
                return (qualityId == 5) ? 17 : 16;
            }
            case 9: {
                return (qualityId == 7) ? 19 : 18;
            }
            case 10: {
                return (qualityId == 7) ? 20 : 21;
            }
            case 11: {
                return (qualityId == 7) ? 22 : 23;
            }
        }
        return (qualityId == 2) ? 1 : 0;
    }

    /**
     * Uses the same pair for each degree as pickDegree but decides by testing chordIntervalIds. It
     * returns the number whose bit is tested when that bit is set, otherwise the other number,
     * whose bit is never checked. Example: degree 4 returns 8 if bit 8 is set and 9 otherwise.
     */
    public static int pickAlteration(int degree, long chordIntervalIds) {
        switch (degree) {
            case 1: {
                return ((chordIntervalIds & (1L << 2)) != 0L) ? 2 : 3;
            }
            case 2: {
                return ((chordIntervalIds & (1L << 4)) != 0L) ? 4 : 5;
            }
            case 3: {
                return ((chordIntervalIds & (1L << 7)) != 0L) ? 7 : 6;
            }
            case 4: {
                return ((chordIntervalIds & (1L << 8)) != 0L) ? 8 : 9;
            }
            case 5: {
                return ((chordIntervalIds & (1L << 11)) != 0L) ? 11 : 10;
            }
            case 6: {
                return ((chordIntervalIds & (1L << 12)) != 0L) ? 12 : 13;
            }
            case 7: {
                return ((chordIntervalIds & (1L << 14)) != 0L) ? 14 : 15;
            }
            case 8: {
                return ((chordIntervalIds & (1L << 17)) != 0L) ? 17 : 16;
            }
            case 9: {
                return ((chordIntervalIds & (1L << 19)) != 0L) ? 19 : 18;
            }
            case 10: {
                return ((chordIntervalIds & (1L << 20)) != 0L) ? 20 : 21;
            }
            case 11: {
                return ((chordIntervalIds & (1L << 22)) != 0L) ? 22 : 23;
            }
        }
        return ((chordIntervalIds & (1L << 1)) != 0L) ? 1 : 0;
    }

    /**
     * Sets bit s for each selected interval whose semitones is s. Table semitones run from 0 to
     * 22, so an int holds them all. Intervals of the same size merge: bits 0 and 1 (both 0
     * semitones) give 1, and adding bit 12 (6 semitones) gives 65.
     */
    public static int semitoneMask(long chordIntervals) {
        int mask = 0;
        for (int i = 0; i < 34; ++ i) {
            if (((1L << i) & chordIntervals) != 0) {
                mask |= 1 << IntervalTable.intervals[i].semitones;
            }
        }
        return mask;
    }
}
