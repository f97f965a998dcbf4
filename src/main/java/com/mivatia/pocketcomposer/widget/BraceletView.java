/*
 * Draws a ring of twelve dots around a stroked center circle, with a number printed inside it. Bit
 * i of selectedMask picks a larger dot in the active color for position i; clear bits get a
 * smaller dot in the inactive color. set stores the mask, shows its decimal value as the text,
 * recomputes the geometry and schedules a redraw. onSizeChanged records the view size and calls
 * updateLayout, so sizes, text scale and dot position follow the view's dimensions.
 */
package com.mivatia.pocketcomposer.widget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import com.mivatia.pcomposer.R;

import app.attrs.AttrIds;

public class BraceletView extends View {

    public TextPaint textPaint;

    public Paint activePaint;

    public Paint inactivePaint;

    public Paint centerPaint;

    public String text = "";

    public float measuredTextWidth;

    public float textSize = 20.f;

    public float textBaseline;

    /**
     * Only bits 0 to 11 are drawn; bit 0 is the dot at the top, and later bits go clockwise in
     * steps of 30 degrees.
     */
    public int selectedMask = 0;

    public float width;

    public float height;

    public float centerRadius;

    public float dotY;

    public float activeDotRadius;

    public float inactiveDotRadius;

    public float centerX;

    public float centerY;

    public BraceletView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Context dialogContext = getContext();

        int defStyleAttr = R.attr.braceletViewStyle;
        int defStyleRes = 0;
        TypedArray a = getContext().obtainStyledAttributes(attrs, AttrIds.braceletView, defStyleAttr, defStyleRes);
        Resources res = dialogContext.getResources();

        // Init text paint.
        textPaint = new TextPaint();
        textPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(textSize);
        textPaint.setFakeBoldText(true);
        textPaint.setColor(a.getColor(3, 0));
        // The reference width of four digits at the base text size; updateLayout scales the text
        // so this width fits inside the center circle.
        measuredTextWidth = textPaint.measureText("8888");

        // Init active dot paint.
        activePaint = new Paint();
        activePaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        activePaint.setColor(a.getColor(1, 0));

        // Init inactive dot paint.
        inactivePaint = new Paint();
        inactivePaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        inactivePaint.setColor(a.getColor(0, 0));

        // Init center circle paint.
        centerPaint = new Paint();
        centerPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        centerPaint.setColor(a.getColor(2, 0));
        centerPaint.setStyle(Paint.Style.STROKE);
        int strokeWidth = res.getDimensionPixelSize(R.dimen.bracelet_view_center_circle_stroke_width);
        centerPaint.setStrokeWidth(strokeWidth);

        a.recycle();
    }

    /**
     * All sizes come from the shorter side. For size 200 this gives active dots of radius 16.66,
     * inactive dots of 15 and a center radius of 54, which leaves (54 - 20) * 2 = 68 pixels for
     * text.
     */
    public final void updateLayout() {
        float size = Math.min(width, height);
        activeDotRadius = size * 0.0833f;
        inactiveDotRadius = size * 0.0750f;
        centerRadius = size * 0.2700f;
        activeDotRadius = size * 0.0833f;
        activeDotRadius = size * 0.0833f;
        centerX = width * 0.5f;
        centerY = height * 0.5f;

        // Set Text Size.
        float availableTextWidth = (centerRadius - size * 0.1f) * 2;
        float scale = availableTextWidth / measuredTextWidth;
        // The scale is always applied to the base textSize, not to the current size, so repeated
        // calls do not compound it.
        textPaint.setTextSize(textSize * scale);

        // Set text baseline.
        textBaseline = (int) Math.abs(0.5 + (-textPaint.ascent() - textPaint.descent()) * 0.5f);

        // Set dot y position.
        dotY = activeDotRadius + activePaint.getStrokeWidth();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Draw center circle.
        canvas.drawCircle(centerX, centerY, centerRadius, centerPaint);

        // Draw bracelet dots.
        int state = canvas.save();
        // Each rotation is applied on top of the previous ones, so dot i is drawn at i * 30
        // degrees; restoreToCount then undoes all of them before the text is drawn.
        for (int i = 0; i < 12; i++) {
            int notePosition = 1 << i;
            boolean isActive = (notePosition & selectedMask) != 0;
            Paint paint = isActive ? activePaint : inactivePaint;
            float radius = isActive ? activeDotRadius : inactiveDotRadius;
            canvas.drawCircle(centerX, dotY, radius, paint);
            canvas.rotate(30.f, centerX, centerY);
        }
        canvas.restoreToCount(state);

        // Draw bracelet text.
        canvas.drawText(text, centerX, centerY + textBaseline, textPaint);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        this.width = w;
        this.height = h;
        this.updateLayout();
    }

    /**
     * The same int is both the dot mask and the label, so set(5) lights positions 0 and 2 and
     * shows "5".
     */
    public void set(int value) {
        selectedMask = value;
        text = String.valueOf(value);
        updateLayout();
        postInvalidateOnAnimation();
    }
}
