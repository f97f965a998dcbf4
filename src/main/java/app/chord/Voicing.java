package app.chord;

/**
 * The type Voicing.
 */
public class Voicing {

    /**
     * The Pitches.
     */
    public int[] pitches;

    /**
     * The Pitch bits.
     */
    public long pitchBits;

    /**
     * The Count.
     */
    public int count;

    /**
     * The constant SIMPLE_INDEXES.
     */
    public static final int[] SIMPLE_INDEXES = new int[]{0, 1, 2, 3};

    /**
     * The First.
     */
    public int first;

    /**
     * The Second.
     */
    public int second;

    /**
     * Instantiates a new Voicing.
     */
    public Voicing() {
        this.pitchBits = 0L;
        this.count = 0;
        // Always allocated with twelve entries, while count starts at zero.
        this.pitches = new int[12];
    }

}
