/*
 * Adds a fake-bold, anti-aliased TextPaint of a given size to the stroke paints. setColors then
 * sets the fill, dot, stroke and text colors in a single call.
 */
package app.bravaro;

import android.graphics.Paint;
import android.text.TextPaint;

import app.drawing.StrokePaints;

public final class PaintSet extends StrokePaints {

    public TextPaint textPaint;

    public PaintSet(int textSize, int strokeWidth) {
        super(strokeWidth);
        textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setFakeBoldText(true);
        textPaint.setTextSize(textSize);
    }

    public void setColors(int fillPaintColor, int dotPaintColor, int strokePaintColor, int textPaintColor) {
        fillPaint.setColor(fillPaintColor);
        dotPaint.setColor(dotPaintColor);
        strokePaint.setColor(strokePaintColor);
        textPaint.setColor(textPaintColor);
    }

}
