/*
 * Enumerates playable fingerings of a chord on a fretted instrument and ranks them.
 * generateVoicings turns the chord's pitch-class bits into per-string tables of usable frets. It
 * then marks every fret and string where the root can sit in the bass, and for each such bass runs
 * a fixed nest of nine loops over the lower-index strings. Each combination that plays all chord
 * notes and passes the mute, open, span and finger limits is filled into a reused ChartT. It gets
 * a hand-path cost from the fret geometry made by computeGeometry and the static cost tables, is
 * appended to candidates, and the list is finally prepared by the ordering strategy and sorted.
 */
package app.chart;

import android.content.SharedPreferences;

import text.buffer.GrowableList;
import text.buffer.IntList;
import tables.BitTables;
import ui.view.ChordParams;
import util.ScratchArrays;

import java.util.Arrays;

/**
 * Instances keep mutable working state (mask, path, scratch, voices, candidates) across the whole
 * of a generateVoicings call, so one instance must not run two calls at once.
 */
public class ChordVoicer
{
    /**
     * Width of each fret slot along the neck, indexed by fret 1 to 24 and filled by
     * computeGeometry.
     */
    public float[] widths = new float[25]; // note : [0] meaningless
    /**
     * Distance from the nut to the middle of fret i; used as a finger point's x.
     */
    public float[] positions = new float[25]; // note : [0] meaningless
    /**
     * Per-fret string spacing, rising linearly from cellHeightMin at fret 1 to cellHeightMax at
     * fret 24; a finger point's y is scaled by this.
     */
    public float[] levels = new float[25]; // note : [0] meaningless
    /**
     * Finger-transition weights indexed by two finger numbers 0 to 6, used for path steps not
     * flagged isSeveralFinger; built once by the first constructor and shared by all instances.
     */
    public static float[][] costTableLow;
    /**
     * Same layout as costTableLow with larger weights, used for steps flagged isSeveralFinger.
     */
    public static float[][] costTableHigh;
    /**
     * Indexes 1 to 4 hold the matching digit; every other index is empty.
     */
    public static final String[] labels = new String[] {"", "1", "2", "3", "4", "", "", "", ""};

    /**
     * Starts at -1 so the constructor's first setOrderBy call installs a strategy for any code 0
     * to 4.
     */
    public int orderBy = -1;
    public boolean enabled = true;
    /**
     * Called on the candidate list right before each sort.
     */
    public ChartTOrderer orderStrategy;

    /**
     * Limits read throughout generateVoicings: fret range, span, finger count, and whether mutes,
     * open strings and barres are allowed.
     */
    public VoicingOptions options = new VoicingOptions();
    /**
     * Number of distinct pitch classes in the chord including the root; it bounds which strings
     * may carry the bass.
     */
    public int noteCount;
    /**
     * Per string, bit j is set when fret j sounds a pitch class from state.notes; 25 bits cover
     * frets 0 to 24.
     */
    public int[] ranges;
    public FretTable[] voices = new FretTable[10]; // fretTables, every string fret possibility for each string
    /**
     * Supplies the cursors and values int arrays; cursors needs at least 9 slots and values at
     * least stringCount.
     */
    public ScratchArrays scratch = new ScratchArrays();
    public IntList mask; // bit i of size: a base fret i exists; data[i]: strings that can carry the root there
    /**
     * Finger points of the voicing under test, rebuilt for each candidate and summed into its
     * cost.
     */
    public SpotRecord path = new SpotRecord();
    /**
     * Chord notes and root of the latest generateVoicings call.
     */
    public ChordParams state = new ChordParams(2);
    public final IntList chordMask;

    /**
     * Output list; it must be assigned with room for at least one element before generateVoicings
     * runs. The slot at index size holds a spare ChartT that is reused for the next candidate.
     */
    public GrowableList<ChartT> candidates;

    /**
     * Sets up ten empty fret tables, the neck geometry, the shared cost tables if not built yet,
     * and the ordering strategy from the chart_order_by preference.
     */
    public ChordVoicer(SharedPreferences spref)
    {
        for(int i=0; i < 10; i++)
            voices[i] = new FretTable();
        ranges = new int[10];
        mask = new IntList(2, null);

        // Scale length 650 and string spacing 8.5 to 10.5; positions and levels must be filled
        // before any cost is computed.
        computeGeometry(650.0f, 8.5f, 10.5f);
        // Static, so the first instance builds the table and later ones reuse it.
        if(costTableLow == null) {
            costTableLow = new float[][]{
                    {1, 1, 1, 1, 1, 1, 1},
                    {1, 1, 1.92f, 1.31f, 1, 1, 1},
                    {1, 1.73f, 1, 2.63f, 1.38f, 1, 1},
                    {1, 1.28f, 1.86f, 1, 1.98f, 1, 1},
                    {1, 1.13f, 1.64f, 2.45f, 1, 1, 1},
                    {1, 1, 1, 1, 1, 1, 1},
                    {1, 1, 1, 1, 1, 1, 1}};
        }
        if(costTableHigh == null) {
            costTableHigh = new float[][] {
                    {3, 3, 3, 3, 3, 3, 3},
                    {3, 3, 3.92f, 3.6f, 3.25f,3,3},
                    {3, 3.73f, 3, 4.63f, 3.56f,3,3},
                    {3, 3.28f, 3.98f, 3, 3.98f,3,3},
                    {3, 3.38f, 4.08f,4.45f, 3,3,3},
                    {3, 3, 3, 3, 3,3,3},
                    {3, 3, 3, 3, 3,3,3} };
        }

        // A missing preference yields 0, which selects OrderBitsCalculator.
        int orderType = spref.getInt("chart_order_by", 0);
        setOrderBy(orderType);

        chordMask = new IntList(1, null);
    }

    /**
     * Appends every accepted voicing of the chord to candidates and then orders them; ordinal
     * holds pitch-class bits and root is a pitch class 0 to 11. Precondition: mask is all zero,
     * and both exits leave it zero again. The list is not cleared here, so earlier results stay
     * unless the caller resets candidates.size. Once more than 5000 candidates are held,
     * generation stops early with the list ordered.
     */
    public final void generateVoicings(int ordinal, int root)
    {
        int endBaseFrets, highestRootFret;
        int notes;

        int j, n, t, fret, bit;

        // cursors[k] is the entry index chosen in voices[k]; values[k] becomes that entry's fret,
        // with -1 for muted and 0 for open.
        int[] cursors = (int[]) scratch.cursors;
        int[] values = (int[]) scratch.values;

        state.notes = ordinal;
        state.root = root;

        // The root bit is added so the count includes the root. Example: ordinal with bits 4 and 7
        // and root 0 gives three notes, so noteCount is 3.
        notes = ordinal | (1 << root);
        noteCount = 0;  // cardinality of the chord's note set
        int bits = notes;
        while(bits > 0)
        {
            if((bits&1) != 0)
                noteCount++;
            bits = bits >>> 1;
        }

        // the chord notes repeated over five octaves
        int chordNotes = state.notes;
        // Bit k is set when pitch class k mod 12 is in state.notes, for k below 60, so each
        // string's window can be cut out with one shift.
        long notebit = chordNotes | (long) chordNotes << 12 | (long) chordNotes << 24 | (long) chordNotes << 36 | (long) chordNotes << 48;

        for(int i=BitTables.stringCount-1; i >= 0; i--) {
            // Bit j of ranges[i] is bit stringOffsets[i]+j of the pattern, meaning the note j
            // frets above that string's offset is in the chord. Example: offset 5 and chord bits
            // 0, 4 and 7: j=2 gives pitch 7, so bit 2 is set.
            ranges[i] = (int) ((notebit >> BitTables.stringOffsets[i]) & 0x1ffffffL);
        }

        // populate voices
        for (n=0; n < BitTables.stringCount; n++) {
            FretTable fretTable = voices[n];
            // Entry 0 is always the muted choice; its pitch is the root, so choosing it adds
            // nothing to playedNotes, which already holds the root.
            fretTable.frets[0] = -1;
            fretTable.strings[0] = state.root;
            fretTable.size = 1;
            // Only frets up to options.maxFret are listed, in ascending order.
            for (j= BitTables.firstFrets[n]; j <= options.maxFret; j++) {
                if(((ranges[n] >> (j)) & 1) != 0) {
                    // The string's first fret is stored as 0 so the window, span and open-chord
                    // checks treat it as open.
                    if(j == BitTables.firstFrets[n])
                        fretTable.frets[fretTable.size] = 0;  // the lowest position counts as the open string
                    else
                        fretTable.frets[fretTable.size] = j;

                    // Absolute position of the note: string offset plus fret.
                    fretTable.fingers[fretTable.size] = BitTables.stringOffsets[n] + j;

                    t = BitTables.stringOffsets[n] + j;
                    // Reduce to a pitch class 0 to 11 for the playedNotes bit.
                    if (t > 11)
                        t = t % 12;
                    fretTable.strings[fretTable.size] = t;

                    fretTable.size++;
                }
            }
        }
        // Strings beyond stringCount keep only the muted entry, so every table has a defined entry
        // 0.
        for (n=BitTables.stringCount; n < 10; n++) {
            FretTable fretTable = voices[n];
            fretTable.frets[0] = -1;
            fretTable.strings[0] = state.root;
            fretTable.size = 1;
        }

        // A bass on string n leaves n lower-index strings plus itself, so n must be at least
        // noteCount-1 to sound every chord note.
        int endBaseString = noteCount-1;

        FretTable voice0a = voices[0];
        FretTable voice0b = voices[1];
        FretTable voice0c = voices[2];
        FretTable voice0e = voices[3];
        FretTable voice0f = voices[4];
        FretTable voice0g = voices[5];
        FretTable voice0h = voices[6];
        FretTable voice0i = voices[7];
        FretTable voice0j = voices[8];

        // span is the largest allowed distance between the lowest and highest fretted notes;
        // maxSpan counts frets inclusively, so maxSpan 4 allows frets 5 to 8.
        int span = options.maxSpan - 1;

        int bit1 = 1 << state.root;
        // A candidate is kept only if its sounded pitch classes equal this set exactly.
        int allNotes = state.notes | bit1;

        highestRootFret = options.highestFret > options.maxFret ? options.maxFret : options.highestFret;

        // locate the frets at which each possible bass string can carry the root
        for (int baseString = BitTables.stringCount - 1; baseString >= endBaseString; baseString--) {
            t = BitTables.stringOffsets[baseString];
            // Lowest fret the bass may use on this string: the largest of lowestFret, the string's
            // first fret and minFret.
            endBaseFrets = options.lowestFret > BitTables.firstFrets[baseString] ? options.lowestFret : BitTables.firstFrets[baseString];
            if (endBaseFrets < options.minFret)
                endBaseFrets = options.minFret;

            // i walks the absolute positions of the root, 12 apart, up to the highest allowed root
            // fret on this string. Example: root 4, offset 7, lower bound 0, highest root fret 12:
            // i=4 is skipped as below 7, i=16 gives fret 9, and i=28 exceeds 19 and stops the
            // loop.
            for (int i=state.root; i <= highestRootFret + t; i+= 12) {
                if (i < endBaseFrets + t)
                    continue;    // below current min fret
                int baseFret = (i >= t ? i - t : i + 12 - t);
                // Same open marking as in the fret tables.
                if (baseFret == BitTables.firstFrets[baseString])
                    baseFret = 0;
                bit = 1 << baseFret;

                // mask.size serves as a bitset of bass frets and data[fret] collects the strings
                // for each, so both must be zero before the next call.
                mask.size |= bit;
                mask.data[baseFret] |= 1 << baseString;
            }
        }
        // Walk the marked frets from low to high, shifting mask.size right each step; the walk
        // consumes the mask and leaves it zero.
        int maskSum = mask.size;
        fret = -1;
        while(maskSum > 0)
        {
            fret++;
            if((maskSum&1) != 0)
            {
                n = -1;
                // Walk the strings at this fret by shifting data[fret]; n is the string index of
                // the current bit.
                while(mask.data[fret] > 0)
                {
                    n++;
                    if( (mask.data[fret]&1) != 0)
                    {
                        // Only a bass on the highest-index string can leave the voicing flagged as
                        // all strings fretted.
                        boolean isTopString = n == BitTables.stringCount-1;
                        // Window of frets the other strings may use around the bass. Example: bass
                        // fret 7, span 3 and maxFret 15 give 4 to 10; a bass at fret 0 allows 0 to
                        // maxFret.
                        int maxFret = (fret == 0 || (fret + span) >= options.maxFret) ? options.maxFret : fret + span;
                        int minFret = ((fret - span) > 0) ? (fret - span) : 0;
                        if(minFret < options.minFret)
                            minFret = options.minFret;

                        // One loop level per string, from 8 down to 0. Strings at or above the
                        // bass index run only entry 0 (muted), while the others try every table
                        // entry. Open and muted entries bypass the fret window.
                        cursors[8] = 0;
                        for (; cursors[8] < (n > 8 ? voice0j.size : 1); cursors[8]++) {
                            if (voice0j.frets[cursors[8]] > 0 && (voice0j.frets[cursors[8]] < minFret || voice0j.frets[cursors[8]] > maxFret))
                                continue;

                            cursors[7] = 0;
                            for(; cursors[7] < (n > 7 ? voice0i.size : 1); cursors[7]++)
                            {
                                if (voice0i.frets[cursors[7]] > 0 && (voice0i.frets[cursors[7]] < minFret || voice0i.frets[cursors[7]] > maxFret))
                                    continue;
                                cursors[6] = 0;
                                for(; cursors[6] < (n > 6 ? voice0h.size : 1); cursors[6]++)
                                {
                                    if (voice0h.frets[cursors[6]] > 0 && (voice0h.frets[cursors[6]] < minFret || voice0h.frets[cursors[6]] > maxFret))
                                        continue;
                                    cursors[5] = 0;
                                    for(; cursors[5] < (n > 5 ? voice0g.size : 1); cursors[5]++)
                                    {
                                        if (voice0g.frets[cursors[5]] > 0 && (voice0g.frets[cursors[5]] < minFret || voice0g.frets[cursors[5]] > maxFret))
                                            continue;

                                        cursors[4] = 0;
                                        for(; cursors[4] < (n > 4 ? voice0f.size : 1); cursors[4]++)
                                        {
                                            if (voice0f.frets[cursors[4]] > 0 && (voice0f.frets[cursors[4]] < minFret || voice0f.frets[cursors[4]] > maxFret))
                                                continue;
                                            cursors[3] = 0;
                                            for(; cursors[3] < (n > 3 ? voice0e.size : 1); cursors[3]++)
                                            {
                                                if (voice0e.frets[cursors[3]] > 0 && (voice0e.frets[cursors[3]] < minFret || voice0e.frets[cursors[3]] > maxFret))
                                                    continue;
                                                cursors[2] = 0;
                                                for(; cursors[2] < (n > 2 ? voice0c.size : 1); cursors[2]++)
                                                {
                                                    if (voice0c.frets[cursors[2]] > 0 && (voice0c.frets[cursors[2]] < minFret || voice0c.frets[cursors[2]] > maxFret))
                                                        continue;
                                                    cursors[1] = 0;
                                                    for(; cursors[1] < (n > 1 ? voice0b.size : 1); cursors[1]++)
                                                    {
                                                        if (voice0b.frets[cursors[1]] > 0 && (voice0b.frets[cursors[1]] < minFret || voice0b.frets[cursors[1]] > maxFret))
                                                            continue;
                                                        cursors[0] = 0;
                                                        for(; cursors[0] < (n > 0 ? voice0a.size : 1); cursors[0]++)
                                                        {
                                                            if (voice0a.frets[cursors[0]] > 0 && (voice0a.frets[cursors[0]] < minFret || voice0a.frets[cursors[0]] > maxFret))
                                                                continue;
                                                        // break breakLoops rejects the current combination
                                                        // and moves on to the next value of the innermost
                                                        // cursor.
                                                        breakLoops:
                                                            {
                                                                // The ChartT at index size is a scratch slot: it is
                                                                // filled for every combination but kept only when
                                                                // size is advanced at the end, so rejected ones are
                                                                // overwritten next time.
                                                                Object[] elements = this.candidates.elements;
                                                                int size = this.candidates.size;
                                                                if (elements[size] == null)
                                                                    elements[size] = new ChartT();
                                                                ChartT chart = (ChartT) elements[size];
                                                                chart.bassString = n;
                                                                chart.bassFret = fret;

                                                                // The bass plays the root, and every lower-index
                                                                // string adds its pitch class.
                                                                int playedNotes = 1 << state.root;
                                                                values[n] = fret;
                                                                for (int i = 0; i < n; i++) {
                                                                    FretTable voice = voices[i];
                                                                    playedNotes |= 1 << voice.strings[cursors[i]];
                                                                    values[i] = voice.frets[cursors[i]];
                                                                }
                                                                // Strings above the bass are muted in values.
                                                                for (int i = n + 1; i < BitTables.stringCount; i++)
                                                                    values[i] = -1;
                                                                if (playedNotes != allNotes)
                                                                    break breakLoops;   // not every chord note is played

                                                                // Reset the fields computed below, because this
                                                                // ChartT may still hold a rejected or earlier
                                                                // candidate.
                                                                chart.firstFret = 0;
                                                                chart.lastFret = 0;
                                                                chart.tab = 0L;
                                                                chart.muteStringBelowBass = 0;
                                                                chart.muteStringBetween = 0;
                                                                chart.openChord = false;
                                                                chart.allStringFretted = true;
                                                                boolean sounded = false;
                                                                boolean gap = false;
                                                                // Scan from string 0 up to the bass. gap marks a
                                                                // mute after a sounded string, so a later sounded
                                                                // string means a mute lies between sounded strings.
                                                                for (int i = 0; i <= n; i++) {
                                                                    int value = values[i];
                                                                    if (value < 0) {
                                                                        if (!options.allowMuteBelow)
                                                                            break breakLoops;
                                                                        chart.muteStringBelowBass = 1;
                                                                        if (sounded)
                                                                            gap = true;
                                                                        chart.allStringFretted = false;
                                                                    } else {
                                                                        if (sounded && gap) {
                                                                            if (!options.allowMuteBetween)
                                                                                break breakLoops;
                                                                            chart.muteStringBetween = 1;
                                                                        }
                                                                        if (value == 0) {
                                                                            if (!options.allowOpenChord)
                                                                                break breakLoops;
                                                                            chart.openChord = true;
                                                                            chart.allStringFretted = false;
                                                                        } else {
                                                                            // firstFret and lastFret track the lowest and
                                                                            // highest fretted (positive) values; 0 means none
                                                                            // seen yet.
                                                                            if (chart.firstFret <= 0 || chart.firstFret > value)
                                                                                chart.firstFret = value;
                                                                            if (chart.lastFret <= 0 || chart.lastFret < value)
                                                                                chart.lastFret = value;
                                                                        }
                                                                        sounded = true;
                                                                    }
                                                                    // Pack six bits per string, bass first, storing
                                                                    // value+2 so muted is 1, open is 2 and fret f is
                                                                    // f+2. Example: n=2 with values 3, 0 and 5 gives
                                                                    // 7<<12 | 2<<6 | 5.
                                                                    chart.tab = chart.tab << 6;
                                                                    chart.tab |= values[n - i] + 2;
                                                                }
                                                                // Stays true only if no string below the bass was
                                                                // muted or open and the bass is on the highest-index
                                                                // string.
                                                                chart.allStringFretted &= isTopString;
                                                                // Keeps the real lowest fretted value before
                                                                // firstFret is moved for display below; with no
                                                                // fretted string both stay 0, so the span check
                                                                // passes.
                                                                chart.firstPitchFret = chart.firstFret;
                                                                if (chart.lastFret - chart.firstPitchFret > span)
                                                                    break breakLoops;    // sort out too broad stampage
                                                                chart.fretUsedDistance = chart.lastFret - chart.firstPitchFret;
                                                                // With restrictSpan set, only voicings that contain
                                                                // an open string continue.
                                                                if (options.restrictSpan && !chart.openChord)
                                                                    break breakLoops;

                                                                // firstFret becomes the start of a six-fret display
                                                                // window. Example: frets 2 to 4 give a window of 1
                                                                // to 6, frets 7 to 9 give 7 to 12, and a first fret
                                                                // of 22 gives 20 to 25.
                                                                if (chart.lastFret <= 5)    // smooth out the low frets
                                                                    chart.firstFret = 1;
                                                                if (chart.firstFret + 5 > 25)    // smooth out the high frets
                                                                    chart.firstFret = 20;
                                                                if (chart.firstFret <= 0)    // span is okay but we got an out of range fret
                                                                    chart.firstFret = 1;
                                                                int firstFret = chart.firstFret;
                                                                chart.lastFret = firstFret + 5;

                                                                chart.fingering = 0;
                                                                chart.capoFinger = 0;
                                                                // Low stringCount bits, which form one row of the
                                                                // grid below.
                                                                int stringMask = (1 << BitTables.stringCount) - 1;
                                                                // Row r of the grid is fret fretBase+r, so the
                                                                // window's first fret is row 1 and row 0 holds open
                                                                // strings.
                                                                int fretBase = firstFret - 1;
                                                                int fingerCount = 0;

                                                                // one bit per (fret row relative to fretBase, string)
                                                                long tabTmp = 0;
                                                                // In capo mode a repeat of an already used row costs
                                                                // no extra finger when it is at the lowest fret seen
                                                                // so far, because a barre can cover it. Open strings
                                                                // count as fret 0 for that minimum and go to row 0.
                                                                if (this.options.isCapoEnabled) {
                                                                    int maxCapo = 25;
                                                                    int usedRows = 0;
                                                                    for (int index = 0; index < BitTables.stringCount; index++) {
                                                                        int value = values[index];
                                                                        if (value < 0)
                                                                            continue;
                                                                        if (maxCapo > value)
                                                                            maxCapo = value;
                                                                        int rowIndex;
                                                                        if (value > 0) {
                                                                            rowIndex = value - fretBase;
                                                                            int rowBit = 1 << rowIndex;
                                                                            if ((usedRows & rowBit) != 0) {
                                                                                if (maxCapo < rowIndex + fretBase)
                                                                                    fingerCount++;
                                                                            } else {
                                                                                usedRows |= rowBit;
                                                                                fingerCount++;
                                                                            }
                                                                        } else
                                                                            rowIndex = 0;
                                                                        // The grid bit index is row*stringCount+string.
                                                                        // Example with 6 strings: string 2 on row 3 sets bit
                                                                        // 20.
                                                                        tabTmp |= 1L << (rowIndex*BitTables.stringCount+index);
                                                                    }
                                                                } else {
                                                                    // Without capo mode every fretted string takes its
                                                                    // own finger, and open strings are left out of the
                                                                    // grid.
                                                                    for (int index = 0; index < BitTables.stringCount; index++) {
                                                                        int value = values[index];
                                                                        if (value > 0) {
                                                                            fingerCount++;
                                                                            // Shift has lower precedence than + and *, so this
                                                                            // is the same bit index as in the capo branch.
                                                                            tabTmp |= 1L << (value-fretBase)*BitTables.stringCount + index;
                                                                        }
                                                                    }
                                                                }
                                                                // fingerCount is decremented below as fingers are
                                                                // placed, so from then on it means the fingers still
                                                                // to place.
                                                                if(fingerCount > this.options.maxFingers)
                                                                    break breakLoops;

                                                                // assign fingers row by row and record the hand path
                                                                path.isEmpty = true;
                                                                // Lowest string index seen so far; stringCount means
                                                                // none yet.
                                                                int lowestString = BitTables.stringCount;
                                                                int fingeredCount = 0;
                                                                int finger = 0;
                                                                int lastString = 0;
                                                                boolean afterCapo = false;
                                                                boolean sharedRow = false;
                                                                // lastRow and lastString describe the previously
                                                                // handled string; sharedRow says whether its row
                                                                // held other strings too.
                                                                int lastRow = -1;
                                                                int capoCount = 0;
                                                                // Visits rows 0 to 5 of the grid, taking each from
                                                                // the low bits and shifting stringCount bits per
                                                                // row.
                                                                for (int index = 0; index <= 5; index++) {
                                                                    int rowBits = (int) (tabTmp & stringMask);
                                                                    if (rowBits == 0) {
                                                                        tabTmp = tabTmp >> BitTables.stringCount;
                                                                    } else {
                                                                        int capoString = -1;
                                                                        int capoStart = -1;
                                                                        boolean capoPlaced = false;
                                                                        boolean fretted = false;
                                                                        boolean belowLowest = false;
                                                                        int capoRow = -1;
                                                                        // Strings are taken from the highest index down, so
                                                                        // within a row finger numbers rise toward lower
                                                                        // string indexes.
                                                                        for (int str = BitTables.stringCount - 1; str >= 0; str--) {
                                                                            long strBit = 1L << str;
                                                                            long rowLong = rowBits;
                                                                            if ((rowLong & strBit) != 0L) {
                                                                                // Row 0 holds open strings, which take no finger.
                                                                                if (index > 0) {
                                                                                    placeFinger:
                                                                                    {
                                                                                        // A barre is laid when this row already got a
                                                                                        // fretted finger on a string below all earlier ones,
                                                                                        // barres are enabled, and capoLimit, if set, still
                                                                                        // allows it (finger at most 1). The barre reuses the
                                                                                        // current finger number and overwrites the latest
                                                                                        // path point instead of adding one.
                                                                                        if (fretted && belowLowest && (!this.options.capoLimit || finger <= 1) && this.options.isCapoEnabled) {
                                                                                            // barre the remaining strings of this row
                                                                                            if (capoStart == -1)
                                                                                                capoStart = lastString;
                                                                                            // capoStart and capoRow keep their first values for
                                                                                            // the rest of the row.
                                                                                            capoRow = capoRow == -1 ? index : capoRow;
                                                                                            chart.fingering |= (long) finger << str*4;

                                                                                            FingerPoint point = path.p[path.index];
                                                                                            point.finger = finger;
                                                                                            point.isCapoFinger = true;
                                                                                            point.x = this.positions[index + fretBase];
                                                                                            point.y = this.levels[index + fretBase] * capoStart;

                                                                                            // Ends as the lowest string the barre reaches, since
                                                                                            // strings are visited in descending order.
                                                                                            capoString = str;
                                                                                            afterCapo = true;
                                                                                            capoPlaced = true;
                                                                                            break placeFinger;
                                                                                        }
                                                                                        if (!fretted)
                                                                                            fretted = true;
                                                                                        if (lastRow == -1)
                                                                                            lastRow = index;
                                                                                        // rowGap counts rows moved since the previous
                                                                                        // finger; a jump of more than five strings adds one
                                                                                        // more.
                                                                                        int rowGap = index - lastRow;
                                                                                        boolean wideStretch = lastString - str > 5;
                                                                                        if (wideStretch)
                                                                                            rowGap++;

                                                                                        if (rowGap > 1) {
                                                                                            // step is the largest jump that still leaves a
                                                                                            // finger number for each note left to place, capped
                                                                                            // at rowGap and at least 1. Example: maxFingers 4,
                                                                                            // finger 1, 2 notes left and rowGap 2 give step
                                                                                            // 4-1-2+1=2, so finger becomes 3.
                                                                                            int step = options.maxFingers - finger - fingerCount + 1;
                                                                                            if (step >= rowGap)
                                                                                                step = rowGap;
                                                                                            finger += step < 1 ? 1 : step;
                                                                                        } else if (wideStretch) {
                                                                                            // Wide stretch between adjacent rows: jump by one or
                                                                                            // two finger numbers within the same budget.
                                                                                            int step = options.maxFingers - finger - fingerCount + 1;
                                                                                            if (step >= 2)
                                                                                                step = 2;
                                                                                            if (step < 1)
                                                                                                step = 1;
                                                                                            finger += step;
                                                                                        } else
                                                                                            finger++;
                                                                                        fingeredCount++;
                                                                                        fingerCount--;
                                                                                        // Four bits per string, so finger 2 on string 3 sets
                                                                                        // 2<<12. Numbers above maxFingers are not stored,
                                                                                        // and the candidate is rejected right after.
                                                                                        if (finger <= this.options.maxFingers)
                                                                                            chart.fingering |= (long) finger << str*4;
                                                                                        if (str < lowestString)
                                                                                            belowLowest = true;

                                                                                        // The first fingered string starts the path at index
                                                                                        // 0. path.p needs a slot for every fingered
                                                                                        // string.
                                                                                        if (path.isEmpty) {
                                                                                            path.isEmpty = false;
                                                                                            path.index = 0;
                                                                                        } else {
                                                                                            path.index++;
                                                                                        }
                                                                                        FingerPoint point = path.p[path.index];
                                                                                        point.finger = finger;
                                                                                        point.isCapoFinger = false;
                                                                                        // Flags a step into a new row from a row that held
                                                                                        // several strings, unless a barre was just placed;
                                                                                        // such steps are weighed with costTableHigh.
                                                                                        point.isSeveralFinger = !afterCapo && sharedRow && lastRow != index;
                                                                                        point.x = this.positions[index + fretBase];
                                                                                        // y grows with string number and with the per-fret
                                                                                        // spacing from computeGeometry.
                                                                                        point.y = (str + 1.0f) * this.levels[index + fretBase];
                                                                                        afterCapo = false;
                                                                                    }
                                                                                    // Also updated for barred strings, so the next
                                                                                    // finger measures its gap from the barre.
                                                                                    sharedRow = (rowLong ^ strBit) != 0L;
                                                                                    lastRow = index;
                                                                                    lastString = str;
                                                                                }
                                                                                // Checked for every string in the row, including
                                                                                // open ones.
                                                                                if (finger > options.maxFingers)
                                                                                    break breakLoops;
                                                                                if (lowestString >= str)
                                                                                    lowestString = str;
                                                                            }
                                                                        }
                                                                        if (capoPlaced) {
                                                                            // Each barre takes 16 bits: row in bits 0-7, lowest
                                                                            // barred string in bits 8-11 and starting string in
                                                                            // bits 12-15. Example: row 1, string 0 and start 5
                                                                            // give 0x5001.
                                                                            int shift = capoCount * 16;
                                                                            chart.capoFinger |= (long) capoRow << shift;
                                                                            chart.capoFinger |= (long) capoString << shift + 8;
                                                                            chart.capoFinger |= (long) capoStart << shift + 12;
                                                                            capoCount++;
                                                                        }
                                                                        tabTmp = tabTmp >> BitTables.stringCount;
                                                                    }
                                                                }

                                                                // weighted length of the hand path
                                                                float cost = 0.0f;
                                                                // Sums, over consecutive path points, the squared
                                                                // distance times a finger-pair weight. The weight is
                                                                // always table[finger of the point with larger
                                                                // y][finger of the other]. Finger numbers index the
                                                                // 7x7 tables, so maxFingers must not exceed 6. A
                                                                // single point gives a cost of 0.
                                                                for (int i = 1; i <= path.index; i++) {
                                                                    FingerPoint point = path.p[i];
                                                                    FingerPoint previous = path.p[i - 1];
                                                                    float[][] table = point.isSeveralFinger ? costTableHigh : costTableLow;
                                                                    float dx = point.x - previous.x;
                                                                    float dy = point.y - previous.y;
                                                                    float distance = dy * dy + dx * dx;
                                                                    // A step moving to a larger y right after a barre
                                                                    // point adds 5 to its weight; in the other branch
                                                                    // the penalty is always 0.
                                                                    float penalty = (previous.isCapoFinger && point.y > previous.y) ? 5.0f : 0.0f;
                                                                    if (point.y > previous.y)
                                                                        cost = (table[point.finger][previous.finger] + penalty) * distance + cost;
                                                                    else
                                                                        cost = distance * table[previous.finger][point.finger] + penalty + cost;
                                                                }
                                                                // Counts single-finger placements only; strings
                                                                // covered by a barre are not included.
                                                                chart.fingerCount = fingeredCount;
                                                                if (chart.capoFinger > 0L) {
                                                                    chart.isFingerCapo = true;
                                                                    // Voicings with any barre cost 25% more.
                                                                    cost += 0.25f * cost;
                                                                }
                                                                // The cast happens before the shift, giving the
                                                                // integer part of cost divided by 256; for example,
                                                                // a cost of 1000.7 gives 3.
                                                                chart.fingerDistance = (int) cost >> 8;

                                                                int newSize = this.candidates.size + 1;
                                                                this.candidates.size = newSize;
                                                                // Keeps a spare slot at index size for the next
                                                                // scratch ChartT, growing capacity by half. Example:
                                                                // length 10 and a new size of 10 give a capacity of
                                                                // 15.
                                                                if (newSize >= this.candidates.elements.length)
                                                                    this.candidates.ensureCapacity(newSize + (newSize >> 1));
                                                                // Stops after 5000 candidates; the mask is cleared
                                                                // here because the fret walk that normally consumes
                                                                // it is abandoned.
                                                                if (this.candidates.size > 5000) {
                                                                    orderStrategy.applyOrdering(candidates);
                                                                    Arrays.sort(candidates.elements, 0, candidates.size);
                                                                    mask.size = 0;
                                                                    Arrays.fill(mask.data, 0);
                                                                    return;
                                                                }
                                                            }//end breakLoops:
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        mask.data[fret] = mask.data[fret] >> 1;
                    } else
                        mask.data[fret] = mask.data[fret] >> 1;

                }
                mask.size = mask.size >> 1;
            } else
                mask.size = mask.size >> 1;
            maskSum = mask.size;
        }
        // applyOrdering runs before the sort, which uses ChartT's natural ordering over the first
        // size elements.
        orderStrategy.applyOrdering(candidates);
        Arrays.sort(candidates.elements, 0, candidates.size);
    }

    /**
     * Replaces orderStrategy only when the code changes. Codes 0 to 4 each pick a strategy; any
     * other code is stored but leaves the previous strategy in place, which is null if none was
     * set before.
     */
    public void setOrderBy(int i)
    {
        if(orderBy == i)
            return;

        orderBy = i;
        switch(i)
        {
            case 1: orderStrategy = new ScoredOrder(1); break;
            case 2: orderStrategy = new ShapeTreatment(1); break;
            case 3: orderStrategy = new RankedOrder(2); break;
            case 4: orderStrategy = new RankedOrder(1); break;
            case 0: orderStrategy = new OrderBitsCalculator(); break;
            default: break;
        }
    }

    /**
     * Fills widths, positions and levels for frets 1 to 24 with equal-temperament spacing: each
     * fret's distance to the bridge is the previous one divided by the twelfth root of two.
     * Example with width 650: fret 1 spans about 36.5, so positions[1] is about 18.2; after twelve
     * frets the remaining length is 325. levels grows linearly from cellHeightMin at fret 1 to
     * cellHeightMax at fret 24.
     */
    public void computeGeometry(float width, float cellHeightMin, float cellHeightMax)
    {
        float w = (float) Math.pow(2.0, 1.0f/12);
        float fretWidth = width;
        for(int index=1; index < 25; index++)
        {
            float next = fretWidth/w;
            widths[index] = fretWidth - next;
            // Midpoint of the fret slot measured from the nut: width minus the distance from the
            // bridge to the middle of the slot.
            positions[index] = width - (widths[index]*0.5f + next);
            levels[index] = (index - 1.0f) / 23.0f * (cellHeightMax - cellHeightMin) + cellHeightMin;
            fretWidth = next;
        }
    }
}
