/*
 * Draws one chord symbol for each set bit of the inherited note mask, left to right in bit order,
 * with an inherited per-note width and column gap.
 */
package com.mivatia.pocketcomposer.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.text.TextPaint;
import android.util.AttributeSet;

import app.chord.Chord;

import com.mivatia.pcomposer.R;

public class ChordHighlightView extends PitchHighlightView {

    public ChordHighlightView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        Resources r = context.getResources();
        columnGap = r.getDimensionPixelSize(R.dimen.chord_highlight_view_column_gap);
    }

    /**
     * Entry i is read only when bit i of noteMask is set, and each such entry must be non-null.
     */
    public final Chord[] noteHighlights = new Chord[12];

    @Override
    public void onDraw(Canvas canvas) {
        // The run starts half a gap in from the left padding, and text is drawn at the vertical
        // middle of the content.
        int x = paddingLeft + (columnGap >> 1);
        float y = paddingTop + (contentHeight >> 1);
        // Draw the chord symbol of each highlighted note, left to right.
        for (int i = 0; i < 12; i++) {
            int notePos = 1 << i;
            if ((noteMask & notePos) != 0) {
                Chord chord = noteHighlights[i];
                long chordQuality = (chord.code << chord.tonalityIndex);
                // The bold paint is chosen whenever the shifted code is nonzero; a code of 0 gives
                // the regular paint.
                TextPaint paint = (0L & chordQuality) != chordQuality ? boldLabelPaint : labelPaint;
                canvas.drawText(chord.symbol.chars, 0, chord.symbol.length, x, y + textBaseline, paint);

                // Clear bits take up no space, so the symbols are packed together.
                x += noteWidths[i];
                x += columnGap;
            }
        }
    }
}
