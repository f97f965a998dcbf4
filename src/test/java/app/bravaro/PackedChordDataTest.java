package app.bravaro;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The progression modifier lists write one field of a channel cell through these setters,
 * and BribeNorLayoutView.refreshChordSummary reads the same bits back for the lists' selection.
 */
public class PackedChordDataTest {

    @Test
    public void settersWriteOnlyTheirFieldAndResetKeepsTheStylePair() {
        PackedChordData data = new PackedChordData();
        data.setNotePair(2, (byte) 5, (byte) 7);   // style pair, bits 0-15
        data.setBassNote(2, (byte) 9);              // voicing, bits 16-21
        data.setRootNote(2, (byte) 2);              // inversion, bits 22-27
        data.setRootOffset(2, (byte) 6);            // start offset, bits 34-39
        data.setBeats(2, (byte) 1);                 // muted, bit 61
        long cell = data.cells[2];
        assertEquals(7, (int) (cell & 0xFF));
        assertEquals(5, (int) ((cell >> 8) & 0xFF));
        assertEquals(9, (int) ((cell >> 16) & 0x3F));
        assertEquals(2, (int) ((cell >> 22) & 0x3F));
        assertEquals(6, (int) ((cell >> 34) & 0x3F));
        assertEquals(1, (int) ((cell >> 61) & 0x01));
        // Replacing a value clears the old bits instead of or-ing into them.
        data.setBassNote(2, (byte) 4);
        assertEquals(4, (int) ((data.cells[2] >> 16) & 0x3F));
        // The other channels are untouched.
        assertEquals(PackedChordData.DEFAULT_CELL, data.cells[1]);

        data.resetCell(2);
        assertEquals(PackedChordData.DEFAULT_CELL | 0x0507L, data.cells[2]);
    }
}
