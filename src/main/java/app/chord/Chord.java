/*
 * Holds the mutable state of one chord: root and bass both as a chromatic position (tonalityIndex,
 * bassIndex) and as an index into ChordNotes.noteNames (tonality, bass), plus bit-packed interval,
 * symbol and voicing codes, a params flag word, and text buffers and helper objects. The
 * constructor and reset set the fields to starting values, and copyFrom mirrors one chord into
 * another field by field. The static helpers edit params bits, render the chord name into a
 * caller's buffer, and transpose a chord by some semitones while carrying its voicing pattern
 * along.
 */
package app.chord;

import app.chart.ChartTStringedView;
import app.bravaro.PackedChordData;
import app.chords.ChordNotes;
import app.music.IntervalTable;
import text.buffer.TextBuffer;

/**
 * A chord with its symbol texts, codes, tonality, bass and voicing data.
 */
public class Chord {

    /**
     * The Symbol.
     */
    public TextBuffer symbol;

    /**
     * The Omission.
     */
    public TextBuffer omission;

    /**
     * The Degree info.
     */
    public TextBuffer degreeInfo;
    /**
     * The Channel t.
     */
    public PackedChordData channel;

    /**
     * The Chart.
     */
    public ChartTStringedView chart;

    /**
     * The Omission interval code.
     */
    public long omissionIntervalCode;

    /**
     * The Interval code.
     */
    public long intervalCode;

    /**
     * The Symbol code.
     */
    public long symbolCode;

    /**
     * The Voicing code.
     */
    public long voicingCode;

    /**
     * The Scale interval code.
     */
    public int scaleIntervalCode;

    /**
     * The Code.
     */
    public int code;

    /**
     * The Params.
     */
    public int params;

    /**
     * The Interval count.
     */
    public byte intervalCount;

    /**
     * The Voicing count.
     */
    public byte voicingPitchesCount;

    /**
     * The Tonality index.
     */
    public byte tonalityIndex;

    /**
     * The Bass index.
     */
    public byte bassIndex;

    /**
     * The Octave.
     */
    public byte octave;

    /**
     * The Octave offset.
     */
    public byte octaveOffset;

    /**
     * The Tonality.
     */
    public byte tonality;

    /**
     * The Bass.
     */
    public byte bass;

    /**
     * The Theme.
     */
    public byte theme;

    /**
     * The Voicing id.
     */
    public byte voicingId;

    /**
     * The symbol type picked in the symbol dialog, and its default from ChordCache.symbolDefaults.
     */
    public byte type, typeDefault;

    /**
     * The Pitches 1.
     */
    public long pitches1;

    /**
     * The Pitches 2.
     */
    public long pitches2;

    /**
     * Instantiates a new Chord.
     */
    public Chord() {
        // All codes, counts and the params flag word start empty; pitches1 and pitches2 are left
        // at Java's default of 0L.
        this.intervalCode = 0L;
        this.symbolCode = 0L;
        this.omissionIntervalCode = 0L;
        this.voicingCode = 0L;
        this.scaleIntervalCode = 0;
        this.code = 0;
        this.params = 0;
        this.voicingId = 0;
        this.intervalCount = 0;
        this.voicingPitchesCount = 0;

        this.octave = 4;
        this.octaveOffset = 0;

        // Tonality and bass start at the same value and tonalityIndex equals bassIndex, so
        // writeSymbol on a new chord prints no slash bass.
        this.tonality = 2;
        this.tonalityIndex = 0;

        this.bass = 2;
        this.bassIndex = 0;

        this.theme = 2;

        // These five objects are allocated only here; reset and copyFrom work on them in place and
        // never reassign the fields.
        this.degreeInfo = new TextBuffer(16);
        this.symbol = new TextBuffer(16);
        this.omission = new TextBuffer(16);
        this.channel = new PackedChordData();
        this.chart = new ChartTStringedView();
    }

    /**
     * Reset.
     */
    public void reset() {
        // Returns the chord to a starting state in place, without allocating, also clearing
        // pitches1, pitches2 and the chart.
        scaleIntervalCode = 0;
        intervalCode = 0L;
        intervalCount = 0;
        symbolCode = 0L;
        omissionIntervalCode = 0L;
        voicingPitchesCount = 0;
        code = 0;
        voicingCode = 0L;
        voicingId = 0;

        tonality = 2;
        tonalityIndex = 0;

        bass = 2;
        bassIndex = 0;

        octave = 4;
        octaveOffset = 0;
        theme = 0;
        degreeInfo.reset();
        symbol.reset();
        omission.reset();
        params = 0;
        pitches1 = 0L;
        pitches2 = 0L;
        chart.reset();
        // Overwrites the first five cells with PackedChordData.DEFAULT_CELL, so channel.cells must
        // hold at least five entries or this line throws ArrayIndexOutOfBoundsException.
        channel.cells[0] = channel.cells[1] = channel.cells[2] = channel.cells[3] = channel.cells[4] = PackedChordData.DEFAULT_CELL;
    }

    /**
     * Add params.
     *
     * @param chord  the chord
     * @param params the params
     */
    public static void addParams(Chord chord, int params) {
        // ORs the given bits in; bits already set stay set, and zero leaves params unchanged.
        chord.params = chord.params | params;
    }

    /**
     * Sets params.
     *
     * @param src     the src
     * @param not     the not
     * @param or_with the or with
     */
    public static void setParams(Chord src, int not, int or_with) {
        // Clears the bits in not first, then sets or_with, so a bit in both masks ends set.
        // Example: params 0b1010, not 0b0011, or_with 0b0001 gives 0b1000, then 0b1001.
        src.params &= (~not);
        src.params |= or_with;
    }

    /**
     * Clears the given params.
     *
     * @param chord  the chord
     * @param params the params
     */
    public static void toggleParams(Chord chord, int params) {
        // OR then XOR always clears the given bits, whatever their prior state. Example: params
        // 0b0110 with argument 0b0011 gives 0b0111, then 0b0100.
        chord.params |= params;
        chord.params ^= params;
    }

    /**
     * Write symbol.
     *
     * @param chord  the chord
     * @param symbol the symbol
     */
    public static void writeSymbol(Chord chord, TextBuffer symbol) {
        // Builds the name as root note name, symbol text, omission text, then a slash and the bass
        // note name for a slash chord.
        symbol.writeString(ChordNotes.noteNames[chord.tonality], true);
        symbol.writeBuffer(chord.symbol, false);
        symbol.writeBuffer(chord.omission, false);

        // The test uses chromatic positions, so a bass at the root's position never adds a slash
        // part.
        if (chord.tonalityIndex != chord.bassIndex) {
            symbol.writeStrings(false, "/", ChordNotes.noteNames[chord.bass]);
        }
    }

    /**
     * Shift voicing.
     *
     * @param dst            the dst
     * @param neighbourIndex the neighbour index
     */
    public static void shiftVoicing(Chord dst, int neighbourIndex) {
        // Transposes by neighbourIndex semitones; (i + 12) % 12 keeps new positions in 0 to 11 for
        // neighbourIndex from -12 upward. shift records the same move as an upward step of 1 to
        // 12, used below to rotate voicingCode.
        int tonalityIndex = dst.tonalityIndex;
        int bassIndex = dst.bassIndex;
        int shift;
        if (tonalityIndex == bassIndex) {
            // Root and bass share a position, so both move together and the bass copies the new
            // root's note value. Example: tonalityIndex 3, neighbourIndex -1 gives index 2 and
            // shift 12 - 1 = 11; neighbourIndex 0 gives shift 12.
            int i = tonalityIndex + neighbourIndex;
            byte index = (byte) ((i + 12) % 12);
            dst.tonalityIndex = index;
            dst.bassIndex = index;
            dst.tonality = (byte) ChordNotes.chordTable[ChordNotes.rowIndex][index];
            dst.bass = dst.tonality;
            if (i > tonalityIndex) {
                shift = i - tonalityIndex;
            } else {
                shift = 12 - (tonalityIndex - i);
            }
        } else {
            // Slash chord: span is the semitone distance from root up to bass, 1 to 12, lifting
            // the bass an octave when it is not above the root.
            if (bassIndex <= tonalityIndex) {
                bassIndex += 12;
            }
            int span = bassIndex - tonalityIndex;
            // The tonality and bass values are each divided by 5; j becomes j - i + 1 when the
            // bass result is greater, else j + 8 - i. Example: i 0, j 4 gives 5; i 4, j 0 gives 4;
            // equal values give 8.
            int i = dst.tonality / 5;
            int j = dst.bass / 5;
            if (j > i) {
                j = j - i + 1;
            } else {
                j = (j + 8) - i;
            }
            // The degree is taken before either position moves; fingeringIndex then derives the
            // new bass value from the new root and that degree.
            int degree = IntervalTable.pickDegree(span, j);
            // In this case shift is measured on the bass's move rather than the root's.
            int lastBassIndex = dst.bassIndex;
            i = dst.tonalityIndex + neighbourIndex;
            dst.tonalityIndex = (byte) ((i + 12) % 12);
            i = dst.bassIndex + neighbourIndex;
            dst.bassIndex = (byte) ((i + 12) % 12);
            dst.tonality = (byte) ChordNotes.chordTable[ChordNotes.rowIndex][dst.tonalityIndex];
            dst.bass = (byte) ChordNotes.fingeringIndex(dst.tonality, degree);
            if (dst.bassIndex > lastBassIndex) {
                shift = dst.bassIndex - lastBassIndex;
            } else {
                shift = 12 - (lastBassIndex - dst.bassIndex);
            }
        }
        // A downward move of k semitones arrives as a left shift of 12 - k; if that leaves the
        // lowest 24 or 12 bits empty, the pattern is moved back down by whole octaves. Example:
        // voicingCode 1 with shift 12 becomes 4096, its low 12 bits are zero, so it returns to 1.
        // Bits shifted past bit 63 are lost.
        dst.voicingCode <<= shift;
        long v = dst.voicingCode;
        if ((v & 0xFFFFFF) == 0) {
            dst.voicingCode = v >> 24;
        } else if ((v & 0xFFF) == 0) {
            dst.voicingCode = v >> 12;
        }
    }

    /**
     * Copy from.
     *
     * @param src the src
     * @param all the all
     */
    public void copyFrom(Chord src, boolean all) {
        // Copies every scalar field, including params and both pitch words.
        scaleIntervalCode = src.scaleIntervalCode;
        intervalCode = src.intervalCode;
        intervalCount = src.intervalCount;
        symbolCode = src.symbolCode;
        omissionIntervalCode = src.omissionIntervalCode;
        voicingPitchesCount = src.voicingPitchesCount;
        code = src.code;
        voicingCode = src.voicingCode;
        voicingId = src.voicingId;

        this.tonality = src.tonality;
        this.tonalityIndex = src.tonalityIndex;
        this.bass = src.bass;
        this.bassIndex = src.bassIndex;
        this.octave = src.octave;
        this.octaveOffset = src.octaveOffset;

        this.theme = src.theme;
        // Buffers and chart are filled through their own copyFrom rather than by reassigning
        // references, so this chord keeps its own instances.
        degreeInfo.copyFrom(src.degreeInfo);
        this.symbol.copyFrom(src.symbol);
        this.omission.copyFrom(src.omission);
        this.params = src.params;
        this.chart.copyFrom(src.chart);

        this.pitches1 = src.pitches1;
        this.pitches2 = src.pitches2;

        // With all false the channel data keeps its current content, so the rest of a chord can be
        // copied without it.
        if (all) {
            this.channel.copyFrom(src.channel);
        }
    }

    @Override
    public String toString() {
        // The labels ChordT, _octave and channelT differ from the field names, so anything reading
        // this text must match these labels.
        return "ChordT{" +
                "degreeInfo=" + degreeInfo +
                ", symbol=" + symbol +
                ", omission=" + omission +
                ", intervalCode=" + intervalCode +
                ", symbolCode=" + symbolCode +
                ", omissionIntervalCode=" + omissionIntervalCode +
                ", voicingCode=" + voicingCode +
                ", scaleIntervalCode=" + scaleIntervalCode +
                ", code=" + code +
                ", params=" + params +
                ", voicingId=" + voicingId +
                ", intervalCount=" + intervalCount +
                ", voicingPitchesCount=" + voicingPitchesCount +
                ", _octave=" + octave +
                ", _octaveOffset =" + octaveOffset +
                ", tonality=" + tonality +
                ", tonalityIndex=" + tonalityIndex +
                ", bass=" + bass +
                ", bassIndex=" + bassIndex +
                ", theme=" + theme +
                ", pitches1=" + pitches1 +
                ", pitches2=" + pitches2 +
                ", chart=" + chart +
                ", channelT=" + channel +
                '}';
    }

}
