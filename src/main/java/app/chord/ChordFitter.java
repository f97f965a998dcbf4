package app.chord;

import com.mivatia.pocketcomposer.activity.main.scale.ChordSlotList;

import app.chords.ChordNotes;
import app.cyrorio.ChildListList;
import app.harmony.HarmonyChord;
import app.harmony.HarmonyGroup;
import app.music.Interval;
import app.music.IntervalTable;
import app.ui.ViewUtils;
import chord.ChordCodec;
import data.scale.ScaleTables;

/**
 * Fits chords into scales. A chord fits a scale when its notes are notes of the scale: over a
 * degree, the chord stacks the scale's third, fifth, seventh, ninth, eleventh and thirteenth.
 * Scale and chord intervals are IntervalTable indices; a chord code is the chord's pitch mask
 * relative to its root, with the ninth, eleventh and thirteenth one octave up.
 */
public final class ChordFitter {

    private static ChordFitter instance;

    /**
     * The stacked notes found by fit(int): third, fifth, seventh, ninth, eleventh, thirteenth,
     * each an IntervalTable index or -1.
     */
    public final int[] noteIndices = new int[6];

    /** Scratch: the root and the pitches of the first two stacked notes. */
    public final int[] offsets = new int[3];

    public final ChordBuilder.NegativeChord negativeChord = new ChordBuilder.NegativeChord();

    /**
     * Candidates of each stacked note, the plain interval first: indices with IntervalTable
     * degree 2, 4, 6, 1, 3 and 5.
     */
    private static final int[][] CANDIDATES = {
        { 8, 6, 11, 5 },
        { 14, 12, 17 },
        { 20, 22, 19, 23 },
        { 4, 2, 7, 1, 26, 25, 27 },
        { 10, 13, 9, 29, 30, 28 },
        { 18, 16, 15, 21, 32, 31, 33 }
    };

    public static ChordFitter getInstance() {
        if (instance == null) {
            instance = new ChordFitter();
        }
        return instance;
    }

    /**
     * Fills noteIndices with the notes of intervalCode that stack in thirds over its root.
     */
    public void fit(int intervalCode) {
        fitNotes(intervalCode & 0xFFFFFFFFL);
    }

    private void fitNotes(long intervalCode) {
        for (int slot = 0; slot < 6; slot++) {
            noteIndices[slot] = -1;
            for (int index : CANDIDATES[slot]) {
                if ((intervalCode & (1L << index)) != 0) {
                    noteIndices[slot] = index;
                    break;
                }
            }
        }
    }

    /**
     * Pitch of a stacked note over the root; the upper three lie an octave higher.
     */
    private int pitchOf(int slot) {
        int semitones = IntervalTable.intervals[noteIndices[slot]].semitones % 12;
        return slot > 2 ? semitones + 12 : semitones;
    }

    /**
     * Writes into out.code the chord that the scale gives over out's root: its third (or, when
     * the third is missing, its fourth or second) and its fifth, plus its seventh when mode is 1
     * (a seventh chord) or 3 (an extended chord, which adds the ninth too); mode 2 is the triad.
     * Intervals in avoids are left out of the scale first. Returns false when the scale has no
     * fifth or nothing in place of the third.
     */
    public boolean fit(int scaleIntervalCode, Chord out, int mode, int avoids) {
        long scale = (scaleIntervalCode & ~avoids) & 0xFFFFFFFFL;
        fitNotes(scale);
        int third = noteIndices[0];
        if (third == -1) {
            third = (scale & (1L << 10)) != 0 ? 10 : (scale & (1L << 4)) != 0 ? 4 : -1;
        }
        if (third == -1 || noteIndices[1] == -1) {
            return false;
        }
        int code = 1 | 1 << IntervalTable.intervals[third].semitones | 1 << pitchOf(1);
        if ((mode == 1 || mode == 3) && noteIndices[2] != -1) {
            code |= 1 << pitchOf(2);
        }
        if (mode == 3 && noteIndices[3] != -1) {
            code |= 1 << pitchOf(3);
        }
        out.code = code;
        return true;
    }

    /**
     * Fills out with the chord of each scale degree: size 1 gives triads, 2 to 5 add the seventh,
     * ninth, eleventh and thirteenth. diagram is the scratch chord used to name them.
     */
    public void fit(Chord diagram, int step, int scaleCode, int intervalCode, ChordSlotList out, int size) {
        out.items.size = 0;
        for (int i = 0; i < 12; i++) {
            if ((scaleCode & (1 << i)) == 0) {
                continue;
            }
            int degreeCode = ViewUtils.combineFlags(ScaleTables.rotate(scaleCode, i, 0));
            int root = (step + i) % 12;
            int spelled = ChordNotes.chordTable[ChordNotes.rowIndex][root];
            for (int j = 0; j < 24; j++) {
                if ((intervalCode & (1 << j)) != 0 && IntervalTable.intervals[j].semitones == i) {
                    spelled = ChordNotes.fingeringIndex(ChordNotes.chordTable[ChordNotes.rowIndex][step], j);
                    // The degree stacks the scale's own notes, counted from this one, not the
                    // pitch classes (C harmonic minor gives B D F, not B Eb G).
                    degreeCode = degreeIntervals(intervalCode, j);
                    break;
                }
            }
            fitNotes(degreeCode & 0xFFFFFFFFL);
            if (noteIndices[0] == -1 || noteIndices[1] == -1) {
                continue;
            }
            int code = 1;
            for (int slot = 0; slot < size + 1 && slot < 6; slot++) {
                if (noteIndices[slot] != -1) {
                    code |= 1 << pitchOf(slot);
                }
            }
            diagram.tonalityIndex = diagram.bassIndex = (byte) root;
            diagram.tonality = diagram.bass = (byte) spelled;
            diagram.omission.reset();
            ChordCodec.normalizeFlags(code, 0, diagram, true);
            ChordCodec.writeChordName(diagram.symbol, diagram.symbolCode, true);
            ChordSlotList.ChordSlot slot = (ChordSlotList.ChordSlot) out.items.peekNext();
            if (slot == null) {
                slot = new ChordSlotList.ChordSlot();
            }
            slot.notes = root;
            slot.chordType = code;
            slot.root = degreeCode;
            Chord.writeSymbol(diagram, slot.text);
            out.items.add(slot);
        }
    }

    /**
     * The intervals from the scale interval at rootIndex to each interval of intervalCode, with
     * the octave bit as ViewUtils.combineFlags sets it. Example: in harmonic minor (1 2 b3 4 5 b6
     * 7), from 7 they are 1 b2 b3 b4 b5 b6 bb7.
     */
    private static int degreeIntervals(int intervalCode, int rootIndex) {
        Interval root = IntervalTable.intervals[rootIndex];
        int code = 1 << 24;
        for (int j = 0; j < 24; j++) {
            if ((intervalCode & (1 << j)) == 0) {
                continue;
            }
            Interval note = IntervalTable.intervals[j];
            int number = (note.number - root.number + 7) % 7 + 1;
            int semitones = (note.semitones - root.semitones + 12) % 12;
            for (int k = 0; k < 24; k++) {
                if (IntervalTable.intervals[k].number == number && IntervalTable.intervals[k].semitones == semitones) {
                    code |= 1 << k;
                    break;
                }
            }
        }
        return code;
    }

    /**
     * Adds to list the chords that intervalCode gives over root: the triad and each larger
     * stack, leaving out upper notes a minor ninth above a lower chord note.
     */
    public void addChords(ChildListList list, int intervalCode, int root) {
        list.size = 0;
        fit(intervalCode);
        if (noteIndices[0] == -1 || noteIndices[1] == -1) {
            return;
        }
        ChordBuilder builder = ChordBuilder.getInstance();
        int code = 1 | 1 << pitchOf(0) | 1 << pitchOf(1);
        builder.addPitch(list, code, root);
        int[] lower = { 0, pitchOf(0), pitchOf(1) };
        for (int slot = 2; slot < 6; slot++) {
            if (noteIndices[slot] == -1) {
                break;
            }
            int pitch = pitchOf(slot);
            if (slot > 2 && pitch - lower[slot - 3] != 14) {
                continue;
            }
            code |= 1 << pitch;
            builder.addPitch(list, code, root);
        }
    }

    /**
     * Adds to grid the chords of chordMask over cursor's root, one per stack size: with a
     * symbolSet each size whose bit is set, otherwise the triad and then the next maxExtra
     * stacks. strict leaves out the special upper notes.
     */
    private int addStacks(HarmonyGroup grid, Chord cursor, Chord passing, Chord second, int degree, int chordMask,
                          int symbolSet, int maxExtra, int interval, boolean primary, boolean strict,
                          int functionType, int wrapRotation, int targetRotation) {
        fit(chordMask);
        offsets[0] = 0;
        int pitchMask = 1;
        int name = 1;
        int added = 0;
        for (int check = 0; check < 6; check++) {
            if (noteIndices[check] == -1) {
                continue;
            }
            int absolutePitch = pitchOf(check);
            boolean special = check >= 3 && absolutePitch - offsets[check - 3] != 14;
            if (strict && special) {
                continue;
            }
            pitchMask |= 1 << absolutePitch;
            if (check < 2) {
                offsets[check + 1] = absolutePitch;
            }
            name++;
            if (symbolSet != 0 ? (symbolSet & 1 << name) == 0 : (name < 3 || name > 3 + maxExtra)) {
                continue;
            }
            HarmonyChord result = new HarmonyChord();
            result.intervalCode = ChordCodec.normalizeFlags(pitchMask, 0, cursor, true);
            ChordCodec.writeChordName(cursor.symbol, cursor.symbolCode, true);
            result.code = pitchMask;
            result.tonalityIndex = cursor.tonalityIndex;
            result.tonality = cursor.tonality;
            result.bits = pitchMask;
            result.compareCode = (long) pitchMask << (cursor.tonalityIndex + 12 * wrapRotation);
            result.text.writeString(ChordNotes.noteNames[cursor.tonality], true);
            result.text.writeBuffer(cursor.symbol, false);
            result.gradeGroup = degree;
            result.highlight = primary;
            result.scaleIntervalCode = chordMask;
            result.intervalIndex = interval;
            result.specialChord = special;
            grid.add(result);
            added++;
            if (functionType != 0) {
                addPassing(grid, passing, interval, degree, functionType, targetRotation);
                if (second != null) {
                    addPassing(grid, second, interval, degree, functionType, targetRotation);
                }
            }
        }
        return added;
    }

    /**
     * The passing chord of a grid pair; without one the pair gets a removed placeholder.
     */
    private static void addPassing(HarmonyGroup grid, Chord passing, int interval, int degree, int functionType,
                                   int targetRotation) {
        HarmonyChord result = new HarmonyChord();
        if (passing == null) {
            result.removed = true;
        } else {
            result.code = passing.code;
            result.tonalityIndex = passing.tonalityIndex;
            result.tonality = passing.tonality;
            result.bits = passing.code;
            result.intervalCode = passing.intervalCode;
            result.scaleIntervalCode = passing.scaleIntervalCode;
            result.compareCode = (long) passing.code << (passing.tonalityIndex + 12 * targetRotation);
            result.text.writeString(ChordNotes.noteNames[passing.tonality], true);
            result.text.writeBuffer(passing.symbol, false);
        }
        result.gradeGroup = degree;
        result.intervalIndex = interval;
        result.functionType = functionType;
        grid.add(result);
    }

    public void fitChord(HarmonyGroup grid, Chord cursor, int degree, int chordMask, int symbolSet, int interval,
                         boolean primary, int wrapRotation, int layer, int preferIndex) {
        addStacks(grid, cursor, null, null, degree, chordMask, symbolSet, 0, interval, primary, false, 0,
                wrapRotation, wrapRotation);
    }

    public void fitChordStacked(HarmonyGroup grid, Chord cursor, int degree, int chordMask, int interval,
                                int symbolDifficulty, boolean primary, boolean alteration, int wrapRotation, int layer) {
        addStacks(grid, cursor, null, null, degree, chordMask, 0, symbolDifficulty, interval, primary, alteration, 0,
                wrapRotation, wrapRotation);
    }

    public void fitPassingChord(HarmonyGroup grid, Chord cursor, Chord secondary, int degree, int chordMask,
                                int symbolSet, int interval, boolean primary, int functionType, int wrapRotation,
                                int targetRotation) {
        addStacks(grid, cursor, secondary, null, degree, chordMask, symbolSet, 0, interval, primary, false,
                functionType, wrapRotation, targetRotation);
    }

    public void fitPassingChordPair(HarmonyGroup grid, Chord cursor, Chord secondary, Chord tertiary, int degree,
                                    int chordMask, int interval, int symbolDifficulty, boolean primary,
                                    boolean alteration, int functionType, int wrapRotation, int targetRotation) {
        addStacks(grid, cursor, secondary, tertiary, degree, chordMask, 0, symbolDifficulty, interval, primary,
                alteration, functionType, wrapRotation, targetRotation);
    }
}
