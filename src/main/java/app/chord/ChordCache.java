package app.chord;

import com.mivatia.pocketcomposer.audio.AudioEngine;

import app.chart.ChartT;
import app.chart.ChordBits;
import app.chords.ChordNotes;
import app.music.IntervalTable;
import chord.ChordCodec;
import info.ChordInfo;

/**
 * The app-wide current chord and the operations on it. Voicing codes hold absolute pitch classes
 * in bits 0 upwards, one bit per semitone, with the lowest note in the first 12 bits.
 */
public final class ChordCache {

    public static final Chord current = new Chord();

    public static final KeyboardState keyboardState = new KeyboardState();

    public static boolean automaticOmission;
    public static boolean groupedVoicing;

    /** Default option of each symbol type, filled by MainActivity. */
    public static final int[] symbolDefaults = new int[24];

    /**
     * Spelled id (ChordNotes) of each pitch class 0..23 for the current chord: chord tones are
     * spelled from its root, other pitch classes from the current chordTable row.
     */
    public static final int[] noteTable = new int[24];

    private static final ChordInfo detected = new ChordInfo();

    public static final class KeyboardState {
        public int octave = 4;
    }

    static {
        update(current);
    }

    public static int pitchCount(long code) {
        return Long.bitCount(code);
    }

    /**
     * The 12-bit pitch-class set of a voicing code: its 12-bit blocks ORed together.
     */
    public static int voicingMask(long voicingCode) {
        int mask = 0;
        while (voicingCode != 0) {
            mask |= (int) (voicingCode & 0xFFF);
            voicingCode >>>= 12;
        }
        return mask;
    }

    /**
     * The pitch classes of the current chord counted from its root (bit 0), as a 12-bit mask: the
     * form of a scale code, which the fitting-scale queries test it against.
     */
    public static int getChordMask() {
        return relativeMask(current.intervalCode);
    }

    /**
     * Semitones of the intervals of a code, folded into one octave.
     */
    private static int relativeMask(long intervalCode) {
        return voicingMask(IntervalTable.semitoneMask(intervalCode));
    }

    /**
     * Automatic omission: a chord of five or more notes drops its perfect fifth, and an eleventh
     * above a major third is dropped too.
     */
    public static long applyOmission(long intervalCode) {
        long code = intervalCode;
        if (pitchCount(code) >= 5) {
            code &= ~(1L << 14);
        }
        if ((code & (1L << 8)) != 0) {
            code &= ~(1L << 29);
        }
        return code;
    }

    /**
     * Sets the root and bass pitch classes. The root is spelled from the current row, the bass
     * from the root when it is a chord tone.
     */
    public static void setRoot(int tonalityIndex, int bassIndex, boolean notify) {
        Chord chord = current;
        chord.tonalityIndex = (byte) tonalityIndex;
        chord.tonality = (byte) ChordNotes.chordTable[ChordNotes.rowIndex][tonalityIndex];
        chord.bassIndex = (byte) bassIndex;
        chord.bass = (byte) spell(chord, bassIndex);
        refreshVoicing(chord);
        update(chord);
        if (notify) {
            notifyChanged();
        }
    }

    /**
     * Gives the current chord a new interval code at the given octave, with its omissions, its
     * symbol text and a voicing over its bass.
     */
    public static void setIntervals(long intervalCode, int octave, boolean notify) {
        Chord chord = current;
        chord.intervalCode = intervalCode;
        chord.octave = (byte) octave;
        chord.intervalCount = (byte) pitchCount(intervalCode);
        chord.omissionIntervalCode = automaticOmission ? applyOmission(intervalCode) : intervalCode;
        chord.bass = (byte) spell(chord, chord.bassIndex);
        ChordCodec.writeChordName(chord.symbol, chord.symbolCode, true);
        refreshVoicing(chord);
        update(chord);
        if (notify) {
            notifyChanged();
        }
    }

    /**
     * voicingId 0..6 is an inversion, 7 and up a voicing-list row; -1 resets to root position.
     */
    public static void setVoicing(int voicingId, boolean notify) {
        if (voicingId < 0) {
            voicingId = 0;
        }
        current.voicingId = (byte) voicingId;
        if (voicingId < 7) {
            setInversion(voicingId, notify);
            return;
        }
        refreshVoicing(current);
        update(current);
        if (notify) {
            notifyChanged();
        }
    }

    /**
     * Puts chord tone number inversion (0 = root) in the bass; -1 leaves a free bass.
     */
    public static void setInversion(int inversion, boolean notify) {
        Chord chord = current;
        if (inversion >= 0) {
            int mask = relativeMask(chord.omissionIntervalCode) | 1;
            int rank = 0;
            for (int s = 0; s < 12; s++) {
                if ((mask & (1 << s)) == 0) {
                    continue;
                }
                if (rank == inversion) {
                    chord.bassIndex = (byte) ((chord.tonalityIndex + s) % 12);
                    chord.bass = (byte) spell(chord, chord.bassIndex);
                    break;
                }
                rank++;
            }
        }
        refreshVoicing(chord);
        update(chord);
        if (notify) {
            notifyChanged();
        }
    }

    /**
     * The rank of the bass among the chord tones: 0 for the root, -1 when it is no chord tone.
     */
    public static int getInversion() {
        Chord chord = current;
        int mask = relativeMask(chord.omissionIntervalCode) | 1;
        int bass = (chord.bassIndex - chord.tonalityIndex + 12) % 12;
        if ((mask & (1 << bass)) == 0) {
            return -1;
        }
        return Integer.bitCount(mask & ((1 << bass) - 1));
    }

    /**
     * Rebuilds the voicing code from the intervals, root and bass: root position keeps the
     * extensions above the octave, any other bass gets the chord tones closely above it, and
     * voicing 8 spreads the close voicing by raising its second note an octave.
     */
    public static void refreshVoicing(Chord chord) {
        long code = chord.omissionIntervalCode != 0 ? chord.omissionIntervalCode : chord.intervalCode;
        long voicing;
        if (chord.bassIndex == chord.tonalityIndex && chord.voicingId != 8) {
            voicing = (long) IntervalTable.semitoneMask(code) << chord.tonalityIndex;
        } else {
            int bass = chord.bassIndex;
            int mask = relativeMask(code) | 1;
            voicing = 1L << bass;
            for (int s = 0; s < 12; s++) {
                if ((mask & (1 << s)) != 0) {
                    int pitch = (chord.tonalityIndex + s) % 12;
                    voicing |= 1L << (bass + (pitch - bass + 12) % 12);
                }
            }
            if (chord.voicingId == 8) {
                long rest = voicing & ~(1L << bass);
                if (rest != 0) {
                    long second = Long.lowestOneBit(rest);
                    voicing = (voicing & ~second) | (second << 12);
                }
            }
        }
        chord.voicingCode = voicing;
        chord.voicingPitchesCount = (byte) pitchCount(voicing);
    }

    /**
     * The spelled id of pitch class index for this chord: from its root when it is a chord tone,
     * else from the current row.
     */
    private static int spell(Chord chord, int index) {
        int semitones = (index - chord.tonalityIndex + 12) % 12;
        if (semitones == 0) {
            return chord.tonality;
        }
        for (int i = 0; i < 34; i++) {
            if ((chord.intervalCode & (1L << i)) != 0 && IntervalTable.intervals[i].semitones % 12 == semitones) {
                return ChordNotes.fingeringIndex(chord.tonality, i);
            }
        }
        return ChordNotes.chordTable[ChordNotes.rowIndex][index % 12];
    }

    /**
     * Recomputes what derives from the chord: noteTable and the counts.
     */
    public static void update(Chord chord) {
        for (int pc = 0; pc < 24; pc++) {
            noteTable[pc] = spell(chord, pc % 12);
        }
        chord.intervalCount = (byte) pitchCount(chord.omissionIntervalCode);
        chord.voicingPitchesCount = (byte) pitchCount(chord.voicingCode);
    }

    public static void notifyChanged() {
        notifyChanged(current);
    }

    public static void notifyChanged(Chord chord) {
        update(chord);
    }

    public static void refresh() {
        refreshVoicing(current);
        update(current);
    }

    /**
     * Called while the chord still holds its old spelling, before an enharmonic change.
     */
    public static void beforeChange(Chord chord) {
        update(chord);
    }

    /**
     * Respells the bass from the new tonality.
     */
    public static void afterChange(Chord chord) {
        chord.bass = (byte) spell(chord, chord.bassIndex);
        update(chord);
    }

    /**
     * Back to the default chord: a major triad on C.
     */
    public static void reset() {
        Chord chord = current;
        chord.reset();
        chord.code = 145;
        ChordCodec.normalizeFlags(145, 0, chord, true);
        setIntervals(chord.intervalCode, chord.octave, true);
    }

    /**
     * Sets the current chord from a stringed chart: encoded holds one MIDI pitch byte per
     * sounding string.
     */
    public static void load(ChartT chart, ChordBits encoded) {
        Chord chord = current;
        ChordInfo info = detected;
        info.clear();
        for (long word : new long[] { encoded.low, encoded.high }) {
            for (; word != 0; word >>>= 8) {
                int pitch = (int) (word & 0xFF);
                if (pitch != 0 && !info.contains(pitch)) {
                    info.add(pitch);
                }
            }
        }
        info.analyze();
        chord.pitches1 = encoded.low;
        chord.pitches2 = encoded.high;
        chord.chart.tab = chart.tab;
        chord.chart.fingering = chart.fingering;
        chord.chart.firstPitchFret = chart.firstPitchFret;
        chord.chart.fretUsedDistance = chart.fretUsedDistance;
        chord.code = info.code;
        chord.voicingId = 0;
        ChordCodec.normalizeFlags(info.code, 0, chord, true);
        info.resolve();
        chord.tonalityIndex = (byte) info.rootNote;
        chord.tonality = (byte) ChordNotes.chordTable[ChordNotes.rowIndex][info.rootNote];
        chord.omissionIntervalCode = chord.intervalCode;
        chord.bassIndex = (byte) info.rootStep;
        chord.bass = (byte) spell(chord, info.rootStep);
        refreshVoicing(chord);
        update(chord);
    }

    /**
     * Sounds the current chord: each interval of intervalCode above its root at its octave.
     */
    public static void playNotes(long intervalCode, int volume, boolean play) {
        Chord chord = current;
        long low = 0L;
        long high = 0L;
        if (play) {
            int base = chord.octave * 12 + chord.tonalityIndex;
            for (int i = 0; i < 34; i++) {
                if ((intervalCode & (1L << i)) != 0) {
                    int pitch = base + IntervalTable.intervals[i].semitones;
                    if (pitch < 63) {
                        low |= 1L << pitch;
                    } else if (pitch < 126) {
                        high |= 1L << (pitch - 63);
                    }
                }
            }
        }
        AudioEngine.nPress(low, high, 7, Math.min(127, volume * 10));
    }
}
