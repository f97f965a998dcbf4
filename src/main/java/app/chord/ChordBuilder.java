/*
 * Fills wheel item lists and derives chord codes from interval sets, where an interval set is a
 * 12-bit mask of chromatic positions. Most methods first OR the mask with itself shifted 12 bits,
 * so a test at a position plus an offset up to 11 reads the wrapped pitch. The addXPitches methods
 * clear the list and append fixed codes, some only when given intervals above a position are
 * present, reusing items through addPitch. computeNegativeChord mirrors a set through
 * PITCH_OFFSETS into the shared negativeChord object, which addChordPitch reads; getInstance hands
 * out one lazily created builder.
 */
package app.chord;

import app.bravaro.PackedChordData;
import app.cyrorio.ChildListList;
import app.ui.ViewUtils;
import com.mivatia.pocketcomposer.activity.main.wheel.WheelAdapter;
import data.scale.ScaleTables;
import text.buffer.TextBuffer;

/**
 * Builds wheel pitch lists and chord codes from interval bit sets.
 */
public class ChordBuilder {

    /**
     * Entry i holds (7 - i) mod 12, written out twice so indexes 0 to 23 work; i +
     * PITCH_OFFSETS[i] is always 7 mod 12. Example: 0 maps to 7, 4 to 3, 9 to 10.
     */
    public static final int[] PITCH_OFFSETS = new int[]{
            7, 6, 5, 4, 3, 2, 1, 0, 11, 10, 9, 8,
            7, 6, 5, 4, 3, 2, 1, 0, 11, 10, 9, 8
    };

    public static ChordBuilder instance;

    /**
     * Scratch result overwritten by each addChordPitch call; read it before the next call.
     */
    public final ChordBuilder.NegativeChord negativeChord;

    {
        // Instance initializer, run before the constructor body, so negativeChord exists on every
        // builder.
        negativeChord = new ChordBuilder.NegativeChord();
        new TextBuffer(16);
        TextBuffer symbol = new TextBuffer(16);
        new TextBuffer(16);
        new PackedChordData();
        symbol.appendString("7");
    }

    public ChordBuilder() {
    }

    /**
     * Clears the list, always appends two fixed codes, then adds codes for intervals found 1, 2,
     * 3, 8 and 9 semitones above tonalityIndex; with tonalityIndex up to 11 every tested bit is
     * below 21, inside the doubled mask.
     */
    public void addDominantPitches(ChildListList view, int intervalId, int tonalityIndex, int emphasize) {
        view.size = 0;
        addPitch(view, 145, emphasize);
        addPitch(view, 1169, emphasize);
        // Repeat the 12-bit interval set one octave higher so offsets past 11 wrap around.
        intervalId |= intervalId << 12;
        // A set bit at +3 satisfies both this test and the one further down, so both blocks append
        // codes. Example: tonalityIndex 0 with only bit 3 set appends 9361 and then 33937.
        if (((1 << (tonalityIndex + 1)) & intervalId) != 0 || ((1 << (tonalityIndex + 3)) & intervalId) != 0) {
            addPitch(view, 9361, emphasize);
            if (((1 << (tonalityIndex + 8)) & intervalId) != 0) {
                addPitch(view, 1057937, emphasize);
            }
            if (((1 << (tonalityIndex + 9)) & intervalId) != 0) {
                addPitch(view, 2106513, emphasize);
            }
        }
        if (((1 << (tonalityIndex + 2)) & intervalId) != 0) {
            addPitch(view, 17553, emphasize);
            if (((1 << (tonalityIndex + 8)) & intervalId) != 0) {
                addPitch(view, 1066129, emphasize);
            }
            if (((1 << (tonalityIndex + 9)) & intervalId) != 0) {
                addPitch(view, 2114705, emphasize);
            }
        }
        if (((1 << (tonalityIndex + 3)) & intervalId) != 0) {
            addPitch(view, 33937, emphasize);
            if (((1 << (tonalityIndex + 8)) & intervalId) != 0) {
                addPitch(view, 1082513, emphasize);
            }
            if (((1 << (tonalityIndex + 9)) & intervalId) != 0) {
                addPitch(view, 2131089, emphasize);
            }
        }

        // +8 and +9 add their own codes here as well, even when combined codes for them were
        // appended above.
        if (((1 << (tonalityIndex + 8)) & intervalId) != 0) {
            addPitch(view, 1049745, emphasize);
        }
        if ((intervalId & (1 << (tonalityIndex + 9))) != 0) {
            addPitch(view, 2098321, emphasize);
        }
    }

    /**
     * Two fixed entries, then entries depending on bits +2 and +5; with both set, three extra
     * entries are added: 16969, 148041 and 131657.
     */
    public void addSixthPitches(ChildListList view, int intervalId, int tonalityIndex, int emphasize) {
        view.size = 0;
        addPitch(view, 73, emphasize);
        addPitch(view, 585, emphasize);
        intervalId |= intervalId << 12;
        if (((1 << (tonalityIndex + 2)) & intervalId) != 0) {
            addPitch(view, 16969, emphasize);
            if (((1 << (tonalityIndex + 5)) & intervalId) != 0) {
                addPitch(view, 148041, emphasize);
            }
        }
        if ((intervalId & (1 << (tonalityIndex + 5))) != 0) {
            addPitch(view, 131657, emphasize);
        }
    }

    /**
     * Add minor pitches.
     *
     * @param view          the view
     * @param intervalId    the interval id
     * @param tonalityIndex the tonality index
     * @param offset        the offset
     */
    public void addMinorPitches(ChildListList view, int intervalId, int tonalityIndex, int offset) {
        // offset is forwarded as the emphasis of each appended item.
        view.size = 0;
        addPitch(view, 137, offset);
        addPitch(view, 1161, offset);
        intervalId |= intervalId << 12;
        if (((1 << (tonalityIndex + 2)) & intervalId) != 0) {
            addPitch(view, 17545, offset);
            if (((1 << (tonalityIndex + 5)) & intervalId) != 0) {
                addPitch(view, 148617, offset);
            }
        }
        if ((intervalId & (1 << (tonalityIndex + 5))) != 0) {
            addPitch(view, 132233, offset);
        }
    }

    /**
     * Gets instance.
     *
     * @return the instance
     */
    public static ChordBuilder getInstance() {
        // Created on the first call; later calls return the same builder.
        if (instance == null) {
            instance = new ChordBuilder();
        }
        return instance;
    }

    /**
     * Mirrors the interval set and shifts the result so that it starts at its first pitch.
     */
    public static void computeNegativeChord(ChordBuilder.NegativeChord result, int intervalId) {
        // Scans from bit 23 down, so the highest set bit becomes firstIndex and its mirrored
        // position the anchor; later mirrored positions below the anchor are raised an octave, and
        // the final shift moves the anchor to bit 0. Example: 145 (bits 0, 4, 7) maps 7 to 0, 4 to
        // 3 and 0 to 7, giving 137.
        result.code = 0;
        int _code1 = -1;
        for (int i = 23; i >= 0; i--) {
            final int chromaticModule = 1 << i;
            if ((chromaticModule & intervalId) != 0) {
                int j = PITCH_OFFSETS[i];
                if (_code1 == -1) {
                    result.firstIndex = i;
                    result.code |= (1 << j);
                    _code1 = j;
                } else {
                    if (j < _code1) {
                        j += 12;
                    }
                    result.code = (1 << j) | result.code;
                }
            }
        }
        // With an empty set the anchor stays -1; Java treats a shift by -1 as a shift by 31 on the
        // zero code, and firstIndex keeps its previous value.
        int start = _code1;
        result.code >>= start;
    }

    /**
     * Add pitch.
     *
     * @param view     the view
     * @param code     the code
     * @param emphasis the emphasis
     */
    public void addPitch(ChildListList view, int code, int emphasis) {
        // peekNext may hand back an item to reuse. When it returns null, a new item is created
        // instead.
        WheelAdapter.WheelItem item = (WheelAdapter.WheelItem) view.peekNext();
        if (item == null) {
            item = new WheelAdapter.WheelItem();
        }
        // position stores the code and offset the emphasis; the item is appended whether reused or
        // new.
        item.position = code;
        item.offset = emphasis;
        view.add(item);
    }

    /**
     * Stores the mirrored intervalCode as the position, and sets the emphasis from the mirrored
     * first pitch moved by the distance from the scale's current step to tonality.
     */
    public void addChordPitch(ChildListList view, int intervalCode, int tonality) {
        WheelAdapter.WheelItem item = (WheelAdapter.WheelItem) view.peekNext();
        if (item == null) {
            item = new WheelAdapter.WheelItem();
        }
        computeNegativeChord(negativeChord, intervalCode);
        item.position = negativeChord.code;
        // Reads global scale state, so the result depends on which step is current at call time.
        int tonalityIndex = ScaleTables.state.step;
        // Upward distance from step to tonality, 0 to 11 when both lie in 0 to 11. Example: step
        // 2, tonality 0 gives 10; with firstIndex 7, index is 17, 17 % 12 = 5, PITCH_OFFSETS[5] =
        // 2, emphasis (2 + 2) % 12 = 4.
        int _offset = (tonalityIndex > tonality)
                ? (tonality + 12) - tonalityIndex
                : tonality - tonalityIndex;

        int index = negativeChord.firstIndex + _offset;
        int emphasis = ((PITCH_OFFSETS[index % 12])
                + tonalityIndex) % 12;
        item.offset = emphasis;
        view.add(item);
    }

    /**
     * Gets triad code.
     *
     * @param intervalCode the interval code
     * @param degreeIndex  the index
     * @param emphasis     the emphasis
     * @return the triad code
     */
    public int getTriadCode(int intervalCode, int degreeIndex, int emphasis) {
        int chord = 1173;
        // A single subtraction wraps the sum, so degreeIndex plus emphasis must stay below 24.
        degreeIndex += emphasis;
        if (degreeIndex >= 12) {
            degreeIndex -= 12;
        }
        int currentInterval = intervalCode | (intervalCode << 12);

        // The base code is replaced only when +2 is absent: by 1171 when +1 is set, else by 1177
        // when +3 is.
        if ((currentInterval & (1 << (degreeIndex + 2))) == 0) {
            if ((currentInterval & (1 << (degreeIndex + 1))) != 0) {
                chord = 1171;
            } else if ((currentInterval & (1 << (degreeIndex + 3))) != 0) {
                chord = 1177;
            }
        }

        // 0x40 is chosen only when +6 is set and +5 absent; every other case takes 0x20.
        if ((currentInterval & (1 << (degreeIndex + 5))) != 0
                || (currentInterval & (1 << (degreeIndex + 6))) == 0) {
            chord |= 0x20;
        } else {
            chord |= 0x40;
        }

        // 0x100 only when +9 is absent and +8 set; 0x200 in every other case, including when
        // neither is set.
        if ((currentInterval & (1 << (degreeIndex + 9))) != 0) {
            chord |= 0x200;
        } else if ((currentInterval & (1 << (degreeIndex + 8))) != 0) {
            chord |= 0x100;
        } else {
            chord |= 0x200;
        }
        return ViewUtils.combineFlags(chord);
    }

    /**
     * Gets sixth code.
     *
     * @param intervalCode the interval code
     * @param index        the index
     * @param emphasize    the emphasize
     * @return the sixth code
     */
    public int getSixthCode(int intervalCode, int index, int emphasize) {
        int chord = 589;
        // As in getTriadCode, the sum must stay below 24 for the single wrap.
        index += emphasize;
        if (index >= 12) {
            index -= 12;
        }
        int currentInterval = intervalCode | (intervalCode << 12);

        // The base becomes 587 only when +2 is absent and +1 set.
        if ((currentInterval & (1 << (index + 2))) == 0) {
            if ((currentInterval & (1 << (index + 1))) != 0) {
                chord = 587;
            }
        }

        // +5 takes precedence over +4; with neither set, 0x20 is used.
        if ((currentInterval & (1 << (index + 5))) != 0) {
            chord |= 0x20;
        } else if ((currentInterval & (1 << (index + 4))) != 0) {
            chord |= 0x10;
        } else {
            chord |= 0x20;
        }

        // 0x80 only when +8 is absent and +7 set; otherwise 0x100.
        if ((currentInterval & (1 << (index + 8))) == 0) {
            if ((currentInterval & (1 << (index + 7))) != 0) {
                chord |= 0x80;
            } else {
                chord |= 0x100;
            }
        } else {
            chord |= 0x100;
        }
        return ViewUtils.combineFlags(chord);
    }

    /**
     * Gets seventh code.
     *
     * @param intervalCode the interval code
     * @param index        the index
     * @param emphasis     the emphasis
     * @return the seventh code
     */
    public int getSeventhCode(int intervalCode, int index, int emphasis) {
        int chord = 1165;
        index += emphasis;
        if (index >= 12) {
            index -= 12;
        }
        int currentInterval = intervalCode | (intervalCode << 12);

        // Same base choice as getSixthCode, using 1165 and 1163.
        if ((currentInterval & (1 << (index + 2))) == 0) {
            if ((currentInterval & (1 << (index + 1))) != 0) {
                chord = 1163;
            }
        }

        // Checked in order +5, +4, +6, so 0x40 needs +6 with both +5 and +4 absent; none set falls
        // back to 0x20.
        if ((currentInterval & (1 << (index + 5))) != 0) {
            chord |= 0x20;
        } else if ((currentInterval & (1 << (index + 4))) != 0) {
            chord |= 0x10;
        } else if ((currentInterval & (1 << (index + 6))) != 0) {
            chord |= 0x40;
        } else {
            chord |= 0x20;
        }

        // Same selection as the last step of getTriadCode.
        if ((currentInterval & (1 << (index + 9))) != 0) {
            chord |= 0x200;
        } else if ((currentInterval & (1 << (index + 8))) != 0) {
            chord |= 0x100;
        } else {
            chord |= 0x200;
        }
        return ViewUtils.combineFlags(chord);
    }

    /**
     * Is interval set boolean.
     *
     * @param intervalCode the interval code
     * @param index        the index
     * @return the boolean
     */
    public boolean isIntervalSet(int intervalCode, int index) {
        // Tests bit index + 7 of the doubled mask, the interval 7 semitones above index; index up
        // to 16 reads a valid wrapped bit. Example: 145 gives true for index 0 (bit 7) and for
        // index 5 (bit 12, the copy of bit 0).
        int _currentInterval = (intervalCode | (intervalCode << 12));
        _currentInterval >>= index;
        return (_currentInterval & 0xfff & 0x80) == 0x80;
    }

    /**
     * code holds the mirrored set rebased to bit 0; firstIndex the highest input bit that was set.
     */
    public static final class NegativeChord {

        public int code;

        public int firstIndex;

        @Override
        public String toString() {
            // Ends with a line separator, so consecutive dumps print on separate lines.
            return "NegativeChord{" +
                    "code=" + code +
                    ", firstIndex =" + firstIndex +
                    '}' + System.lineSeparator();
        }

    }

}
