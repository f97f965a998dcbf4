package chord;

import app.bravaro.NoteText;

/**
 * A chord as a grid cell: its root, spelling, pitch mask and name text. text.index holds the
 * measured width of the name.
 */
public class ChordModel {
    public int code;
    /** Pitch class of the root, 0..11. */
    public int tonalityIndex;
    /** Spelled id of the root (ChordNotes). */
    public int tonality;
    public long intervalCode;
    public boolean specialChord;
    /** Chord code: pitch mask relative to the root. */
    public int bits;
    public final NoteText text = new NoteText();
}
