/*
 * Supplies the layout, labels and chord codes for one family of arpeggio chord modes, with kind
 * choosing the variant. Kind 3 builds its own two-slot layout in computeLayout, while kinds 0 to 2
 * defer to ArpeggioChordMode. computeLabels then names the slot at chordIndex and the slot before
 * it, reading state.notes as the layout left it. getUpperNote and getLowerNote pass fixed steps to
 * ChordBuilder, and the step getters return those same steps per kind, with 0 for kinds that have
 * no rule.
 */
package app.cynenor.rules;

import app.chord.ChordBuilder;
import app.chords.ChordNotes;
import app.music.IntervalTable;
import com.mivatia.pocketcomposer.widget.cynenor.ArpeggioChordMode;
import com.mivatia.pocketcomposer.widget.cynenor.ChordWView;
import com.mivatia.pocketcomposer.widget.cynenor.CyneNorState;
import com.mivatia.pocketcomposer.widget.cynenor.LiveChordModel;

public class CyneNorRulesA extends ArpeggioChordMode {

    /**
     * Fixed at construction; every override switches on it. Kinds 0 to 2 share the inherited
     * layout, kind 3 has its own layout, and any other value takes the default branches.
     */
    public final int kind;

    public CyneNorRulesA(int kind) {
        super();
        this.kind = kind;
    }

    /**
     * Kind 3 clears the state and, when the selected degree is in the active interval set, fills
     * two adjacent slots: chordIndex and the one before it, wrapping 0 to 11. Worked example:
     * chordIndex 0, rotationOffset 3 and live.slotOffsets[3] = 9 give pos 3, a shifted offset of 4
     * at pos 3, root 9, prevIdx 11, prevPos 2 with offset 5, prevNote 10, and chordMask = bit 0 |
     * bit 11 = 2049.
     */
    @Override
    public void computeLayout(CyneNorState state, LiveChordModel live) {
        switch (kind) {
            case 3: {
                // Both masks start at zero, so a degree outside the interval set leaves no slot
                // marked and every notes and slotColors entry at -1.
                state.chordMask = 0;
                state.lastMask = 0;
                ChordWView view = live.view;
                // chordIndex follows the view's selection only while wheel 0 is active; otherwise
                // it keeps the value from an earlier call.
                if (view.activeWheel == 0) chordIndex = view.selectedIndex;
                for (int slot = 0; slot < 12; slot++) {
                    state.notes[slot] = -1;
                    state.slotColors[slot] = -1;
                }
                ChordBuilder builder = ChordBuilder.getInstance();
                int key = live.chordData.activeMask;
                int degree = live.notes[chordIndex];
                if (builder.isIntervalSet(key, degree)) {
                    int pos = chordIndex + live.view.rotationOffset;
                    // A single subtraction wraps only sums below 24, so chordIndex and
                    // rotationOffset are expected to stay within 0 to 11.
                    if (pos >= 12) pos -= 12;
                    state.slotOffsets[pos] = live.slotOffsets[pos] + 7;
                    if (state.slotOffsets[pos] >= 12) state.slotOffsets[pos] -= 12;
                    // root is the unshifted live offset; the shifted value just stored at pos is
                    // what the second slot's offset builds on.
                    int root = live.slotOffsets[pos];
                    state.chordData.notes[0] = builder.getTriadCode(key, root, 7);
                    // notes and chordMask use chordIndex, while offsets and colours use the
                    // rotated pos; keep the two index spaces apart.
                    state.notes[chordIndex] = degree;
                    state.chordMask |= (1 << chordIndex);
                    // Interactive views get the fingering index of the root's table entry;
                    // otherwise the entry seven steps up is used, so root 9 reads entry 4.
                    if (state.view.interactive) {
                        int sym = ChordNotes.chordTable[ChordNotes.rowIndex][live.slotOffsets[pos]];
                        state.slotColors[pos] = ChordNotes.fingeringIndex(sym, 14);
                    } else {
                        int shifted = live.slotOffsets[pos] + 7;
                        if (shifted >= 12) shifted -= 12;
                        state.slotColors[pos] = ChordNotes.chordTable[ChordNotes.rowIndex][shifted];
                    }
                    // The slot one step back gets the second chord
                    int prevIdx = chordIndex - 1;
                    if (prevIdx < 0) prevIdx += 12;
                    int prevPos = pos - 1;
                    if (prevPos < 0) prevPos += 12;
                    // The second slot's offset is one above the first slot's shifted offset, and
                    // its chord is a step-1 triad on root + 1; in the example that gives offsets 4
                    // and 5 and roots 9 and 10.
                    state.slotOffsets[prevPos] = state.slotOffsets[pos] + 1;
                    if (state.slotOffsets[prevPos] >= 12) state.slotOffsets[prevPos] -= 12;
                    int prevNote = root + 1;
                    if (prevNote >= 12) prevNote -= 12;
                    state.chordData.notes[1] = builder.getTriadCode(key, prevNote, 1);
                    state.chordMask |= (1 << prevIdx);
                    state.notes[prevIdx] = live.notes[chordIndex];
                    int prevPitch = state.slotOffsets[pos] + 1;
                    if (prevPitch >= 12) prevPitch -= 12;
                    // prevPitch equals the value just stored in slotOffsets[prevPos], so the
                    // colour matches that slot's own offset.
                    state.slotColors[prevPos] = ChordNotes.chordTable[ChordNotes.rowIndex][prevPitch];
                    // lastMask is copied only on success, so it stays 0 when nothing is placed.
                    state.lastMask = state.chordMask;
                }
                break;
            }
            case 0:
            case 1:
            case 2:
            default:
                super.computeLayout(state, live);
                break;
        }
    }

    /**
     * For every kind, a negative notes entry at chordIndex means nothing is labelled. Otherwise
     * the slot at chordIndex gets "V/" plus the roman numeral of its interval, and the slot before
     * it (0 wraps to 11) gets a kind-specific prefix with that same numeral. Kind 3 and unknown
     * kinds use the "subV/V/" prefix. Labels use the unrotated chordIndex, not the rotated pos
     * used for offsets and colours.
     */
    @Override
    public void computeLabels(CyneNorState state, LiveChordModel live) {
        switch (kind) {
            case 0: {
                if (state.notes[chordIndex] >= 0) {
                    // writePos holds the interval for the selected degree and then indexes
                    // romanNumerals, so that interval must be a valid index there.
                    state.labelInfos[chordIndex].writePos = live.chordData.intervals[state.notes[chordIndex]];
                    state.labelInfos[chordIndex].buffer = "V/";
                    state.labelInfos[chordIndex].capacity = 3;
                    String roman = IntervalTable.romanNumerals[state.labelInfos[chordIndex].writePos];
                    state.labelViews[chordIndex].writeStrings(true, "V/", roman);
                    int prev = chordIndex - 1;
                    if (prev < 0) prev += 12;
                    // The previous slot takes the interval of the chordIndex slot, not one of its
                    // own, so both labels end in the same numeral.
                    state.labelInfos[prev].writePos = live.chordData.intervals[state.notes[chordIndex]];
                    state.labelInfos[prev].buffer = "ø7/";
                    state.labelInfos[prev].capacity = 8;
                    state.labelViews[prev].writeStrings(true, "ø7/", roman);
                }
                break;
            }
            case 1: {
                if (state.notes[chordIndex] >= 0) {
                    state.labelInfos[chordIndex].writePos = live.chordData.intervals[state.notes[chordIndex]];
                    state.labelInfos[chordIndex].buffer = "V/";
                    state.labelInfos[chordIndex].capacity = 3;
                    String roman = IntervalTable.romanNumerals[state.labelInfos[chordIndex].writePos];
                    state.labelViews[chordIndex].writeStrings(true, "V/", roman);
                    int prev = chordIndex - 1;
                    if (prev < 0) prev += 12;
                    state.labelInfos[prev].writePos = live.chordData.intervals[state.notes[chordIndex]];
                    state.labelInfos[prev].buffer = "IIm7/";
                    state.labelInfos[prev].capacity = 4;
                    state.labelViews[prev].writeStrings(true, "IIm7/", roman);
                }
                break;
            }
            case 2: {
                if (state.notes[chordIndex] >= 0) {
                    state.labelInfos[chordIndex].writePos = live.chordData.intervals[state.notes[chordIndex]];
                    state.labelInfos[chordIndex].buffer = "V/";
                    state.labelInfos[chordIndex].capacity = 3;
                    String roman = IntervalTable.romanNumerals[state.labelInfos[chordIndex].writePos];
                    state.labelViews[chordIndex].writeStrings(true, "V/", roman);
                    int prev = chordIndex - 1;
                    if (prev < 0) prev += 12;
                    state.labelInfos[prev].writePos = live.chordData.intervals[state.notes[chordIndex]];
                    state.labelInfos[prev].buffer = "bVIm7/";
                    state.labelInfos[prev].capacity = 6;
                    state.labelViews[prev].writeStrings(true, "bVIm7/", roman);
                }
                break;
            }
            default: {
                if (state.notes[chordIndex] >= 0) {
                    state.labelInfos[chordIndex].writePos = live.chordData.intervals[state.notes[chordIndex]];
                    state.labelInfos[chordIndex].buffer = "V/";
                    state.labelInfos[chordIndex].capacity = 3;
                    String roman = IntervalTable.romanNumerals[state.labelInfos[chordIndex].writePos];
                    state.labelViews[chordIndex].writeStrings(true, "V/", roman);
                    int prev = chordIndex - 1;
                    if (prev < 0) prev += 12;
                    state.labelInfos[prev].writePos = live.chordData.intervals[state.notes[chordIndex]];
                    state.labelInfos[prev].buffer = "subV/V/";
                    state.labelInfos[prev].capacity = 2;
                    state.labelViews[prev].writeStrings(true, "subV/V/", roman);
                }
                break;
            }
        }
    }

    /**
     * Kinds 0 to 2 all build a step-7 triad on degree from the active interval mask; other kinds,
     * kind 3 included, return 0, and kind 3 builds its notes in computeLayout instead.
     */
    @Override
    public int getUpperNote(ChordBuilder builder, LiveChordModel live, int degree) {
        switch (kind) {
            case 0:
                return builder.getTriadCode(live.chordData.activeMask, degree, 7);
            case 1:
                return builder.getTriadCode(live.chordData.activeMask, degree, 7);
            case 2:
                return builder.getTriadCode(live.chordData.activeMask, degree, 7);
            default:
                return 0;
        }
    }

    /**
     * Kinds 0 and 1 ask for a seventh code with step 2 and kind 2 with step 8, the same values
     * getLowerStep returns.
     */
    @Override
    public int getLowerNote(ChordBuilder builder, LiveChordModel live, int degree) {
        switch (kind) {
            case 0:
                return builder.getSeventhCode(live.chordData.activeMask, degree, 2);
            case 1:
                return builder.getSeventhCode(live.chordData.activeMask, degree, 2);
            case 2:
                return builder.getSeventhCode(live.chordData.activeMask, degree, 8);
            default:
                return 0;
        }
    }

    /**
     * In every kind here, each shade is twice the matching step: 14 and 7 upper, 4 and 2 or 16 and
     * 8 lower, and 0 for both when kind has no rule.
     */
    @Override
    public int getUpperShade() {
        switch (kind) {
            case 0: case 1: case 2: return 14;
        }
        return 0;
    }

    @Override
    public int getUpperStep() {
        switch (kind) {
            case 0: case 1: case 2: return 7;
        }
        return 0;
    }

    @Override
    public int getLowerShade() {
        switch (kind) {
            case 0: case 1: return 4;
            case 2: return 16;
        }
        return 0;
    }

    @Override
    public int getLowerStep() {
        switch (kind) {
            case 0: case 1: return 2;
            case 2: return 8;
        }
        return 0;
    }
}
