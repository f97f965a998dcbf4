package ui.view;

/**
 * A small holder of int picks. Its kind tells its use: 1 the stringed position picks, 2 the
 * voicer's chord notes and root, 3 the progression selection, 4 a string and fret place.
 */
public class ChordParams {
    public static ChordParams instance;

    public final int kind;

    /** Pitch-class set and root of the chord to voice. */
    public int notes, root;
    /** Stringed position picks. */
    public int bassLocation, handConfiguration;
    /** Progression selection; -1 where the selected values differ. */
    public int rootNote, octave, groupIndex, presetIndex;
    /** A place on the fretboard. */
    public int stringIndex, fretIndex;

    public ChordParams() {
        this(0);
    }

    public ChordParams(int kind) {
        this.kind = kind;
    }
}
