/*
 * Draws a rounded track with a fill proportional to the value, a - and + button at the ends, the
 * formatted value and an optional label, and maps touches onto stepping or dragging. onMeasure
 * records padding and sizes the view from the value text and the button diameter. onLayout then
 * derives the track, centre, text baselines and button positions, and onTouchEvent and onDraw
 * depend on all of these, so both assume a layout pass has run. A short press steps once and a
 * held press repeats through repeatRunnable. Horizontal movement beyond the touch slop switches to
 * dragging, which sets the value from the finger's x position.
 */
package com.mivatia.pocketcomposer.widget.slider.circularslider;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;

import com.mivatia.pcomposer.R;

import app.attrs.AttrIds;
import app.drawing.LabelTextPaint;
import app.notes.NoteNames;
import text.buffer.TextBuffer;
import app.ui.AndroidUtils;

/**
 * Horizontal slider with + and - modifier buttons.
 */
public class CircularSlider extends AbstractCircularSlider {

    //Drawing - all in px

    /**
     * Paint used for the label
     */
    public LabelTextPaint valuePaint;

    /**
     * Whether the label is displayed
     */
    public boolean showLabel;
    /**
     * Square of the system touch slop, compared against dx*dx so no square root is needed.
     */
    public int touchSlopSquared;
    /**
     * Usable track length in px, width minus left and right padding, set in onLayout.
     */
    public float trackWidth;
    /**
     * X position of the last pointer down.
     */
    public float touchDownX;

    /**
     * Track and fill rectangles
     */
    public final RectF trackRect = new RectF();
    /**
     * fillRect shares the track's top, left and bottom; its right edge is recomputed from
     * percentValue in every onDraw.
     */
    public final RectF fillRect = new RectF();

    public final Paint fillPaint;
    public int cornerRadius;

    //region Constructor
    public CircularSlider(Context context, AttributeSet attrs) {
        super(context, attrs);

        final Resources resources = context.getResources();
        final TypedArray styledAttrs = context.obtainStyledAttributes(
                attrs,
                AttrIds.circularSlider,
                0, 0);

        // The label paint and buffer are created only when this is true, and every later use of
        // valuePaint or label is guarded by the same flag.
        showLabel = styledAttrs.getBoolean(6 , true );

        styledAttrs.getBoolean(8 , true );
        fillPaint = new Paint( Paint.ANTI_ALIAS_FLAG );
        fillPaint.setStyle( Paint.Style.FILL );

        // Track and progress are filled shapes; the progress fill and the button highlight are
        // drawn translucent at alpha 60 of 255.
        progressPaint.setStyle( Paint.Style.FILL );
        trackPaint.setStyle( Paint.Style.FILL );
        progressPaint.setAlpha( 60 );
        buttonPaint.setAlpha( 60 );

        if (showLabel) {
            final int labelColor = styledAttrs
                    .getColor(7 , Color.GRAY );
            valuePaint = new LabelTextPaint( Paint.ANTI_ALIAS_FLAG );
            valuePaint.setColor( labelColor );
            valuePaint.setTextAlign(
                    Paint.Align.CENTER );
            valuePaint
                    .setTextSizeAndMode( styledAttrs.getDimensionPixelSize(5,
                            resources.getDimensionPixelSize(R.dimen.circular_slider_label_size)),
                            1);
            // These paddings are kept on the paint; onLayout adds valuePaint.paddingLeft to the
            // label line's height.
            valuePaint.paddingTop = styledAttrs
                    .getDimensionPixelSize(2 , 0x0 );
            valuePaint.paddingBottom = styledAttrs
                    .getDimensionPixelSize(3 , 0x0 );
            valuePaint.paddingLeft = styledAttrs
                    .getDimensionPixelSize(4 , 0x0 );
            valuePaint.paddingRight = styledAttrs
                    .getDimensionPixelSize(1 , 0x0 );
        }
        if (showLabel) {
            // Initial capacity of 16 chars; setLabel writes into this buffer.
            label = new TextBuffer( 16 );
        }
        minModifierPadding = resources.getDimensionPixelSize( R.dimen
                .circular_slider_min_modifier_padding );

        cornerRadius = styledAttrs.getDimensionPixelSize(0 , 0x0 );
        styledAttrs.recycle();
        final ViewConfiguration configuration = ViewConfiguration.get( context );
        final int touchSlop = configuration.getScaledTouchSlop();
        touchSlopSquared = touchSlop * touchSlop;
    }
    //endregion

    /**
     * Sets the new slidePercent depending on the location of the event
     */
    public void setValueFromLocation(float x) {
        // Converts a view x coordinate to a value: left padding is removed and the result is
        // clamped to [0, trackWidth]. With paddingLeft 10, trackWidth 200, min 0, max 100 and x
        // 110, percent is 0.5 and the value is 50; the cast truncates, so a percent of 0.499 gives
        // 49.
        x -= this.paddingLeft;
        if (x <= 0.0f) {
            x = 0.0f;
        }

        final float trackWidth = this.trackWidth;
        if (x >= trackWidth) {
            x = trackWidth;
        }

        float percent = x / trackWidth;
        final int min = this.min;
        int value = (int) (min+ (max-min) * percent);
        setValueInternal( value );
        // percent is stored directly instead of being recomputed from the integer, so the fill
        // follows the finger between whole values.
        setPercentValue(percent);
    }


    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        final float eventX;
        final float eventY;

        switch (event.getActionMasked()) {
            // A press starts the repeat timer at 250 ms and records which button, if any, was hit;
            // with area 0 the timer still runs, but stepValue does nothing.
            case MotionEvent.ACTION_DOWN:
                isTouching = true;
                isDragging = false;
                repeatDelay = 250;
                isRepeating = true;
                postDelayed( repeatRunnable, repeatDelay );
                activePointerId = event.getPointerId( 0 );
                eventX = event.getX();
                eventY = event.getY();
                touchDownX = eventX;
                touchedArea = getTouchedArea( eventX, eventY );
                break;
            case MotionEvent.ACTION_UP:
                // A release before the first repeat tick still has isTouching set and steps once,
                // which is the single-tap case. There is no break, so the cleanup below runs for
                // both UP and CANCEL.
                if (isTouching) stepValue();
            case MotionEvent.ACTION_CANCEL:
                activePointerId = MotionEvent.INVALID_POINTER_ID;
                isTouching = false;
                touchedArea = 0;
                isDragging = false;
                // The listener hears onStopTracking on every release or cancel, with the value
                // after any final step.
                final ChangeListener listener = changeListener;
                if( listener != null ){
                    listener.
                            onStopTracking( this , currentValue );
                }
                if (isRepeating) {
                    removeCallbacks( repeatRunnable );
                    isRepeating = false;
                }
                repeatDelay = 250;
                break;
            case MotionEvent.ACTION_MOVE:
                eventX = event.getX();
                // Dragging starts only once horizontal travel since the press exceeds the slop. At
                // that point the parent stops intercepting, the pending repeat is cancelled, and
                // isTouching is cleared so the release does not also step.
                if ( !isDragging) {
                    final float dx = eventX - touchDownX;
                    if (dx * dx > this.touchSlopSquared) {
                        final ViewParent p = getParent();
                        if (p != null) {
                            p.requestDisallowInterceptTouchEvent( true );
                        }
                        isDragging = true;
                        isTouching = false;
                        if (!isAtLimit) {
                            setValueFromLocation( eventX );
                            isAtLimit = false;
                        }
                        if (isRepeating) {
                            removeCallbacks( repeatRunnable );
                            isRepeating = false;
                        }
                    }
                }
                if ( isDragging) {
                    setValueFromLocation( eventX );
                }
                break;

            case MotionEvent.ACTION_POINTER_UP:
                final int pointerIndex = event.getActionIndex();
                if (event.getPointerId(pointerIndex) == activePointerId) {
                    // Our active pointer went up, choose a new active pointer.
                    final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
                    activePointerId = event.getPointerId(newPointerIndex);
                    touchDownX = event.getX(newPointerIndex);
                }
                break;
        }
        // Colour and redraw follow every event, and returning true keeps this view receiving the
        // whole gesture.
        updateColor();
        invalidate();

        return true;
    }

    //Interpolate between 2 colors, given the percentage.
    @Override
    public void updateColor() {
        // Only the fill colour changes, and it is derived from percentValue, so the value must be
        // updated before this runs.
        final int updatedColor = AndroidUtils
                .blendArgb( startColor, endColor, percentValue );
        progressPaint.setColor( updatedColor );
    }

    @Override
    public void stepValue() {
        if (touchedArea == 0) {
            return;
        }

        int value = currentValue;
        if (touchedArea == 2) {
            value += step;
        } else {
            value -= step;
        }

        if (setValueChecked( value )) {
            updateColor();
            postInvalidateOnAnimation();
        }
    }


    //region Draw
    @Override
    public void onDraw(final Canvas canvas) {
        //Draw the track
        canvas.drawRoundRect( trackRect , cornerRadius, cornerRadius,
                trackPaint );
        //Draw the selection
        final float fillRight = trackWidth * percentValue;
        // Fill width scales with percentValue: trackWidth 200 and percent 0.25 give a fill 50 px
        // wide from the track's left edge; at 0 nothing is drawn.
        fillRect.right = fillRect.left + fillRight;
        if( percentValue > 0f ){
            canvas.drawRoundRect(
                    fillRect, cornerRadius, cornerRadius,
                    progressPaint );
        }

        //region Modifier
        if (isTouching || isRepeating) {
            if (touchedArea == 2) {
                canvas.drawCircle( plusX, centerY, modifierInnerRadius, buttonPaint );
            } else if (touchedArea == 1) {
                canvas.drawCircle( minusX, centerY, modifierInnerRadius, buttonPaint );
            }
        }
        //endregion

        //region Text
        //Positive button
        final int btnX = plusX;
        canvas.drawText( "+", btnX, centerY + labelBaseline, labelPaint );
        //Negative button
        final int btnX1 = minusX;
        canvas.drawText( "-", btnX1, centerY + labelBaseline, labelPaint );
        //Value
        final Number valueNumber =  currentValue;

        // After format, NoteNames.chars and NoteNames.length hold the text that the next call
        // draws, so the two calls belong together.
        NoteNames.format(
                formatValue(valueNumber.intValue() ),
                true );
        canvas.drawText( NoteNames.chars, 0, NoteNames.length,
                centerX, textPaint.descentOffset, textPaint );
        //Label
        if (showLabel) {
            final char[] text;
            final int textLength;
            text = label.chars;
            textLength = label.length;
            canvas.drawText( text, 0, textLength, centerX,
                    valuePaint.descentOffset, valuePaint );
        }
        //endregion
    }

    /**
     * Learn view size
     * Calculate the track and fill rects
     * Calculate center
     * Calculate track width
     * ( TEXT ) Calculate pos for text height
     * ( TEXT ) Calculate pos for label height
     * ( BTN ) Calculate pos for modifier +, -
     */
    @Override
    public void onLayout(final boolean changed,
                            final int left, final int top,
                            final int right, final int bottom) {
        // Everything here derives from the padding fields set in onMeasure, so layout relies on a
        // prior measure pass.
        width = right - left;
        height = bottom - top;

        //Size of the track
        final RectF spRect = trackRect;
        final int paddingLeft = this.paddingLeft;
        final int paddingRight = this.paddingRight;
        final int paddingTop = this.paddingTop;
        final int paddingBottom = this.paddingBottom;
        spRect.left = paddingLeft;
        spRect.top = paddingTop;
        spRect.right = width - paddingRight;
        spRect.bottom = height - paddingBottom;
        final RectF fillRect = this.fillRect;
        fillRect.top = paddingTop;
        fillRect.left = paddingLeft;
        fillRect.bottom = height - paddingBottom;

        //Center
        final int centerX = width >> 1;
        // Halving by shift truncates: a height of 101 gives centerY 50.
        final int centerY = height >> 1;
        this.centerX = centerX;
        this.centerY = centerY;

        //Track width
        trackWidth = width - paddingLeft - paddingRight;

        //Set text pos
        final int baseline;
        final LabelTextPaint textPaint = this.textPaint;
        if (showLabel) {
            final int nTextHeight = textPaint.textHeight
                    + textPaint.paddingRight;
            final LabelTextPaint valuePaint = this.valuePaint;
            final int lTextHeight = valuePaint.textHeight + valuePaint.paddingLeft;
            // With a label, number and label are stacked as one block centred on centerY. For
            // example, centerY 50, a number height plus gap of 20 and a label height plus gap of
            // 10 give a label baseline of 65; with textPaint.paddingRight 0 the number baseline is
            // 55.
            baseline = (centerY + ((nTextHeight + lTextHeight) >> 1));
            valuePaint.descentOffset = baseline;
            textPaint.descentOffset = baseline - (lTextHeight
                    + textPaint.paddingRight);
        } else {
            textPaint.descentOffset =
                    centerY + textPaint.getTextHeight();
        }

        //Modifier pos
        final int modifierRadius = this.modifierRadius;
        final int minModifierPadding = this.minModifierPadding;

        // Buttons are inset from each side by padding, a minimum gap and their radius: width 300,
        // padding 10, radius 20 and gap 8 give minusX 38 and plusX 262.
        final int minusX = paddingLeft + modifierRadius + minModifierPadding;
        this.minusX = minusX;
        final int plusX = this.width - (paddingRight + modifierRadius + minModifierPadding);
        this.plusX = plusX;

        // Refreshes the fill colour once the geometry is known.
        updateColor();
    }

    @Override
    public void onMeasure(final int widthMeasureSpec,
                             final int heightMeasureSpec) {
        final int textWidth;
        int textHeight;
        int finalWidth, finalHeight;

        final int paddingLeft = getPaddingLeft();
        final int paddingTop = getPaddingTop();
        final int paddingRight = getPaddingRight();
        final int paddingBottom = getPaddingBottom();

        //Measure and set paddings
        this.paddingLeft = paddingLeft;
        this.paddingTop = paddingTop;
        this.paddingRight = paddingRight;
        this.paddingBottom = paddingBottom;

        //Measure numbers
        final String str = sampleText;
        final LabelTextPaint paint = this.textPaint;
        // Measures sampleText on the value paint before its padded size is read below.
        paint.measureString( str );

        //Measure view width
        final int widthMeasureSpecMode = View.MeasureSpec
                .getMode( widthMeasureSpec );
        final int heightMeasureSpecMode = View.MeasureSpec
                .getMode( heightMeasureSpec );
        final int widthMeasureSpecSize = View.MeasureSpec
                .getSize( widthMeasureSpec );
        final int heightMeasureSpecSize = View.MeasureSpec
                .getSize( heightMeasureSpec );

        final LabelTextPaint textPaint = this.textPaint;
        // The height must fit the taller of the padded number text and a button diameter, plus the
        // padded label when it is shown.
        textHeight = Math.max( textPaint.getPaddedHeight(), modifierRadius << 1 );

        //Add label height
        if (showLabel) {
            textHeight += valuePaint.getPaddedHeight();
        }

        //Measure text width
        textWidth = textPaint.getPaddedWidth();

        //Width of both modifiers and text halves, plus padding
        final int paddedWidth = modifierRadius << 1;
        final int availableWidth = minModifierPadding + paddedWidth
                + textWidth;
        // The width covers two halves, each holding a gap, a button diameter and the full text
        // width: gap 8, radius 20 and text 60 give (8+40+60)*2 = 216, before padding is added.
        int b = availableWidth << 1;
        final int x = b + paddingLeft + paddingRight;

        //If exact, value cannot change
        if (widthMeasureSpecMode == MeasureSpec.EXACTLY) {
            finalWidth = widthMeasureSpecSize;
        } else {
            //Calculate width
            finalWidth = Math.max( x, getSuggestedMinimumWidth() );

            // AT_MOST caps the computed width at the parent's limit; UNSPECIFIED keeps the
            // computed width.
            if (widthMeasureSpecMode == MeasureSpec.AT_MOST) {
                finalWidth = Math.min( widthMeasureSpecSize, finalWidth );
            }
        }

        //Measure height
        if (heightMeasureSpecMode != MeasureSpec.EXACTLY) {
            //Calculate height
            int calcHeight = paddingTop + paddingBottom + textHeight;
            finalHeight = Math.max( calcHeight, getSuggestedMinimumHeight() );
            if (heightMeasureSpecMode == MeasureSpec.AT_MOST) {
                finalHeight = Math.min( finalHeight, heightMeasureSpecSize );
            }
        } else {
            finalHeight = heightMeasureSpecSize;
        }
        setMeasuredDimension( finalWidth, finalHeight );
    }
    //endregion

    @Override
    public void setLabel(CharSequence label) {
        // Without a label there is no buffer or paint, so the call is ignored; otherwise the text
        // is copied into the buffer and measured on the label paint.
        if( !showLabel ) return;
        this.label.writeSequence( label , true );
        valuePaint.measureText( label , 0 , label.length() );
    }

    @Override
    public void setPercentValue(float percent )
    {
        // Only stores the fraction; colour and redraw are left to callers such as stepValue and
        // onTouchEvent.
        percentValue = percent;
    }
}
