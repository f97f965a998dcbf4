/*
 * Turns an indicator word plus a set of alteration switches into two codes, a symbol code that
 * writeChordName renders as text and an interval code, and turns symbol codes into text.
 * enumerateChords works out which switches can change the outcome for one indicator word and calls
 * addChord once per switch combination it builds. addChord fills the next slot of a growable list,
 * running the indicators through normalizeFlags into the shared flagHolder and copying both codes
 * back out. writeChordName and writeDegrees write the bits 0 to 35 of a symbol code into a
 * TextBuffer, and weightOf sums a per-bit weight over the same bits. degreeNames, bitCounts and
 * flagHolder are static and must be assigned before these methods run.
 */
package chord;

import text.buffer.GrowableList;

import app.chord.Chord;

import text.buffer.TextBuffer;

/*Chord digital representation and manipulation library*/
public class ChordCodec
{
    /**
     * Text per symbol-code bit position: writeDegrees reads entry i for any set bit i from 0 to
     * 35, writeChordName only for bits 0 to 20, so the array must cover every position that can
     * occur in the codes passed in.
     */
    public static String[] degreeNames;
    /**
     * Per-bit weights that weightOf adds up; entry i is read for each set bit i from 0 to 35.
     */
    public static int[] bitCounts;
    /**
     * Scratch output that addChord hands to normalizeFlags; its symbolCode and intervalCode are
     * overwritten on each call and read back straight after, so it must be non-null and its values
     * only describe the most recent call.
     */
    public static Chord flagHolder;

    /**
     * Appends one entry to chordList and fills it from the raw arguments plus the two codes
     * normalizeFlags derives from indicators and alterations. The list is extended by writing its
     * public size and elements fields directly.
     */
    public static void addChord(GrowableList<SymbolT> chordList, int indicators, int alterations, int chordPrefix, int tonicSpelling, int bassSpelling)
    {
        //Ensure capacity
        int count = chordList.size;
        // Requests room for one and a half times the current size, so a size of 10 requests 15;
        // the slot at index size is read next, so the backing array must be longer than size once
        // this returns.
        chordList.ensureCapacity(count + (count >> 1));
        //check slot
        Object[] elements = chordList.elements;
        int size = chordList.size;
        // An object already in the slot is reused rather than replaced, so the assignments below
        // overwrite whatever values it held for those fields.
        if(elements[size] == null)
        {
            elements[size] = new SymbolT();
        }
        // size is advanced before the entry is filled; the entry is then reached through the saved
        // index, not through the list.
        chordList.size = size + 1;
        //update model
        SymbolT newChord = (SymbolT) elements[size];
        // Passing true makes normalizeFlags store the interval code in flagHolder as well as the
        // symbol code, so its return value is not needed; both codes are read from flagHolder a
        // few lines on.
        normalizeFlags(indicators, alterations, ChordCodec.flagHolder, true);
        // The alteration switches are stored unchanged, so the entry keeps the exact params value
        // its codes were computed from.
        newChord.params = alterations;
        newChord.indexOrder = chordPrefix;
        newChord.tonalityIndex = tonicSpelling;
        Chord holder = ChordCodec.flagHolder;
        newChord.intervalCode = holder.intervalCode;
        newChord.symbolCode = holder.symbolCode;
        // code keeps the indicators as passed in; normalizeFlags works on its own copy of the int,
        // so the folding of upper bits it performs does not reach this field.
        newChord.code = indicators;
        newChord.bassIndex = bassSpelling;
    }
    //return value can be ignored when param updateIntervalCode is set to true
    public static long normalizeFlags(int flags, int params, Chord outputChord, boolean updateIntervalCode)
    {
        // Maps an indicator word (flags) and switches (params) to a symbol code, always written to
        // outputChord.symbolCode, and an interval code that is returned and also written to
        // outputChord.intervalCode when updateIntervalCode is true. It reads each indicator bit
        // into a boolean, optionally folds upper bits down, tries four combined forms, places the
        // bits behind thirdPresent and fifthPresent and the 512 bit, then spreads what is left
        // over three groups: 2/4/8, 16/32/64 and 256/512/1024. Each stage clears the booleans it
        // renders, so later stages only see leftovers.
        boolean flag2, flag4, flag8, flag16, flag32, flag64, flag128, flag256, flag512, flag1024, flag2048, beForced;
        long symbolCode;
        long intCode;
        boolean sus2, sus4, add9, add11;

        //indicators 0x80 and 0x81 map to fixed codes unless bit 0 of params is set
        if (((flags == 0x81) || (flags == 0x80)) && ((params & 0x1) == 0))
        {
            // The fixed symbol code is bit 35 alone, which writeChordName prints as a bare 5, and
            // every other stage is skipped; with params bit 0 set these two indicator values take
            // the general path below.
            outputChord.symbolCode = 0x800000000L;
            if (updateIntervalCode)
            {
                outputChord.intervalCode = 0x4001L;
            }
            // 0x4001 is returned even when updateIntervalCode is false, in which case
            // outputChord.intervalCode keeps its previous value.
            return 0x4001L;
        }
        // Indicator bit 0x1 is never read; each of bits 0x2 to 0x400 becomes a boolean named after
        // its value.
        flag2 = ((flags & 0x2) != 0);
        flag4 = ((flags & 0x4) != 0);
        flag8 = ((flags & 0x8) != 0);
        flag16 = ((flags & 0x10) != 0);
        flag32 = ((flags & 0x20) != 0);
        flag64 = ((flags & 0x40) != 0);
        // flag128 and flag2048 also accept a second, higher bit (0x80000 and 0x800000), and
        // nothing later tells the two sources apart.
        flag128 = ((flags & 0x80) != 0) || ((flags & 0x80000) != 0);
        flag256 = ((flags & 0x100) != 0);
        flag512 = ((flags & 0x200) != 0);
        flag1024 = ((flags & 0x400) != 0);
        flag2048 = ((flags & 0x800) != 0) || ((flags & 0x800000) != 0);
        //fold the upper alteration bits onto the basic ones
        if ((params & 0x2000000) == 0x2000000)
        {
            // Each upper bit is the matching low bit shifted left by 12, for example 0x4000 is 0x4
            // << 12 and feeds flag4; 0x80000 and 0x800000 are not listed because they already feed
            // flag128 and flag2048.
            flag2 |= ((flags & 0x2000) != 0);
            flag4 |= ((flags & 0x4000) != 0);
            flag8 |= ((flags & 0x8000) != 0);
            flag16 |= ((flags & 0x10000) != 0);
            flag32 |= ((flags & 0x20000) != 0);
            flag64 |= ((flags & 0x40000) != 0);
            flag256 |= ((flags & 0x100000) != 0);
            flag512 |= ((flags & 0x200000) != 0);
            flag1024 |= ((flags & 0x400000) != 0);
            // Dropping every bit above 0xFFF makes the later tests of flags bits 0x2000 to
            // 0x400000 false and makes the beForced range test pass, so after folding the upper
            // bits count only through the booleans. Example: flags 0x4010 becomes 0x10 with flag4
            // and flag16 both true.
            flags &= 0xFFF;
        }
        // beForced needs params bit 0x1000000 and no flags bits left in 0x3FF000; it narrows the
        // two presence tests below and switches off prefer4/prefer32, the 1024-only form and the
        // flag512 stage.
        beForced = ((params & 0x1000000) == 0x1000000) && ((flags & 0x3FF000) == 0);
        // Both presence tests read the input before any stage clears a flag, so they still count
        // bits that a combined form later consumes.
        boolean thirdPresent = flag4 || flag8 || flag16 || flag32;
        boolean fifthPresent = flag64 || flag128 || flag256;
        if (beForced)
        {
            // Under beForced, flag16 alone counts when neither flag4 nor flag32 is set, otherwise
            // flag8 or flag16 is needed; flags 0x4 therefore gives thirdPresent false here
            // although it is true without beForced.
            if (!flag4 && !flag32)
            {
                thirdPresent = flag16;
            }
            else
            {
                thirdPresent = flag8 || flag16;
            }
            // The fifth likewise is flag128 when it is set or when neither flag64 nor flag256 is,
            // and flag64 otherwise, so flag256 on its own counts as absent.
            if ((!flag64 && !flag256) || flag128)
            {
                fifthPresent = flag128;
            }
            else
            {
                fifthPresent = flag64;
            }
        }
        // The sus2 form needs params bit 0x2 clear, no flag128, and flags 8, 64 and 512 together;
        // it consumes all three and seeds both codes by assignment, which is why the else branch
        // supplies the starting values.
        if ((params & 0x2) == 0 && !flag128 && flag8 && flag64 && flag512)
        {
            // Both starting interval values have bit 0 set and intCode is only ORed afterwards, so
            // every interval code this method produces, the early 0x4001 included, has bit 0 set.
            intCode = 0x81041L;
            flag8 = false;
            flag64 = false;
            flag512 = false;
            sus2 = true;
            symbolCode = 0x44L;
        }
        else
        {
            symbolCode = 0L;
            intCode = 0x1L;
            sus2 = false;
        }
        // sus4 is enabled by params bit 0x4 being set, the opposite sense to the other three
        // forms; it also needs flag8, which sus2 clears, so the two never both fire.
        if ((params & 0x4) == 0x4 && !flag128 && flag8 && flag64 && flag1024)
        {
            symbolCode |= 0x10L;
            intCode |= 0x101040L;
            sus4 = true;
            flag8 = false;
            flag64 = false;
            flag1024 = false;
        }
        else
        {
            sus4 = false;
        }
        // add9 uses flags 16 and 256 and is refused whenever sus2, sus4 or flag128 applies.
        if ((params & 0x8) == 0 && flag16 && !sus2 && flag256 && !sus4 && !flag128)
        {
            symbolCode |= 0x8L;
            intCode |= 0x20100L;
            add9 = true;
            flag16 = false;
            flag256 = false;
        }
        else
        {
            add9 = false;
        }
        // add11 needs flags 8 and 64, no flag1024 and no add9; since sus2 and sus4 both clear
        // flag8, at most one of the four forms fires, recorded by symbol bits 0x44, 0x10, 0x8 or
        // 0x4.
        if ((params & 0x10) == 0 && !flag128 && flag8 && flag64 && !flag1024 && !add9)
        {
            symbolCode |= 0x4L;
            intCode |= 0x1040L;
            flag8 = false;
            flag64 = false;
            add11 = true;
        }
        else
        {
            add11 = false;
        }
        // combined switches off the no-third and no-fifth markers, the third and fifth placements
        // and the prefer choice below.
        boolean combined = sus2 || sus4 || add9 || add11;
        boolean prefer4;
        boolean prefer32;
        // prefer4 and prefer32 pick which of flag4 and flag32 gets its own slot when neither flag8
        // nor flag16 is present; params bit 0x20 decides which wins when both are set. Example:
        // flags 0x24 with bit 0x20 clear gives prefer32 true and prefer4 false, and with the bit
        // set the result is reversed.
        if (!combined && !beForced)
        {
            if ((params & 0x20) != 0)
            {
                prefer4 = flag4 && !flag8 && !flag16;
                prefer32 = flag32 && !flag8 && !flag16 && !prefer4;
            }
            else
            {
                prefer32 = flag32 && !flag8 && !flag16;
                prefer4 = flag4 && !flag8 && !flag16 && !prefer32;
            }
        }
        else
        {
            prefer32 = false;
            prefer4 = false;
        }
        // With no third and no combined form, bit 33 is set, which writeChordName prints as 3
        // inside its (no...) group.
        if (!thirdPresent && !combined)
        {
            symbolCode |= 0x200000000L;
        }
        else if (!combined)
        {
            // params bit 0x40 gives flag8 priority over flag16; otherwise flag16 wins. Only one of
            // the two is placed here, flag8 as symbol 0x2 with interval 0x40 or flag16 as symbol
            // 0x1 with interval 0x100, and the other stays for the group stage.
            if ((params & 0x40) == 0x40)
            {
                if (flag8)
                {
                    symbolCode |= 0x2L;
                    intCode |= 0x40L;
                    flag8 = false;
                }
                else if (flag16)
                {
                    symbolCode |= 0x1L;
                    intCode |= 0x100L;
                    flag16 = false;
                }
            }
            else if (!flag16)
            {
                if (flag8)
                {
                    symbolCode |= 0x2L;
                    intCode |= 0x40L;
                    flag8 = false;
                }
            }
            else
            {
                symbolCode |= 0x1L;
                intCode |= 0x100L;
                flag16 = false;
            }
        }
        // keep1024 carries a 1024 bit not rendered here into the upper group as ext1024. After
        // this block flag1024 stays true only in the 1024 form and flag2048 only in the 2048 form,
        // and the group stages read them as layout switches.
        boolean keep1024;
        if (!sus4 && !sus2)
        {
            if (flag2048)
            {
                // Precedence makes this (symbolCode & ~1) | 0x20 | 0x40: bit 0x1 placed by the
                // flag16 step is dropped and 0x60 is set, so 0x1 becomes 0x60.
                symbolCode = symbolCode & ~1L | 0x20L | 0x40L;
                intCode |= 0x400000L;
                keep1024 = flag1024;
                flag1024 = false;
            }
            else
            {
                // Without flag2048, a flag1024 outside beForced takes the same slot with 0x40
                // alone, again dropping bit 0x1, and flag1024 is left true.
                if (flag1024 && !beForced)
                {
                    symbolCode = symbolCode & ~1L | 0x40L;
                    intCode |= 0x100000L;
                    keep1024 = false;
                }
                else
                {
                    keep1024 = flag1024;
                    flag1024 = false;
                }
                flag2048 = false;
            }
        }
        else
        {
            // Under sus2 or sus4 neither form is placed and any flag1024 moves to keep1024.
            keep1024 = flag1024;
            flag1024 = false;
            flag2048 = false;
        }
        // A flag4 that did not win prefer4 is placed only when params bit 0x80 is set, as bit 22,
        // which writeChordName prints as 2 in its (add...) group; both cases add interval 0x10.
        // Otherwise flag4 stays for the low group.
        if (flag4)
        {
            if (prefer4)
            {
                symbolCode |= 0x800L;
                intCode |= 0x10L;
                flag4 = false;
            }
            else if ((params & 0x80) != 0)
            {
                symbolCode |= 0x400000L;
                intCode |= 0x10L;
                flag4 = false;
            }
        }
        // flag32 follows the same pattern with params bit 0x100, symbol bit 26 (printed as 4 in
        // the add group) and interval 0x400.
        if (flag32)
        {
            if (prefer32)
            {
                symbolCode |= 0x1000L;
                intCode |= 0x400L;
                flag32 = false;
            }
            else if ((params & 0x100) != 0)
            {
                symbolCode |= 0x4000000L;
                intCode |= 0x400L;
                flag32 = false;
            }
        }
        // With no fifth and no combined form, bit 34 is set, printed as 5 inside (no...); together
        // with bit 33 the name ends in (no3,5).
        if (!fifthPresent && !combined)
        {
            symbolCode |= 0x400000000L;
        }
        else if (!combined)
        {
            // params bit 0x400 stops flag64 and flag256 from being placed here, so they fall
            // through to the middle and upper groups. flag128 is checked first and adds only
            // interval 0x4000, with no symbol bit.
            boolean plainFifth = (params & 0x400) == 0;
            if (flag128)
            {
                intCode |= 0x4000L;
            }
            else if (flag64 && plainFifth)
            {
                intCode |= 0x1000L;
                symbolCode |= 0x2000L;
                flag64 = false;
            }
            else if (flag256 && plainFifth)
            {
                intCode |= 0x20000L;
                symbolCode |= 0x4000L;
                flag256 = false;
            }
        }
        // Outside beForced, flag512 gets its own symbol bit 0x80 only when no 1024, 2048, sus2 or
        // sus4 form applies; otherwise params bit 0x200 sends it to bit 30, printed as 6 in the
        // add group. Both cases add interval 0x40000.
        if (flag512 && !beForced)
        {
            if (!flag1024 && !flag2048 && !sus2 && !sus4)
            {
                symbolCode |= 0x80L;
                intCode |= 0x40000L;
                flag512 = false;
            }
            else if ((params & 0x200) != 0)
            {
                symbolCode |= 0x40000000L;
                intCode |= 0x40000L;
                flag512 = false;
            }
        }
        // Each ext value is a member the group stages still have to place: a flag still true after
        // the stages above, or its upper bit still in flags, which can only remain when no folding
        // took place.
        boolean ext2 = (flags & 0x2000) != 0 || flag2;
        boolean ext4 = (flags & 0x4000) != 0 || flag4;
        boolean ext8 = (flags & 0x8000) != 0 || flag8;
        boolean ext16 = (flags & 0x10000) != 0 || flag16;
        boolean ext32 = (flags & 0x20000) != 0 || flag32;
        boolean ext64 = (flags & 0x40000) != 0 || flag64;
        boolean ext256 = (flags & 0x100000) != 0 || flag256;
        boolean ext512 = (flags & 0x200000) != 0 || flag512;
        // ext1024 reads keep1024, not flag1024, because flag1024 is still true only when the 1024
        // form already rendered it.
        boolean ext1024 = (flags & 0x400000) != 0 || keep1024;
        // Groups are handled upper first, then middle, then low. In every branch each ext value
        // adds the same interval bit (upper 0x80000000, 0x100000000, 0x200000000; middle
        // 0x10000000, 0x20000000, 0x40000000; low 0x2000000, 0x4000000, 0x8000000), so params only
        // changes how the symbol code spells the members.
        boolean lowGroup = ext2 || ext4 || ext8;
        boolean midGroup = ext16 || ext32 || ext64;
        boolean highGroup = ext256 || ext512 || ext1024;
        // baseSet records that a group has already written its base bits, after which later groups
        // add only their own degree bit. chained is set when the previous group used a linked
        // layout; with it, params bit 0x800000 (middle) or 0x40000 (low) leaves that group's
        // centre member out of the symbol code.
        boolean baseSet;
        boolean chained;
        if (highGroup)
        {
            // With flag1024 or sus4 and both lower groups present, the last branch is used.
            // Otherwise flag2048 with both lower groups picks the 2048 layout, sus2 with both
            // picks the sus2 layout, and anything else lists the members in the add group.
            if ((!flag1024 && !sus4) || !lowGroup || !midGroup)
            {
                // 2048 layout: the centre member 512 either becomes the base or, with params bit
                // 0x4000, goes to the add group as 13 and breaks the chain. Then the side members
                // 256 and 1024 follow; the first taking the free slot gets a plain degree bit (19
                // or 20), the rest go to the add group as b13 or #13.
                if (flag2048 && lowGroup && midGroup)
                {
                    boolean written;
                    if (ext512)
                    {
                        if ((params & 0x4000) != 0)
                        {
                            symbolCode |= 0x80000000L;
                            baseSet = false;
                            chained = false;
                        }
                        else
                        {
                            // flag2048 set 0x60 earlier and nothing since has cleared it, so this
                            // turns 0x60 into 0x420.
                            symbolCode = symbolCode & ~0x40L | 0x420L;
                            baseSet = true;
                            chained = true;
                        }
                        intCode |= 0x100000000L;
                        written = true;
                    }
                    else
                    {
                        // Without a 512 member nothing is written yet; baseSet starts true when
                        // the field params & 0x18000 equals 0x8000, which stops the middle and low
                        // groups from adding base bits, while this group's side members check only
                        // the field.
                        baseSet = (params & 0x18000) == 0x8000;
                        chained = true;
                        written = false;
                    }
                    // params bit 0x20000 decides which side member is tried first for the free
                    // slot; in all three groups a set bit puts the higher-valued member first,
                    // here 1024 before 256.
                    if ((params & 0x20000) != 0)
                    {
                        if (ext1024)
                        {
                            // A free slot gives bit 20 alone when params & 0x18000 is zero, or bit
                            // 20 plus 0x60 and baseSet otherwise; once 512 took the slot or params
                            // bit 0x4000 is set, 1024 goes to the add group as #13 and chained is
                            // cleared.
                            if (!written && (params & 0x4000) == 0)
                            {
                                if ((params & 0x18000) == 0)
                                {
                                    symbolCode |= 0x100000L;
                                }
                                else
                                {
                                    symbolCode = symbolCode | 0x60L | 0x100000L;
                                    baseSet = true;
                                }
                            }
                            else
                            {
                                symbolCode |= 0x100000000L;
                                chained = false;
                            }
                            intCode |= 0x200000000L;
                            written = true;
                        }
                        // 256 follows the same rules with bit 19 for the slot and b13 (bit 29) for
                        // the add group.
                        if (ext256)
                        {
                            if (!written && (params & 0x4000) == 0)
                            {
                                if ((params & 0x18000) == 0)
                                {
                                    symbolCode |= 0x80000L;
                                }
                                else
                                {
                                    symbolCode = symbolCode | 0x60L | 0x80000L;
                                    baseSet = true;
                                }
                            }
                            else
                            {
                                symbolCode |= 0x20000000L;
                                chained = false;
                            }
                            intCode |= 0x80000000L;
                        }
                    }
                    else
                    {
                        // With 0x20000 clear the order flips: 256 first, then 1024, each under the
                        // same slot rules.
                        if (ext256)
                        {
                            if (!written && (params & 0x4000) == 0)
                            {
                                if ((params & 0x18000) == 0)
                                {
                                    symbolCode |= 0x80000L;
                                }
                                else
                                {
                                    symbolCode = symbolCode | 0x60L | 0x80000L;
                                    baseSet = true;
                                }
                            }
                            else
                            {
                                symbolCode |= 0x20000000L;
                                chained = false;
                            }
                            intCode |= 0x80000000L;
                            written = true;
                        }
                        if (ext1024)
                        {
                            if (written || (params & 0x4000) != 0)
                            {
                                symbolCode |= 0x100000000L;
                                chained = false;
                            }
                            else if ((params & 0x18000) == 0)
                            {
                                symbolCode |= 0x100000L;
                            }
                            else
                            {
                                symbolCode = symbolCode | 0x60L | 0x100000L;
                                baseSet = true;
                            }
                            intCode |= 0x200000000L;
                        }
                    }
                }
                else if (!sus2 || !lowGroup || !midGroup)
                {
                    // Add-group layout: 256 as b13, 512 as 13, 1024 as #13, with neither baseSet
                    // nor chained. Example: flags 0x200000 with params 0, so no folding, leaves
                    // only ext512; this adds symbol 0x80000000 and interval 0x100000000, and the
                    // name becomes (add13)(no3,5) with the markers set earlier.
                    if (ext256)
                    {
                        symbolCode |= 0x20000000L;
                        intCode |= 0x80000000L;
                    }
                    if (ext512)
                    {
                        intCode |= 0x100000000L;
                        symbolCode |= 0x80000000L;
                    }
                    if (ext1024)
                    {
                        symbolCode |= 0x100000000L;
                        intCode |= 0x200000000L;
                    }
                    baseSet = false;
                    chained = false;
                }
                else
                {
                    // sus2 layout: as the 2048 layout, except that a placed 512 turns the 0x44
                    // seeded by the sus2 form into 0x404, and side members that add base bits use
                    // 0x44 instead of 0x60.
                    boolean written;
                    if (ext512)
                    {
                        if ((params & 0x4000) != 0)
                        {
                            symbolCode |= 0x80000000L;
                            baseSet = false;
                            chained = false;
                        }
                        else
                        {
                            symbolCode = symbolCode & ~0x40L | 0x404L;
                            baseSet = true;
                            chained = true;
                        }
                        intCode |= 0x100000000L;
                        written = true;
                    }
                    else
                    {
                        baseSet = (params & 0x18000) == 0x8000;
                        chained = true;
                        written = false;
                    }
                    if ((params & 0x20000) != 0)
                    {
                        if (ext1024)
                        {
                            if (!written && (params & 0x4000) == 0)
                            {
                                if ((params & 0x18000) == 0)
                                {
                                    symbolCode |= 0x100000L;
                                }
                                else
                                {
                                    symbolCode = symbolCode | 0x44L | 0x100000L;
                                    baseSet = true;
                                }
                            }
                            else
                            {
                                symbolCode |= 0x100000000L;
                                chained = false;
                            }
                            intCode |= 0x200000000L;
                            written = true;
                        }
                        if (ext256)
                        {
                            if (!written && (params & 0x4000) == 0)
                            {
                                if ((params & 0x18000) == 0)
                                {
                                    symbolCode |= 0x80000L;
                                }
                                else
                                {
                                    symbolCode = symbolCode | 0x44L | 0x80000L;
                                    baseSet = true;
                                }
                            }
                            else
                            {
                                symbolCode |= 0x20000000L;
                                chained = false;
                            }
                            intCode |= 0x80000000L;
                        }
                    }
                    else
                    {
                        if (ext256)
                        {
                            if (!written && (params & 0x4000) == 0)
                            {
                                if ((params & 0x18000) == 0)
                                {
                                    symbolCode |= 0x80000L;
                                }
                                else
                                {
                                    symbolCode = symbolCode | 0x44L | 0x80000L;
                                    baseSet = true;
                                }
                            }
                            else
                            {
                                symbolCode |= 0x20000000L;
                                chained = false;
                            }
                            intCode |= 0x80000000L;
                            written = true;
                        }
                        if (ext1024)
                        {
                            if (written || (params & 0x4000) != 0)
                            {
                                symbolCode |= 0x100000000L;
                                chained = false;
                            }
                            else if ((params & 0x18000) == 0)
                            {
                                symbolCode |= 0x100000L;
                            }
                            else
                            {
                                symbolCode = symbolCode | 0x44L | 0x100000L;
                                baseSet = true;
                            }
                            intCode |= 0x200000000L;
                        }
                    }
                }
            }
            else
            {
                // 1024/sus4 layout: a placed 512 adds 0x400 and drops 0x40 unless params & 0x18000
                // equals 0x10000, and side members take bit 19 or 20 without any base bits.
                boolean written;
                if (ext512)
                {
                    if ((params & 0x4000) != 0)
                    {
                        symbolCode |= 0x80000000L;
                        baseSet = false;
                        chained = false;
                    }
                    else
                    {
                        if ((params & 0x18000) != 0x10000)
                        {
                            symbolCode &= ~0x40L;
                        }
                        symbolCode |= 0x400L;
                        baseSet = true;
                        chained = true;
                    }
                    intCode |= 0x100000000L;
                    written = true;
                }
                else
                {
                    baseSet = (params & 0x18000) == 0x8000;
                    chained = true;
                    written = false;
                }
                // As in the 2048 layout, params bit 0x20000 puts 1024 before 256.
                if ((params & 0x20000) != 0)
                {
                    if (ext1024)
                    {
                        if (!written && (params & 0x4000) == 0)
                        {
                            symbolCode |= 0x100000L;
                        }
                        else
                        {
                            symbolCode |= 0x100000000L;
                            chained = false;
                        }
                        intCode |= 0x200000000L;
                        written = true;
                    }
                    if (ext256)
                    {
                        if (!written && (params & 0x4000) == 0)
                        {
                            symbolCode |= 0x80000L;
                        }
                        else
                        {
                            symbolCode |= 0x20000000L;
                            chained = false;
                        }
                        intCode |= 0x80000000L;
                    }
                }
                else
                {
                    if (ext256)
                    {
                        if (!written && (params & 0x4000) == 0)
                        {
                            symbolCode |= 0x80000L;
                        }
                        else
                        {
                            symbolCode |= 0x20000000L;
                            chained = false;
                        }
                        intCode |= 0x80000000L;
                        written = true;
                    }
                    if (ext1024)
                    {
                        if (written || (params & 0x4000) != 0)
                        {
                            symbolCode |= 0x100000000L;
                            chained = false;
                        }
                        else
                        {
                            symbolCode |= 0x100000L;
                        }
                        intCode |= 0x200000000L;
                    }
                }
            }
        }
        else
        {
            // No upper group: the middle group starts unchained and with no base bits.
            baseSet = false;
            chained = false;
        }
        // Middle group: the same four layouts, chosen by the same mode flags but needing only the
        // low group present; the centre member is 32, and the side members 16 and 64 map to bits
        // 17 and 18 or to b11 and #11.
        if (midGroup)
        {
            if ((!flag1024 && !sus4) || !lowGroup)
            {
                if (flag2048 && lowGroup)
                {
                    boolean written;
                    if (ext32)
                    {
                        // When the upper group left chained true and params bit 0x800000 is set,
                        // 32 is left out of the symbol code, though its interval bit is still
                        // added, and the free slot stays open for 16 or 64.
                        if (chained && (params & 0x800000) != 0)
                        {
                            written = false;
                        }
                        else
                        {
                            // If the upper group already set a base, 32 writes nothing but still
                            // fills the slot; otherwise params bit 0x2000 sends it to the add
                            // group as 11, or it becomes the base by turning 0x60 into 0x220.
                            if (!baseSet)
                            {
                                if ((params & 0x2000) != 0)
                                {
                                    symbolCode |= 0x8000000L;
                                }
                                else
                                {
                                    symbolCode = symbolCode & ~0x40L | 0x220L;
                                    baseSet = true;
                                }
                            }
                            written = true;
                        }
                        intCode |= 0x20000000L;
                    }
                    else
                    {
                        written = false;
                    }
                    // With params bit 0x20000 clear, 16 is tried before 64. A free slot with
                    // params bit 0x2000 clear takes bit 17 or 18, adding 0x60 and setting baseSet
                    // when params & 0x18000 is non-zero and no base exists; a filled slot or bit
                    // 0x2000 sends the member to the add group.
                    if ((params & 0x20000) == 0)
                    {
                        if (ext16)
                        {
                            if (!written && (params & 0x2000) == 0)
                            {
                                if ((params & 0x18000) != 0 && !baseSet)
                                {
                                    symbolCode = symbolCode | 0x60L | 0x20000L;
                                    baseSet = true;
                                }
                                else
                                {
                                    symbolCode |= 0x20000L;
                                }
                            }
                            else
                            {
                                symbolCode |= 0x2000000L;
                            }
                            intCode |= 0x10000000L;
                            written = true;
                        }
                        if (ext64)
                        {
                            if (!written && (params & 0x2000) == 0)
                            {
                                if ((params & 0x18000) != 0 && !baseSet)
                                {
                                    symbolCode = symbolCode | 0x60L | 0x40000L;
                                    baseSet = true;
                                }
                                else
                                {
                                    symbolCode |= 0x40000L;
                                }
                            }
                            else
                            {
                                symbolCode |= 0x10000000L;
                            }
                            intCode |= 0x40000000L;
                        }
                    }
                    else
                    {
                        if (ext64)
                        {
                            if (!written && (params & 0x2000) == 0)
                            {
                                if ((params & 0x18000) != 0 && !baseSet)
                                {
                                    symbolCode = symbolCode | 0x60L | 0x40000L;
                                    baseSet = true;
                                }
                                else
                                {
                                    symbolCode |= 0x40000L;
                                }
                            }
                            else
                            {
                                symbolCode |= 0x10000000L;
                            }
                            intCode |= 0x40000000L;
                            written = true;
                        }
                        if (ext16)
                        {
                            if (!written && (params & 0x2000) == 0)
                            {
                                if ((params & 0x18000) != 0 && !baseSet)
                                {
                                    symbolCode = symbolCode | 0x60L | 0x20000L;
                                    baseSet = true;
                                }
                                else
                                {
                                    symbolCode |= 0x20000L;
                                }
                            }
                            else
                            {
                                symbolCode |= 0x2000000L;
                            }
                            intCode |= 0x10000000L;
                        }
                    }
                    // Each linked middle layout leaves chained true even if a member went to the
                    // add group, so the low group's centre member is then hidden whenever params
                    // bit 0x40000 is set.
                    chained = true;
                }
                else if (!sus2 || !lowGroup)
                {
                    // Add-group layout: 16 as b11, 32 as 11, 64 as #11; chained keeps whatever the
                    // upper group left.
                    if (ext16)
                    {
                        symbolCode |= 0x2000000L;
                        intCode |= 0x10000000L;
                    }
                    if (ext32)
                    {
                        intCode |= 0x20000000L;
                        symbolCode |= 0x8000000L;
                    }
                    if (ext64)
                    {
                        symbolCode |= 0x10000000L;
                        intCode |= 0x40000000L;
                    }
                }
                else
                {
                    // sus2 middle layout: 32 turns the 0x44 into 0x204 as the base, and side
                    // members that add base bits use 0x44.
                    boolean written;
                    if (ext32)
                    {
                        if (chained && (params & 0x800000) != 0)
                        {
                            written = false;
                        }
                        else
                        {
                            if (!baseSet)
                            {
                                if ((params & 0x2000) != 0)
                                {
                                    symbolCode |= 0x8000000L;
                                }
                                else
                                {
                                    symbolCode = symbolCode & ~0x40L | 0x204L;
                                    baseSet = true;
                                }
                            }
                            written = true;
                        }
                        intCode |= 0x20000000L;
                    }
                    else
                    {
                        written = false;
                    }
                    if ((params & 0x20000) == 0)
                    {
                        if (ext16)
                        {
                            if (!written && (params & 0x2000) == 0)
                            {
                                if ((params & 0x18000) != 0 && !baseSet)
                                {
                                    symbolCode = symbolCode | 0x44L | 0x20000L;
                                    baseSet = true;
                                }
                                else
                                {
                                    symbolCode |= 0x20000L;
                                }
                            }
                            else
                            {
                                symbolCode |= 0x2000000L;
                            }
                            intCode |= 0x10000000L;
                            written = true;
                        }
                        if (ext64)
                        {
                            if (!written && (params & 0x2000) == 0)
                            {
                                if ((params & 0x18000) != 0 && !baseSet)
                                {
                                    symbolCode = symbolCode | 0x44L | 0x40000L;
                                    baseSet = true;
                                }
                                else
                                {
                                    symbolCode |= 0x40000L;
                                }
                            }
                            else
                            {
                                symbolCode |= 0x10000000L;
                            }
                            intCode |= 0x40000000L;
                        }
                    }
                    else
                    {
                        if (ext64)
                        {
                            if (!written && (params & 0x2000) == 0)
                            {
                                if ((params & 0x18000) != 0 && !baseSet)
                                {
                                    symbolCode = symbolCode | 0x44L | 0x40000L;
                                    baseSet = true;
                                }
                                else
                                {
                                    symbolCode |= 0x40000L;
                                }
                            }
                            else
                            {
                                symbolCode |= 0x10000000L;
                            }
                            intCode |= 0x40000000L;
                            written = true;
                        }
                        if (ext16)
                        {
                            if (!written && (params & 0x2000) == 0)
                            {
                                if ((params & 0x18000) != 0 && !baseSet)
                                {
                                    symbolCode = symbolCode | 0x44L | 0x20000L;
                                    baseSet = true;
                                }
                                else
                                {
                                    symbolCode |= 0x20000L;
                                }
                            }
                            else
                            {
                                symbolCode |= 0x2000000L;
                            }
                            intCode |= 0x10000000L;
                        }
                    }
                    chained = true;
                }
            }
            else
            {
                // 1024/sus4 middle layout: 32 becomes the base with 0x200, and side members never
                // add base bits.
                boolean written;
                if (ext32)
                {
                    if (chained && (params & 0x800000) != 0)
                    {
                        written = false;
                    }
                    else
                    {
                        if (!baseSet)
                        {
                            if ((params & 0x2000) != 0)
                            {
                                symbolCode |= 0x8000000L;
                            }
                            else
                            {
                                // Example: symbolCode 0x40 with the field at 0x10000 becomes
                                // 0x240, at any other value 0x200.
                                symbolCode = (params & 0x18000) == 0x10000 ? symbolCode | 0x200L : symbolCode & ~0x40L | 0x200L;
                                baseSet = true;
                            }
                        }
                        written = true;
                    }
                    // With params bit 0x2000 set, 32 always appears in the add group as 11,
                    // including when the chained test above left it out.
                    if ((params & 0x2000) != 0)
                    {
                        symbolCode |= 0x8000000L;
                    }
                    intCode |= 0x20000000L;
                }
                else if ((params & 0x18000) == 0x8000)
                {
                    // Without 32, a field value of 0x8000 marks the base as present, which keeps
                    // the low group's centre member from adding base bits.
                    written = false;
                    baseSet = true;
                }
                else
                {
                    written = false;
                }
                if ((params & 0x20000) == 0)
                {
                    if (ext16)
                    {
                        // Side members here choose only between bits 17/18 and the add group; no
                        // base bits are added.
                        symbolCode = !written && (params & 0x2000) == 0 ? symbolCode | 0x20000L : symbolCode | 0x2000000L;
                        intCode |= 0x10000000L;
                        written = true;
                    }
                    if (ext64)
                    {
                        symbolCode = !written && (params & 0x2000) == 0 ? symbolCode | 0x40000L : symbolCode | 0x10000000L;
                        intCode |= 0x40000000L;
                    }
                }
                else
                {
                    if (ext64)
                    {
                        symbolCode = !written && (params & 0x2000) == 0 ? symbolCode | 0x40000L : symbolCode | 0x10000000L;
                        intCode |= 0x40000000L;
                        written = true;
                    }
                    if (ext16)
                    {
                        symbolCode = !written && (params & 0x2000) == 0 ? symbolCode | 0x20000L : symbolCode | 0x2000000L;
                        intCode |= 0x10000000L;
                    }
                }
                chained = true;
            }
        }
        // Low group: the same pattern with centre member 4 (base 0x120, 0x104 or 0x100, or 9 in
        // the add group) and side members 2 and 8 (bits 15 and 16, or b9 and #9); its layout
        // depends only on the mode flags, not on the other groups.
        if (lowGroup)
        {
            if (!flag1024 && !sus4)
            {
                if (flag2048)
                {
                    boolean written;
                    if (ext4)
                    {
                        // params bit 0x40000 hides 4 when the group above left chained true, as
                        // 0x800000 does one level up.
                        if (chained && (params & 0x40000) != 0)
                        {
                            written = false;
                        }
                        else
                        {
                            if (!baseSet)
                            {
                                if ((params & 0x1000) != 0)
                                {
                                    symbolCode |= 0x800000L;
                                }
                                else
                                {
                                    // Precedence gives (symbolCode & ~0x60) | 0x120, so 0x60
                                    // becomes 0x120; with params bit 0x1000 set, 4 goes to the add
                                    // group as 9 instead.
                                    symbolCode = symbolCode & ~0x60L | 0x120L;
                                }
                            }
                            written = true;
                        }
                        intCode |= 0x4000000L;
                    }
                    else
                    {
                        written = false;
                    }
                    // params bit 0x20000 set puts 8 before 2.
                    if ((params & 0x20000) != 0)
                    {
                        if (ext8)
                        {
                            if (!written && (params & 0x1000) == 0)
                            {
                                if ((params & 0x18000) != 0 && !baseSet)
                                {
                                    symbolCode = symbolCode | 0x60L | 0x10000L;
                                    baseSet = true;
                                }
                                else
                                {
                                    symbolCode |= 0x10000L;
                                }
                            }
                            else
                            {
                                symbolCode |= 0x1000000L;
                            }
                            intCode |= 0x8000000L;
                            written = true;
                        }
                        if (ext2)
                        {
                            // The nested conditional applies the slot rules of the if-else form:
                            // bit 15, plus 0x60 when the field is non-zero and no base exists, or
                            // b9 in the add group; baseSet is left as is since nothing after this
                            // reads it.
                            symbolCode = !written && (params & 0x1000) == 0
                                    ? (params & 0x18000) != 0 && !baseSet ? symbolCode | 0x60L | 0x8000L : symbolCode | 0x8000L
                                    : symbolCode | 0x200000L;
                            intCode |= 0x2000000L;
                        }
                    }
                    else
                    {
                        if (ext2)
                        {
                            if (!written && (params & 0x1000) == 0)
                            {
                                if ((params & 0x18000) != 0 && !baseSet)
                                {
                                    symbolCode = symbolCode | 0x60L | 0x8000L;
                                    baseSet = true;
                                }
                                else
                                {
                                    symbolCode |= 0x8000L;
                                }
                            }
                            else
                            {
                                symbolCode |= 0x200000L;
                            }
                            intCode |= 0x2000000L;
                            written = true;
                        }
                        if (ext8)
                        {
                            symbolCode = !written && (params & 0x1000) == 0
                                    ? (params & 0x18000) != 0 && !baseSet ? symbolCode | 0x60L | 0x10000L : symbolCode | 0x10000L
                                    : symbolCode | 0x1000000L;
                            intCode |= 0x8000000L;
                        }
                    }
                }
                else if (sus2)
                {
                    // sus2 low layout: 4 turns the 0x44 into 0x104 as the base, and side members
                    // that add base bits use 0x44.
                    boolean written;
                    if (ext4)
                    {
                        if (chained && (params & 0x40000) != 0)
                        {
                            written = false;
                        }
                        else
                        {
                            if (!baseSet)
                            {
                                if ((params & 0x1000) != 0)
                                {
                                    symbolCode |= 0x800000L;
                                }
                                else
                                {
                                    symbolCode = symbolCode & ~0x40L | 0x104L;
                                    baseSet = true;
                                }
                            }
                            written = true;
                        }
                        intCode |= 0x4000000L;
                    }
                    else
                    {
                        written = false;
                    }
                    // voicing is the two-bit field params & 0x18000; a value of 0x8000 clears 0x40
                    // whether or not 4 was placed.
                    int voicing = params & 0x18000;
                    if (voicing == 0x8000)
                    {
                        symbolCode &= ~0x40L;
                    }
                    if ((params & 0x20000) != 0)
                    {
                        if (ext8)
                        {
                            if (!written && (params & 0x1000) == 0)
                            {
                                if (voicing != 0 && !baseSet)
                                {
                                    symbolCode = symbolCode | 0x44L | 0x10000L;
                                    baseSet = true;
                                }
                                else
                                {
                                    symbolCode |= 0x10000L;
                                }
                            }
                            else
                            {
                                symbolCode |= 0x1000000L;
                            }
                            intCode |= 0x8000000L;
                            written = true;
                        }
                        if (ext2)
                        {
                            symbolCode = !written && (params & 0x1000) == 0
                                    ? voicing != 0 && !baseSet ? symbolCode | 0x44L | 0x8000L : symbolCode | 0x8000L
                                    : symbolCode | 0x200000L;
                            intCode |= 0x2000000L;
                        }
                    }
                    else
                    {
                        if (ext2)
                        {
                            if (!written && (params & 0x1000) == 0)
                            {
                                if (voicing != 0 && !baseSet)
                                {
                                    symbolCode = symbolCode | 0x44L | 0x8000L;
                                    baseSet = true;
                                }
                                else
                                {
                                    symbolCode |= 0x8000L;
                                }
                            }
                            else
                            {
                                symbolCode |= 0x200000L;
                            }
                            intCode |= 0x2000000L;
                            written = true;
                        }
                        if (ext8)
                        {
                            if (!written && (params & 0x1000) == 0)
                            {
                                if (voicing != 0 && !baseSet)
                                {
                                    symbolCode = symbolCode | 0x44L | 0x10000L;
                                }
                                else
                                {
                                    symbolCode |= 0x10000L;
                                }
                            }
                            else
                            {
                                symbolCode |= 0x1000000L;
                            }
                            intCode |= 0x8000000L;
                        }
                    }
                }
                else
                {
                    // Add-group layout: 2 as b9, 4 as 9, 8 as #9.
                    if (ext2)
                    {
                        symbolCode |= 0x200000L;
                        intCode |= 0x2000000L;
                    }
                    if (ext4)
                    {
                        symbolCode |= 0x800000L;
                        intCode |= 0x4000000L;
                    }
                    if (ext8)
                    {
                        symbolCode |= 0x1000000L;
                        intCode |= 0x8000000L;
                    }
                }
            }
            else
            {
                // 1024/sus4 low layout: 4 becomes the base 0x100, dropping 0x40 unless the field
                // equals 0x10000; a field of 0x8000 then clears 0x40 anyway, and side members
                // choose between bits 15/16 and b9/#9.
                boolean written;
                if (ext4)
                {
                    if (chained && (params & 0x40000) != 0)
                    {
                        written = false;
                    }
                    else
                    {
                        if (!baseSet)
                        {
                            if ((params & 0x1000) != 0)
                            {
                                symbolCode |= 0x800000L;
                            }
                            else if ((params & 0x18000) != 0x10000)
                            {
                                // Example: the 1024 form's 0x40 with the field at 0 becomes 0x100.
                                symbolCode = symbolCode & ~0x40L | 0x100L;
                            }
                            else
                            {
                                symbolCode |= 0x100L;
                            }
                        }
                        written = true;
                    }
                    intCode |= 0x4000000L;
                }
                else
                {
                    written = false;
                }
                if ((params & 0x18000) == 0x8000)
                {
                    symbolCode &= ~0x40L;
                }
                if ((params & 0x20000) != 0)
                {
                    if (ext8)
                    {
                        symbolCode = !written && (params & 0x1000) == 0 ? symbolCode | 0x10000L : symbolCode | 0x1000000L;
                        intCode |= 0x8000000L;
                        written = true;
                    }
                    if (ext2)
                    {
                        symbolCode = !written && (params & 0x1000) == 0 ? symbolCode | 0x8000L : symbolCode | 0x200000L;
                        intCode |= 0x2000000L;
                    }
                }
                else
                {
                    if (ext2)
                    {
                        symbolCode = !written && (params & 0x1000) == 0 ? symbolCode | 0x8000L : symbolCode | 0x200000L;
                        intCode |= 0x2000000L;
                        written = true;
                    }
                    if (ext8)
                    {
                        if (!written && (params & 0x1000) == 0)
                        {
                            symbolCode |= 0x10000L;
                        }
                        else
                        {
                            symbolCode |= 0x1000000L;
                        }
                        intCode |= 0x8000000L;
                    }
                }
            }
        }
        // Example: flags 0x54 with params 0 places 16 as symbol 0x1 with interval 0x100, 64 as
        // 0x2000 with 0x1000, and leaves 4 for the low group's add layout (0x800000, 0x4000000),
        // giving symbol 0x802001 and interval 0x4001101.
        outputChord.symbolCode = symbolCode;
        if (updateIntervalCode)
        {
            outputChord.intervalCode = intCode;
        }
        // The interval code is returned whether or not it was stored in outputChord.
        return intCode;
    }

    public static void enumerateChords(GrowableList<SymbolT> chordList, int indicators, int chordPrefix, int tonicSpelling, int bassSpelling)
    {
        // Builds the alteration words to try for one indicator word and appends one chord per word
        // through addChord, all with the same prefix and spellings. It first repeats the flag
        // consumption steps of normalizeFlags to decide, per switch, whether one value or two are
        // worth trying, then runs nested loops over those switches.
        if ((indicators == 0x81) || (indicators == 0x80))
        {
            // Two chords result: alterations 0x2000000 and 0x2000001. The first hits the fixed
            // early return in normalizeFlags, printed as 5; the second takes the general path,
            // where the missing third gives bit 33 and flag128 adds interval 0x4000, so both share
            // interval 0x4001 but print as 5 and (no3).
            int alterations = 0x2000000;
            for (int bit1 = 0; bit1 <= 1; bit1++)
            {
                alterations = alterations & ~1 | bit1;
                addChord(chordList, indicators, alterations, chordPrefix, tonicSpelling, bassSpelling);
            }
            return;
        }
        // The mask values keep the original bits of 0x4, 0x20 and 0x200 while the matching
        // booleans are cleared below.
        int mask4 = indicators & 0x4;
        boolean flag4 = mask4 != 0;
        boolean flag8 = (indicators & 0x8) != 0;
        boolean flag16 = (indicators & 0x10) != 0;
        int mask32 = indicators & 0x20;
        boolean flag32 = mask32 != 0;
        boolean flag64 = (indicators & 0x40) != 0;
        // As in normalizeFlags, 0x80000 and 0x800000 also count for flag128 and flag2048.
        boolean flag128 = ((indicators & 0x80) != 0) || ((indicators & 0x80000) != 0);
        boolean flag256 = (indicators & 0x100) != 0;
        int mask512 = indicators & 0x200;
        boolean flag512 = mask512 != 0;
        boolean flag1024 = (indicators & 0x400) != 0;
        boolean flag2048 = ((indicators & 0x800) != 0) || ((indicators & 0x800000) != 0);
        // These upper bits are only read, never folded here; every word built below carries
        // 0x2000000, so normalizeFlags folds them for each chord.
        boolean flag16384 = (indicators & 0x4000) != 0;
        boolean flag65536 = (indicators & 0x10000) != 0;
        boolean flag131072 = (indicators & 0x20000) != 0;
        boolean flag262144 = (indicators & 0x40000) != 0;
        boolean flag1048576 = (indicators & 0x100000) != 0;
        boolean flag2097152 = (indicators & 0x200000) != 0;
        boolean flag4194304 = (indicators & 0x400000) != 0;

        //the loop bounds below decide which alteration bits get enumerated
        boolean sus2Combined;
        // Flags 8, 64 and 512 together make the sus2 form possible, so bit2Min 0 lets the loop try
        // 0x2 set and then clear; otherwise only the set value, which disables sus2 in
        // normalizeFlags, is tried.
        int bit2Min;
        if (flag8 && flag64 && flag512)
        {
            flag8 = false;
            bit2Min = 0;
            flag64 = false;
            flag512 = false;
            sus2Combined = true;
        }
        else
        {
            bit2Min = 2;
            sus2Combined = false;
        }
        boolean sus4Combined;
        int bit4Max;
        // sus4 is enabled by 0x4 being set, so its loop runs from 0 up to bit4Max: 4 when flags 8,
        // 64 and 1024 are present, else only 0.
        if (flag8 && flag64 && flag1024)
        {
            bit4Max = 4;
            flag1024 = false;
            flag8 = false;
            flag64 = false;
            sus4Combined = true;
        }
        else
        {
            bit4Max = 0;
            sus4Combined = false;
        }
        boolean add11Combined;
        int bit16Min;
        // add11 needs 8 and 64, still true here only if neither sus form claimed them; bit16Min 0
        // then tries 0x10 set and clear.
        if (flag8 && flag64)
        {
            flag8 = false;
            bit16Min = 0;
            flag64 = false;
            add11Combined = true;
        }
        else
        {
            bit16Min = 16;
            add11Combined = false;
        }
        boolean add9Combined;
        int bit8Min;
        // add9 needs 16 and 256; bit8Min 0 tries 0x8 both ways, otherwise it stays set.
        if (flag16 && flag256)
        {
            flag16 = false;
            flag256 = false;
            add9Combined = true;
            bit8Min = 0;
        }
        else
        {
            bit8Min = 8;
            add9Combined = false;
        }
        boolean combined = sus2Combined || sus4Combined || add9Combined || add11Combined;
        int bit32Max;
        if (!combined)
        {
            // With 4 and 32 both present and neither 8 nor 16, switch 0x20 decides which takes the
            // prefer slot, so both values are tried; a lone 4 or 32 is simply marked used.
            if (flag4 && flag32 && !flag8 && !flag16)
            {
                bit32Max = 32;
                flag4 = false;
                flag32 = false;
            }
            else
            {
                if (flag32 && !flag8 && !flag16)
                {
                    flag32 = false;
                }
                if (flag4 && !flag8 && !flag16)
                {
                    flag4 = false;
                }
                bit32Max = 0;
            }
        }
        else
        {
            bit32Max = 0;
        }
        // With no combined form, 8 and 16 are marked used together, and the next test also drops a
        // lone 16, so neither drives a later bound.
        if (!combined && flag8 && flag16)
        {
            flag8 = false;
            flag16 = false;
        }
        if ((flag4 || flag8 || flag16 || flag32) && !combined && flag16)
        {
            flag16 = false;
        }
        boolean with2048;
        boolean with1024;
        // with2048 and with1024 repeat the 2048 and 1024 forms of normalizeFlags, which never
        // apply under sus2 or sus4.
        if (!sus4Combined && !sus2Combined)
        {
            if (flag2048)
            {
                with2048 = true;
                with1024 = false;
            }
            else if (flag1024)
            {
                flag1024 = false;
                with2048 = false;
                with1024 = true;
            }
            else
            {
                with2048 = false;
                with1024 = false;
            }
        }
        else
        {
            with2048 = false;
            with1024 = false;
        }
        int bit128Max;
        // A flag4 still unclaimed makes switch 0x80 matter, so bit128 tries 0 and 0x80; flag32
        // does the same for switch 0x100 through bit256.
        if (flag4 && mask4 != 0)
        {
            flag4 = false;
            bit128Max = 128;
        }
        else
        {
            bit128Max = 0;
        }
        int bit256Max;
        if (flag32 && mask32 != 0)
        {
            bit256Max = 256;
            flag32 = false;
        }
        else
        {
            bit256Max = 0;
        }
        int bit1024Max;
        // Any of 64, 128 or 256 makes bit1024Max 1024 in every branch, so switch 0x400 is tried
        // both ways; the inner branches differ only in which boolean they clear, 64 before 256.
        if (flag64 || flag128 || flag256)
        {
            if (!combined && !flag128)
            {
                if (flag64)
                {
                    bit1024Max = 1024;
                    flag64 = false;
                }
                else if (flag256)
                {
                    bit1024Max = 1024;
                    flag256 = false;
                }
                else
                {
                    bit1024Max = 1024;
                }
            }
            else
            {
                bit1024Max = 1024;
            }
        }
        else
        {
            bit1024Max = 0;
        }
        int bit512Max;
        // flag512 gets its own slot when no 1024, 2048, sus2 or sus4 form applies, so switch 0x200
        // is not enumerated then; otherwise both values are tried.
        if (flag512)
        {
            if (!with1024 && !with2048 && !sus2Combined && !sus4Combined)
            {
                bit512Max = 0;
                flag512 = false;
            }
            else if (mask512 == 0)
            {
                bit512Max = 0;
            }
            else
            {
                bit512Max = 512;
                flag512 = false;
            }
        }
        else
        {
            bit512Max = 0;
        }
        // upperSecond and upperThird gather the remaining middle-group (16, 32, 64) and
        // upper-group (256, 512, 1024) members, each from its low bit or its bit shifted left by
        // 12.
        boolean upperSecond = flag16 || flag65536 || flag32 || flag131072 || flag64 || flag262144;
        boolean upperThird = flag256 || flag1048576 || flag512 || flag2097152 || flag1024 || flag4194304;
        int bit262144Max;
        // Switches 0x40000 and 0x800000 only matter in linked layouts, which need a 2048, 1024,
        // sus2 or sus4 form. With an upper member, 32 and 4 present and no 512, the bound 8650752
        // (0x840000) makes the loop try 0x40000 then 0x840000; with a middle member and 4 but no
        // 32, only 0x40000 is tried; otherwise only 0.
        if (sus4Combined || sus2Combined || with2048 || with1024)
        {
            if (upperThird && (flag32 || flag131072) && (flag4 || flag16384))
            {
                if (!flag512 && !flag2097152)
                {
                    bit262144Max = 8650752;
                }
                else
                {
                    bit262144Max = 0;
                }
            }
            else if (upperSecond && (flag4 || flag16384) && !flag32 && !flag131072)
            {
                bit262144Max = 262144;
            }
            else
            {
                bit262144Max = 0;
            }
        }
        else
        {
            bit262144Max = 0;
        }
        // Every word starts with 0x2000000, so normalizeFlags folds upper indicator bits for each
        // chord built here.
        int alterations = 0x2000000;
        // Outermost to innermost the loops cover switches 0x2, 0x10, 0x4, 0x8, 0x20, 0x400, 0x40,
        // 0x40000/0x800000, 0x80, 0x100, 0x200 and finally 0x1000000; these loops clear their own
        // bits before setting them, so a value chosen outside persists through the inner loops.
        // Loops counting down try the set value first.
        for (int bit2 = 2; bit2 >= bit2Min; bit2 -= 2)
        {
            alterations = alterations & ~2 | bit2;
            for (int bit16 = 16; bit16 >= bit16Min; bit16 -= 16)
            {
                alterations = alterations & ~0x10 | bit16;
                for (int bit4 = 0; bit4 <= bit4Max; bit4 += 4)
                {
                    alterations = alterations & ~4 | bit4;
                    for (int bit8 = 8; bit8 >= bit8Min; bit8 -= 8)
                    {
                        alterations = alterations & ~8 | bit8;
                        for (int bit32 = 0; bit32 <= bit32Max; bit32 += 32)
                        {
                            alterations = alterations & ~0x20 | bit32;
                            for (int bit1024 = 0; bit1024 <= bit1024Max; bit1024 += 1024)
                            {
                                alterations = alterations & ~0x400 | bit1024;
                                // This loop runs once with 0x40 clear, so normalizeFlags always
                                // gives flag16 priority over flag8 for chords built here.
                                for (int bit64 = 0; bit64 <= 0; bit64 += 64)
                                {
                                    alterations = alterations & ~0x40 | bit64;
                                    for (int bit262144 = bit262144Max > 0 ? 262144 : 0; bit262144 <= bit262144Max; bit262144 += 8388608)
                                    {
                                        // The mask 0x8C0000 covers 0x40000 and 0x800000, so each
                                        // pass starts from neither before applying 0, 0x40000 or
                                        // 0x840000.
                                        alterations = alterations & ~0x8C0000 | bit262144;
                                        for (int bit128 = 0; bit128 <= bit128Max; bit128 += 128)
                                        {
                                            // Masking 0x380 clears 0x80 together with 0x100 and
                                            // 0x200, which the two inner loops then set again.
                                            alterations = alterations & ~0x380 | bit128;
                                            for (int bit256 = 0; bit256 <= bit256Max; bit256 += 256)
                                            {
                                                alterations = alterations & ~0x100 | bit256;
                                                for (int bit512 = 0; bit512 <= bit512Max; bit512 += 512)
                                                {
                                                    alterations = alterations & ~0x200 | bit512;
                                                    for (int bit25 = 0; bit25 <= 33554432; bit25 += 33554432)
                                                    {
                                                        alterations |= bit25;
                                                        for (int bit24 = 0; bit24 <= 16777216; bit24 += 16777216)
                                                        {
                                                            // 0x1000000 is the beForced switch of normalizeFlags
                                                            // and is always tried clear and then set.
                                                            alterations = alterations & ~0x1000000 | bit24;
                                                            // Example: indicators 0x48 (8 and 64) leaves only
                                                            // the add11 choice open, so bit16 tries 16 and 0
                                                            // while the other bounds stay single; with the two
                                                            // innermost loops of two passes each this makes 8
                                                            // calls, the first with alterations 0x200001A.
                                                            addChord(chordList, indicators, alterations, chordPrefix, tonicSpelling, bassSpelling);
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
    /**
     * Writes the degreeNames entry of every set bit from 0 to 35, lowest first, with no separators
     * or brackets, after optionally resetting def; bits above 35 are ignored. Unlike
     * writeChordName it uses degreeNames for all 36 positions.
     */
    public static void writeDegrees(TextBuffer def, long coreparams, boolean clear)
    {
        int count;
        if (clear)
        {
            def.reset();
        }
        for (count = 0; count < 36; count++)
        {
            // 1L keeps the shift in long arithmetic; with an int 1 the distance would be taken
            // modulo 32, so 1 << 33 would test bit 1.
            if ((coreparams & 1L << count) != 0x0)
            {
                def.writeString(ChordCodec.degreeNames[count], false);
            }
        }
    }
    /**
     * Returns the sum of bitCounts[t] over every set bit t from 0 to 35, walking the same six bit
     * ranges as writeChordName; higher bits add nothing. Example: code 0x800000003 gives
     * bitCounts[0] + bitCounts[1] + bitCounts[35]. code is a local copy, so clearing bits here
     * leaves the caller's value unchanged.
     */
    public static int weightOf(long code)
    {
        int W;
        long t;

        W = 0;
        // Each range is skipped when empty; inside it each found bit is cleared and the loop stops
        // once the range has no bits left, which only saves iterations and does not change the
        // sum.
        if ((code & 0xF) != 0)
        {
            for (t = 0; t <= 3; t++)
            {
                if ((code & (1L << t)) != 0)
                {
                    W += bitCounts[(int) t];
                    code ^= (1L << t);
                    if ((code & 0xF) == 0)
                    {
                        break;
                    }
                }
            }
        }
        if ((code & 0x1FF0) != 0)
        {
            for (t = 4; t <= 12; t++)
            {
                if ((code & (1L << t)) != 0)
                {
                    W += bitCounts[(int) t];
                    code ^= (1L << t);
                    if ((code & 0x1FF0) == 0)
                    {
                        break;
                    }
                }
            }
        }
        if ((code & 0x1FE000) != 0)
        {
            for (t = 13; t <= 20; t++)
            {
                if ((code & (1L << t)) != 0)
                {
                    W += bitCounts[(int) t];
                    code ^= (1L << t);
                    if ((code & 0x1FE000) == 0)
                    {
                        break;
                    }
                }
            }
        }
        if ((code & 0x1FFE00000L) != 0)
        {
            for (t = 21; t <= 32; t++)
            {
                if ((code & (1L << t)) != 0)
                {
                    W += bitCounts[(int) t];
                    code ^= (1L << t);
                    if ((code & 0x1FFE00000L) == 0)
                    {
                        break;
                    }
                }
            }
        }
        if ((code & 0x600000000L) != 0)
        {
            for (t = 33; t <= 34; t++)
            {
                if ((code & (1L << t)) != 0)
                {
                    W += bitCounts[(int) t];
                    code ^= (1L << t);
                    if ((code & 0x600000000L) == 0)
                    {
                        break;
                    }
                }
            }
        }
        // Bit 35 is a range of one, so this loop runs at most once.
        if ((code & 0x800000000L) != 0)
        {
            for (t = 35; t <= 35; t++)
            {
                if ((code & (1L << t)) != 0)
                {
                    W += bitCounts[(int) t];
                    code ^= (1L << t);
                    break;
                }
            }
        }
        return (W);
    }
    /**
     * Renders a symbol code into def, after an optional reset, one bit range at a time: bits 0 to
     * 12 as degreeNames entries run together, bits 13 to 20 as degreeNames entries in brackets
     * separated by commas, bits 21 to 32 as fixed labels after (add, bits 33 and 34 after (no, and
     * bit 35 as a trailing 5. Example: 0x200000 | 0x8000000 | 0x200000000 gives (addb9,11)(no3).
     */
    public static void writeChordName(TextBuffer def, long coreparams, boolean clear)
    {
        String[] degnames = degreeNames;
        char cs;
        int count;
        if (clear)
        {
            def.reset();
        }
        // def.mark() follows the first range only when that range wrote something; an empty range
        // leaves the mark untouched.
        if ((coreparams & 0xF) != 0)
        {
            for (count = 0; count <= 3; count++)
            {
                if ((coreparams & (1L << count)) != 0)
                {
                    def.writeString(degnames[count], false);
                    coreparams ^= (1L << count);
                    if ((coreparams & 0xF) == 0)
                    {
                        break;
                    }
                }
            }
            def.mark();
        }
        if ((coreparams & 0x1FF0) != 0)
        {
            for (count = 4; count <= 12; count++)
            {

                if ((coreparams & (1L << count)) != 0)
                {
                    def.writeString(degnames[count], false);
                    coreparams ^= (1L << count);
                    if ((coreparams & 0x1FF0) == 0)
                    {
                        break;
                    }
                }
            }
        }
        // A comma follows a name only while bits remain in the range, so the list never ends with
        // a separator; the closing bracket follows either the break or the loop end.
        if ((coreparams & 0x1FE000) != 0)
        {
            cs = '('/*open bracket*/;
            def.writeChar(cs, false);
            for (count = 13; count <= 20; count++)
            {

                if ((coreparams & (1L << count)) != 0)
                {
                    def.writeString(degnames[count], false);
                    coreparams ^= (1L << count);
                    if ((coreparams & 0x1FE000) == 0)
                    {
                        break;
                    }
                    cs = ','/*comma*/;
                    def.writeChar(cs, false);
                }
            }
            cs = ')'/*close bracket*/;
            def.writeChar(cs, false);
        }
        // No separator follows add, so the first label is joined to it, as in (addb9). Bits 21 to
        // 32 map in order to b9, 2, 9, #9, b11, 4, 11, #11, b13, 6, 13 and #13.
        if ((coreparams & 0x1FFE00000L) != 0)
        {
            cs = '('/*open bracket*/;
            def.writeChar(cs, false);
            def.writeString("add", false);
            for (count = 21; count <= 32; count++)
            {
                // bit is a long so positions 31 and 32 are tested correctly; each branch below
                // checks one single bit, so exactly one label matches per position.
                long bit = 1L << count;
                if ((coreparams & bit) != 0)
                {
                    if ((bit & 0x200000L) != 0)
                    {
                        def.writeString("b9", false);
                    }
                    else
                    {
                        if ((bit & 0x800000L) != 0)
                        {
                            def.writeString("9", false);
                        }
                        else
                        {
                            if ((bit & 0x1000000L) != 0)
                            {
                                def.writeString("#9", false);
                            }
                            else
                            {
                                if ((bit & 0x2000000L) != 0)
                                {
                                    def.writeString("b11", false);
                                }
                                else
                                {
                                    if ((bit & 0x8000000L) != 0)
                                    {
                                        def.writeString("11", false);
                                    }
                                    else
                                    {
                                        if ((bit & 0x10000000L) != 0)
                                        {
                                            def.writeString("#11", false);
                                        }
                                        else
                                        {
                                            if ((bit & 0x20000000L) != 0)
                                            {
                                                def.writeString("b13", false);
                                            }
                                            else
                                            {
                                                if ((bit & 0x80000000L) != 0)
                                                {
                                                    def.writeString("13", false);
                                                }
                                                else
                                                {
                                                    if ((bit & 0x100000000L) != 0)
                                                    {
                                                        def.writeString("#13", false);
                                                    }
                                                    else
                                                    {
                                                        if ((bit & 0x400000L) != 0)
                                                        {
                                                            cs = '2';
                                                            def.writeChar(cs, false);
                                                        }
                                                        else
                                                        {
                                                            if ((bit & 0x4000000L) != 0)
                                                            {
                                                                cs = '4';
                                                                def.writeChar(cs, false);
                                                            }
                                                            else
                                                            {
                                                                if ((bit & 0x40000000L) != 0)
                                                                {
                                                                    def.writeString("6", false);
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Clearing the bit lets the range test detect the last label and skip the
                    // comma after it.
                    coreparams ^= bit;
                    if ((coreparams & 0x1FFE00000L) == 0)
                    {
                        break;
                    }
                    cs = ','/*comma*/;
                    def.writeChar(cs, false);
                }
            }
            cs = ')'/*close bracket*/;
            def.writeChar(cs, false);
        }
        // Bit 33 prints 3 and bit 34 prints 5, giving (no3), (no5) or (no3,5).
        if ((coreparams & 0x600000000L) != 0)
        {
            cs = '('/*open bracket*/;
            def.writeChar(cs, false);

            def.writeString("no", false);

            for (count = 33; count <= 34; count++)
            {
                long bit = 1L << count;
                if ((coreparams & bit) != 0)
                {
                    if ((bit & 0x200000000L) != 0)
                    {
                        cs = '3';
                        def.writeChar(cs, false);
                    }
                    else
                    {
                        def.writeString("5", false);
                    }
                    coreparams ^= bit;
                    if ((coreparams & 0x600000000L) == 0)
                    {
                        break;
                    }
                    cs = ','/*comma*/;
                    def.writeChar(cs, false);

                }
            }
            cs = ')'/*close bracket*/;
            def.writeChar(cs, false);
        }
        // Bit 35 adds a bare 5 with no bracket; it is the only symbol bit normalizeFlags sets for
        // its fixed 0x80/0x81 case.
        if ((coreparams & 0x800000000L) != 0)
        {
            def.writeString("5", false);
        }
    }
}
