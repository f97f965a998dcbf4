package tables;

import app.model.IntTriple;
import app.tuning.TuningModel;

/**
 * The current fretboard: its strings, their pitches and the capo. Strings are indexed as the
 * tuning lists them, highest first; index 4 is the fifth string.
 */
public final class BitTables {

    public static final long EMPTY = 0L;

    public static int stringCount = 6;

    /** MIDI pitch of each open string. */
    public static final int[] openPitches = new int[10];

    /**
     * Bit offset of each open string in a pitch bitmap that starts at the C below the lowest
     * string, so that offset + fret is the pitch counted from that C.
     */
    public static final int[] stringOffsets = new int[10];

    /** First playable fret of each string: the capo, or the start of a drone string. */
    public static final int[] firstFrets = new int[10];

    /** Layout ratios indexed by the string count. */
    public static final float[] dotInsetRatios = new float[11];
    public static final float[] dotOffsetFactors = new float[11];

    /** Start fret of the drone string, or -1 without one. */
    public static int droneString = -1;

    /** Fret of a full capo, of a partial capo, or -1. */
    public static int markerFret = -1;
    public static int patternFret = -1;

    /** Segments of a partial capo: per byte the first and the last string, 4 bits each. */
    public static long patternBits;

    /** Pitch added to the fifth string when it is encoded, or -1. */
    public static int fifthStringOffset = -1;

    /** Lowest fret of each string, 5 bits per string. */
    public static long currentState;

    /** The custom tuning block of project files. */
    public static final int[] primary = new int[10];
    public static final int[] secondary = new int[10];
    public static long flags;

    private static final String LETTERS = "C D EF G A B";

    static {
        for (int n = 1; n < dotInsetRatios.length; n++) {
            dotInsetRatios[n] = 0.5f / n;
            dotOffsetFactors[n] = 0.5f / n;
        }
        setTuning(new TuningModel());
    }

    /**
     * Reads the tuning text, one note a string such as "E4 B3 G3 D3 A2 E2" or "E4-B3-G3-D3-A2-E2",
     * highest string first.
     */
    public static void setTuning(TuningModel tuning) {
        String[] notes = tuning.tuning.toString().trim().split("[\\s-]+");
        stringCount = Math.min(notes.length, 10);
        int lowest = Integer.MAX_VALUE;
        for (int i = 0; i < stringCount; i++) {
            openPitches[i] = pitchOf(notes[i]);
            lowest = Math.min(lowest, openPitches[i]);
        }
        int base = lowest / 12 * 12;
        for (int i = 0; i < stringCount; i++) {
            stringOffsets[i] = openPitches[i] - base;
        }
    }

    /**
     * MIDI pitch of a note such as "E4", "F#3" or "Bb2"; C4 is 60.
     */
    static int pitchOf(String note) {
        int pitch = LETTERS.indexOf(Character.toUpperCase(note.charAt(0)));
        int i = 1;
        for (; i < note.length(); i++) {
            char c = note.charAt(i);
            if (c == '#') {
                pitch++;
            } else if (c == 'b') {
                pitch--;
            } else {
                break;
            }
        }
        return pitch + (Integer.parseInt(note.substring(i)) + 1) * 12;
    }

    /**
     * Applies the capo: first is its fret, the bits of third the strings of a partial capo (none
     * set means all strings).
     */
    public static void setOffsets(IntTriple capo) {
        int fret = capo.first;
        int strings = capo.third;
        markerFret = -1;
        patternFret = -1;
        patternBits = 0L;
        if (fret > 0) {
            if (strings == 0) {
                markerFret = fret;
            } else {
                patternFret = fret;
                int shift = 0;
                for (int i = 0; i < stringCount; i++) {
                    if ((strings & (1 << i)) != 0 && (i == 0 || (strings & (1 << (i - 1))) == 0)) {
                        int end = i;
                        while (end + 1 < stringCount && (strings & (1 << (end + 1))) != 0) {
                            end++;
                        }
                        patternBits |= (long) (i | end << 4) << shift;
                        shift += 8;
                    }
                }
            }
        }
        currentState = 0L;
        for (int i = 0; i < stringCount; i++) {
            int first = fret > 0 && (strings == 0 || (strings & (1 << i)) != 0) ? fret : 0;
            if (droneString > 0 && i == 4) {
                first = Math.max(first, droneString);
            }
            firstFrets[i] = first;
            currentState |= (long) first << (5 * i);
        }
    }
}
