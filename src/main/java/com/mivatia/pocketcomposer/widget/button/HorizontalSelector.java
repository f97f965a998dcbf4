/*
 * Lays the items out in equal cells across the width, separated by itemSpacing, and draws a
 * background, an optional stroke, a sliding indicator and centred labels. onMeasure asks for room
 * for the widest label in every cell. onSizeChanged stores the inner bounds that onDraw reads, so
 * drawing relies on it having run first.
 */
package com.mivatia.pocketcomposer.widget.button;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

/**
 * A SelectorView with its items side by side in equal cells. The indicator slides from the
 * previous item to the selected one as selectionAnimator runs.
 */
public class HorizontalSelector extends SelectorView {

    public HorizontalSelector(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public float cellWidth() {
        // Example: width 300, no padding, 3 items and spacing 10 give (300 - 20) / 3, about 93.3
        // px per cell.
        return (float) (width - getPaddingLeft() - getPaddingRight() - (itemCount - 1) * itemSpacing) / itemCount;
    }

    @Override
    public int indexAt(float x, float y) {
        // Each cell owns its trailing gap, so a tap in the gap counts as the cell to its left; the
        // clamp maps taps in the padding to the first or last item.
        int index = (int) ((x - getPaddingLeft()) / (cellWidth() + itemSpacing));
        return Math.max(0, Math.min(itemCount - 1, index));
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The horizontal padding is doubled to cover both sides of each label.
        int w = getPaddingLeft() + getPaddingRight() + itemCount * (maxTextWidth + (horizontalPadding << 1))
            + (itemCount - 1) * itemSpacing;
        int h = getPaddingTop() + getPaddingBottom() + textSize + (verticalPadding << 1);
        setMeasuredDimension(View.resolveSize(w, widthMeasureSpec), View.resolveSize(h, heightMeasureSpec));
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        width = w;
        height = h;
        innerTop = getPaddingTop();
        innerRight = w - getPaddingRight();
        innerWidth = innerRight - getPaddingLeft();
        innerHeight = h - getPaddingBottom() - innerTop;
    }

    @Override
    public void onDraw(Canvas canvas) {
        final float left = getPaddingLeft(), top = innerTop, bottom = top + innerHeight;
        final float cell = cellWidth(), step = cell + itemSpacing;

        canvas.drawRoundRect(left, top, innerRight, bottom, cornerRadius, cornerRadius, backgroundPaint);
        if (strokePaint != null) {
            canvas.drawRoundRect(left, top, innerRight, bottom, cornerRadius, cornerRadius, strokePaint);
        }

        if (indicatorPaint != null) {
            float t = selectionAnimator.value;
            // Interpolates by index, not by pixels: from previous 0 to selected 2 at t = 0.5, x is
            // left + 1 * step.
            float x = left + (previousSelected + (selectedIndex - previousSelected) * t) * step;
            if (shadow != null) {
                shadow.setBounds((int) x, (int) top, (int) (x + cell), (int) bottom);
                shadow.draw(canvas);
            }
            canvas.drawRoundRect(x, top, x + cell, bottom, cornerRadius, cornerRadius, indicatorPaint);
        }

        // Centres the text vertically, since ascent is negative.
        final float baseline = top + (innerHeight - textPaint.descent() - textPaint.ascent()) * 0.5f;
        for (int i = 0; i < itemCount; i++) {
            // A disabled view greys every label, the selected one included.
            textPaint.setColor(!isEnabled() ? disabledColor : i == selectedIndex ? selectedTextColor : labelColor);
            String label = itemLabels[i].toString();
            canvas.drawText(label, left + i * step + cell * 0.5f, baseline, textPaint);
        }
    }
}
