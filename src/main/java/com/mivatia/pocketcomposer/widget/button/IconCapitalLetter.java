package com.mivatia.pocketcomposer.widget.button;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;

import app.animation2.PointAnimator;
import text.buffer.TextBuffer;

/**
 * An IconButton4 that draws a short label, the first letter of a scale's name or a mode label, or
 * in its place the icon picked with setActiveIcon. The label grows in with animator (0..1).
 */
public class IconCapitalLetter extends IconButton4 {

    public final PointAnimator animator;
    public final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public String label = "";
    /** Whether the icon is drawn instead of the label: from setActiveIcon until the next label is set. */
    public boolean iconShown;

    public IconCapitalLetter(Context context, AttributeSet attrs) {
        super(context, attrs);
        animator = new PointAnimator(200);
        // Shown at full size until a caller animates it from another value.
        animator.setRange(1, 1);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    /** Draws label; style 2 is bold. Variant 0 is a main name, any other is drawn lighter. */
    public void setModeLabel(String label, int style, int position, int variant) {
        this.label = label;
        iconShown = false;
        textPaint.setTypeface(Typeface.defaultFromStyle(style == 2 ? Typeface.BOLD : Typeface.NORMAL));
        textPaint.setAlpha(variant == 0 ? 255 : 160);
        setValue(position);
        invalidate();
    }

    /** Draws the first letter of name. */
    public void setName(TextBuffer name, int position, int variant) {
        setModeLabel(name.length > 0 ? String.valueOf(Character.toUpperCase(name.chars[0])) : "", 1, position, variant);
    }

    /** Shows icon idx (0 a selected scale, 1 a favorite) in place of the label. */
    @Override
    public void setActiveIcon(int idx) {
        super.setActiveIcon(idx);
        iconShown = true;
    }

    @Override
    public void computeScroll() {
        super.computeScroll();
        if (animator.tick()) {
            invalidate();
        }
    }

    @Override
    public void updateTints(int[] state) {
        super.updateTints(state);
        if (iconTint != null) {
            int alpha = textPaint.getAlpha();
            textPaint.setColor(iconTint.getColorForState(state, 0xFF000000));
            textPaint.setAlpha(alpha);
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (iconShown) {
            super.onDraw(canvas);
            return;
        }
        if (label.isEmpty()) return;
        float scale = animator.current;
        textPaint.setTextSize(viewHeight * 0.45f * scale);
        float y = (viewHeight >> 1) - (textPaint.descent() + textPaint.ascent()) * 0.5f;
        canvas.drawText(label, viewWidth >> 1, y, textPaint);
    }
}
