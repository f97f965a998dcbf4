package app.bravaro;

/**
 * Five chord cells, each packed into one long by packCell. Bits 60, 62 and 63 belong to no field.
 */
public class PackedChordData {

    public long[] cells;

    {
        // Every new instance starts with all five cells at DEFAULT_CELL.
        cells = new long[5];
        cells[0] = DEFAULT_CELL;
        cells[1] = DEFAULT_CELL;
        cells[2] = DEFAULT_CELL;
        cells[3] = DEFAULT_CELL;
        cells[4] = DEFAULT_CELL;
    }

    /**
     * Packs a complete chord cell into a long. Values are not masked.
     *
     * @param inversion  bits 0–7
     * @param voicing    bits 8–15
     * @param bassNote   bits 16–21
     * @param rootNote   bits 22–27
     * @param palmOffset bits 28–33
     * @param rootOffset bits 34–39
     * @param octave     bits 40–45
     * @param velocity   bits 46–51
     * @param accent     bits 52–59
     * @param beats      bit 61
     */
    public static long packCell(int inversion, int voicing,
                                      int bassNote, int rootNote,
                                      int palmOffset,
                                      int rootOffset,
                                      int octave,
                                      int velocity,
                                      int accent,
                                      int beats) {
        // No masking: a value wider than its field runs into the next one. For example, a bassNote
        // of 64 sets bit 22, the low bit of rootNote. A negative int sign-extends and sets every
        // higher bit.
        return
                  inversion
                | ((long) voicing << 8)
                | ((long) bassNote << 16)
                | ((long) rootNote << 22)
                | ((long) palmOffset << 28)
                | ((long) rootOffset << 34)
                | ((long) octave << 40)
                | ((long) velocity << 46)
                | ((long) accent << 52)
                | ((long) beats << 61);

    }

    /**
     * resetCell repeats these values, so keep the two in step.
     */
    public static final long DEFAULT_CELL = packCell(
            0,    // inversion
            0,    // voicing
            3,    // bassNote
            0,    // rootNote
            0,    // palmOffset
            3,    // rootOffset
            4,    // octave
            3,    // velocity
            100,  // accent
            1     // beats
    );

    /**
     * pos must be 0 to 4. val is sign-extended, so a negative byte sets every bit from the shift
     * upward, and a value wider than the field spills into the next. The same holds for every
     * setter here.
     */
    public void setRootOffset(int pos, byte val) {
        // clear bits 34-39 using inverse mask
        long mask = 0x3Fl << 34;
        cells[pos] &= ~mask;
        // set the new val
        cells[pos] |= ((long) val) << 34;
    }

    public void setOctave(int pos, byte val) {
        // clear bits 40-45 using inverse mask
        long mask = 0x3Fl << 40;
        cells[pos] &= ~mask;
        // set the new val
        cells[pos] |= ((long) val) << 40;
    }

    public void setVelocity(int pos, byte val) {
        // clear bits 46-51 using inverse mask
        long mask = 0x3Fl << 46;
        cells[pos] &= ~mask;
        // set the new val
        cells[pos] |= ((long) val) << 46;
    }

    public void setAccent(int pos, byte val) {
        // clear bits 52-59 using inverse mask
        long mask = 0xFFl << 52;
        cells[pos] &= ~mask;
        // set the new val
        cells[pos] |= ((long) val) << 52;
    }

    /**
     * Only 0 and 1 stay inside bit 61; a value of 2 sets bit 62.
     */
    public void setBeats(int pos, byte val) {
        // clear bit 61 using inverse mask
        long mask = 1l << 61;
        cells[pos] &= ~mask;
        // set the new val
        cells[pos] |= ((long) val) << 61;
    }

    public void setBassNote(int pos, byte val) {
        // clear bits 16-21 using inverse mask
        long mask = 0x3Fl << 16;
        cells[pos] &= ~mask;
        // set the new val
        cells[pos] |= ((long) val) << 16;
    }

    public void setRootNote(int pos, byte val) {
        // clear bits 22-27 using inverse mask
        long mask = 0x3Fl << 22;
        cells[pos] &= ~mask;
        // set the new val
        cells[pos] |= ((long) val) << 22;
    }

    /**
     * Copies the five values into this instance's own array; the two arrays stay separate.
     */
    public void copyFrom(PackedChordData other) {
        this.cells[0] = other.cells[0];
        this.cells[1] = other.cells[1];
        this.cells[2] = other.cells[2];
        this.cells[3] = other.cells[3];
        this.cells[4] = other.cells[4];
    }

    public void resetCell(int pos) {
        // Bits 0 to 15 survive; everything else returns to the DEFAULT_CELL values.
        long cell = cells[pos];
        // keep the two low bytes, reset everything else to the defaults
        int inversion = (int) (cell & 0xFFl);
        int voicing = (int) ((cell >> 8) & 0xFFl);
        cells[pos] = packCell(
                inversion,
                voicing,
                3,    // bassNote
                0,    // rootNote
                0,    // palmOffset
                3,    // rootOffset
                4,    // octave
                3,    // velocity
                100,  // accent
                1     // beats
        );
    }

    /**
     * Writes bits 28 to 33, the same bits packCell fills from palmOffset.
     */
    public void setDuration(int pos, byte val) {
        // clear bits 28-33 using inverse mask
        long mask = 0x3Fl << 28;
        cells[pos] &= ~mask;
        // set the new val
        cells[pos] |= ((long) val) << 28;
    }

    /**
     * Writes rootNote into bits 0 to 7 and bassNote into bits 8 to 15, the bytes packCell fills
     * from inversion and voicing. A negative rootNote sign-extends and leaves bits 16 to 63 set.
     */
    public void setNotePair(int pos, byte bassNote, byte rootNote) {
        // clear bits 0-7 using inverse mask
        long mask = 0xFFl;
        cells[pos] &= ~mask;
        // set the new val
        cells[pos] |= rootNote;

        mask = 0xFF00l;
        cells[pos] &= ~mask;
        // set the new val
        cells[pos] |= ((long) bassNote) << 8;
    }
}
