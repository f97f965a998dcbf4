/*
 * Draws and drives a two-knob range slider, keeping the knobs' pixel positions and their integer
 * left and right values in step by converting one into the other. Layout fixes the track bounds
 * and pixels per step, then updatePositionsFromValues places the knobs. Drags and arrow keys write
 * candidate positions into scratchPositions, which clampPositions bounds and storePositions
 * commits before updateValuesFromPositions rounds them back to values. updateValue then maps the
 * span fraction to the value segment's stroke width and colour. Three animators are ticked in
 * computeScroll and read in onDraw to lift and grow the knobs.
 */
package com.mivatia.pocketcomposer.widget.slider;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import androidx.core.view.ViewCompat;

import com.mivatia.pocketcomposer.preference.RangeSliderPreference;

import app.animation2.SimpleAnimator;
import app.attrs.AttrIds;
import app.notes.NoteNames;
import app.ui.AndroidUtils;

import ui.slider.AbstractSlider;

public final class RangeSliderView extends AbstractSlider {
   public final Paint knobFillPaint;
   public final Paint knobStrokePaint;
   public final Paint knobHaloPaint;
   public SimpleAnimator leftKnobSpring;
   public SimpleAnimator rightKnobSpring;
   public SimpleAnimator focusSpring;
   public int leftValue;
   public int rightValue;
   public float minRangeValue;
   public int maxSpan;
   public int viewWidth;
   public int trackY;
   public int trackMin;
   public int trackMax;
   public int trackLength;
   public int paddingLeft;
   public int paddingRight;
   public int paddingTop;
   public int paddingBottom;
   public int thumbOffset;
   /**
    * Screen x of the screen-left knob in [0] and the screen-right knob in [1]; for a single knob,
    * storePositions keeps [1] at least minRangePx right of [0].
    */
   public float[] thumbPositions;
   /**
    * minRangeValue converted to track pixels, so the gap can be enforced on positions before they
    * become values.
    */
   public float minRangePx;
   /**
    * (rightValue - leftValue) / (max - min), which updateValue uses to scale stroke width and
    * colour.
    */
   public float valueFraction;
   public float pixelsPerStep;
   public float downX;
   public float downY;
   /**
    * -1 means no knob, 0 the left knob, 1 the right knob and 2 both together (the whole range).
    */
   public int activeKnob;
   public int touchSlopSquared;
   /**
    * Set once a drag has asked the parent not to intercept, so it also marks that a real drag
    * happened before the finger lifts.
    */
   public boolean parentInterceptDisabled;
   public RangeSliderChangeListener listener;
   /**
    * Candidate positions that are clamped here before being committed to thumbPositions.
    */
   public float[] scratchPositions;
   /**
    * Knob position minus finger x at touch-down, so a drag moves the knobs by the finger's travel
    * instead of snapping them to it.
    */
   public float[] dragOffsets;

   public RangeSliderView(Context ctx, AttributeSet attrs) {
      super(ctx, attrs, 0);
      this.thumbPositions = new float[2];
      this.scratchPositions = new float[2];
      this.dragOffsets = new float[2];
      this.activeKnob = -1;
      this.parentInterceptDisabled = false;
      ctx.getResources();
      // The initial left value, right value and minimum gap come from attribute indexes 3, 1 and
      // 2; index 0 is read and its result dropped.
      TypedArray a = ctx.obtainStyledAttributes(attrs, AttrIds.RangeSliderView, 0, 0);
      this.leftValue = a.getColor(3, 0);
      this.rightValue = a.getColor(1, 1);
      this.minRangeValue = a.getColor(2, 1);
      a.getColor(0, 1);
      a.recycle();
      this.strokePaint.setStrokeJoin(Paint.Join.ROUND);
      this.strokePaint.setStrokeCap(Paint.Cap.ROUND);
      this.trackPaint.setStrokeJoin(Paint.Join.MITER);
      this.trackPaint.setStrokeCap(Paint.Cap.BUTT);
      this.knobFillPaint = new Paint(1);
      this.knobFillPaint.setStyle(Paint.Style.FILL);
      this.knobHaloPaint = new Paint(1);
      this.knobHaloPaint.setStyle(Paint.Style.FILL);
      this.knobHaloPaint.setColor(this.trackColor);
      this.knobHaloPaint.setAlpha(164);
      this.knobStrokePaint = new Paint(1);
      this.knobStrokePaint.setStyle(Paint.Style.STROKE);
      this.knobStrokePaint.setColor(this.trackColor);
      this.knobStrokePaint.setAlpha(255);
      this.leftKnobSpring = new SimpleAnimator();
      this.rightKnobSpring = new SimpleAnimator();
      this.focusSpring = new SimpleAnimator();
      this.dragOffsets[0] = 0.0F;
      this.dragOffsets[1] = 0.0F;
      this.activeKnob = -1;
      ViewConfiguration vc = ViewConfiguration.get(ctx);
      int touchSlop = vc.getScaledTouchSlop();
      // Squared once here so the per-move slop test compares squares and needs no square root.
      this.touchSlopSquared = touchSlop * touchSlop;
   }

   @Override
   public void onLayout(boolean changed, int left, int top, int right, int bottom) {
      if (changed) {
         this.viewWidth = right - left;
         // The track leaves room for two knob radii beyond the padding on each side. Which padding
         // ends up at trackMin is the screen-left one in either layout direction.
         this.trackY = this.paddingTop + this.knobAlphaRadius + this.labelOffset;
         // The y a fully pressed knob rises to, one knob radius below the top padding.
         this.thumbOffset = this.paddingTop + this.knobAlphaRadius;
         int minPadding = this.paddingLeft + this.knobAlphaRadius * 2;
         int maxPadding = this.paddingRight + this.knobAlphaRadius * 2;
         if (this.labelAlign == 1) {
            this.trackMin = minPadding;
            this.trackMax = this.viewWidth - maxPadding;
         } else {
            this.trackMin = minPadding;
            this.trackMax = this.viewWidth - maxPadding;
         }

         this.trackLength = this.trackMax - this.trackMin;
         // Example: a 200 px track over min 0 and max 100 gives 2 px per step; max must exceed min
         // for this to be finite.
         this.pixelsPerStep = (float)this.trackLength / (float)(this.max - this.min);
         this.updatePositionsFromValues();
         // Positions must exist before updateValue, which reads the valueFraction that
         // updatePositionsFromValues sets.
         this.updateValue();
      }
   }

   @Override
   public void onAttachedToWindow() {
      super.onAttachedToWindow();
      this.leftKnobSpring.setDuration(200, 120);
      this.rightKnobSpring.setDuration(200, 120);
      this.focusSpring.setDuration(180, 120);
   }

   /**
    * Gaining focus selects the left knob for key control and starts its press animation; losing
    * focus releases whichever knob was selected.
    */
   @Override
   public void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
      super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
      if (gainFocus) {
         this.activeKnob = 0;
         this.pressKnob(this.activeKnob);
         this.invalidate();
      } else {
         this.releaseKnob(this.activeKnob);
         this.activeKnob = -1;
         this.invalidate();
      }

   }

   @Override
   public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
      this.paddingLeft = this.getPaddingLeft();
      this.paddingTop = this.getPaddingTop();
      this.paddingRight = this.getPaddingRight();
      this.paddingBottom = this.getPaddingBottom();
      int width = MeasureSpec.getSize(widthMeasureSpec);
      // Stores the layout direction, 0 for left-to-right and 1 for right-to-left, which the
      // position and label code branch on.
      this.labelAlign = ViewCompat.getLayoutDirection(this);
      // Width is taken as offered, while height is padding plus a knob diameter plus the label
      // band.
      int height = this.paddingTop + this.paddingBottom + this.knobAlphaRadius * 2 + this.labelOffset;
      this.setMeasuredDimension(width, height);
   }

   @Override
   public void onDraw(Canvas canvas) {
      // Base-line width falls from strokeScale toward 0 as the focus animator goes from 0 to 1,
      // truncated to whole pixels; example strokeScale 6 at focus 0.5 gives 3.
      float s = (float)((int)((0.0F - this.strokeScale) * this.focusSpring.value + this.strokeScale));
      this.strokePaint.setStrokeWidth((float)((int)s));
      this.trackPaint.setStrokeWidth(this.strokeScale);
      int offset = this.knobAlphaOffset * 2;
      float paddingStart = (float)(this.paddingLeft + offset);
      float paddingEnd = (float)(this.viewWidth - this.paddingRight - offset);
      // The full-width base line, drawn first so the value segment between the knobs paints over
      // it.
      canvas.drawLine(paddingStart, (float)this.trackY, paddingEnd, (float)this.trackY, this.strokePaint);
      float xMin = this.thumbPositions[0] - (float)this.knobAlphaRadius;
      float xMax = this.thumbPositions[1] + (float)this.knobAlphaRadius;
      canvas.drawLine(this.thumbPositions[0], (float)this.trackY, this.thumbPositions[1], (float)this.trackY, this.trackPaint);
      this.knobStrokePaint.setStrokeWidth((float)((int)this.strokeScale >> 1));
      // The knob centre rises from trackY toward thumbOffset as the animator runs; example trackY
      // 40, thumbOffset 20, value 0.5 gives y 30.
      float y = (float)((int)((float)this.trackY - (float)(this.trackY - this.thumbOffset) * this.leftKnobSpring.value));
      // r1, the knob, grows from knobRadius by up to knobAlphaOffset, while r2, the halo, shrinks
      // by the same amount.
      float r1 = (float)((int)(this.leftKnobSpring.value * (float)this.knobAlphaOffset + (float)this.knobRadius));
      float r2 = (float)((int)((float)this.knobAlphaRadius - this.leftKnobSpring.value * (float)this.knobAlphaOffset));
      canvas.drawCircle(xMin, (float)this.trackY, r2, this.knobHaloPaint);
      canvas.drawLine(xMin, (float)this.trackY, xMin + r1, (float)this.trackY, this.knobStrokePaint);
      canvas.drawCircle(xMin, y, r1, this.knobFillPaint);
      this.labelPaint.descentOffset = this.labelPaint.getTextHeight() + y;
      // In right-to-left layout the screen-left knob holds rightValue, matching
      // updatePositionsFromValues. NoteNames.format fills the shared chars buffer that the next
      // drawText reads, so the two calls must stay adjacent.
      NoteNames.format(this.labelAlign == 0 ? this.leftValue : this.rightValue, true);
      canvas.drawText(NoteNames.chars, 0, NoteNames.length, xMin, this.labelPaint.descentOffset, this.labelPaint);
      y = (float)((int)((float)this.trackY - (float)(this.trackY - this.thumbOffset) * this.rightKnobSpring.value));
      r1 = (float)((int)(this.rightKnobSpring.value * (float)this.knobAlphaOffset + (float)this.knobRadius));
      r2 = (float)((int)((float)this.knobAlphaRadius - this.rightKnobSpring.value * (float)this.knobAlphaOffset));
      canvas.drawCircle(xMax, (float)this.trackY, r2, this.knobHaloPaint);
      canvas.drawLine(xMax - r1, (float)this.trackY, xMax, (float)this.trackY, this.knobStrokePaint);
      canvas.drawCircle(xMax, y, r1, this.knobFillPaint);
      this.labelPaint.descentOffset = this.labelPaint.getTextHeight() + y;
      NoteNames.format(this.labelAlign == 0 ? this.rightValue : this.leftValue, true);
      canvas.drawText(NoteNames.chars, 0, NoteNames.length, xMax, this.labelPaint.descentOffset, this.labelPaint);
   }

   @Override
   public void computeScroll() {
      // Non-short-circuit | makes all three animators tick every frame; with || a later one would
      // be skipped once an earlier one reported activity.
      boolean anyActive = this.leftKnobSpring.tick() | this.rightKnobSpring.tick() | this.focusSpring.tick();
      if (anyActive) {
         this.postInvalidateOnAnimation();
      }
   }

   @Override
   public boolean onKeyDown(int keyCode, KeyEvent event) {
      if (this.isEnabled()) {
         int dir = this.step;
         switch(keyCode) {
         // DPAD_UP steps the selection back through knobs 2, 1 and 0; stepping past 0 leaves -1
         // and the event goes to super, so focus can leave the view.
         case 19:
            if (this.activeKnob > -1) {
               this.releaseKnob(this.activeKnob);
               --this.activeKnob;
            }

            if (this.activeKnob > -1) {
               this.pressKnob(this.activeKnob);
               this.invalidate();
               return true;
            }
            break;
         // DPAD_DOWN steps the selection forward from the left knob to the right knob and then to
         // both.
         case 20:
            if (this.activeKnob < 3) {
               this.releaseKnob(this.activeKnob);
               ++this.activeKnob;
            }

            if (this.activeKnob < 3) {
               this.pressKnob(this.activeKnob);
               this.invalidate();
               return true;
            }
            break;
         // DPAD_LEFT and MINUS negate the step and fall through to the shared move code below.
         case 21:
         case 69:
            dir = -this.step;
         case 22:
         case 70:
         case 81:
            // In right-to-left layout values grow leftward, so the pixel direction is flipped.
            if (this.labelAlign != 0) {
               dir = -dir;
            }

            if (this.activeKnob != -1) {
               // One step in pixels; example step 1 at 2 px per step moves the knob 2 px.
               float delta = (float)dir * this.pixelsPerStep;
               if (this.activeKnob == 0 || this.activeKnob == 2) {
                  this.scratchPositions[0] = this.thumbPositions[0] + delta;
               }

               if (this.activeKnob == 1 || this.activeKnob == 2) {
                  this.scratchPositions[1] = this.thumbPositions[1] + delta;
               }

               this.clampPositions(this.activeKnob, this.scratchPositions);
               this.storePositions(this.activeKnob, this.scratchPositions);
               this.updateValuesFromPositions();
               this.updateValue();
               this.invalidate();
               // A key press is a complete change, so both callbacks fire together.
               if (this.listener != null) {
                  this.listener.onRangeChanged(this, this.leftValue, this.rightValue);
                  this.listener.onRangeChangeFinished(this, this.leftValue, this.rightValue);
               }
               return true;
            }
         }
      }

      return super.onKeyDown(keyCode, event);
   }

   @Override
   public boolean onTouchEvent(MotionEvent event) {
      float y = event.getY();
      // Touches above the track and label band are ignored unless a drag is already under way.
      if (!this.dragging && y < (float)(this.paddingTop + this.labelOffset)) {
         return false;
      } else {
         float x;
         switch(event.getActionMasked()) {
         case 0:
            x = event.getX();
            this.dragging = false;
            this.downX = x;
            this.downY = y;
            // Inside the track band but away from both knobs, the whole range is dragged.
            int knob = 2;
            // Only touches within touchAreaSize of the track line can pick a knob. A touch near
            // neither knob keeps 2 and moves the whole range.
            if (y < (float)(this.trackY + this.touchAreaSize) && y > (float)(this.trackY - this.touchAreaSize)) {
               // Hit targets sit one knobRadius outside each knob position.
               float leftX = this.thumbPositions[0] - (float)this.knobRadius;
               float rightX = this.thumbPositions[1] + (float)this.knobRadius;
               float area = (float)this.touchAreaSize;
               if (x > leftX - area && x < leftX + area) {
                  knob = 0;
               } else if (x > rightX - area && x < rightX + area) {
                  knob = 1;
               }
            } else {
               knob = -1;
            }

            if (knob != -1) {
               this.activeKnob = knob;
               // Example: knob at 100 and touch at 110 give offset -10, so a finger at 130 later
               // puts the knob at 120.
               this.dragOffsets[0] = this.thumbPositions[0] - x;
               this.dragOffsets[1] = this.thumbPositions[1] - x;
               this.invalidate();
            }
            break;
         // Up and cancel release all three animators, and a redraw is requested only if one of
         // them was still running.
         case 1:
         case 3:
            boolean changed = false;
            changed |= this.releaseKnob(0);
            changed |= this.releaseKnob(1);
            changed |= this.releaseKnob(2);
            if (changed) {
               this.invalidate();
            }

            this.dragging = false;
            this.dragOffsets[0] = 0.0F;
            this.dragOffsets[1] = 0.0F;
            this.activeKnob = -1;
            // True only after a drag began, so a tap never reports a finished change.
            if (this.parentInterceptDisabled) {
               if (this.listener != null) {
                  this.listener.onRangeChangeFinished(this, this.leftValue, this.rightValue);
               }

               this.parentInterceptDisabled = false;
            }
            break;
         case 2:
            x = event.getX();
            boolean valuesChanged = false;
            // The drag decision is made once per gesture, after a knob was picked at touch-down.
            if (!this.dragging && this.activeKnob != -1) {
               int a = (int)(x - this.downX);
               int b = (int)(y - this.downY);
               // Drag starts on a mostly horizontal move beyond the touch slop.
               this.dragging = b * b < a * a && a * a > this.touchSlopSquared;
               if (this.dragging) {
                  if (!this.parentInterceptDisabled) {
                     // Keeps scrolling parents from taking over the horizontal drag.
                     this.getParent().requestDisallowInterceptTouchEvent(true);
                     this.parentInterceptDisabled = true;
                  }

                  this.pressKnob(this.activeKnob);
               }
            }

            if (this.dragging) {
               // Both entries are written, but clampPositions and storePositions read only those
               // for the active knob.
               this.scratchPositions[0] = x + this.dragOffsets[0];
               this.scratchPositions[1] = x + this.dragOffsets[1];
               // Clamping first keeps the moved knob inside the track with room for minRangePx;
               // storePositions then pushes the other knob to keep the gap.
               this.clampPositions(this.activeKnob, this.scratchPositions);
               this.storePositions(this.activeKnob, this.scratchPositions);
               this.updateValuesFromPositions();
               this.updateValue();
               valuesChanged = true;
            }

            if (valuesChanged) {
               this.postInvalidateOnAnimation();
               if (this.listener != null) {
                  this.listener.onRangeChanged(this, this.leftValue, this.rightValue);
               }
            }
         default:
            return true;
         }
      }

      return true;
   }

   @Override
   public void updateValue() {
      // Example: strokeMin 2, strokeMax 10 and fraction 0.25 give a width of 4.
      this.strokeScale = (float)(this.strokeMax - this.strokeMin) * this.valueFraction + (float)this.strokeMin;
      int color = AndroidUtils.blendArgb(this.trackValueColor1, this.trackValueColor2, this.valueFraction);
      this.trackPaint.setColor(color);
      this.knobFillPaint.setColor(color);
   }

   /**
    * Maps each value linearly onto the track, truncated to whole pixels; example min 0, max 100,
    * trackMin 40, trackLength 200 and leftValue 25 give x 90.
    */
   public final void updatePositionsFromValues() {
      float range = (float)(this.max - this.min);
      if (this.labelAlign == 0) {
         this.thumbPositions[0] = (float)((int)((float)(this.leftValue - this.min) / range
               * (float)this.trackLength + (float)this.trackMin));
         this.thumbPositions[1] = (float)((int)((float)(this.rightValue - this.min) / range
               * (float)this.trackLength + (float)this.trackMin));
      } else {
         // Right-to-left mirrors the mapping from trackMax, and the screen-left position takes
         // rightValue.
         this.thumbPositions[0] = (float)((int)((float)this.trackMax
               - (float)(this.rightValue - this.min) / range * (float)this.trackLength));
         this.thumbPositions[1] = (float)((int)((float)this.trackMax
               - (float)(this.leftValue - this.min) / range * (float)this.trackLength));
      }

      this.minRangePx = this.minRangeValue / (float)(this.max - this.min) * (float)this.trackLength;
      this.valueFraction = (float)(this.rightValue - this.leftValue) / range;
   }

   /**
    * Inverse of updatePositionsFromValues, rounding each position to the nearest step.
    */
   public final void updateValuesFromPositions() {
      if (this.labelAlign == 0) {
         this.leftValue = Math.round((this.thumbPositions[0] - (float)this.trackMin) / this.pixelsPerStep)
               + this.min;
         this.rightValue = Math.round((this.thumbPositions[1] - (float)this.trackMin) / this.pixelsPerStep)
               + this.min;
      } else {
         // Example: trackMin 40, 2 px per step and max 100 turn a position of 140 into 100 - 50 =
         // 50.
         this.leftValue = this.max - Math.round((this.thumbPositions[1] - (float)this.trackMin) / this.pixelsPerStep);
         this.rightValue = this.max - Math.round((this.thumbPositions[0] - (float)this.trackMin) / this.pixelsPerStep);
      }

      float range = (float)(this.max - this.min);
      this.valueFraction = (float)(this.rightValue - this.leftValue) / range;
   }

   /**
    * reset is called only when the animator has finished, so a repeated press doesn't restart a
    * running animation.
    */
   public final void pressKnob(int knob) {
      if (knob == 0 && this.leftKnobSpring.isFinished()) {
         this.leftKnobSpring.reset();
      } else if (knob == 1 && this.rightKnobSpring.isFinished()) {
         this.rightKnobSpring.reset();
      } else if (knob == 2 && this.focusSpring.isFinished()) {
         this.focusSpring.reset();
      }

   }

   /**
    * Returns true only when it acted on a running animator, which onTouchEvent uses to decide
    * whether to redraw.
    */
   public final boolean releaseKnob(int knob) {
      if (knob == 0 && !this.leftKnobSpring.isFinished()) {
         this.leftKnobSpring.finishOrRestart(false);
         return true;
      } else if (knob == 1 && !this.rightKnobSpring.isFinished()) {
         this.rightKnobSpring.finishOrRestart(false);
         return true;
      } else if (knob == 2 && !this.focusSpring.isFinished()) {
         this.focusSpring.finishOrRestart(false);
         return true;
      } else {
         return false;
      }
   }

   public final void storePositions(int knob, float[] positions) {
      if (knob == 0) {
         this.thumbPositions[0] = positions[0];
         // Example: right knob at 250, minRangePx 20 and left knob moved to 240 push the right
         // knob to 260.
         if (this.thumbPositions[0] + this.minRangePx >= this.thumbPositions[1]) {
            this.thumbPositions[1] = this.thumbPositions[0] + this.minRangePx;
         }
      } else if (knob == 1) {
         this.thumbPositions[1] = positions[1];
         if (this.thumbPositions[1] - this.minRangePx <= this.thumbPositions[0]) {
            this.thumbPositions[0] = this.thumbPositions[1] - this.minRangePx;
         }
      } else if (knob == 2) {
         // Both positions are copied as they are, since clampPositions preserved their difference.
         this.thumbPositions[0] = positions[0];
         this.thumbPositions[1] = positions[1];
      }

   }

   public final void clampPositions(int knob, float[] positions) {
      if (knob == 0) {
         if (positions[0] < (float)this.trackMin) {
            positions[0] = (float)this.trackMin;
         } else if (positions[0] > (float)this.trackMax - this.minRangePx) {
            positions[0] = (float)this.trackMax - this.minRangePx;
         }
      } else if (knob == 1) {
         if (positions[1] > (float)this.trackMax) {
            positions[1] = (float)this.trackMax;
         } else if (positions[1] < (float)this.trackMin + this.minRangePx) {
            positions[1] = (float)this.trackMin + this.minRangePx;
         }
      } else if (knob == 2) {
         // Shifting the whole range keeps its width; example trackMin 40 with positions 30 and 130
         // gives 40 and 140.
         if (positions[0] < (float)this.trackMin) {
            float delta = positions[1] - positions[0];
            positions[0] = (float)this.trackMin;
            positions[1] = (float)this.trackMin + delta;
         } else if (positions[1] > (float)this.trackMax) {
            float delta = positions[1] - positions[0];
            positions[1] = (float)this.trackMax;
            positions[0] = (float)this.trackMax - delta;
         }
      }

   }

   /**
    * min, max and both values are unpacked from one Long. pixelsPerStep is recomputed because min
    * and max may have changed; before the first layout trackLength is 0, and onLayout recomputes
    * it once the bounds change.
    */
   public void setValuesFromLong(Long v) {
      this.min = RangeSliderPreference.getRangeStart(v);
      this.max = RangeSliderPreference.getRangeEnd(v);
      this.leftValue = RangeSliderPreference.getMinBound(v);
      this.rightValue = RangeSliderPreference.getMaxBound(v);
      this.pixelsPerStep = (float)this.trackLength / (float)(this.max - this.min);
      this.updatePositionsFromValues();
      this.updateValue();
      this.invalidate();
   }

   /**
    * Keeps both values inside min..max with left before right, and their gap within
    * minRangeValue..maxSpan (a maxSpan of 0 sets no upper limit).
    */
   public void normalizeRange() {
      this.leftValue = Math.max(this.min, Math.min(this.leftValue, this.max));
      // The right value is raised to at least the left value so the order holds before the gap
      // checks.
      this.rightValue = Math.max(this.leftValue, Math.min(this.rightValue, this.max));
      if (this.maxSpan > 0 && this.rightValue - this.leftValue > this.maxSpan) {
         this.rightValue = this.leftValue + this.maxSpan;
      }
      if (this.rightValue - this.leftValue < this.minRangeValue) {
         // Widening pushes the right value up first, then lowers the left value if the right one
         // hit max; example min 0, max 10, minRangeValue 3 and both values at 9 give 7 and 10.
         this.rightValue = Math.min(this.max, this.leftValue + (int)this.minRangeValue);
         this.leftValue = Math.max(this.min, this.rightValue - (int)this.minRangeValue);
      }
   }

   /**
    * Recomputes the step size and knob positions for the current min, max and values, on the
    * track of the last layout.
    */
   public void updateGeometry() {
      this.pixelsPerStep = (float)this.trackLength / (float)(this.max - this.min);
      this.updatePositionsFromValues();
      this.updateValue();
   }

   public void setRangeSliderChangeListener(RangeSliderView.RangeSliderChangeListener l) {
      this.listener = l;
   }

   public int getLeftKnobValue() {
      return this.leftValue;
   }

   public int getRightKnobValue() {
      return this.rightValue;
   }

   /**
    * Called with the slider and its current left and right values, which updateValuesFromPositions
    * has already rounded to steps.
    */
   public interface RangeSliderChangeListener {
      void onRangeChanged(RangeSliderView slider, int leftValue, int rightValue);

      void onRangeChangeFinished(RangeSliderView slider, int leftValue, int rightValue);
   }
}
