/*
 * Another family of arpeggio chord modes keyed by kind; it keeps the inherited layout and changes
 * only labels, chord codes and their step and shade values. computeLabels marks the slot at
 * chordIndex with "subV/" and the slot before it with a kind-specific prefix, and both labels end
 * with the roman numeral of the same interval. Unknown kinds fall into the last variant rather
 * than getting 0, so every kind returns a ChordBuilder code. usesAltColors is false for all of
 * them.
 */
package app.cynenor.rules;

import app.chord.ChordBuilder;
import app.music.IntervalTable;
import com.mivatia.pocketcomposer.widget.cynenor.ArpeggioChordMode;
import com.mivatia.pocketcomposer.widget.cynenor.CyneNorState;
import com.mivatia.pocketcomposer.widget.cynenor.LiveChordModel;

public class CyneNorRulesB extends ArpeggioChordMode {

    /**
     * Kinds 0 and 1 share chord codes and differ only in the previous slot's label; kind 2 and any
     * other value take the default branch everywhere.
     */
    public final int kind;

    public CyneNorRulesB(int kind) {
        super();
        this.kind = kind;
    }

    /**
     * Nothing is written when the notes entry at chordIndex is negative. The previous slot wraps
     * from index 0 to 11 and reuses the chordIndex slot's interval, so with chordIndex 0, slots 0
     * and 11 both end in the same numeral after their prefixes.
     */
    @Override
    public void computeLabels(CyneNorState state, LiveChordModel live) {
        switch (kind) {
            case 0:
                if (state.notes[chordIndex] >= 0) {
                    state.labelInfos[chordIndex].writePos = live.chordData.intervals[state.notes[chordIndex]];
                    state.labelInfos[chordIndex].buffer = "subV/";
                    state.labelInfos[chordIndex].capacity = 9;
                    String roman = IntervalTable.romanNumerals[state.labelInfos[chordIndex].writePos];
                    state.labelViews[chordIndex].writeStrings(true, "subV/", roman);
                    int prev = chordIndex - 1;
                    if (prev < 0) prev += 12;
                    state.labelInfos[prev].writePos = live.chordData.intervals[state.notes[chordIndex]];
                    state.labelInfos[prev].buffer = "ø7/";
                    state.labelInfos[prev].capacity = 8;
                    state.labelViews[prev].writeStrings(true, "ø7/", roman);
                }
                break;
            case 1:
                if (state.notes[chordIndex] >= 0) {
                    state.labelInfos[chordIndex].writePos = live.chordData.intervals[state.notes[chordIndex]];
                    state.labelInfos[chordIndex].buffer = "subV/";
                    state.labelInfos[chordIndex].capacity = 9;
                    String roman = IntervalTable.romanNumerals[state.labelInfos[chordIndex].writePos];
                    state.labelViews[chordIndex].writeStrings(true, "subV/", roman);
                    int prev = chordIndex - 1;
                    if (prev < 0) prev += 12;
                    state.labelInfos[prev].writePos = live.chordData.intervals[state.notes[chordIndex]];
                    state.labelInfos[prev].buffer = "IIm7/";
                    state.labelInfos[prev].capacity = 4;
                    state.labelViews[prev].writeStrings(true, "IIm7/", roman);
                }
                break;
            default:
                if (state.notes[chordIndex] >= 0) {
                    state.labelInfos[chordIndex].writePos = live.chordData.intervals[state.notes[chordIndex]];
                    state.labelInfos[chordIndex].buffer = "subV/";
                    state.labelInfos[chordIndex].capacity = 9;
                    String roman = IntervalTable.romanNumerals[state.labelInfos[chordIndex].writePos];
                    state.labelViews[chordIndex].writeStrings(true, "subV/", roman);
                    int prev = chordIndex - 1;
                    if (prev < 0) prev += 12;
                    state.labelInfos[prev].writePos = live.chordData.intervals[state.notes[chordIndex]];
                    state.labelInfos[prev].buffer = "bVIm7/";
                    state.labelInfos[prev].capacity = 6;
                    state.labelViews[prev].writeStrings(true, "bVIm7/", roman);
                }
                break;
        }
    }

    /**
     * Every branch asks for a step-1 triad on degree, matching getUpperStep's 1 and
     * getUpperShade's 2.
     */
    @Override
    public int getUpperNote(ChordBuilder builder, LiveChordModel live, int degree) {
        switch (kind) {
            case 0:
                return builder.getTriadCode(live.chordData.activeMask, degree, 1);
            case 1:
                return builder.getTriadCode(live.chordData.activeMask, degree, 1);
            default:
                return builder.getTriadCode(live.chordData.activeMask, degree, 1);
        }
    }

    /**
     * Kinds 0 and 1 use seventh step 2 and all others step 8; getLowerStep returns the same split
     * and getLowerShade returns twice it (4 and 16).
     */
    @Override
    public int getLowerNote(ChordBuilder builder, LiveChordModel live, int degree) {
        switch (kind) {
            case 0:
                return builder.getSeventhCode(live.chordData.activeMask, degree, 2);
            case 1:
                return builder.getSeventhCode(live.chordData.activeMask, degree, 2);
            default:
                return builder.getSeventhCode(live.chordData.activeMask, degree, 8);
        }
    }

    @Override
    public int getUpperShade() {
        return 2;
    }

    @Override
    public int getUpperStep() {
        return 1;
    }

    @Override
    public int getLowerShade() {
        switch (kind) {
            case 0: case 1: return 4;
            default: return 16;
        }
    }

    @Override
    public int getLowerStep() {
        switch (kind) {
            case 0: case 1: return 2;
            default: return 8;
        }
    }

    /**
     * Returns false for every kind and every state; the state argument is not read.
     */
    @Override
    public boolean usesAltColors(CyneNorState state) {
        return false;
    }
}
