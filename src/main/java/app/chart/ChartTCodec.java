/*
 * Turns a packed tab (six bits per string, fret + 2) into byte pitches, each being the open pitch
 * plus the fret, with fret 0 replaced by the string's first fret. Every call returns one shared
 * ChordBits, so read low and high before calling again.
 */
package app.chart;

import info.ChordInfo;
import tables.BitTables;

public class ChartTCodec
{
    public static final ChartTStringedView scratchChart = new ChartTStringedView();
    public static final ChordInfo chordConstants = new ChordInfo();
    public static final ChordBits encodedResult = new ChordBits();

    /* returns the shared result, which is reset and refilled on every call;
     * strings 0 to 4 go to high, strings 5 to 9 to low, one byte each */
    public static ChordBits encodeFrets(long rawFrets)
    {
        ChordBits result = encodedResult;
        result.low = 0;
        result.high = 0;

        int stringIndex = 0;
        // Loops stop once remaining bits are zero; fields of 0 or 1 add no byte, so played
        // strings' bytes sit together.
        for (; stringIndex < 5
                && rawFrets != 0L; stringIndex++, rawFrets >>= 6)
        {
            int fretValue = (int) (rawFrets & 0b111111L) - 2;
            if (fretValue > -1)
            {
                // Fret 0 is the string's lowest position (ChordVoicer): the capo's fret, if any.
                if (fretValue == 0) fretValue = BitTables.firstFrets[stringIndex];
                int offset = BitTables.fifthStringOffset;
                int encodedDigit;
                if (offset > -1
                        && stringIndex == 4)
                {
                    encodedDigit = (BitTables.openPitches[stringIndex]
                            + fretValue + offset) & 0xff;
                }
                else
                {
                    encodedDigit = (BitTables.openPitches[stringIndex]
                            + fretValue) & 0xff;
                }
                // With digits 40 and 45, high becomes 40<<8 = 10240, then (10240|45)<<8 = 2632960:
                // first string highest, lowest byte zero.
                encodedResult.high |= encodedDigit;
                encodedResult.high <<= 8;
            }
        }
        for (; stringIndex < 10
                && rawFrets != 0L; stringIndex++, rawFrets >>= 6)
        {
            int fretValue = (int) (rawFrets & 0b111111L) - 2;
            if (fretValue > -1)
            {
                if (fretValue == 0) fretValue = BitTables.firstFrets[stringIndex];
                int encodedDigit = (BitTables.openPitches[stringIndex]
                        + fretValue) & 0xff;
                encodedResult.low |= encodedDigit;
                encodedResult.low <<= 8;
            }
        }
        return encodedResult;
    }
}
