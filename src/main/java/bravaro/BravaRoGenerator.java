/*
 * Builds short runs of chords around the chord held in current and passes each one, with a
 * position and two further numbers, to BribeNorViewLite.addChord. Each build method fills the
 * reusable scratch chord in one of three ways: by transposing current, by fitting a scale interval
 * code through setChordState, or by editing bits of the chord code. It then adds scratch and
 * usually ends by adding current itself with theme 1. The settings array supplies the scale
 * interval codes; loadSettings refreshes their name ids from SharedPreferences and their interval
 * codes from the scale_name table, so it must run before building for stored choices to take
 * effect. The build methods also change fields of current, so a caller that reuses current sees
 * those changes. The second constructor instead holds font request fields that toString reports.
 */
package bravaro;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.util.Base64;

import app.chord.Chord;
import app.chord.ChordCache;
import app.chord.ChordFitter;
import app.chords.ChordNotes;
import app.composer.db.ComposerDatabase;
import app.harmony.ScaleModelCompact;
import app.music.Interval;
import app.music.IntervalTable;
import chord.ChordCodec;
import com.mivatia.pocketcomposer.widget.chordprogressionbuilder.BribeNorViewLite;

import java.util.List;
import java.util.Objects;

/**
 * Builds short chord sequences around current and hands each chord to a BribeNorViewLite
 * by position. Instances of kind 0 only hold font request fields, which the build methods never
 * use.
 */
public class BravaRoGenerator {

    /**
     * Shared generator returned by getInstance; it is public, so code elsewhere can also replace
     * it.
     */
    public static BravaRoGenerator instance;

    // 0: font request description, 1: progression generator
    public final int kind;

    /**
     * Ten scale entries. Bit 0x10 of current.code picks between indices 0 and 1, and between 8 and
     * 9 for the second chord of steps 6 to 9. Indices 2 to 7 are read at fixed positions. The
     * build methods read only intervalCode from each entry.
     */
    public ScaleModelCompact[] settings;
    /**
     * Even values 2 to 22, indexed by step in buildSubstitutions and by backingStep in
     * buildVoicedProgression; each value is itself an index into IntervalTable.intervals, so valid
     * indices into this array run 0 to 10.
     */
    public int[] steps;
    /**
     * Working chord refilled for each generated chord and passed to addChord each time; every fill
     * overwrites what the previous chord left in it.
     */
    public Chord scratch;
    /**
     * The chord every sequence is built around. The build methods read its root, bass, code and
     * voicing and overwrite its theme. buildTransition also rewrites its bass and voicing, and in
     * steps 4 to 7 its code.
     */
    public Chord current;
    /**
     * Reused holder for Interval.combine results in buildVoicedProgression; each combine
     * overwrites it just before IntervalTable.indexOf reads it.
     */
    public Interval degreeHelper;

    /**
     * Font request fields, set only by the kind 0 constructor and read only by toString.
     */
    public String providerAuthority;
    public String providerPackage;
    public String query;
    public List<List<byte[]>> certificates;
    public String identifier;

    /**
     * Progression generator: fills the ten settings with built-in values, which loadSettings can
     * later replace. It creates fresh scratch, current and degreeHelper objects so the build
     * methods can run straight away.
     */
    public BravaRoGenerator() {
        kind = 1;
        settings = new ScaleModelCompact[]{
                new ScaleModelCompact("dominantIntervalCodeMajorChords", 0, 18105617, 1169, 0),
                new ScaleModelCompact("dominantIntervalCodeOtherChords", 1, 17908997, 1169, 0),
                new ScaleModelCompact("leadingTonesIntervalsCode", 2, 17371717, 1097, 585),
                new ScaleModelCompact("subDominantMajorIntervalsCode", 3, 21258513, 2193, 0),
                new ScaleModelCompact("subDominantMinorIntervalsCode", 4, 18105425, 1161, 0),
                new ScaleModelCompact("subDominantDiminishedIntervalsCode", 5, 18093125, 1097, 0),
                new ScaleModelCompact("suspendedFourth", 6, 18105617, 1185, 0),
                new ScaleModelCompact("suspendedSecond", 7, 18105617, 1157, 0),
                new ScaleModelCompact("tritoneIntervalCodeMajorChords", 8, 18112785, 1169, 0),
                new ScaleModelCompact("tritoneIntervalCodeOtherChords", 9, 18112785, 1169, 0)
        };
        steps = new int[]{2, 4, 6, 8, 10, 12, 14, 16, 18, 20, 22};
        scratch = new Chord();
        current = new Chord();
        degreeHelper = new Interval();
    }

    /**
     * Font request description: authority, package and certificates must be non-null, while query
     * may be null. None of the chord fields are created, so calling a build method on this kind
     * throws NullPointerException.
     */
    public BravaRoGenerator(String providerAuthority, String providerPackage, String query, List<List<byte[]>> certificates) {
        kind = 0;
        Objects.requireNonNull(providerAuthority);
        this.providerAuthority = providerAuthority;
        Objects.requireNonNull(providerPackage);
        this.providerPackage = providerPackage;
        this.query = query;
        Objects.requireNonNull(certificates);
        this.certificates = certificates;
        // Dash-joined key; StringBuilder writes a null query as the text null, e.g. authority a,
        // package b and no query give a-b-null.
        identifier = new StringBuilder(providerAuthority).append("-").append(providerPackage).append("-").append(query).toString();
    }

    /**
     * Lazily creates a kind 1 generator on the first call and returns that same object afterwards,
     * so every caller shares its current and scratch chords.
     */
    public static BravaRoGenerator getInstance() {
        if (instance == null) {
            instance = new BravaRoGenerator();
        }
        return instance;
    }

    /**
     * Adds current as the backing chord at position 0, then two transpositions of it at positions
     * 1 and 2. The first moves by the semitones of IntervalTable.intervals[steps[step]], the
     * second by twice that amount folded into 0 to 11. step must be 0 to 10 to index steps. Both
     * transpositions are written into scratch, so the first is overwritten once it has been added.
     */
    public void buildSubstitutions(BribeNorViewLite direction, int step) {
        byte tonality;
        byte bass;
        byte tonalityIndex;
        byte bassIndex;
        long voicing;

        //backing chord
        current.theme = 0;
        // current gets theme 0 here and keeps it after the call, while the other build methods
        // leave it at theme 1.
        direction.addChord(current, 0, 0, 0);

        // E.g. step 3 reads IntervalTable.intervals[8]; its semitones value drives the root, bass
        // and voicing shifts below.
        int interval = IntervalTable.intervals[steps[step]].semitones;

        tonality = current.tonality;
        bass = current.bass;

        // Copying first keeps every field of current that is not set below, such as the chord
        // code, on scratch.
        scratch.copyFrom(current, false);
        //root
        tonality = (byte) ChordNotes.fingeringIndex(tonality, steps[step]);
        // The pitch class wraps with % 12, e.g. root 10 moved up 5 semitones gives 3.
        tonalityIndex = (byte) ((current.tonalityIndex + interval) % 12);
        //bass
        if (current.bassIndex != current.tonalityIndex) {
            // A distinct bass is transposed in the same way as the root; otherwise bass is set
            // equal to the new root, so a root-position chord stays in root position.
            bass = (byte) ChordNotes.fingeringIndex(bass, steps[step]);
            bassIndex = (byte) ((current.bassIndex + interval) % 12);
        } else {
            bass = tonality;
            bassIndex = tonalityIndex;
        }

        // The voicing has one bit per semitone, so shifting left by the interval raises every
        // pitch by that many semitones without wrapping.
        voicing = current.voicingCode << interval;

        // The shifted voicing is stored first and replaced below only when its lowest 12 bits are
        // empty. E.g. bits 12, 16 and 19 shifted by 3 become 15, 19 and 22, which leaves the low
        // 12 bits clear, so the voicing drops to 3, 7 and 10.
        scratch.voicingCode = voicing;
        scratch.tonalityIndex = tonalityIndex;
        scratch.tonality = tonality;
        scratch.bassIndex = bassIndex;
        scratch.bass = bass;
        // drop an empty lowest octave
        if ((voicing & 0x0FFFL) == 0)
            scratch.voicingCode = (voicing >> 12);

        // Twice the interval, folded once: interval 7 gives 14 and then 2. It is computed before
        // the first add but used only for the second chord.
        int moveInterval = interval + interval;
        if (moveInterval >= 12)
            moveInterval -= 12;
        // The first transposition is handed over here, before scratch is rewritten for the second.
        direction.addChord(scratch, 1, 0, 0);

        // second transposition, by twice the interval
        tonality = (byte) ChordNotes.fingeringIndex(tonality, steps[step]);
        tonalityIndex = (byte) ((current.tonalityIndex + moveInterval) % 12);
        if (current.bassIndex != current.tonalityIndex) {
            // A distinct bass is likewise transposed again from the value the local bass carries
            // from the first transposition.
            bass = (byte) ChordNotes.fingeringIndex(bass, steps[step]);
            bassIndex = (byte) ((current.bassIndex + moveInterval) % 12);
        } else {
            bass = tonality;
            bassIndex = tonalityIndex;
        }
        // Shifted from current's voicing, not from the first transposition, by the folded doubled
        // interval.
        voicing = current.voicingCode << moveInterval;

        scratch.voicingCode = voicing;
        scratch.tonalityIndex = tonalityIndex;
        scratch.tonality = tonality;
        scratch.bassIndex = bassIndex;
        scratch.bass = bass;
        // The same low-octave drop as for the first chord, applied to the doubled shift.
        if ((voicing & 0x0FFFL) == 0)
            scratch.voicingCode = (voicing >> 12);
        direction.addChord(scratch, 2, 0, 0);
    }

    /**
     * Most steps add one preparatory chord, built from current's root by a fixed semitone offset
     * and scale code per step, at position 0, then current with theme 1 at position 1. Steps 12,
     * 14 and 15 instead add three chords: two from scratch at positions 0 and 1, and current at 2.
     * Any step outside 0 to 15 adds only current, at position 0.
     */
    public void buildChordTrack(BribeNorViewLite direction, int step, int time) {
        // Dominant scale code: settings[0] when bit 0x10 of current.code is set, else settings[1].
        int separateCode = ((current.code & 0x10) != 0 ? settings[0] : settings[1]).intervalCode;
        switch (step) {
            case 0:
                // In every case below the degree argument is twice the semitone offset added to
                // the root, here 14 for +7; e.g. root 9 gives (9 + 7) % 12 = 4.
                setChordState(scratch, separateCode, current.tonality, 14, (current.tonalityIndex + 7) % 12, time, 0);
                scratch.theme = 2;
                direction.addChord(scratch, 0, 1, 1);
                break;
            case 1:
                setChordState(scratch, separateCode, current.tonality, 18, (current.tonalityIndex + 9) % 12, time, 0);
                scratch.theme = 2;
                direction.addChord(scratch, 0, 1, 1);
                break;
            case 2:
                setChordState(scratch, separateCode, current.tonality, 22, (current.tonalityIndex + 11) % 12, time, 0);
                scratch.theme = 2;
                direction.addChord(scratch, 0, 1, 1);
                break;
            case 3:
                setChordState(scratch, separateCode, current.tonality, 0, current.tonalityIndex, time, 0);
                scratch.theme = 2;
                direction.addChord(scratch, 0, 1, 1);
                break;
            case 4:
                setChordState(scratch, separateCode, current.tonality, 4, (current.tonalityIndex + 2) % 12, time, 0);
                scratch.theme = 2;
                direction.addChord(scratch, 0, 1, 1);
                break;
            case 5:
                setChordState(scratch, separateCode, current.tonality, 8, (current.tonalityIndex + 4) % 12, time, 0);
                scratch.theme = 2;
                direction.addChord(scratch, 0, 1, 1);
                break;
            case 6:
                // Steps 6 to 11 pass 2 as the third addChord argument, where steps 0 to 5 pass 1.
                setChordState(scratch, separateCode, current.tonality, 2, (current.tonalityIndex + 1) % 12, time, 0);
                scratch.theme = 2;
                direction.addChord(scratch, 0, 2, 1);
                break;
            case 7:
                setChordState(scratch, separateCode, current.tonality, 10, (current.tonalityIndex + 5) % 12, time, 0);
                scratch.theme = 2;
                direction.addChord(scratch, 0, 2, 1);
                break;
            case 8:
                setChordState(scratch, separateCode, current.tonality, 16, (current.tonalityIndex + 8) % 12, time, 0);
                scratch.theme = 2;
                direction.addChord(scratch, 0, 2, 1);
                break;
            case 9:
                setChordState(scratch, separateCode, current.tonality, 20, (current.tonalityIndex + 10) % 12, time, 0);
                scratch.theme = 2;
                direction.addChord(scratch, 0, 2, 1);
                break;
            case 10:
                setChordState(scratch, settings[2].intervalCode, current.tonality, 22, (current.tonalityIndex + 11) % 12, time, 0);
                scratch.theme = 2;
                direction.addChord(scratch, 0, 2, 1);
                break;
            case 11:
                // 1344 is passed as avoids to ChordFitter.fit; steps 11 and 12 use it with
                // settings[7], while steps 13 and 14 pass 320 with settings[6].
                setChordState(scratch, settings[7].intervalCode, current.tonality, 0, current.tonalityIndex, time, 1344);
                scratch.theme = 2;
                direction.addChord(scratch, 0, 2, 1);
                break;
            case 12:
                setChordState(scratch, settings[7].intervalCode, current.tonality, 0, current.tonalityIndex, time, 1344);
                scratch.theme = 6;
                // After this add, scratch is refilled for the position 1 chord without a reset, so
                // fields that setChordState does not assign carry over from the chord just added.
                direction.addChord(scratch, 0, 4, 1);

                setChordState(scratch, separateCode, current.tonality, 14, (current.tonalityIndex + 7) % 12, time, 0);
                scratch.theme = 2;
                direction.addChord(scratch, 1, 1, 1);

                // current goes last, at position 2, and the method returns so the shared add after
                // the switch does not run as well.
                current.theme = 1;
                direction.addChord(current, 2, 0, 0);
                return;
            case 13:
                setChordState(scratch, settings[6].intervalCode, current.tonality, 14, (current.tonalityIndex + 7) % 12, time, 320);
                scratch.theme = 2;
                direction.addChord(scratch, 0, 2, 1);
                break;
            case 14:
                setChordState(scratch, settings[6].intervalCode, current.tonality, 14, (current.tonalityIndex + 7) % 12, time, 320);
                scratch.theme = 6;
                direction.addChord(scratch, 0, 4, 1);

                setChordState(scratch, separateCode, current.tonality, 14, (current.tonalityIndex + 7) % 12, time, 0);
                scratch.theme = 2;
                direction.addChord(scratch, 1, 1, 1);

                current.theme = 1;
                direction.addChord(current, 2, 0, 0);
                return;
            case 15:
                // Step 15 adds a chord five semitones above the root with settings[4], then one
                // ten semitones above with the dominant code.
                setChordState(scratch, settings[4].intervalCode, current.tonality, 10, (current.tonalityIndex + 5) % 12, time, 0);
                scratch.theme = 6;
                direction.addChord(scratch, 0, 4, 1);

                // Only step 15 resets scratch between its two chords in this method.
                scratch.reset();
                setChordState(scratch, separateCode, current.tonality, 20, (current.tonalityIndex + 10) % 12, time, 0);
                scratch.theme = 2;
                direction.addChord(scratch, 1, 2, 1);

                current.theme = 1;
                direction.addChord(current, 2, 0, 0);
                return;
            default:
                current.theme = 1;
                direction.addChord(current, 0, 0, 0);
                return;
        }
        // Reached only by steps 0 to 11 and 13, which break out of the switch.
        current.theme = 1;
        direction.addChord(current, 1, 0, 0);
    }

    /**
     * Adds a two-chord approach and then current at position 2. Steps 0 to 5 add a chord two or
     * five semitones above current's root with a scale code chosen by step, then a chord seven
     * semitones up with the dominant code. Steps 6 to 9 add a chord two semitones up, then one a
     * semitone up with the settings[8] or settings[9] code. Any other step adds nothing at
     * positions 0 and 1, only current.
     */
    public void buildCadence(BribeNorViewLite direction, int step, int time) {
        int alignedMajorDominant;
        int separateCode;
        switch (step) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5: {
                // Step 4 uses this code for both chords; the other steps use it only for the chord
                // seven semitones up.
                separateCode = ((current.code & 0x10) != 0 ? settings[0] : settings[1]).intervalCode;
                if (step == 0) {
                    alignedMajorDominant = settings[4].intervalCode;
                    setChordState(scratch, alignedMajorDominant, current.tonality, 4, (current.tonalityIndex + 2) % 12, time, 0);
                } else if (step == 1) {
                    alignedMajorDominant = settings[5].intervalCode;
                    setChordState(scratch, alignedMajorDominant, current.tonality, 4, (current.tonalityIndex + 2) % 12, time, 0);
                } else if (step == 2) {
                    alignedMajorDominant = settings[5].intervalCode;
                    setChordState(scratch, alignedMajorDominant, current.tonality, 10, (current.tonalityIndex + 5) % 12, time, 0);
                } else if (step == 3) {
                    alignedMajorDominant = settings[3].intervalCode;
                    setChordState(scratch, alignedMajorDominant, current.tonality, 4, (current.tonalityIndex + 2) % 12, time, 0);
                } else if (step == 4) {
                    // alignedMajorDominant stays unassigned on this branch because separateCode is
                    // passed directly.
                    setChordState(scratch, separateCode, current.tonality, 4, (current.tonalityIndex + 2) % 12, time, 0);
                } else {
                    alignedMajorDominant = settings[3].intervalCode;
                    setChordState(scratch, alignedMajorDominant, current.tonality, 10, (current.tonalityIndex + 5) % 12, time, 0);
                }
                scratch.theme = 6;
                // Position 0 gets 4 and 1 as the last two arguments; the following chord at
                // position 1 gets 1 and 1.
                direction.addChord(scratch, 0, 4, 1);

                scratch.reset();
                setChordState(scratch, separateCode, current.tonality, 14, (current.tonalityIndex + 7) % 12, time, 0);
                scratch.theme = 2;
                direction.addChord(scratch, 1, 1, 1);
                break;
            }
            case 6:
            case 7:
            case 8:
            case 9: {
                int str = current.code;
                // The second chord's code comes from settings[8] when bit 0x10 of current.code is
                // set, else from settings[9].
                separateCode = ((str & 0x10) != 0 ? settings[8] : settings[9]).intervalCode;
                // Step 6 takes settings[4], 7 settings[5] and 8 settings[3]; step 9 falls back to
                // the same bit test between settings[0] and settings[1].
                alignedMajorDominant = (step == 6 ? settings[4]
                        : step == 7 ? settings[5]
                        : step == 8 ? settings[3] : (str & 0x10) != 0 ? settings[0] : settings[1]).intervalCode;
                setChordState(scratch, alignedMajorDominant, current.tonality, 4, (current.tonalityIndex + 2) % 12, time, 0);
                scratch.theme = 6;
                direction.addChord(scratch, 0, 4, 1);

                scratch.reset();
                // Degree 2 with root + 1 places the second chord one semitone above current's
                // root, e.g. root 11 gives 0.
                setChordState(scratch, separateCode, current.tonality, 2, (current.tonalityIndex + 1) % 12, time, 0);
                scratch.theme = 2;
                direction.addChord(scratch, 1, 2, 1);
                break;
            }
            default:
                break;
        }
        // Runs for every step, including those outside 0 to 9.
        current.theme = 1;
        direction.addChord(current, 2, 0, 0);
    }

    /**
     * Builds a sequence from current in one of four families, each reached by a pair of steps.
     * Steps 0 and 1 keep the chord and walk a bass note down by semitones; steps 2 and 3 drop bit
     * 7, 8 or 6 of the code and add higher bits in turn. Steps 4 and 5 move the highest of bits 9
     * to 11 downward, and steps 6 and 7 move it upward. Every family first puts current in root
     * position and adds it at position 0; steps outside 0 to 7 return without adding anything.
     */
    public void buildTransition(BribeNorViewLite direction, int step) {
        switch (step) {
            case 0:
            case 1: {
                int r;
                int s;

                // Root position: bass is set to the root and voicingId to -2 before current is
                // added, and these changes stay on current after the call.
                current.theme = 1;
                current.bass = current.tonality;
                current.bassIndex = current.tonalityIndex;
                current.voicingId = -2;
                // The chord name is regenerated from current's symbol fields after its flags are
                // normalized with flag argument 0.
                ChordCodec.normalizeFlags(current.code, 0, current, false);
                ChordCodec.writeChordName(current.symbol, current.symbolCode, true);

                // low roots are raised by an octave
                int octave;
                // Roots 0 to 2 are voiced 12 bits higher, e.g. root 1 shifts the code by 13 bits
                // in total and root 5 by only 5.
                if (current.tonalityIndex < 3)
                    octave = 12;
                else
                    octave = 0;
                current.voicingCode = (long) current.code << current.tonalityIndex << octave;
                direction.addChord(current, 0, 0, 0);

                scratch.copyFrom(current, false);
                scratch.theme = 6;
                // Toggles bit 0 of the chord code for every bass-walk chord; the voicings below
                // are built from this toggled code.
                scratch.code ^= 1;

                // bass walks down one semitone per chord
                r = current.tonalityIndex - 1;
                // A bass below pitch class 0 wraps to 11 and goes in the lowest octave (s = 0),
                // below the chord; otherwise it shares the chord's octave. E.g. for root 1, root -
                // 1 gives bass 0 at bit 12, and root - 2 gives 11 at bit 11.
                if (r < 0) {
                    r += 12;
                    s = 0;
                } else
                    s = octave;
                // Only the first bass-walk chord sets voicingId; the later ones keep this 0.
                scratch.voicingId = 0;
                scratch.bassIndex = (byte) r;
                // The bass note is looked up in ChordNotes.chordTable at row ChordNotes.rowIndex,
                // indexed by the new bass pitch class.
                scratch.bass = (byte) ChordNotes.chordTable[ChordNotes.rowIndex][scratch.bassIndex];
                // The voicing is one bass bit plus the chord code shifted to the root and octave;
                // the pitch count is taken from that combined code.
                scratch.voicingPitchesCount = (byte) ChordCache.pitchCount(scratch.voicingCode = (1L << scratch.bassIndex << s) | ((long) scratch.code << scratch.tonalityIndex << octave));
                direction.addChord(scratch, 1, 0, 0);

                r = current.tonalityIndex - 2;
                if (r < 0) {
                    r += 12;
                    s = 0;
                } else
                    s = octave;
                scratch.bassIndex = (byte) r;
                scratch.bass = (byte) ChordNotes.chordTable[ChordNotes.rowIndex][scratch.bassIndex];
                scratch.voicingPitchesCount = (byte) ChordCache.pitchCount(scratch.voicingCode = (1L << scratch.bassIndex << s) | ((long) scratch.code << scratch.tonalityIndex << octave));
                direction.addChord(scratch, 2, 0, 0);

                // Step 0 continues the walk with root - 3 and root - 4 at positions 3 and 4; step
                // 1 instead repeats root - 1 at position 3.
                if (step == 0) {
                    r = current.tonalityIndex - 3;
                    if (r < 0) {
                        r += 12;
                        s = 0;
                    } else
                        s = octave;
                    scratch.bassIndex = (byte) r;
                    scratch.bass = (byte) ChordNotes.chordTable[ChordNotes.rowIndex][scratch.bassIndex];
                    scratch.voicingPitchesCount = (byte) ChordCache.pitchCount(scratch.voicingCode = (1L << scratch.bassIndex << s) | ((long) scratch.code << scratch.tonalityIndex << octave));
                    direction.addChord(scratch, 3, 0, 0);

                    r = current.tonalityIndex - 4;
                    if (r < 0) {
                        r += 12;
                        s = 0;
                    } else
                        s = octave;
                    scratch.bassIndex = (byte) r;
                    scratch.bass = (byte) ChordNotes.chordTable[ChordNotes.rowIndex][scratch.bassIndex];
                    scratch.voicingPitchesCount = (byte) ChordCache.pitchCount(scratch.voicingCode = (1L << scratch.bassIndex << s) | ((long) scratch.code << scratch.tonalityIndex << octave));
                    direction.addChord(scratch, 4, 0, 0);
                } else {
                    r = current.tonalityIndex - 1;
                    if (r < 0) {
                        r += 12;
                        s = 0;
                    } else
                        s = octave;
                    scratch.bassIndex = (byte) r;
                    scratch.bass = (byte) ChordNotes.chordTable[ChordNotes.rowIndex][scratch.bassIndex];
                    scratch.voicingPitchesCount = (byte) ChordCache.pitchCount(scratch.voicingCode = (1L << scratch.bassIndex << s) | ((long) scratch.code << scratch.tonalityIndex << octave));
                    direction.addChord(scratch, 3, 0, 0);
                }
                // Returns directly, skipping the shared tail after the switch that steps 2 to 7
                // use.
                return;
            }
            case 2:
            case 3: {
                current.theme = 1;
                current.bass = current.tonality;
                current.bassIndex = current.tonalityIndex;
                current.voicingId = -2;

                // Only the local copy and scratch are edited below; current.code keeps its value
                // in steps 2 and 3.
                int fullCode = current.code;
                int code;
                // Bit 7 is checked first, then 8, then 6, so with bits 7 and 8 both set only bit 7
                // is removed. The default of 7 also applies when none of them is set; then nothing
                // is removed and the new bits start at 8.
                int removedBit = 7;
                // remove the seventh (or the sixth) before adding extensions
                if ((fullCode & 0x80) != 0) {
                    code = fullCode ^ 0x80;
                } else if ((fullCode & 0x100) != 0) {
                    removedBit = 8;
                    code = fullCode ^ 0x100;
                } else if ((fullCode & 0x40) != 0) {
                    code = fullCode ^ 0x40;
                    removedBit = 6;
                } else {
                    code = fullCode;
                }
                // current's voicing is its unchanged full code shifted to its root; unlike steps 0
                // and 1, no octave lift applies.
                current.voicingPitchesCount = (byte) ChordCache.pitchCount(current.voicingCode = (long) fullCode << current.tonalityIndex);
                direction.addChord(current, 0, 0, 0);

                scratch.copyFrom(current, false);
                scratch.theme = 6;
                // Adds the bit just above the removed one. E.g. removing bit 7 gives bit 8 here
                // and bit 9 at position 2; step 2 then adds bit 10 at position 3, while step 3
                // repeats this position 1 code.
                int firstCode = 1 << (removedBit + 1) | code;
                scratch.code = firstCode;
                // The same flag argument 33554432 is used for every normalization in steps 2 to 7,
                // while steps 0 and 1 and setChordState pass 0.
                ChordCodec.normalizeFlags(firstCode, 33554432, scratch, false);
                ChordCodec.writeChordName(scratch.symbol, scratch.symbolCode, true);
                scratch.voicingPitchesCount = (byte) ChordCache.pitchCount(scratch.voicingCode = (long) scratch.code << scratch.tonalityIndex);
                direction.addChord(scratch, 1, 0, 0);

                scratch.code = 1 << (removedBit + 2) | code;
                ChordCodec.normalizeFlags(scratch.code, 33554432, scratch, false);
                ChordCodec.writeChordName(scratch.symbol, scratch.symbolCode, true);
                scratch.voicingPitchesCount = (byte) ChordCache.pitchCount(scratch.voicingCode = (long) scratch.code << scratch.tonalityIndex);
                direction.addChord(scratch, 2, 0, 0);

                // Only the code is chosen here; the name, voicing and position 3 add come from the
                // shared tail after the switch.
                if (step != 2) {
                    scratch.code = firstCode;
                } else {
                    scratch.code = 1 << (removedBit + 3) | code;
                }
                ChordCodec.normalizeFlags(scratch.code, 33554432, scratch, false);
                break;
            }
            case 4:
            case 5: {
                int code = current.code;
                // Picks the highest of bits 11, 10 and 9 that is set, clears it from code and
                // starts the walk there; with none of them set, the walk starts at bit 11.
                int bit = 9;
                if ((code & 0x800) != 0) {
                    code ^= 0x800;
                    bit = 11;
                } else if ((code & 0x400) != 0) {
                    code ^= 0x400;
                    bit = 10;
                } else if ((code & 0x200) != 0) {
                    code ^= 0x200;
                } else {
                    bit = 11;
                }
                current.theme = 1;
                current.bass = current.tonality;
                current.bassIndex = current.tonalityIndex;
                current.voicingId = -2;

                // the extension bit moves one step down per chord
                int bit0 = 1 << bit;
                int bitDown1 = 1 << (bit - 1);
                // current.code itself is replaced and stays changed after the call: the start bit
                // is set and its two neighbours cleared. E.g. start bit 10 gives bit 10 set with
                // 11 and 9 cleared. Each later chord sets the next lower bit and clears that bit's
                // neighbours, so positions 1 and 2 get bits 9 and 8.
                current.code = ~(1 << (bit + 1) | bitDown1) & (code | bit0);
                ChordCodec.normalizeFlags(current.code, 33554432, current, false);
                ChordCodec.writeChordName(current.symbol, current.symbolCode, true);
                current.voicingPitchesCount = (byte) ChordCache.pitchCount(current.voicingCode = (long) current.code << current.tonalityIndex);
                direction.addChord(current, 0, 0, 0);

                scratch.copyFrom(current, false);
                scratch.theme = 6;
                int bitDown2 = 1 << (bit - 2);
                int secondCode = ~(bit0 | bitDown2) & (code | bitDown1);
                scratch.code = secondCode;
                ChordCodec.normalizeFlags(secondCode, 33554432, scratch, false);
                ChordCodec.writeChordName(scratch.symbol, scratch.symbolCode, true);
                scratch.voicingPitchesCount = (byte) ChordCache.pitchCount(scratch.voicingCode = (long) scratch.code << scratch.tonalityIndex);
                direction.addChord(scratch, 1, 0, 0);

                int bitDown3 = 1 << (bit - 3);
                scratch.code = ~(bitDown1 | bitDown3) & (code | bitDown2);
                ChordCodec.normalizeFlags(scratch.code, 33554432, scratch, false);
                ChordCodec.writeChordName(scratch.symbol, scratch.symbolCode, true);
                scratch.voicingPitchesCount = (byte) ChordCache.pitchCount(scratch.voicingCode = (long) scratch.code << scratch.tonalityIndex);
                direction.addChord(scratch, 2, 0, 0);

                // Step 4 adds a fourth step down (bit 7 for start 10, clearing 6 and 8); step 5
                // returns to the position 1 code.
                if (step == 4) {
                    scratch.code = ~(1 << (bit - 4) | bitDown2) & (bitDown3 | code);
                } else {
                    scratch.code = secondCode;
                }
                ChordCodec.normalizeFlags(scratch.code, 33554432, scratch, false);
                break;
            }
            case 6:
            case 7: {
                current.theme = 1;
                current.bass = current.tonality;
                current.bassIndex = current.tonalityIndex;
                current.voicingId = -2;

                int code = current.code;
                int bit = 9;
                // Same search as in steps 4 and 5, except that with none of bits 11, 10 and 9 set
                // the walk starts at bit 9.
                if ((code & 0x800) != 0) {
                    code ^= 0x800;
                    bit = 11;
                } else if ((code & 0x400) != 0) {
                    code ^= 0x400;
                    bit = 10;
                } else if ((code & 0x200) != 0) {
                    code ^= 0x200;
                }

                // the extension bit moves one step up per chord
                int bit0 = 1 << bit;
                int bitUp1 = 1 << (bit + 1);
                // Mirror of steps 4 and 5, again rewriting current.code. E.g. start bit 9 gives
                // bits 9, 10 and 11 at positions 0 to 2. Step 6 then adds bit 12 at position 3,
                // clearing 11 and 13, while step 7 repeats bit 10.
                current.code = (code | bit0) & ~(1 << (bit - 1) | bitUp1);
                ChordCodec.normalizeFlags(current.code, 33554432, current, false);
                ChordCodec.writeChordName(current.symbol, current.symbolCode, true);
                current.voicingPitchesCount = (byte) ChordCache.pitchCount(current.voicingCode = (long) current.code << current.tonalityIndex);
                direction.addChord(current, 0, 0, 0);

                scratch.copyFrom(current, false);
                scratch.theme = 6;
                int bitUp2 = 1 << (bit + 2);
                int secondCode = ~(bit0 | bitUp2) & (code | bitUp1);
                scratch.code = secondCode;
                ChordCodec.normalizeFlags(secondCode, 33554432, scratch, false);
                ChordCodec.writeChordName(scratch.symbol, scratch.symbolCode, true);
                scratch.voicingPitchesCount = (byte) ChordCache.pitchCount(scratch.voicingCode = (long) scratch.code << scratch.tonalityIndex);
                direction.addChord(scratch, 1, 0, 0);

                int bitUp3 = 1 << (bit + 3);
                scratch.code = ~(bitUp1 | bitUp3) & (code | bitUp2);
                ChordCodec.normalizeFlags(scratch.code, 33554432, scratch, false);
                ChordCodec.writeChordName(scratch.symbol, scratch.symbolCode, true);
                scratch.voicingPitchesCount = (byte) ChordCache.pitchCount(scratch.voicingCode = (long) scratch.code << scratch.tonalityIndex);
                direction.addChord(scratch, 2, 0, 0);

                if (step == 6) {
                    scratch.code = ~(1 << (bit + 4) | bitUp2) & (bitUp3 | code);
                } else {
                    scratch.code = secondCode;
                }
                ChordCodec.normalizeFlags(scratch.code, 33554432, scratch, false);
                break;
            }
            default:
                // Steps outside 0 to 7 add nothing, not even current, and leave current unchanged.
                return;
        }

        // Shared tail for steps 2 to 7: names and voices the fourth chord whose code each case
        // left in scratch, then adds it at position 3.
        ChordCodec.writeChordName(scratch.symbol, scratch.symbolCode, true);
        scratch.voicingPitchesCount = (byte) ChordCache.pitchCount(scratch.voicingCode = (long) scratch.code << scratch.tonalityIndex);
        direction.addChord(scratch, 3, 0, 0);
    }

    /**
     * Adds one approach chord from scratch at position 0, then current with theme 1 at position 1.
     * Step 0 uses settings[3] five semitones above the root; steps 1 and 2 go two semitones up
     * with settings[4] or settings[5]. Step 3 goes eleven semitones up with settings[2]. Every
     * other step, negatives included, uses settings[6] on the root itself with avoids 320.
     */
    public void buildPassingChord(BribeNorViewLite direction, int step, int time) {
        int span = 4;
        if (step == 1) {
            setChordState(scratch, settings[4].intervalCode, current.tonality, 4, (current.tonalityIndex + 2) % 12, time, 0);
        } else if (step == 2) {
            setChordState(scratch, settings[5].intervalCode, current.tonality, 4, (current.tonalityIndex + 2) % 12, time, 0);
        } else if (step == 0) {
            setChordState(scratch, settings[3].intervalCode, current.tonality, 10, (current.tonalityIndex + 5) % 12, time, 0);
            span = 3;
        } else if (step == 3) {
            setChordState(scratch, settings[2].intervalCode, current.tonality, 22, (current.tonalityIndex + 11) % 12, time, 0);
        } else {
            setChordState(scratch, settings[6].intervalCode, current.tonality, 0, current.tonalityIndex, time, 320);
        }
        scratch.theme = 6;
        // span is 4 for every step except 0, which passes 3 as the third addChord argument.
        direction.addChord(scratch, 0, span, 1);

        current.theme = 1;
        direction.addChord(current, 1, 0, 0);
    }

    /**
     * Adds five chords: a first pair at positions 0 and 1 transposed by the interval
     * steps[backingStep], and at positions 2 and 3 the same chords buildCadence adds at 0 and 1.
     * current then follows with theme 1 at position 4. Steps outside 0 to 9 skip both pairs and
     * add only current. For steps 0 to 9, backingStep must be 0 to 10.
     */
    public void buildVoicedProgression(BribeNorViewLite direction, int step, int time, int backingStep) {
        // first pair, transposed by the interval of the backing step
        switch (step) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5: {
                // Same dominant code choice as in buildCadence, by bit 0x10 of current.code.
                int separateCode = ((current.code & 0x10) != 0 ? settings[0] : settings[1]).intervalCode;
                int alignedMajorDominant;
                int degree;
                int root;
                if (step == 0) {
                    alignedMajorDominant = settings[4].intervalCode;
                    // The degree comes from combining the base interval at index 4 with the
                    // backing interval and looking the result up again in IntervalTable. The root
                    // adds the backing interval's semitones, e.g. root 0, +2 and 7 backing
                    // semitones give 9.
                    Interval.combine(degreeHelper, IntervalTable.intervals[4], IntervalTable.intervals[steps[backingStep]]);
                    degree = IntervalTable.indexOf(degreeHelper);
                    root = (current.tonalityIndex + 2 + IntervalTable.intervals[steps[backingStep]].semitones) % 12;
                } else if (step == 1) {
                    alignedMajorDominant = settings[5].intervalCode;
                    Interval.combine(degreeHelper, IntervalTable.intervals[4], IntervalTable.intervals[steps[backingStep]]);
                    degree = IntervalTable.indexOf(degreeHelper);
                    root = (current.tonalityIndex + 2 + IntervalTable.intervals[steps[backingStep]].semitones) % 12;
                } else if (step == 2) {
                    alignedMajorDominant = settings[5].intervalCode;
                    Interval.combine(degreeHelper, IntervalTable.intervals[10], IntervalTable.intervals[steps[backingStep]]);
                    degree = IntervalTable.indexOf(degreeHelper);
                    root = (current.tonalityIndex + 5 + IntervalTable.intervals[steps[backingStep]].semitones) % 12;
                } else if (step == 3) {
                    alignedMajorDominant = settings[3].intervalCode;
                    Interval.combine(degreeHelper, IntervalTable.intervals[4], IntervalTable.intervals[steps[backingStep]]);
                    degree = IntervalTable.indexOf(degreeHelper);
                    root = (current.tonalityIndex + 2 + IntervalTable.intervals[steps[backingStep]].semitones) % 12;
                } else if (step == 4) {
                    // Step 4 leaves its first chord untransposed, but its dominant below is still
                    // transposed by backingStep.
                    alignedMajorDominant = separateCode;
                    degree = 4;
                    root = (current.tonalityIndex + 2) % 12;
                } else {
                    alignedMajorDominant = settings[3].intervalCode;
                    Interval.combine(degreeHelper, IntervalTable.intervals[10], IntervalTable.intervals[steps[backingStep]]);
                    degree = IntervalTable.indexOf(degreeHelper);
                    root = (current.tonalityIndex + 5 + IntervalTable.intervals[steps[backingStep]].semitones) % 12;
                }
                setChordState(scratch, alignedMajorDominant, current.tonality, degree, root, time, 0);
                scratch.theme = 6;
                direction.addChord(scratch, 0, 4, 1);

                // Dominant of the transposed pair: base index 14 combined with the backing
                // interval, rooted seven semitones plus the backing semitones above current's
                // root.
                Interval.combine(degreeHelper, IntervalTable.intervals[14], IntervalTable.intervals[steps[backingStep]]);
                int dominantDegree = IntervalTable.indexOf(degreeHelper);
                scratch.reset();
                setChordState(scratch, separateCode, current.tonality, dominantDegree, (current.tonalityIndex + 7 + IntervalTable.intervals[steps[backingStep]].semitones) % 12, time, 0);
                scratch.theme = 2;
                // Passes 0 and 0 as the last two addChord arguments, where the matching chord of
                // the second pair passes 1 and 1.
                direction.addChord(scratch, 1, 0, 0);
                break;
            }
            case 6:
            case 7:
            case 8:
            case 9: {
                int str = current.code;
                int separateCode = ((str & 0x10) != 0 ? settings[8] : settings[9]).intervalCode;
                int alignedMajorDominant = (step == 6 ? settings[4]
                        : step == 7 ? settings[5]
                        : step == 8 ? settings[3] : (str & 0x10) != 0 ? settings[0] : settings[1]).intervalCode;
                // Both chords of this pair are transposed by the backing interval: the first from
                // base index 4 at root + 2, the second from base index 2 at root + 1.
                Interval.combine(degreeHelper, IntervalTable.intervals[4], IntervalTable.intervals[steps[backingStep]]);
                int degree = IntervalTable.indexOf(degreeHelper);
                setChordState(scratch, alignedMajorDominant, current.tonality, degree, (current.tonalityIndex + 2 + IntervalTable.intervals[steps[backingStep]].semitones) % 12, time, 0);
                scratch.theme = 6;
                direction.addChord(scratch, 0, 4, 1);

                scratch.reset();
                Interval.combine(degreeHelper, IntervalTable.intervals[2], IntervalTable.intervals[steps[backingStep]]);
                int tritoneDegree = IntervalTable.indexOf(degreeHelper);
                setChordState(scratch, separateCode, current.tonality, tritoneDegree, (current.tonalityIndex + 1 + IntervalTable.intervals[steps[backingStep]].semitones) % 12, time, 0);
                scratch.theme = 2;
                direction.addChord(scratch, 1, 0, 0);
                break;
            }
            default:
                break;
        }

        // second pair, untransposed
        switch (step) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5: {
                int separateCode = ((current.code & 0x10) != 0 ? settings[0] : settings[1]).intervalCode;
                int alignedMajorDominant;
                if (step == 0) {
                    alignedMajorDominant = settings[4].intervalCode;
                    setChordState(scratch, alignedMajorDominant, current.tonality, 4, (current.tonalityIndex + 2) % 12, time, 0);
                } else if (step == 1) {
                    alignedMajorDominant = settings[5].intervalCode;
                    setChordState(scratch, alignedMajorDominant, current.tonality, 4, (current.tonalityIndex + 2) % 12, time, 0);
                } else if (step == 2) {
                    alignedMajorDominant = settings[5].intervalCode;
                    setChordState(scratch, alignedMajorDominant, current.tonality, 10, (current.tonalityIndex + 5) % 12, time, 0);
                } else if (step == 3) {
                    alignedMajorDominant = settings[3].intervalCode;
                    setChordState(scratch, alignedMajorDominant, current.tonality, 4, (current.tonalityIndex + 2) % 12, time, 0);
                } else if (step == 4) {
                    setChordState(scratch, separateCode, current.tonality, 4, (current.tonalityIndex + 2) % 12, time, 0);
                } else {
                    alignedMajorDominant = settings[3].intervalCode;
                    setChordState(scratch, alignedMajorDominant, current.tonality, 10, (current.tonalityIndex + 5) % 12, time, 0);
                }
                scratch.theme = 6;
                direction.addChord(scratch, 2, 4, 1);

                scratch.reset();
                setChordState(scratch, separateCode, current.tonality, 14, (current.tonalityIndex + 7) % 12, time, 0);
                scratch.theme = 2;
                direction.addChord(scratch, 3, 1, 1);
                break;
            }
            case 6:
            case 7:
            case 8:
            case 9: {
                int str = current.code;
                int separateCode = ((str & 0x10) != 0 ? settings[8] : settings[9]).intervalCode;
                int alignedMajorDominant = (step == 6 ? settings[4]
                        : step == 7 ? settings[5]
                        : step == 8 ? settings[3] : (str & 0x10) != 0 ? settings[0] : settings[1]).intervalCode;
                setChordState(scratch, alignedMajorDominant, current.tonality, 4, (current.tonalityIndex + 2) % 12, time, 0);
                scratch.theme = 6;
                direction.addChord(scratch, 2, 4, 1);

                scratch.reset();
                setChordState(scratch, separateCode, current.tonality, 2, (current.tonalityIndex + 1) % 12, time, 0);
                scratch.theme = 2;
                direction.addChord(scratch, 3, 2, 1);
                break;
            }
            default:
                break;
        }

        // Every step, including those outside 0 to 9, ends with current at position 4.
        current.theme = 1;
        direction.addChord(current, 4, 0, 0);
    }

    /**
     * kind 0 lists authority, package, query and each certificate set, every byte array written as
     * Base64 with flag 0 (Base64.DEFAULT, which emits line terminators); kind 1 falls back to
     * Object.toString.
     */
    @Override
    public String toString() {
        switch (kind) {
            case 0: {
                StringBuilder builder = new StringBuilder();
                builder.append("FontRequest {mProviderAuthority: " + providerAuthority + ", mProviderPackage: "
                        + providerPackage + ", mQuery: " + query + ", mCertificates:");
                for (int i = 0; i < certificates.size(); i++) {
                    builder.append(" [");
                    List<byte[]> set = certificates.get(i);
                    for (int j = 0; j < set.size(); j++) {
                        builder.append(" \"");
                        builder.append(Base64.encodeToString(set.get(j), 0));
                        builder.append("\"");
                    }
                    builder.append(" ]");
                }
                // The closing brace is appended before a fixed suffix, so the text ends with
                // }mCertificatesArray: 0.
                return builder.append("}").append("mCertificatesArray: 0").toString();
            }
            default:
                return super.toString();
        }
    }

    /**
     * Places generation on the given degree and root pitch class and records intervalCode. It then
     * asks ChordFitter to fit a chord from that code at time with avoids; only a successful fit
     * rewrites the flags, name and full voicing. The pitch counts are refreshed either way, from
     * whatever generation.intervalCode holds after the fit call.
     */
    public void setChordState(Chord generation, int intervalCode, int tonality, int degree, int tonalityIndex, int time, int avoids) {
        // Root and bass receive identical values, so every chord filled here starts in root
        // position.
        generation.tonality = generation.bass = (byte) ChordNotes.fingeringIndex(tonality, degree);
        generation.tonalityIndex = generation.bassIndex = (byte) tonalityIndex;

        generation.scaleIntervalCode = intervalCode;

        // When fit returns false, the fields set inside this block keep what generation held
        // before, e.g. the voicing of the previous chord built in scratch. On success, the voicing
        // is the code shifted to the root, so root 5 moves each code bit up 5 semitones.
        if (ChordFitter.getInstance().fit(intervalCode, generation, time, avoids)) {
            ChordCodec.normalizeFlags(generation.code, 0, generation, false);
            //symbol
            ChordCodec.writeChordName(generation.symbol, generation.symbolCode, true);

            // full voicing
            generation.voicingCode = ((long) generation.code << generation.tonalityIndex);
        }

        // The omission code and both counts are copied from the same source, so intervalCount and
        // voicingPitchesCount always match.
        generation.omissionIntervalCode = generation.intervalCode;
        generation.intervalCount = generation.voicingPitchesCount = (byte) ChordCache.pitchCount(generation.omissionIntervalCode);
    }

    /**
     * Reads each setting's name id from preferences under its tag, with a built-in default id per
     * index, then looks up each id's interval_code in scale_name. ComposerDatabase.instance must
     * exist; the writable database is opened on first use and kept on that instance.
     */
    public void loadSettings(SharedPreferences preferences) {
        settings[0].nameId = preferences.getInt(settings[0].tag, 9);
        settings[1].nameId = preferences.getInt(settings[1].tag, 47);
        settings[2].nameId = preferences.getInt(settings[2].tag, 29);
        settings[3].nameId = preferences.getInt(settings[3].tag, 66);
        settings[4].nameId = preferences.getInt(settings[4].tag, 15);
        settings[5].nameId = preferences.getInt(settings[5].tag, 1262);
        settings[6].nameId = preferences.getInt(settings[6].tag, 9);
        settings[7].nameId = preferences.getInt(settings[7].tag, 9);
        settings[8].nameId = preferences.getInt(settings[8].tag, 1439);
        settings[9].nameId = preferences.getInt(settings[9].tag, 1439);
        // Each restored scale also brings back its interval code, which the build methods read.
        ComposerDatabase db = ComposerDatabase.instance;
        if (db.database == null)
            db.database = db.getWritableDatabase();
        // One query per setting. If no row matches, intervalCode keeps its previous value; if
        // several match, the first row is used. The cursor is closed after each lookup.
        for (ScaleModelCompact scale : settings) {
            Cursor cursor = db.database.rawQuery("SELECT interval_code FROM scale_name WHERE id = ?",
                    new String[]{String.valueOf(scale.nameId)});
            if (cursor.moveToFirst())
                scale.intervalCode = cursor.getInt(0);
            cursor.close();
        }
    }

}
