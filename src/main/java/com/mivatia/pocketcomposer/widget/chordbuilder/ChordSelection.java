package com.mivatia.pocketcomposer.widget.chordbuilder;

import app.chord.Chord;

/**
 * The chord being built in a ChordBView. Element i is row i of symbolVariants and bit i of the
 * chord's symbol code; selectedMask holds the selected elements, previousMask the mask before
 * the current touch event, symbols the chosen variant text of each element.
 */
public class ChordSelection {
    public final ChordBView view;
    public final Chord chord = new Chord();
    public long selectedMask;
    public long previousMask;
    public final String[] symbols = new String[32];
    public boolean modified;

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
        selectedMask = chord.symbolCode & 0xFFFFFFFFL;
        for (int i = 0; i < 32; i++) {
            symbols[i] = (selectedMask & 1L << i) != 0 ? view.symbolVariants[i][view.selectedVariants[i]] : "";
        }
        modified = false;
    }

    /**
     * Adds the element to the chord or takes it away, then reports the chord.
     */
    public void tap(ChordBView.OnElementTapListener listener, int element, boolean notify) {
        chord.symbolCode ^= 1L << element;
        selectedMask = chord.symbolCode & 0xFFFFFFFFL;
        symbols[element] = (selectedMask & 1L << element) != 0
                ? view.symbolVariants[element][view.selectedVariants[element]] : "";
        modified = true;
        if (notify && listener != null) {
            listener.onElementTap(chord);
        }
    }
}
