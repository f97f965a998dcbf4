/*
 * Draws and drives a value slider that picks one of two layouts at measure time. When
 * allowCircular is set and there is room, it is a ring with a progress arc and a draggable knob;
 * otherwise it is a flat bar filled from the start edge. onMeasure picks the mode and caches
 * paddings and layout direction. onLayout derives the radius, the text baselines and the minus and
 * plus target positions. updateKnobPosition turns percentValue into stroke width, blended color,
 * arc angle and the knob point that onDraw uses. onTouchEvent sends drags to setValueFromDegree or
 * setValueFromLocation and taps to stepValue, then recomputes the knob and redraws after every
 * event.
 */
package com.mivatia.pocketcomposer.widget.slider.circularslider;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;

import com.mivatia.pcomposer.R;

import app.attrs.AttrIds;
import app.drawing.BitmapResource;
import app.drawing.LabelTextPaint;
import androidx.core.view.ViewCompat;
import app.notes.NoteNames;
import text.buffer.TextBuffer;

public class CircularSliderView extends AbstractCircularSlider {

    public boolean hasLabel;
    public boolean allowCircular;
    /**
     * Chosen in onMeasure and read by onDraw, onLayout and onTouchEvent; true only when
     * allowCircular is set and the ring plus its padding fits strictly inside both measure spec
     * sizes.
     */
    public boolean isCircularMode;
    /**
     * Twice the rounded larger of strokeMax and knobRadius; onLayout subtracts half of it from the
     * radius so the thick stroke and the knob stay inside the view.
     */
    public int arcPadding;
    public final RectF arcBounds = new RectF();

    public final Paint knobPaint;
    public int knobRadius;
    public int knobX;
    public int knobY;
    public int lineSpace;
    /**
     * Chooses the forward or backward chevron drawn on the knob; setPercentValue sets it from the
     * direction of the last change.
     */
    public boolean isIncreasing = true;

    public LabelTextPaint labelPaint3;

    public final Paint iconPaint;
    public BitmapResource forwardIcon;
    public BitmapResource backwardIcon;

    public float touchStartX;
    /**
     * Square of the system touch slop, so a horizontal move can be compared as dx*dx without a
     * square root; a slop of 8 px gives a threshold of 64.
     */
    public int touchSlopSquared;
    public boolean isDragging;
    /**
     * Angle of the previous touch point as returned by getDegreeAt; ring dragging adds the change
     * from this angle to arcAngle instead of jumping to the finger.
     */
    public int touchDegree;
    public float strokeWidth;
    /**
     * Progress in whole degrees, (int)(360 * percentValue), so 0 to 360; it sets the arc sweep,
     * the icon rotation and the base that ring drags add to.
     */
    public int arcAngle;
    /**
     * Cached in onMeasure; right-to-left mirrors the arc, knob angle, touch angle and linear fill.
     */
    public int layoutDirection;

    public CircularSliderView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The styled attributes read next use index 0 for the label switch, 1 for the label color
        // (gray if unset) and 2 for the ring switch; both switches default to true, and the array
        // is recycled only after the padding setup.
        Resources res = context.getResources();

        //Customizable params ordered by attrs index declaration
        TypedArray a = context.obtainStyledAttributes(attrs, AttrIds.circularSliderView, 0, 0);
        //label
        hasLabel = a.getBoolean(0, true);
        //allowCircular
        allowCircular = a.getBoolean(2, true);

        //color
        knobPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Starts with no chosen color; updateKnobPosition sets the blended start/end color on
        // every update.
        knobPaint.setStyle(Paint.Style.FILL);
        //label
        if (hasLabel) {
            // Created only when the label is enabled, so each later use of labelPaint3 sits behind
            // a hasLabel check.
            labelPaint3 = new LabelTextPaint(Paint.ANTI_ALIAS_FLAG);
            labelPaint3.setColor(a.getColor(1, Color.GRAY));
            labelPaint3.setTextAlign(Paint.Align.CENTER);
            labelPaint3.setTextSizeAndMode(res.getDimensionPixelSize(R.dimen.circular_slider_label_size), Typeface.BOLD);
        }

        iconPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        // SRC_IN keeps the alpha shape of the chevron bitmaps and replaces their pixels with
        // iconColor.
        iconPaint.setColorFilter(new PorterDuffColorFilter(iconColor, PorterDuff.Mode.SRC_IN));
        // Both chevrons are decoded once here; onDraw skips whichever one has a null bitmap.
        forwardIcon = BitmapResource.fromResource(context, "ic_round_chevron_right_24", Bitmap.Config.ARGB_8888);
        backwardIcon= BitmapResource.fromResource(context, "ic_round_chevron_left_24", Bitmap.Config.ARGB_8888);

        //Own customizable params
        lineSpace = res.getDimensionPixelSize(R.dimen.circular_slider_line_space);
        knobRadius = res.getDimensionPixelSize(R.dimen.circular_slider_knob_radius);
        res.getDimensionPixelSize(R.dimen.circular_slider_knob_hit_area);

        //Hint
        if (hasLabel) {
            label = new TextBuffer(16);
        }

        //Setup padding
        minModifierPadding = res.getDimensionPixelSize(R.dimen.circular_slider_min_modifier_padding);
        int textPadding = res.getDimensionPixelSize(R.dimen.circular_slider_text_padding);
        textPaint.paddingTop = textPadding;
        textPaint.paddingLeft = textPadding;
        textPaint.paddingBottom = textPadding;
        textPaint.paddingRight = textPadding;

        //Cleanup
        a.recycle();

        //Touch Slop Square for linear dragging
        final int touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        touchSlopSquared = touchSlop * touchSlop;
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Ring mode draws the track circle, the progress arc, the knob and its chevron in that
        // order, so each later shape paints over the earlier ones.
        if (isCircularMode) {
            //Draw Arc progress
            trackPaint.setStrokeWidth(strokeWidth);
            // progressPaint is shared with linear mode, which turns it into a translucent fill, so
            // style and alpha are restored here on every frame.
            progressPaint.setStyle(Paint.Style.STROKE);
            progressPaint.setAlpha(255);

            canvas.drawCircle(centerX, centerY, radius, trackPaint);

            canvas.save();
            // Rotating by -90 degrees around the center makes angle 0 of drawArc point to the top
            // of the ring instead of the right.
            canvas.rotate(-90f, centerX, centerY);
            progressPaint.setStrokeWidth(strokeWidth);
            arcBounds.left = centerX - radius;
            arcBounds.top = centerY - radius;
            arcBounds.right = centerX + radius;
            arcBounds.bottom = centerY + radius;
            // Left-to-right starts at the top and sweeps clockwise; right-to-left starts at 360 -
            // arcAngle so the same sweep ends at the top. With arcAngle 90 the mirrored arc runs
            // from 270 to 360, the upper left quarter.
            canvas.drawArc(arcBounds, layoutDirection == View.LAYOUT_DIRECTION_LTR ? 0 : 360 - arcAngle, arcAngle, false, progressPaint);
            canvas.restore();

            //Draw Knob
            canvas.drawCircle(knobX, knobY, knobRadius, knobPaint);

            //Draw Icon
            canvas.save();
            // The chevron turns around the knob center by arcAngle, or by 180 - arcAngle when
            // mirrored, so it rotates with progress.
            canvas.rotate(layoutDirection == View.LAYOUT_DIRECTION_LTR ? arcAngle : 180 - arcAngle, knobX, knobY);
            int left, top;
            final Paint ip = this.iconPaint;
            if (isIncreasing) {
                final BitmapResource icon = forwardIcon;
                // Offsetting by half the bitmap size centers it on the knob; the canvas rotation
                // then turns it in place.
                left = (int) (knobX - icon.width * 0.5f);
                top   = (int) (knobY - icon.height * 0.5f);
                android.graphics.Bitmap _bitmap = icon.bitmap;
                if (_bitmap != null) {
                    canvas.drawBitmap(_bitmap, left, top, ip);
                }
            } else {
                final BitmapResource icon = backwardIcon;
                left = (int) (knobX - forwardIcon.width * 0.5f);
                top   = (int) (knobY - forwardIcon.height * 0.5f);
                android.graphics.Bitmap _bitmap = icon.bitmap;
                if (_bitmap != null) {
                    canvas.drawBitmap(_bitmap, left, top, ip);
                }
            }

            canvas.restore();
        }
        //Linear Mode - Draw fill progress
        else {
            // Linear mode reuses progressPaint as a translucent fill (alpha 60 of 255) and draws a
            // bar whose length is width * percentValue.
            progressPaint.setStyle(Paint.Style.FILL);
            progressPaint.setAlpha(60);
            if (layoutDirection == View.LAYOUT_DIRECTION_LTR) {
                canvas.drawRect(0, 0, width * percentValue, height, progressPaint);
            } else {
                // Mirrored layout fills from the right edge; with width 200 and percentValue 0.25
                // the bar spans 150 to 200, against 0 to 50 left-to-right.
                canvas.drawRect(width - width * percentValue, 0, width, height, progressPaint);
            }
        }

        //Touched area
        if (isTouching || isRepeating) {
            //Inc Area
            if (touchedArea == 2) {
                // The highlight lasts while the finger is down or the repeat runnable is pending;
                // touchedArea 0 draws none.
                canvas.drawCircle(plusX, centerY, modifierRadius, buttonPaint);
            }
            //Dec Area
            else if (touchedArea == 1) {
                canvas.drawCircle(minusX, centerY, modifierRadius, buttonPaint);
            }
        }
        //Inc
        canvas.drawText("+", plusX, centerY + labelBaseline, labelPaint);
        //Dec
        canvas.drawText("-", minusX, centerY + labelBaseline, labelPaint);

        //Value
        NoteNames.format(currentValue, true);
        // The digits live in static fields of NoteNames, so they must be drawn right
        // after write, before anything else writes there.
        canvas.drawText(NoteNames.chars, 0, NoteNames.length, centerX, textPaint.descentOffset, textPaint);

        //Label (hint)
        if (hasLabel) {
            // The value and label baselines were fixed in onLayout through descentOffset, so the
            // text only lines up after layout has run.
            canvas.drawText(label.chars, 0, label.length, centerX, labelPaint3.descentOffset, labelPaint3);
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Paddings and layout direction are cached here for onLayout, onDraw and getDegreeAt.
        paddingLeft   = getPaddingLeft();
        paddingTop    = getPaddingTop();
        paddingRight  = getPaddingRight();
        paddingBottom = getPaddingBottom();
        layoutDirection = ViewCompat.getLayoutDirection(this);

        //Measure
        textPaint.measureString(sampleText);

        //Max available size
        final int maxWidth  = MeasureSpec.getSize(widthMeasureSpec);
        // Only the spec sizes are read and the spec mode is ignored, so the limits come straight
        // from the numbers the parent passed.
        final int maxHeight = MeasureSpec.getSize(heightMeasureSpec);

        //Measure min required space
        //width
        int minWidth;
        if (hasLabel) {
            // Minimum text extent: padded value width, plus lineSpace and padded label width when
            // a label exists.
            minWidth = textPaint.getPaddedWidth() + lineSpace + labelPaint3.getPaddedWidth();
        } else {
            minWidth = textPaint.getPaddedWidth();
        }

        //Calculate Circular Size
        final int sliderWidth = textPaint.getPaddedHeight() + (modifierRadius << 1) + minModifierPadding;
        // sliderWidth is the padded value text height plus one modifier diameter and padding.
        // circularSize adds the doubled, rounded larger of stroke and knob: strokeMax 6 with
        // knobRadius 10 gives (int)(10.5) << 1 = 20.
        final int circularSize = ((int)(0.5f + Math.max(strokeMax, knobRadius)) << 1) + (sliderWidth << 1) + (minModifierPadding << 1);
        arcPadding = ((int) (0.5f + Math.max(strokeMax, knobRadius))) << 1;

        //Final Check available circular size
        int circularOffset = (Math.max(circularSize + paddingLeft + paddingRight, minWidth + paddingTop + paddingBottom));
        // Ring mode needs the larger requirement plus arcPadding to be strictly smaller than both
        // spec sizes. With circularOffset 200, arcPadding 20 and a 300 by 250 spec, 220 fits both,
        // so the view becomes 250 by 250.
        if (allowCircular && circularOffset + arcPadding < maxHeight && circularOffset + arcPadding < maxWidth) {
            isCircularMode = true;
            final int size = Math.min(maxHeight, maxWidth);
            setMeasuredDimension(size, size);
        } else {
            isCircularMode = false;
            // Linear fallback: width is circularSize plus horizontal padding. Height is the text
            // extent, lineSpace, a second padded value width and vertical padding; the spec sizes
            // are not applied here.
            setMeasuredDimension(circularSize + paddingLeft + paddingRight, minWidth + lineSpace + textPaint.getPaddedWidth() + paddingTop + paddingBottom);
        }
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        width = right - left;
        height = bottom - top;
        centerX = width >> 1;
        // Integer halves of the final size; every ring, text and modifier position derives from
        // these centers.
        centerY = height >> 1;

        // The radius is half the smaller padded side less half of arcPadding; a 250 px square with
        // no padding and arcPadding 20 gives 125 - 10 = 115.
        if (isCircularMode) {
            //Calc arc radius
            radius = (Math.min(width - (paddingLeft + paddingRight), height - (paddingTop + paddingBottom))>>1) - (arcPadding >> 1);
        }

        //Align text
        if (hasLabel) {
            final int valueTextHeight = textPaint.textHeight;
            final int labelTextHeight = labelPaint3.textHeight;
            // The value baseline sits half a lineSpace above center, shifted down by half the
            // height difference, and the label baseline follows below it. Example: centerY 125,
            // lineSpace 8, value height 40 and label height 20 give heightOffset 10, a value
            // baseline of 131 and a label baseline of 131 + 4 + 20 + 10 = 165.
            final int textHeight = valueTextHeight - labelTextHeight;
            float labelBaseline = centerY  - (lineSpace * 0.5f);
            float heightOffset = textHeight >> 1;
            labelBaseline += heightOffset;
            textPaint.descentOffset = labelBaseline;
            labelPaint3.descentOffset = labelBaseline + lineSpace * 0.5f + labelTextHeight + heightOffset;
        } else {
            // Without a label the value baseline sits one text height below center.
            textPaint.descentOffset = centerY + textPaint.getTextHeight();
        }

        //Modifiers offset
        if (isCircularMode) {
            // The modifier targets sit symmetrically around center, half the width left after
            // paddings, value text height and half of arcPadding are taken away.
            final int perimeter = (width - (paddingLeft + paddingRight + textPaint.getPaddedHeight() + (arcPadding >> 1))) >> 1;
            minusX = centerX - perimeter;
            plusX = centerX + perimeter;
        } else {
            final int perimeter = (width - (paddingLeft + paddingRight + textPaint.getPaddedHeight())) >> 1;
            // Linear mode leaves out the arc term and pushes both targets further out by
            // minModifierPadding.
            minusX = centerX - perimeter - (minModifierPadding);
            plusX = centerX + perimeter + (minModifierPadding);
        }

        //calc initial knob position
        if (isCircularMode) {
            // Needs centerX, centerY and radius from above, so it runs last.
            updateKnobPosition();
        }
    }

    @Override
    public void setLabel(CharSequence label) {
        // Both overloads do nothing when the label is off, since labelPaint3 exists only with it;
        // otherwise they copy the text into the buffer and measure it on labelPaint3.
        if (!hasLabel) return;
        this.label.writeSequence(label, true);
        labelPaint3.measureText(label, 0, label.length());
    }

    public void setLabel(String label) {
        if (!hasLabel) return;
        this.label.writeString(label, true);
        labelPaint3.measureText(label, 0, label.length());
    }

    @Override
    public void updateKnobPosition() {
        // Stroke width and color both interpolate linearly with percentValue; at 0.5 the stroke is
        // midway between strokeMin and strokeMax, and the color, shared by knob and arc, is an
        // even blend of startColor and endColor.
        final float strokeValue = strokeMin + (strokeMax - strokeMin) * percentValue;
        strokeWidth = strokeValue;
        final int color = androidx.core.graphics.ColorUtils.blendARGB(startColor, endColor, percentValue);
        knobPaint.setColor(color);
        progressPaint.setColor(color);

        //Knob position
        arcAngle = (int) (360 * percentValue);
        // Screen angles start at the right and grow clockwise, so subtracting 90 puts 0 percent at
        // the top. With percentValue 0.25, left-to-right gives arcAngle 90 and toDegree 0 (right
        // edge); right-to-left gives 270 - 90 = 180 (left edge).
        int toDegree = layoutDirection == View.LAYOUT_DIRECTION_LTR? arcAngle : 360 - arcAngle;
        toDegree -= 90;

        if (touchDegree < 0) {
            touchDegree = toDegree;
        }
        // Cosine and sine of toDegree in radians place the knob on the ring; the casts truncate
        // toward zero.
        knobX = (int)(centerX + radius * Math.cos(toDegree / 180d * Math.PI));
        knobY = (int)(centerY + radius * Math.sin(toDegree / 180d * Math.PI));
    }

    /**
     * Converts a point to an angle with 0 straight up, growing clockwise, or counter-clockwise
     * when mirrored because dx is negated. atan2 is shifted by 90 degrees, rounded by adding 0.5
     * and truncating, and negative results wrap by 360, so results fall between 0 and 359. A point
     * level with the center on the left gives 180 + 90 = 270.
     */
    public int getDegreeAt(float xPos, float yPos) {
        final float dx = (layoutDirection == View.LAYOUT_DIRECTION_LTR) ?
                xPos - centerX :
                (xPos - centerX) * -1;
        int degree = (int) (0.5d + Math.toDegrees(Math.atan2(yPos - centerY, dx) + Math.PI/2));
        if (degree < 0) degree += 360;

        return degree;
    }

    /**
     * Records the direction of change for the chevron: reaching 0 always shows forward and
     * reaching 1 backward. An unchanged value keeps the current icon; otherwise the sign of the
     * change decides.
     */
    @Override
    public void setPercentValue(float percentValue) {
        final float lastValue = this.percentValue;
        this.percentValue = percentValue;

        if (percentValue == 0)
            isIncreasing = true;
        else if (percentValue == 1)
            isIncreasing = false;
        else if (percentValue == lastValue)
            return;
        else if (lastValue < percentValue)
            isIncreasing = true;
        else
            isIncreasing = false;
    }

    //set values from X Position
    public void setValueFromLocation(float xPos) {
        // Maps x across the full width to 0..1, mirrored for right-to-left, and clamps it.
        // Example: min 10, max 400, width 200 and x 50 give 0.25 and the value (int)(10 + 390 *
        // 0.25) = 107. Knob update and redraw are left to the caller, and onTouchEvent does both
        // after every event.
        float percent;
        if (layoutDirection == View.LAYOUT_DIRECTION_LTR)
            percent = xPos / width;
        else
            percent = 1 - (xPos / width);
        percent = Math.max(0f, Math.min(1f, percent));

        final int minKWeight = min;
        final int valueIntern = (int)(minKWeight + (max - minKWeight) * percent);
        setValueInternal(valueIntern);
        setPercentValue(percent);
    }

    //set values from degree
    public void setValueFromDegree(int toDegree) {
        if (toDegree > -1) {
            final int valueIntern;
            float nextPercent;
            // Angle 0 is both the start and the end of the ring, so it snaps to whichever end the
            // current value is nearer: with min 0 and max 100, a value of 70 goes to 100 and 40
            // goes to 0.
            if (toDegree == 0) {
                //Small value
                if (currentValue > (min + max) * 0.5f) {
                    valueIntern = max;
                    nextPercent = 1;
                } else {
                    valueIntern = min;
                    nextPercent = 0;
                }
            } else {
                //get value
                final int minKWeight = min;
                // Other angles map linearly; 90 degrees with min 0 and max 100 gives 25 and
                // percent 0.25.
                valueIntern = (int)(minKWeight + (max - minKWeight) * (toDegree / 360f));
                nextPercent = toDegree / 360f;
            }
            setValueInternal(valueIntern);
            setPercentValue(nextPercent);
            // Unlike setValueFromLocation, this refreshes the knob and redraws by itself.
            updateKnobPosition();
            invalidate();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                isTouching = true;
                isDragging = false;

                //Simulate Halo
                this.repeatDelay = 250;
                // The repeat runnable is posted 250 ms after the press and removed when a drag
                // starts or the gesture ends.
                isRepeating = true;
                postDelayed(this.repeatRunnable, repeatDelay);

                activePointerId = event.getPointerId(0);
                final float x = event.getX();
                final float y = event.getY();
                touchStartX = x;
                // touchedArea governs the gesture: 0 means the press missed both modifier targets
                // and allows ring dragging, 1 marks minus and 2 marks plus.
                touchedArea = getTouchedArea(x, y);
                break;
            }

            case MotionEvent.ACTION_POINTER_UP: {
                final int pointerIndex = event.getActionIndex();
                final int pointerId = event.getPointerId(pointerIndex);

                if (pointerId == activePointerId) {
                    //Replace Active pointer id
                    final int newPointerIndex = (pointerIndex == 0) ? 1 : 0;
                    activePointerId = event.getPointerId(newPointerIndex);
                    touchStartX = event.getX(newPointerIndex);
                }
                break;
            }

            case MotionEvent.ACTION_MOVE: {

                //check moving state
                final float x = event.getX();

                final float y = event.getY();

                // The first block decides whether a drag starts; the second block applies movement
                // within the same event.
                if (!isDragging) {
                    //Check circular dragging
                    if (isCircularMode) {
                        //touch did not start on a modifier
                        final boolean isInTouchArea = touchedArea == 0;
                        // Ring mode starts dragging on the first move when the press missed the
                        // modifiers, with no slop. It asks the parent to stop intercepting so a
                        // scrolling container keeps out of the gesture.
                        if (isInTouchArea) {
                            // Start tracking right away
                            final ViewParent parent = getParent();
                            if (parent != null) {
                                parent.requestDisallowInterceptTouchEvent(true);
                            }
                            isDragging = true;
                            isTouching = false;

                            //Set position to Event Location if not at limit
                            if (!isAtLimit) {
                                // Jumps the value to the finger's angle; the update block below
                                // then sees a zero offset.
                                touchDegree = getDegreeAt(x, y);
                                setValueFromDegree(touchDegree);
                                isAtLimit = false;
                            }

                            //Prevent repeat
                            if (isRepeating) {
                                this.removeCallbacks(this.repeatRunnable);
                                isRepeating = false;
                            }
                        }
                    }
                    //Linear mode
                    else {
                        // Start tracking only if the user has moved a sufficient distance away from the initial touch down
                        final float dx = x - touchStartX;
                        // Linear mode waits until the horizontal distance from touchStartX exceeds
                        // the touch slop.
                        if (dx * dx > touchSlopSquared) {
                            final ViewParent parent = getParent();
                            if (parent != null) {
                                parent.requestDisallowInterceptTouchEvent(true);
                            }
                            isDragging = true;
                            isTouching = false;

                            //Set position to Event Location if not at limit
                            if (!isAtLimit) {
                                setValueFromLocation(x);
                                isAtLimit = false;
                            }

                            //Prevent repeat
                            if (isRepeating) {
                                this.removeCallbacks(this.repeatRunnable);
                                isRepeating = false;
                            }
                        }
                    }
                }

                //update position
                if (isDragging) {
                    //Circular dragging
                    if (isCircularMode) {
                        final int toDegree = getDegreeAt(x, y);
                        if (toDegree > -1) {
                            //Get offset
                            final int kOffset = toDegree - touchDegree;
                            // Offsets beyond half a turn take the short way round: from 350 to 10
                            // the raw -340 becomes +20, and from 10 to 350 it becomes -20.
                            int dOffset = Math.abs(kOffset);
                            //Check circular crossing
                            dOffset = (dOffset > 180) ? (kOffset > 0 ? kOffset - 360 : kOffset + 360) : kOffset;
                            //Set degree
                            final int nextDegree = arcAngle + dOffset;
                            touchDegree = toDegree;
                            //set value, dragging stops at the limits
                            if (nextDegree >= 360) {
                                setValueInternal(max);
                                setPercentValue(1f);
                                isDragging = false;
                            } else if (nextDegree <= 0) {
                                setValueInternal(min);
                                setPercentValue(0f);
                                isDragging = false;
                            } else {
                                final int minKWeight = min;
                                final float nextPercent = nextDegree / 360f;
                                // Example: arcAngle 100 plus an offset of 8 gives 108 degrees and
                                // percent 0.3, so min 0 and max 360 give the value 108.
                                final int valueIntern = currentValue = (int)(minKWeight + (max - minKWeight) * nextPercent);
                                setValueInternal(valueIntern);
                                setPercentValue(nextPercent);
                                isDragging = true;
                            }
                            updateKnobPosition();
                            invalidate();
                        }
                    }

                    //Linear Dragging
                    else {
                        // Linear drags follow the finger's absolute x, not an offset from the
                        // start.
                        setValueFromLocation(x);
                    }
                }

                break;
            }

            case MotionEvent.ACTION_POINTER_DOWN: {
                break;
            }

            case MotionEvent.ACTION_UP: {

                // isTouching is still true only if no drag began, so a tap steps the value.
                if (isTouching) {
                    //click if no moved
                    stepValue();
                }
                // fall through
            }

            case MotionEvent.ACTION_CANCEL: {

                //Reset
                activePointerId = MotionEvent.INVALID_POINTER_ID;
                // ACTION_UP falls into this block, so both up and cancel clear all gesture state
                // and any pending repeat.
                isTouching = false;
                touchedArea = 0;
                isDragging = false;

                if (isRepeating) {
                    this.removeCallbacks(this.repeatRunnable);
                    isRepeating = false;
                }
                this.repeatDelay = 250;
            }
        }

        // Runs for every event in both modes; linear mode computes the knob values here even
        // though it draws only the fill.
        updateKnobPosition();
        invalidate();

        // Returning true claims every event, so the view receives the rest of each gesture.
        return true;
    }

}
