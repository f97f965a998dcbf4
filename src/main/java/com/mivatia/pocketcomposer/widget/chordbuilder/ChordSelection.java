package com.mivatia.pocketcomposer.widget.chordbuilder;

import app.chord.Chord;
import chord.ChordCodec;
import chord.SymbolT;
import text.buffer.GrowableList;

import java.util.Arrays;

/**
 * The chord being built in a ChordBView. Element i is row i of symbolVariants: the row that holds
 * the name ChordCodec.degreeNames gives a bit of the chord's symbol code (bit 0, the plain major
 * triad, has no name and so no element). selectedMask holds the selected elements, previousMask
 * the mask before the current touch event, symbols the chosen variant text of each element.
 */
public class ChordSelection {
    public final ChordBView view;
    public final Chord chord = new Chord();
    public long selectedMask;
    public long previousMask;
    public final String[] symbols = new String[32];
    public boolean modified;
    /**
     * The chords ChordCodec enumerates for one pitch set; every one folds its upper degrees onto
     * the octave over the root, so the pitch sets within that octave name them all.
     */
    public final GrowableList<SymbolT> candidates = new GrowableList<>(64);

    public ChordSelection(ChordBView view) {
        this.view = view;
    }

    public void select(int element) {
        if (element > -1) {
            selectedMask |= 1L << element;
        }
    }

    /**
     * Rebuilds the selection from the chord's symbol code.
     */
    public void reset() {
        selectedMask = elementsOf(chord.symbolCode);
        for (int i = 0; i < 32; i++) {
            symbols[i] = (selectedMask & 1L << i) != 0 ? view.symbolVariants[i][view.selectedVariants[i]] : "";
        }
        modified = false;
    }

    /**
     * A tap (notify) adds the element or takes it away again when it was selected before this
     * touch (select has just set it); the chord becomes the first one ChordCodec enumerates whose
     * symbol shows exactly the selected elements, and is reported. Without such a chord the
     * selection waits for the next element. A new spelling (no notify) keeps the element selected.
     */
    public void tap(ChordBView.OnElementTapListener listener, int element, boolean notify) {
        boolean built = false;
        if (notify) {
            selectedMask = previousMask ^ 1L << element;
            built = build(selectedMask);
        }
        symbols[element] = (selectedMask & 1L << element) != 0
                ? view.symbolVariants[element][view.selectedVariants[element]] : "";
        modified = true;
        if (built && listener != null) {
            listener.onElementTap(chord);
        }
    }

    /**
     * Takes code, params, symbol and interval codes from the first enumerated chord, by rising
     * pitch set, whose symbol shows the given elements. Returns false when none does.
     */
    public boolean build(long elements) {
        long[] shown = new long[36];
        for (int bit = 0; bit < 36; bit++) {
            shown[bit] = elementsOf(1L << bit);
        }
        for (int code = 1; code < 0x1000; code += 2) {
            candidates.size = 0;
            ChordCodec.enumerateChords(candidates, code, 0, 0, 0);
            for (int i = 0; i < candidates.size; i++) {
                SymbolT symbol = (SymbolT) candidates.elements[i];
                long mask = 0;
                for (int bit = 0; bit < 36; bit++) {
                    if ((symbol.symbolCode & 1L << bit) != 0) {
                        mask |= shown[bit];
                    }
                }
                if (mask == elements) {
                    chord.code = symbol.code;
                    chord.params = symbol.params;
                    chord.symbolCode = symbol.symbolCode;
                    chord.intervalCode = symbol.intervalCode;
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The elements a symbol code shows: for each bit, the rows of symbolVariants that hold its
     * degree name.
     */
    public long elementsOf(long symbolCode) {
        long mask = 0;
        for (int bit = 0; bit < 36; bit++) {
            if ((symbolCode & 1L << bit) != 0) {
                for (int i = 0; i < 32; i++) {
                    if (Arrays.asList(view.symbolVariants[i]).contains(ChordCodec.degreeNames[bit])) {
                        mask |= 1L << i;
                    }
                }
            }
        }
        return mask;
    }
}
