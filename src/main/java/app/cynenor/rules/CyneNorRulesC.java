/*
 * A third family of arpeggio chord modes keyed by kind. Kind 2 lays out its own pair of adjacent
 * slots, both built from step-7 triads, while kinds 0 and 1 use the inherited layout.
 * computeLabels names the slot at chordIndex "V/" plus a roman numeral and gives the slot before
 * it a kind-specific prefix. The note getters and the step and shade getters give codes only for
 * kinds 0 and 1: kind 0 uses a sixth code and kind 1 a seventh code.
 */
package app.cynenor.rules;

import app.chord.ChordBuilder;
import app.chords.ChordNotes;
import app.music.IntervalTable;
import com.mivatia.pocketcomposer.widget.cynenor.ArpeggioChordMode;
import com.mivatia.pocketcomposer.widget.cynenor.ChordWView;
import com.mivatia.pocketcomposer.widget.cynenor.CyneNorState;
import com.mivatia.pocketcomposer.widget.cynenor.LiveChordModel;

public class CyneNorRulesC extends ArpeggioChordMode {

    /**
     * Fixed at construction; kind 2 is the only kind with its own layout, and it and any unknown
     * value take the default label and 0 from every getter.
     */
    public final int kind;

    public CyneNorRulesC(int kind) {
        super();
        this.kind = kind;
    }

    /**
     * Kind 2 follows the same steps as the two-slot layout in CyneNorRulesA but moves the second
     * slot seven steps instead of one. Worked example: chordIndex 0, rotationOffset 3 and
     * live.slotOffsets[3] = 9 give pos 3 with offset 4, root 9, prevPos 2 with offset 11, prevNote
     * 4, and chordMask 2049.
     */
    @Override
    public void computeLayout(CyneNorState state, LiveChordModel live) {
        switch (kind) {
            case 2: {
                state.chordMask = 0;
                state.lastMask = 0;
                ChordWView view = live.view;
                // chordIndex follows the view's selection only while wheel 0 is active; otherwise
                // it keeps its earlier value.
                if (view.activeWheel == 0) this.chordIndex = view.selectedIndex;
                for (int slot = 0; slot < 12; slot++) {
                    state.notes[slot] = -1;
                    state.slotColors[slot] = -1;
                }
                ChordBuilder builder = ChordBuilder.getInstance();
                int key = live.chordData.activeMask;
                int degree = live.notes[chordIndex];
                // A degree outside the active interval set leaves both masks 0 and every slot
                // cleared to -1.
                if (builder.isIntervalSet(key, degree)) {
                    int pos = chordIndex + live.view.rotationOffset;
                    // One subtraction wraps only sums below 24, so chordIndex and rotationOffset
                    // are expected within 0 to 11.
                    if (pos >= 12) pos -= 12;
                    state.slotOffsets[pos] = live.slotOffsets[pos] + 7;
                    if (state.slotOffsets[pos] >= 12) state.slotOffsets[pos] -= 12;
                    int root = live.slotOffsets[pos];
                    state.chordData.notes[0] = builder.getTriadCode(key, root, 7);
                    // notes and chordMask use chordIndex; offsets and colours use pos.
                    state.notes[chordIndex] = live.notes[chordIndex];
                    state.chordMask |= (1 << chordIndex);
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
                    // Each offset is seven above the one before it in this walk: live 9 becomes 4
                    // at pos, then 11 at prevPos.
                    state.slotOffsets[prevPos] = state.slotOffsets[pos] + 7;
                    if (state.slotOffsets[prevPos] >= 12) state.slotOffsets[prevPos] -= 12;
                    int prevNote = root + 7;
                    if (prevNote >= 12) prevNote -= 12;
                    // The second chord is also a step-7 triad, built on root + 7, which is 4 in
                    // the example.
                    state.chordData.notes[1] = builder.getTriadCode(key, prevNote, 7);
                    state.chordMask |= (1 << prevIdx);
                    state.notes[prevIdx] = live.notes[chordIndex];
                    // Both branches read from the first slot's shifted offset, so the second
                    // colour sits seven steps on from the first: in the example, the fingering
                    // index of entry 4 when interactive, table entry 11 otherwise.
                    if (state.view.interactive) {
                        int sym2 = ChordNotes.chordTable[ChordNotes.rowIndex][state.slotOffsets[pos]];
                        state.slotColors[prevPos] = ChordNotes.fingeringIndex(sym2, 14);
                    } else {
                        int shifted2 = state.slotOffsets[pos] + 7;
                        if (shifted2 >= 12) shifted2 -= 12;
                        state.slotColors[prevPos] = ChordNotes.chordTable[ChordNotes.rowIndex][shifted2];
                    }
                    // Set only when slots were placed, so lastMask stays 0 otherwise.
                    state.lastMask = state.chordMask;
                }
                break;
            }
            case 0:
            case 1:
            default:
                super.computeLayout(state, live);
                break;
        }
    }

    /**
     * A negative notes entry at chordIndex skips labelling; kind 2 and unknown kinds use the
     * "V/V/" prefix. The previous index wraps 0 to 11 but is not rotated, while computeLayout
     * places colours at the rotated pos.
     */
    @Override
    public void computeLabels(CyneNorState state, LiveChordModel live) {
        switch (kind) {
            case 0: {
                if (state.notes[chordIndex] >= 0) {
                    state.labelInfos[chordIndex].writePos = live.chordData.intervals[state.notes[chordIndex]];
                    state.labelInfos[chordIndex].buffer = "V/";
                    state.labelInfos[chordIndex].capacity = 3;
                    String roman = IntervalTable.romanNumerals[state.labelInfos[chordIndex].writePos];
                    state.labelViews[chordIndex].writeStrings(true, "V/", roman);
                    int prev = chordIndex - 1;
                    if (prev < 0) prev += 12;
                    state.labelInfos[prev].writePos = live.chordData.intervals[state.notes[chordIndex]];
                    state.labelInfos[prev].buffer = "II⁰/";
                    state.labelInfos[prev].capacity = 7;
                    state.labelViews[prev].writeStrings(true, "II⁰/", roman);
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
                    state.labelInfos[prev].buffer = "IVm7/";
                    state.labelInfos[prev].capacity = 5;
                    state.labelViews[prev].writeStrings(true, "IVm7/", roman);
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
                    state.labelInfos[prev].buffer = "V/V/";
                    state.labelInfos[prev].capacity = 1;
                    state.labelViews[prev].writeStrings(true, "V/V/", roman);
                }
                break;
            }
        }
    }

    /**
     * Kinds 0 and 1 build step-7 triads, matching getUpperStep; kind 2 returns 0, since its layout
     * builds its own notes.
     */
    @Override
    public int getUpperNote(ChordBuilder builder, LiveChordModel live, int degree) {
        switch (kind) {
            case 0:
                return builder.getTriadCode(live.chordData.activeMask, degree, 7);
            case 1:
                return builder.getTriadCode(live.chordData.activeMask, degree, 7);
            default:
                return 0;
        }
    }

    /**
     * Kind 0 asks for a sixth code with step 2 and kind 1 a seventh code with step 5, both
     * matching getLowerStep; other kinds return 0.
     */
    @Override
    public int getLowerNote(ChordBuilder builder, LiveChordModel live, int degree) {
        switch (kind) {
            case 0:
                return builder.getSixthCode(live.chordData.activeMask, degree, 2);
            case 1:
                return builder.getSeventhCode(live.chordData.activeMask, degree, 5);
            default:
                return 0;
        }
    }

    /**
     * Each shade here is twice the step of the same kind: 14 and 7 upper, 4 and 2 or 10 and 5
     * lower, and 0 for kind 2 and unknown kinds.
     */
    @Override
    public int getUpperShade() {
        switch (kind) {
            case 0:
            case 1:
                return 14;
            default:
                return 0;
        }
    }

    @Override
    public int getUpperStep() {
        switch (kind) {
            case 0:
            case 1:
                return 7;
            default:
                return 0;
        }
    }

    @Override
    public int getLowerShade() {
        switch (kind) {
            case 0:
                return 4;
            case 1:
                return 10;
            default:
                return 0;
        }
    }

    @Override
    public int getLowerStep() {
        switch (kind) {
            case 0:
                return 2;
            case 1:
                return 5;
            default:
                return 0;
        }
    }
}
