/*
 * Abstract View that draws a five-line staff, an accidental symbol, an optional key symbol and an
 * optional seven-slot key signature. While a shared FloatAnimator runs, their positions pass
 * through MathUtils.interpolate. The constructor loads colors and dimensions, so the paints, the
 * animator and the state objects that onDraw uses exist before any frame. onMeasure calls the
 * subclass's measureContent before sizing, onLayout stores width and height before calling
 * updateLayout, and computeScroll keeps posting frames while the animator ticks.
 */
package com.mivatia.pocketcomposer.widget.staff;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.util.AttributeSet;
import android.view.View;

import com.mivatia.pcomposer.R;

import app.animation2.FloatAnimator;
import app.attrs.AttrIds;
import app.drawing.BitmapResource;
import app.stroke.PaintUtil;
import math.MathUtils;
import ui.staff.NotePosition;
import ui.staff.StaffConstants;
import ui.staff.StaffMeasure;
import ui.staff.StaffNote;
import ui.staff.StaffPosition;

public abstract class StaffViewBase extends View {

    /**
     * Set in onLayout from the view bounds, before updateLayout runs.
     */
    public int width, height;
    public int animOffset;
    /**
     * Subtracted from baseY to form one input of the staff-line interpolation in onDraw.
     */
    public int pendingOffset;
    /**
     * When this is wider than the view, the staff lines are drawn to this length instead of the
     * view width.
     */
    public int contentWidth;

    public int baseY, staffGap;
    public float lineGap;

    public Paint staffLinePaint;
    public Paint staffLineFilterPaint;
    public Paint noteBitmapPaint;
    public Paint pressedStrokePaint, pressedFillPaint, accidentalPaint;

    public StaffNote staffSettings;
    public StaffPosition noteState;
    public StaffMeasure keySignatureState;
    public boolean keySignatureVisible;
    public boolean touchEnabled = true;

    public FloatAnimator scroller;
    public int defaultWidth = 28 * 1, defaultHeight = 28 * 1, minWidth;

    /**
     * Typed-array indices map to colors: 0 tints the stroked staff-line paint, 1 note bitmaps, 2
     * the staff lines, 3 accidentals, 4 the pressed fill and 5 the pressed stroke. Missing colors
     * default to 0. The SRC_IN filters recolor each bitmap to a solid color shaped by its alpha.
     */
    public void loadStyle(AttributeSet attrs, int defaultStyleAttribute) {
        Resources resources;
        TypedArray typedArray;

        Context context = getContext();
        typedArray = context.obtainStyledAttributes(attrs, AttrIds.staffViewAttrs, R.attr.staffViewStyle, 0);

        resources = context.getResources();

        Paint paint = noteBitmapPaint = new Paint(Paint.DITHER_FLAG | Paint.FILTER_BITMAP_FLAG);
        paint.setColorFilter(new PorterDuffColorFilter(typedArray.getColor(1, 0), PorterDuff.Mode.SRC_IN));
        paint = accidentalPaint = new Paint(Paint.DITHER_FLAG | Paint.FILTER_BITMAP_FLAG);
        paint.setColorFilter(new PorterDuffColorFilter(typedArray.getColor(3, 0), PorterDuff.Mode.SRC_IN));

        int pressedStrokeColor = typedArray.getColor(5, 0);
        // A color of 0 leaves pressedStrokePaint null, so the field is null whenever no pressed
        // stroke color is set.
        if (pressedStrokeColor != 0) {
            paint = pressedStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(typedArray.getColor(5, 0));
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(resources.getDimensionPixelSize(R.dimen.staff_pressed_stroke_width));
            // Because setAlpha follows setColor, it replaces the alpha of the color with 128 of
            // 255.
            paint.setAlpha(128);
        }
        paint = pressedFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(typedArray.getColor(4, 0));
        paint.setAlpha(128);

        paint = staffLinePaint = new Paint();
        paint.setColor(typedArray.getColor(2, 0));
        paint.setStyle(Paint.Style.STROKE);

        int strokeWidth = resources.getDimensionPixelSize(R.dimen.staff_lines_stroke_width);
        // Built by PaintUtil from the staff-line paint and the stroke width, then given its own
        // tint.
        paint = staffLineFilterPaint = PaintUtil.newStrokedPaint(paint, strokeWidth, 6);
        paint.setColorFilter(new PorterDuffColorFilter(typedArray.getColor(0, 0), PorterDuff.Mode.SRC_IN));

        // value and progress are both 1, so the animator starts at rest.
        FloatAnimator animator = new FloatAnimator(180);
        animator.value = 1f;
        animator.progress = 1f;
        scroller = animator;

        noteState = new StaffPosition();
        noteState.setKeySignature(0, 0);
        keySignatureState = new StaffMeasure();

        staffGap = resources.getDimensionPixelSize(R.dimen.staff_gap);

        // Recycled only after every index has been read, since a recycled TypedArray must not be
        // read.
        typedArray.recycle();

    }

    /**
     * loadStyle runs inside the constructor, before any measure or draw call.
     */
    public StaffViewBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadStyle(attrs, 0);
    }

    public abstract void updateLayout();
    public abstract void measureContent();

    @Override
    public void computeScroll() {
        // tick advances the animator. While it reports true, another frame is posted, which leads
        // to computeScroll again on the next draw.
        if (scroller.tick()) {
            postInvalidateOnAnimation();
        }
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        width = right - left;
        height = bottom - top;
        updateLayout();
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measureContent();

        // measureContent has already run at this point. The second dimension comes from the height
        // spec: its size under EXACTLY, and otherwise the larger of minWidth and the suggested
        // minimum, capped by the spec size under AT_MOST. The first dimension is passed on from
        // widthMeasureSpec as it is.
        int width = MeasureSpec.getSize(heightMeasureSpec);
        int desiredWidth = width, contentHeight = MeasureSpec.getMode(heightMeasureSpec);
        if (contentHeight != MeasureSpec.EXACTLY) {
            desiredWidth = Math.max(minWidth, getSuggestedMinimumWidth());
            if (contentHeight == MeasureSpec.AT_MOST) {
                desiredWidth = Math.min(width, desiredWidth);
            }
        }
        setMeasuredDimension(widthMeasureSpec, desiredWidth);
    }

    public interface OnStaffViewPressListener {
        void onKeyPressed(String note, int position, int key);
    }

    public OnStaffViewPressListener pressListener;

    @Override
    public void onDraw(Canvas canvas) {
        final float baseY = this.baseY;
        float y;
        float lineWidth = contentWidth > width ? contentWidth : width;

        //	Draw the staff lines
        if (scroller.isInProgress()) {
            // While the scroller is in progress, the first line's y comes from
            // MathUtils.interpolate using the scroller value, baseY - pendingOffset and baseY. At
            // rest it is baseY.
            float dy = baseY - (float)pendingOffset;
            y = MathUtils.interpolate(1f, scroller.value, dy, baseY);

        } else {
            y = baseY;
        }

        // Five lines, each one StaffConstants.spacingUnit below the one before.
        for (int i = 0; i < 5; i++, y += StaffConstants.spacingUnit) {
            canvas.drawLine(0, y, lineWidth, y, staffLinePaint);
        }

        //	Draw accidental and non-key note symbol
        StaffPosition position = noteState;

        // Each symbol coordinate follows one rule. While the animator runs, a previous value that
        // differs and is positive is interpolated against the current value; a previous value of 0
        // or less means there is none, so the current value is drawn. The variable y is reused to
        // hold these values.
        if (scroller.running) {
            float oldX = position.noteLeft;

            if (oldX != position.noteRight && position.noteRight > 0f) {
                oldX = MathUtils.interpolate(1f, scroller.value, oldX - position.noteRight, oldX);
            } else {
                oldX = position.noteLeft;
            }

            y = oldX;
        } else {
            y = position.noteLeft;
        }

        // accidentalStyle must be non-null. Its bitmap may be null, and is then skipped.
        Bitmap bitmap = position.accidentalStyle.bitmap;
        if (bitmap != null) {
            canvas.drawBitmap(bitmap, position.noteWidth, y, noteBitmapPaint);
        }

        // A null keyStyle or a null bitmap draws no key symbol.
        BitmapResource bitmapStyle = position.keyStyle;
        if (bitmapStyle != null) {

            if (scroller.running) {
                float oldX = position.noteOffset;

                if (oldX != position.noteScale && position.noteScale > 0f) {
                    oldX = MathUtils.interpolate(1f, scroller.value, oldX - position.noteScale, oldX);
                } else {
                    oldX = position.noteOffset;
                }

                y = oldX;
            } else {
                y = position.noteOffset;
            }

            bitmap = bitmapStyle.bitmap;
            if (bitmap != null) {
                canvas.drawBitmap(bitmap, position.noteCenter, y, noteBitmapPaint);
            }

        }

        if (keySignatureVisible) {
            //	Draw key signature

            StaffMeasure measure = keySignatureState;

            // All seven slots are visited, and slots without a symbol are skipped. Each symbol
            // that is drawn takes y from right and prevRight, and x from left and prevLeft.
            for (int i = 0; i < 7; i ++) {

                NotePosition notePosition = measure.notes[i];
                BitmapResource drawable = notePosition.symbol;
                if (drawable != null) {

                    float x;

                    if (scroller.running) {
                        float oldX = notePosition.right;

                        if (oldX != notePosition.prevRight && notePosition.prevRight> 0f) {
                            oldX = MathUtils.interpolate(1f, scroller.value, oldX - notePosition.prevRight, oldX);
                        }
                        else {
                            oldX = notePosition.right;
                        }

                        y = oldX;
                    }
                    else {
                        y = notePosition.right;
                    }

                    if (scroller.running) {
                        float oldX = notePosition.left;

                        if (oldX != notePosition.prevLeft && notePosition.prevLeft >0f) {
                            x = MathUtils.interpolate(1f, scroller.value, oldX - notePosition.prevLeft, oldX);
                        }
                        else {
                            x = notePosition.left;
                        }
                    }
                    else {
                        x = notePosition.left;
                    }

                    canvas.drawBitmap(drawable.bitmap, x, y, noteBitmapPaint);
                }

            }

        }

    }

    public void setEnableForTouch(boolean value) {
        touchEnabled = value;
    }

    /**
     * Only stores the flag and requests no invalidate, so the change shows on the next draw.
     */
    public void setKeySignatureVisible(boolean value) {
        keySignatureVisible = value;
    }

    public void setOnStaffViewPressed(OnStaffViewPressListener listener) {
        pressListener = listener;
    }

}
