package info;

/**
 * A set of selected pitches in two 63-bit words: lowBits holds pitches 0 to 62 and highBits
 * pitches 63 to 125. analyze names the chord they form, resolve gives their pitch-class set.
 */
public class ChordInfo {
    public long lowBits;
    public long highBits;

    /** Root pitch class 0..11, chord code (pitch mask relative to the root) and octave. */
    public int rootNote;
    public int code;
    public int octave;
    public int octaveBase;

    /** Pitch class of the root and the 12-bit pitch-class set relative to it. */
    public int rootStep;
    public int intervalMask;

    /**
     * Toggles one pitch.
     */
    public void add(int note) {
        if (note < 63) {
            lowBits ^= 1L << note;
        } else {
            highBits ^= 1L << (note - 63);
        }
    }

    /**
     * Selects one pitch.
     */
    public void press(int note) {
        if (note < 63) {
            lowBits |= 1L << note;
        } else {
            highBits |= 1L << (note - 63);
        }
    }

    public boolean contains(int note) {
        if (note < 63) {
            return (lowBits & (1L << note)) != 0;
        }
        return (highBits & (1L << (note - 63))) != 0;
    }

    public void clear() {
        lowBits = 0L;
        highBits = 0L;
    }

    /**
     * The lowest selected pitch, or -1.
     */
    private int lowest() {
        if (lowBits != 0) {
            return Long.numberOfTrailingZeros(lowBits);
        }
        if (highBits != 0) {
            return 63 + Long.numberOfTrailingZeros(highBits);
        }
        return -1;
    }

    private int pitchClasses() {
        int mask = 0;
        for (int note = 0; note < 126; note++) {
            if (contains(note)) {
                mask |= 1 << (note % 12);
            }
        }
        return mask;
    }

    /**
     * Finds the root: the pitch class over which the others stack as third and fifth, else as a
     * third or a fifth alone, else the lowest pitch. code is the pitch-class set relative to the
     * root, octave the octave of the lowest pitch less octaveBase.
     */
    public void analyze() {
        int bass = lowest();
        if (bass < 0) {
            rootNote = 0;
            code = 0;
            return;
        }
        int mask = pitchClasses();
        int best = bass % 12;
        int bestScore = -1;
        for (int i = 0; i < 12; i++) {
            // The bass is tried first, so it wins a tie.
            int root = (bass + i) % 12;
            if ((mask & (1 << root)) == 0) {
                continue;
            }
            int relative = rotate(mask, root);
            int score = 0;
            if ((relative & 0x18) != 0) {
                score += 2;
            }
            if ((relative & 0x80) != 0) {
                score += 2;
            } else if ((relative & 0x140) != 0) {
                score += 1;
            }
            if (score > bestScore) {
                bestScore = score;
                best = root;
            }
        }
        rootNote = best;
        code = rotate(mask, best);
        octave = bass / 12 - octaveBase;
    }

    /**
     * rootStep is the pitch class of the lowest pitch, intervalMask the pitch-class set relative
     * to it.
     */
    public void resolve() {
        int bass = lowest();
        if (bass < 0) {
            rootStep = 0;
            intervalMask = 0;
            return;
        }
        rootStep = bass % 12;
        intervalMask = rotate(pitchClasses(), rootStep);
    }

    private static int rotate(int mask, int root) {
        return ((mask | mask << 12) >> root) & 0xFFF;
    }
}
