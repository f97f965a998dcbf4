/*
 * Draws and drives a rotatable chord wheel: an outer ring and an optional inner ring, each with
 * twelve 30-degree slots, around a central hub. The constructor builds a chain of paints from
 * styled attributes and creates the two wheel models, and onLayout derives the nested ring radii
 * and fits the text sizes. onTouchEvent turns drags into rotation of angleAnimator and taps into a
 * selected slot, ring or hub toggle. refreshSelection snaps the rotation to a whole slot, updates
 * rotationOffset and both models, and notifies the listener. onDraw reads the models' masks, notes
 * and labels together with the animators' values, and computeScroll ticks the animators until they
 * settle.
 */
package com.mivatia.pocketcomposer.widget.cynenor;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;

import com.mivatia.pcomposer.R;
import com.mivatia.pocketcomposer.AppConfig;

import app.animation2.DualAnimator;
import app.animation2.FloatAnimator;
import app.animation2.PointAnimator;
import app.animation2.SimpleAnimator;
import app.attrs.AttrIds;
import app.chords.ChordNotes;
import androidx.core.view.ViewCompat;
import app.cynenor.rules.ChordSymbolRenderer;
import app.cynenor.rules.IdentityScaleMapper;
import text.buffer.LittleEndianBuffer;
import com.mivatia.pocketcomposer.widget.RadialView;

import java.util.WeakHashMap;

public class ChordWView extends RadialView {

    /**
     * Indexed by wheel: [0] is the outer ring's wedge paint and [1] the inner ring's, both copied
     * from wedgeFillPaint.
     */
    public final Paint[] wedgePaints;
    public boolean animated;
    public boolean hubToggle;
    public boolean interactive;
    /**
     * Indexed [wheel][state]: onDraw uses column 0 for slots whose note is above -1, column 1 for
     * other slots and column 2 for the selected slot while not dragging.
     */
    public final Paint[][] textPaints;
    public LiveChordModel outerWheel;
    public CyneNorState innerWheel;
    public FloatAnimator stateAnimator;

    public Paint centerPaint;
    public Paint wedgeFillPaint;
    public Paint labelPaint;
    public Paint selectedLabelPaint;
    public Paint selectedInnerLabelPaint;
    public Paint shadowPaint;
    public int shadowColor;
    public int centerColor;
    public int hubColor;
    public final int[][] wedgeColors;
    /**
     * 0 means the outer wheel and 1 the inner wheel, as tested throughout onDraw and onTouchEvent.
     */
    public int activeWheel;
    /**
     * A screen slot 0..11 counted clockwise from the top, not an index into slotOffsets;
     * (selectedIndex + rotationOffset) % 12 gives that index.
     */
    public int selectedIndex;
    /**
     * The slot the selection highlight turns away from while stateAnimator runs.
     */
    public int previousIndex;
    /**
     * pressedIndex and pressedWheel keep the selection as it stood before the last tap; onDraw
     * draws that slot using the secondary channel of selectionAnimator.
     */
    public int pressedIndex;
    public int pressedWheel;
    public DualAnimator selectionAnimator;
    public final Paint[] highlightTextPaints;
    /**
     * Scratch ovals reused for every arc in onDraw, so drawing allocates no rectangles; their
     * names do not match the radii they receive at each step, so read each assignment.
     */
    public final RectF outerBounds = new RectF();
    public final RectF innerBounds = new RectF();
    public int hubRadius;
    public final ChordSymbolRenderer centerHub;
    public ChordWEventListener listener;
    public int labelRadius;
    public int staffInset;
    public int shadowBlur;
    public int shadowOffsetY;
    /**
     * Last touch angle in degrees from angleAt; drag deltas are measured against it.
     */
    public float lastAngle;
    /**
     * Kept squared so the move check compares dx²+dy² against it without a square root.
     */
    public int touchSlopSquared;
    public SimpleAnimator pressAnimator;
    /**
     * Its current value is the wheel rotation in slot units, one unit being 30 degrees, kept
     * within 0..12 during drags.
     */
    public PointAnimator angleAnimator;
    /**
     * Whole-slot rotation 0..11 derived in refreshSelection; screen slot s shows the model entry
     * at index (s + rotationOffset) % 12.
     */
    public int rotationOffset;
    public boolean dragging;
    public int activePointerId;
    public float touchY;
    public float touchX;
    public int selectedValue;
    /**
     * True from ACTION_DOWN until the finger passes the slop, a pointer lifts or the gesture is
     * cancelled; only then does ACTION_UP treat the gesture as a tap.
     */
    public boolean tapPending;
    /**
     * Makes onLayout sync the outer model's layout direction once after construction and again
     * after each attach.
     */
    public boolean layoutPending;

    public ChordWView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        animated = false;
        hubToggle = true;
        interactive = true;
        wedgePaints = new Paint[2];
        wedgeColors = new int[2][1];
        textPaints = new Paint[2][3];
        highlightTextPaints = new Paint[2];
        activeWheel = 0;
        pressedWheel = 0;
        pressedIndex = 0;
        selectedIndex = 0;
        previousIndex = 0;
        activePointerId = -1;
        lastAngle = 0.0F;
        layoutPending = true;

        // The host context becomes the listener when it implements the interface;
        // setOnChordWEventListener can replace it later.
        if (context instanceof ChordWEventListener) {
            listener = (ChordWEventListener) context;
        }

        ViewConfiguration viewConfig = ViewConfiguration.get(context);
        int touchSlop = viewConfig.getScaledTouchSlop();
        touchSlopSquared = touchSlop * touchSlop;

        // The numeric indexes passed to getColor below are positions in AttrIds.chordWView, with 0
        // as the fallback color.
        TypedArray attrArray =
                getContext().obtainStyledAttributes(attrs, AttrIds.chordWView, R.attr.ChordWStyle, 0);
        Resources resources = getResources();

        labelHeight = resources.getDimensionPixelSize(R.dimen.radial_wheel_label_height);
        textHeight = resources.getDimensionPixelSize(R.dimen.radial_wheel_text_height);
        shadowBlur = resources.getDimensionPixelSize(R.dimen.chord_wheel_shadow_blur);
        shadowOffsetY = resources.getDimensionPixelSize(R.dimen.chord_wheel_shadow_Key_distance);
        outerTextSize = resources.getDimensionPixelSize(R.dimen.chord_wheel_outer_text_size);
        innerTextSize = resources.getDimensionPixelSize(R.dimen.chord_wheel_inner_text_size);

        // Flag 1 is Paint.ANTI_ALIAS_FLAG. Each later Paint is copied from an earlier one, so
        // style, alignment and text size flow down the chain and only the property set afterwards
        // differs; reordering the copies changes what each paint inherits.
        centerPaint = new Paint(1);
        centerPaint.setStyle(Paint.Style.FILL);

        wedgeFillPaint = new Paint(centerPaint);
        wedgeFillPaint.setColor(attrArray.getColor(12, 0));

        wedgePaints[0] = new Paint(wedgeFillPaint);
        wedgePaints[0].setColor(attrArray.getColor(3, 0));

        wedgePaints[1] = new Paint(wedgePaints[0]);
        wedgePaints[1].setColor(attrArray.getColor(0, 0));

        wedgeColors[0][0] = attrArray.getColor(5, 0);
        wedgeColors[1][0] = attrArray.getColor(2, 0);

        textPaints[0][2] = new Paint(1);
        textPaints[0][2].setTextAlign(Paint.Align.CENTER);
        textPaints[0][2].setTextSize(outerTextSize);
        textPaints[0][2].setColor(attrArray.getColor(19, 0));
        // Half of -(ascent + descent): added to a y center it centers glyphs vertically. For
        // example, ascent -30 and descent 8 give 11.
        outerBaseline = (int) -(textPaints[0][2].descent() + textPaints[0][2].ascent()) >> 1;

        textPaints[0][0] = new Paint(textPaints[0][2]);
        textPaints[0][0].setColor(attrArray.getColor(17, 0));

        textPaints[0][1] = new Paint(textPaints[0][0]);
        textPaints[0][1].setColor(attrArray.getColor(18, 0));

        // Copied from the outer chain so it keeps centered alignment; only the size and color
        // change for the inner wheel.
        textPaints[1][2] = new Paint(textPaints[0][1]);
        textPaints[1][2].setTextSize(innerTextSize);
        textPaints[1][2].setColor(attrArray.getColor(16, 0));
        innerBaseline = -(int) (textPaints[1][2].descent() + textPaints[1][2].ascent()) >> 1;

        textPaints[1][0] = new Paint(textPaints[1][2]);
        textPaints[1][0].setColor(attrArray.getColor(14, 0));

        textPaints[1][1] = new Paint(textPaints[1][0]);
        textPaints[1][1].setColor(attrArray.getColor(15, 0));

        highlightTextPaints[0] = new Paint(textPaints[0][0]);
        highlightTextPaints[0].setColor(attrArray.getColor(10, 0));

        highlightTextPaints[1] = new Paint(textPaints[1][0]);
        highlightTextPaints[1].setColor(attrArray.getColor(6, 0));

        centerColor = attrArray.getColor(4, 0);
        hubColor = attrArray.getColor(1, 0);

        labelPaint = new Paint(1);
        labelPaint.setTextAlign(Paint.Align.CENTER);
        labelPaint.setTextSize(resources.getDimensionPixelSize(R.dimen.radial_wheel_label_size));
        labelPaint.setColor(attrArray.getColor(7, 0));
        // The same vertical centering offset for label text, using float division.
        labelBaseline = -(int) (labelPaint.descent() + labelPaint.ascent()) / 2.0F;

        selectedLabelPaint = new Paint(labelPaint);
        selectedLabelPaint.setColor(attrArray.getColor(9, 0));

        selectedInnerLabelPaint = new Paint(labelPaint);
        selectedInnerLabelPaint.setColor(attrArray.getColor(8, 0));

        int defaultChord = attrArray.getColor(11, 0);
        centerHub = new ChordSymbolRenderer(context, defaultChord);

        staffInset = resources.getDimensionPixelSize(R.dimen.chord_wheel_staff_inset);

        // Flags 3 combine anti-aliasing and bitmap filtering; the shadow layer is attached in
        // onLayout.
        shadowPaint = new Paint(3);
        shadowColor = attrArray.getColor(13, 0);

        attrArray.recycle();
        // A fully animated selection wedge therefore grows outward by exactly one label band.
        labelRadius = labelHeight;

        IdentityScaleMapper scaleMapper = new IdentityScaleMapper(this);
        // With animations off, every animator gets a duration of 1, so transitions finish at once
        // while the drawing code follows the same paths.
        if (AppConfig.getInstance().animationsEnabled) {
            selectionAnimator = new DualAnimator(scaleMapper, 150, 150, 150, 150);
            pressAnimator = new SimpleAnimator(scaleMapper, 150, 150);
            angleAnimator = new PointAnimator(scaleMapper, 150);
            stateAnimator = new FloatAnimator(scaleMapper, 200);
        } else {
            int duration = AppConfig.minDuration;
            selectionAnimator = new DualAnimator(scaleMapper, 1, 1, 1, 1);
            pressAnimator = new SimpleAnimator(scaleMapper, 1, 1);
            angleAnimator = new PointAnimator(scaleMapper, 1);
            stateAnimator = new FloatAnimator(scaleMapper, 1);
        }
        // Both animators start at value and progress 1, so the first frame shows settled
        // selections with no transition.
        selectionAnimator.value = 1.0F;
        selectionAnimator.progress = 1.0F;
        stateAnimator.value = 1.0F;
        stateAnimator.progress = 1.0F;
        outerWheel = new LiveChordModel(this);
        innerWheel = new CyneNorState(this);
    }

    /**
     * Snaps the wheel to the nearest whole slot, recomputes the models when the slot under the top
     * changed, and starts the snap animation from the current angle.
     */
    public void refreshSelection() {
        // Rounds half up: a current of 2.6 becomes 3.0 and 2.4 becomes 2.0.
        float newAngle = (int) (angleAnimator.current + 0.5F);
        // Counts how far the wheel is turned back: an angle of 3 gives offset 9, and an angle of 0
        // or 12 gives 0.
        int newOffset = (int) (12F - newAngle) % 12;
        boolean offsetChanged = rotationOffset != newOffset;
        if (offsetChanged) {
            rotationOffset = newOffset;
            LiveChordModel outer = outerWheel;
            // The model value now at the top slot, because screen slot 0 maps to index
            // rotationOffset.
            selectedValue = outer.slotOffsets[rotationOffset];
            // When stepSize is -1, the outer layout is rebuilt from defaults and the inner masks
            // are cleared, with the old one kept in previousMask, before the inner mode lays out
            // again and the colors are recomputed. Otherwise the inner wheel is recomputed only
            // when stickyFlag is set.
            if (outer.stepSize == -1) {
                outer.computeDefaultPositions();
                CyneNorState inner = innerWheel;
                LiveChordModel outerWheelModel = outerWheel;
                CyneNorState.ChordMode mode = inner.mode;
                if (mode != null) {
                    inner.previousMask = inner.chordMask;
                    inner.chordMask = 0;
                    inner.lastMask = 0;
                    mode.computeLayout(inner, outerWheelModel);
                }
                innerWheel.computeColors(outerWheel);
            } else {
                CyneNorState inner = innerWheel;
                if (inner.stickyFlag) {
                    inner.mode.computeAll(inner, outer);
                }
            }
        }
        // Animates from where the finger left the wheel to the rounded angle, so a release settles
        // smoothly on a slot.
        PointAnimator anim = angleAnimator;
        float startAngle = anim.startValue = anim.current;
        anim.endValue = newAngle;
        anim.current = startAngle;
        anim.fraction = 0.0F;
        anim.progress = 0.0F;
        anim.running = true;
        if (offsetChanged) {
            anim.current = 0.0F;
            // Both the rotation callback and the model's drawWheel run only when a listener
            // exists; drawWheel is told the selection itself did not change.
            if (listener != null) {
                listener.onWheelRotated(selectedValue);
                notifyWheelChanged(false);
            }
        }
        // The hub symbol is re-rendered only while animated is set, using the current hubToggle
        // state.
        if (animated) {
            centerHub.renderChord(hubToggle, selectedValue);
        }
    }

    /**
     * Sets only the two models' extended flags and rebuilds their labels; the view's animated
     * field is left as is, and the inner labels are rebuilt only when the inner wheel has a mode.
     */
    public void setAnimated(boolean extended) {
        LiveChordModel outer = outerWheel;
        outer.extended = extended;
        outer.computeLabels();
        CyneNorState inner = innerWheel;
        LiveChordModel outerWheelModel = outerWheel;
        inner.extended = extended;
        CyneNorState.ChordMode mode = inner.mode;
        if (mode != null) {
            mode.computeLabels(inner, outerWheelModel);
        }
        postInvalidateOnAnimation();
    }

    /**
     * Paints back to front inside one save/restore: outer wedges, pressed and selected highlights,
     * the top marker, inner ring, hub, note texts, ring labels and hub text. Every wedge is a pie
     * slice reaching the center, so each later circle hides the part of earlier wedges inside its
     * radius.
     */
    @Override
    public void onDraw(Canvas canvas) {
        canvas.save();
        // Ticked here so stateProgress matches this frame; when no state animation runs, progress
        // counts as 1 and the current mask is drawn as is.
        stateAnimator.tick();
        float stateProgress = stateAnimator.inProgress ? stateAnimator.value : 1.0F;
        // At a pressAnimator value of 1 the whole wheel shrinks by 3%, to a scale of 0.97.
        float pressScale = 1.0F - pressAnimator.value * 0.03F;
        // Both branches reduce to 2*centerX - touchX, the touch point mirrored through the center:
        // centerX 100 and touchX 30 give 170. Clamping keeps the scale pivot inside the view.
        float touchCompX = touchX + (centerX > touchX ? ((float) centerX - touchX) * 2.0F : (touchX - (float) centerX) * -2.0F);
        float touchCompY = touchY + (centerY > touchY ? ((float) centerY - touchY) * 2.0F : (touchY - (float) centerY) * -2.0F);
        if (touchCompX < 0.0F) {
            touchCompX = 0.0F;
        } else if (touchCompX > (float) width) {
            touchCompX = (float) width;
        }
        if (touchCompY < 0.0F) {
            touchCompY = 0.0F;
        } else if (touchCompY > (float) height) {
            touchCompY = (float) height;
        }
        // Translate, scale and translate back scales about the pivot rather than about the canvas
        // origin.
        canvas.translate(touchCompX, touchCompY);
        canvas.scale(pressScale, pressScale);
        canvas.translate(-touchCompX, -touchCompY);
        outerBounds.left = (float) (centerX - innerRadius);
        outerBounds.top = (float) (centerY - innerRadius);
        outerBounds.right = (float) (centerX + innerRadius);
        outerBounds.bottom = (float) (centerY + innerRadius);
        centerPaint.setColor(centerColor);
        canvas.drawCircle((float) centerX, (float) centerY, (float) innerRadius, centerPaint);

        // Each wedge is drawn first on this outerRadius oval with wedgeFillPaint, then on the
        // innerRadius oval with wedgePaints[0], so the label band between the two radii shows the
        // fill color and the area inside shows the wedge color.
        innerBounds.left = (float) (centerX - outerRadius);
        innerBounds.top = (float) (centerY - outerRadius);
        innerBounds.right = (float) (centerX + outerRadius);
        innerBounds.bottom = (float) (centerY + outerRadius);

        // value drives the growth of the selected slot and secondValue the growth of the pressed
        // slot, in degrees of widening and, scaled by labelRadius, in pixels of radius.
        float outerSweepScale = selectionAnimator.value * 1.0F;
        float innerSweepScale = selectionAnimator.secondValue * 1.0F;
        float outerRadiusDelta = (float) labelRadius * selectionAnimator.value;
        float innerRadiusDelta = (float) labelRadius * selectionAnimator.secondValue;

        if (stateAnimator.inProgress) {
            // Masks hold one bit per screen slot. While the state animation runs, slots set in
            // both masks draw at full size, slots only in the old mask shrink toward the center
            // with 1 - progress, and slots only in the new mask grow with progress. For example,
            // previous 0110 and current 0011 give shared 0010, exiting 0100 and entering 0001.
            int diffMask = outerWheel.chordMask & outerWheel.previousMask;

            // Slot i starts at 255 + 30i degrees; with Canvas angles running clockwise from three
            // o'clock, slot 0 is centered on 270, the top. The 0.25 offset and 29.5 sweep leave a
            // half-degree gap between neighbours.
            int sweepAngle = 255;
            for (int i = 0; i < 12; i++) {
                if ((1 << i & diffMask) != 0) {
                    float sweepAngleStart = (float) sweepAngle + 0.25F;
                    // The active wheel's selected slot is skipped here because it is drawn
                    // enlarged further down.
                    if (activeWheel != 0 || selectedIndex != i) {
                        canvas.drawArc(innerBounds, sweepAngleStart, 29.5F, true, wedgeFillPaint);
                        canvas.drawArc(outerBounds, sweepAngleStart, 29.5F, true, wedgePaints[0]);
                    }
                }
                sweepAngle += 30;
            }

            // Render outgoing mask
            canvas.save();
            float disappearScale = 1.0F - stateProgress;
            canvas.scale(disappearScale, disappearScale, (float) centerX, (float) centerY);
            // XOR with the shared bits leaves the bits found only in the previous mask.
            int exitingMask = diffMask ^ outerWheel.previousMask;

            sweepAngle = 255;
            for (int i = 0; i < 12; i++) {
                if ((1 << i & exitingMask) != 0) {
                    float sweepAngleStart = (float) sweepAngle + 0.25F;
                    if (activeWheel != 0 || selectedIndex != i) {
                        canvas.drawArc(innerBounds, sweepAngleStart, 29.5F, true, wedgeFillPaint);
                        canvas.drawArc(outerBounds, sweepAngleStart, 29.5F, true, wedgePaints[0]);
                    }
                }
                sweepAngle += 30;
            }
            canvas.restore();

            // Render incoming mask
            canvas.save();
            float appearScale = stateProgress;
            canvas.scale(appearScale, appearScale, (float) centerX, (float) centerY);
            // XOR with the shared bits leaves the bits found only in the current mask.
            int enteringMask = diffMask ^ outerWheel.chordMask;

            sweepAngle = 255;
            for (int i = 0; i < 12; i++) {
                if ((1 << i & enteringMask) != 0) {
                    float sweepAngleStart = (float) sweepAngle + 0.25F;
                    if (activeWheel != 0 || selectedIndex != i) {
                        canvas.drawArc(innerBounds, sweepAngleStart, 29.5F, true, wedgeFillPaint);
                        canvas.drawArc(outerBounds, sweepAngleStart, 29.5F, true, wedgePaints[0]);
                    }
                }
                sweepAngle += 30;
            }
            canvas.restore();
        } else {
            // Render full mask directly
            int sweepAngle = 255;
            for (int i = 0; i < 12; i++) {
                if ((1 << i & outerWheel.chordMask) != 0) {
                    float sweepAngleStart = (float) sweepAngle + 0.25F;
                    if (activeWheel != 0 || selectedIndex != i) {
                        canvas.drawArc(innerBounds, sweepAngleStart, 29.5F, true, wedgeFillPaint);
                        canvas.drawArc(outerBounds, sweepAngleStart, 29.5F, true, wedgePaints[0]);
                    }
                }
                sweepAngle += 30;
            }
        }

        // Highlight the pressed outer wheel slot
        if (pressedWheel == 0 && (1 << pressedIndex & outerWheel.chordMask) != 0) {
            // The pressed wedge grows by innerRadiusDelta in radius and by secondValue degrees on
            // each side, and is drawn only while its slot is still in the mask.
            outerBounds.left = (float) centerX - (innerRadius + innerRadiusDelta);
            outerBounds.right = (float) centerX + (innerRadius + innerRadiusDelta);
            outerBounds.top = (float) centerY - (innerRadius + innerRadiusDelta);
            outerBounds.bottom = (float) centerY + (innerRadius + innerRadiusDelta);
            canvas.drawArc(outerBounds, (float) (255 + 30 * pressedIndex) + 0.25F - innerSweepScale, 29.5F + innerSweepScale * 2.0F, true, wedgePaints[0]);
        }

        // Draw the chord background highlight for the outer wheel's currently selected slot
        if (activeWheel == 0 && (1 << selectedIndex & outerWheel.chordMask) != 0) {
            // Uses shadowPaint so the selected outer wedge carries the shadow layer set in
            // onLayout.
            shadowPaint.setColor(wedgeColors[0][0]);
            outerBounds.left = (float) centerX - (innerRadius + outerRadiusDelta);
            outerBounds.right = (float) centerX + (innerRadius + outerRadiusDelta);
            outerBounds.top = (float) centerY - (innerRadius + outerRadiusDelta);
            outerBounds.bottom = (float) centerY + (innerRadius + outerRadiusDelta);

            // While the state animation runs, the start angle turns from the previous slot to the
            // current one the shorter way. With previousIndex 11 and selectedIndex 0, diff is 330,
            // so the start moves by +30*progress from 585 - s to 615 - s, equal to 255 - s modulo
            // 360, instead of sweeping back 330 degrees.
            float startAngle;
            if (stateAnimator.inProgress) {
                float prevStart = (float) (255 + 30 * previousIndex) - outerSweepScale;
                float currStart = (float) (255 + 30 * selectedIndex) - outerSweepScale;
                float diff = prevStart - currStart;
                if (diff < -180.0F) {
                    startAngle = prevStart - (diff + 360.0F) * stateProgress;
                } else if (diff > 180.0F) {
                    startAngle = prevStart + (360.0F - diff) * stateProgress;
                } else {
                    startAngle = prevStart - diff * stateProgress;
                }
            } else {
                startAngle = (float) (255 + 30 * selectedIndex) - outerSweepScale;
            }
            // The sweep is widened by outerSweepScale degrees on each side of the 30-degree slot.
            canvas.drawArc(outerBounds, startAngle, 30.0F + outerSweepScale * 2.0F, true, shadowPaint);
        }

        // Marker wedge at the top of the outer ring, then the inner ring background
        float hubTextTop = (float) textHeight - outerBaseline * 2.0F;
        // A flat oval 2*hubTextTop wide and 0.5*hubTextTop tall whose top sits one pixel above the
        // innerRadius circle; its 255-285 degree slice forms a small wedge marking the top slot.
        outerBounds.left = (float) centerX - hubTextTop;
        outerBounds.top = (float) (centerY - innerRadius - 1);
        outerBounds.right = (float) centerX + hubTextTop;
        outerBounds.bottom = hubTextTop * 0.5F + outerBounds.top;
        canvas.drawArc(outerBounds, 255.0F, 30.0F, true, wedgeFillPaint);

        // A hubColor disk at middleRadius hides the inner part of the outer wedges; drawn with
        // shadowPaint, it casts the shadow configured in onLayout.
        shadowPaint.setColor(hubColor);
        canvas.drawCircle((float) centerX, (float) centerY, (float) middleRadius, shadowPaint);

        // The inner ring exists only while the inner wheel has a mode; otherwise a plain
        // centerColor disk fills out to innerRingRadius.
        if (innerWheel.mode != null) {
            innerBounds.left = (float) centerX - (float) middleRadius;
            innerBounds.top = (float) centerY - (float) middleRadius;
            innerBounds.right = (float) centerX + (float) middleRadius;
            innerBounds.bottom = (float) centerY + (float) middleRadius;
            // Same two-oval scheme as the outer ring: the middleRadius oval takes the fill paint
            // and the innerRingRadius oval takes wedgePaints[1].
            outerBounds.left = (float) centerX - (float) innerRingRadius;
            outerBounds.top = (float) centerY - (float) innerRingRadius;
            outerBounds.right = (float) centerX + (float) innerRingRadius;
            outerBounds.bottom = (float) centerY + (float) innerRingRadius;

            if (stateAnimator.inProgress) {
                // Same split into shared, exiting and entering slots, applied to the inner masks
                // and skipping the inner wheel's selected slot.
                int diffMask = innerWheel.chordMask & innerWheel.previousMask;

                int sweepAngle = 255;
                for (int i = 0; i < 12; i++) {
                    if ((1 << i & diffMask) != 0) {
                        float sweepAngleStart = (float) sweepAngle + 0.25F;
                        if (activeWheel != 1 || selectedIndex != i) {
                            canvas.drawArc(innerBounds, sweepAngleStart, 29.5F, true, wedgeFillPaint);
                            canvas.drawArc(outerBounds, sweepAngleStart, 29.5F, true, wedgePaints[1]);
                        }
                    }
                    sweepAngle += 30;
                }

                canvas.save();
                float disappearScale = 1.0F - stateProgress;
                canvas.scale(disappearScale, disappearScale, (float) centerX, (float) centerY);
                int exitingMask = diffMask ^ innerWheel.previousMask;

                sweepAngle = 255;
                for (int i = 0; i < 12; i++) {
                    if ((1 << i & exitingMask) != 0) {
                        float sweepAngleStart = (float) sweepAngle + 0.25F;
                        if (activeWheel != 1 || selectedIndex != i) {
                            canvas.drawArc(innerBounds, sweepAngleStart, 29.5F, true, wedgeFillPaint);
                            canvas.drawArc(outerBounds, sweepAngleStart, 29.5F, true, wedgePaints[1]);
                        }
                    }
                    sweepAngle += 30;
                }
                canvas.restore();

                canvas.save();
                float appearScale = stateProgress;
                canvas.scale(appearScale, appearScale, (float) centerX, (float) centerY);
                int enteringMask = diffMask ^ innerWheel.chordMask;

                sweepAngle = 255;
                for (int i = 0; i < 12; i++) {
                    if ((1 << i & enteringMask) != 0) {
                        float sweepAngleStart = (float) sweepAngle + 0.25F;
                        if (activeWheel != 1 || selectedIndex != i) {
                            canvas.drawArc(innerBounds, sweepAngleStart, 29.5F, true, wedgeFillPaint);
                            canvas.drawArc(outerBounds, sweepAngleStart, 29.5F, true, wedgePaints[1]);
                        }
                    }
                    sweepAngle += 30;
                }
                canvas.restore();
            } else {
                int sweepAngle = 255;
                for (int i = 0; i < 12; i++) {
                    if ((1 << i & innerWheel.chordMask) != 0) {
                        float sweepAngleStart = (float) sweepAngle + 0.25F;
                        if (activeWheel != 1 || selectedIndex != i) {
                            canvas.drawArc(innerBounds, sweepAngleStart, 29.5F, true, wedgeFillPaint);
                            canvas.drawArc(outerBounds, sweepAngleStart, 29.5F, true, wedgePaints[1]);
                        }
                    }
                    sweepAngle += 30;
                }
            }

            // Pressed inner wedge, grown by the secondary channel in the same way as on the outer
            // ring.
            if (pressedWheel == 1 && (1 << pressedIndex & innerWheel.chordMask) != 0) {
                outerBounds.left = (float) centerX - (innerRingRadius + innerRadiusDelta);
                outerBounds.right = (float) centerX + (innerRingRadius + innerRadiusDelta);
                outerBounds.top = (float) centerY - (innerRingRadius + innerRadiusDelta);
                outerBounds.bottom = (float) centerY + (innerRingRadius + innerRadiusDelta);
                canvas.drawArc(outerBounds, (float) (255 + 30 * pressedIndex) + 0.25F - innerSweepScale, 29.5F + innerSweepScale * 2.0F, true, wedgePaints[1]);
            }

            // The selected inner wedge uses centerPaint in wedgeColors[1][0] without a shadow,
            // turned the shorter way like the outer one.
            if (activeWheel == 1 && (1 << selectedIndex & innerWheel.chordMask) != 0) {
                centerPaint.setColor(wedgeColors[1][0]);
                outerBounds.left = (float) centerX - ((float) innerRingRadius + outerRadiusDelta);
                outerBounds.right = (float) centerX + ((float) innerRingRadius + outerRadiusDelta);
                outerBounds.top = (float) centerY - ((float) innerRingRadius + outerRadiusDelta);
                outerBounds.bottom = (float) centerY + ((float) innerRingRadius + outerRadiusDelta);

                float startAngle;
                if (stateAnimator.inProgress) {
                    float prevStart = (float) (255 + 30 * previousIndex) - outerSweepScale;
                    float currStart = (float) (255 + 30 * selectedIndex) - outerSweepScale;
                    float diff = prevStart - currStart;
                    if (diff < -180.0F) {
                        startAngle = prevStart - (diff + 360.0F) * stateProgress;
                    } else if (diff > 180.0F) {
                        startAngle = prevStart + (360.0F - diff) * stateProgress;
                    } else {
                        startAngle = prevStart - diff * stateProgress;
                    }
                } else {
                    startAngle = (float) (255 + 30 * selectedIndex) - outerSweepScale;
                }
                canvas.drawArc(outerBounds, startAngle, 30.0F + outerSweepScale * 2.0F, true, centerPaint);
            }
        } else {
            centerPaint.setColor(centerColor);
            canvas.drawCircle((float) centerX, (float) centerY, (float) innerRingRadius, centerPaint);
        }

        // The hub takes the shadowed paint only while animated; either paint is recolored to
        // hubColor first.
        Paint hubFillPaint = animated ? shadowPaint : centerPaint;
        hubFillPaint.setColor(hubColor);
        canvas.drawCircle((float) centerX, (float) centerY, (float) hubRadius, hubFillPaint);

        // Middle of the text band between innerRadius and middleRadius; innerTextOffset is the
        // middle of the band between innerRingRadius and hubRadius. With outerRadius 280,
        // labelHeight 30 and textHeight 40 these give 230 and 160.
        int outerTextOffset = outerRadius - ((textHeight >> 1) + labelHeight);
        int innerTextOffset = outerTextOffset - (labelHeight + textHeight);

        // Positions are center minus offset times (cos, sin), so 90 degrees lands at the top and
        // each +30 moves one slot clockwise; adding current*30 makes the texts follow a drag live.
        float outerAngle = angleAnimator.current * 30.0F + 90.0F;
        for (int i = 0; i < 12; i++) {
            float rad = (float) (outerAngle / 180.0 * 3.141592653589793);
            float cosAngle = (float) Math.cos(rad);
            float sinAngle = (float) Math.sin(rad);
            float labelCenterX = (float) centerX - (float) outerTextOffset * cosAngle;
            float labelCenterY = (float) centerY - (float) outerTextOffset * sinAngle + (float) outerBaseline;

            // Text i shows array entry i. Once settled at current = 12 - rotationOffset (mod 12),
            // it sits at screen slot i - rotationOffset, so noteIdx is that slot for the mask,
            // notes and selection checks. With rotationOffset 3, text 3 sits at the top.
            int noteIdx = i - rotationOffset;
            if (noteIdx < 0) {
                noteIdx += 12;
            }

            Paint textPaint;
            // While dragging, every text uses the highlight paint; otherwise the selected slot
            // uses column 2.
            if (activeWheel == 0 && selectedIndex == noteIdx) {
                textPaint = dragging ? highlightTextPaints[0] : textPaints[0][2];
                // The note name comes from chordTable row rowIndex and column slotOffsets[i], and
                // that entry indexes noteNames.
                canvas.drawText(ChordNotes.noteNames[ChordNotes.chordTable[ChordNotes.rowIndex][outerWheel.slotOffsets[i]]], labelCenterX, labelCenterY, textPaint);
            } else {
                textPaint = (outerWheel.notes[noteIdx] > -1 || dragging) ? (dragging ? highlightTextPaints[0] : textPaints[0][0]) : textPaints[0][1];
                canvas.drawText(ChordNotes.noteNames[ChordNotes.chordTable[ChordNotes.rowIndex][outerWheel.slotOffsets[i]]], labelCenterX, labelCenterY, textPaint);
            }

            // Inner text appears only with a mode, a positive slotColors entry, and either an
            // active drag or the slot's bit set in lastMask.
            if (innerWheel.mode != null && innerWheel.slotColors[i] > 0 && (dragging || (innerWheel.lastMask & 1 << noteIdx) != 0)) {
                float innerRelX = (float) centerX - (float) innerTextOffset * cosAngle;
                float innerRelY = (float) centerY - (float) innerTextOffset * sinAngle + (float) innerBaseline;
                if (activeWheel == 1 && selectedIndex == noteIdx) {
                    textPaint = dragging ? highlightTextPaints[1] : textPaints[1][2];
                    canvas.drawText(ChordNotes.noteNames[innerWheel.slotColors[i]], innerRelX, innerRelY, textPaint);
                } else {
                    textPaint = (innerWheel.notes[noteIdx] > -1 || dragging) ? (dragging ? highlightTextPaints[1] : textPaints[1][0]) : textPaints[1][1];
                    canvas.drawText(ChordNotes.noteNames[innerWheel.slotColors[i]], innerRelX, innerRelY, textPaint);
                }
            }
            outerAngle += 30.0F;
        }

        // Labels are drawn at the top of each ring while the canvas rotates around the center
        int outerLabelY = 0;
        int innerLabelY = 0;
        for (int i = 0; i < 12; i++) {
            Paint currentLabelPaint = (activeWheel == 0 && selectedIndex == i) ? selectedLabelPaint : labelPaint;
            // outerLabelY is set only at slots 0, 4 and 9 and carries over between them: slots 0–3
            // and 9–11 use the top of the ring and slots 4–8 the bottom. Each y centers the text
            // in the label band, one below the outer edge and one above the bottom edge.
            if (i == 0 || i == 9) {
                outerLabelY = (int) ((labelHeight >> 1) + labelBaseline + (float) (centerY - outerRadius));
            } else if (i == 4) {
                outerLabelY = (int) (centerY + outerRadius - ((labelHeight >> 1) - labelBaseline));
            }
            // Outer labels are drawn only for slots whose note is above -1, inner labels likewise
            // per inner note.
            if (outerWheel.notes[i] > -1) {
                canvas.drawText(outerWheel.labelViews[i].chars, 0, outerWheel.labelViews[i].length, (float) centerX, (float) outerLabelY, currentLabelPaint);
            }

            if (innerWheel.mode != null) {
                currentLabelPaint = (activeWheel == 1 && selectedIndex == i) ? selectedInnerLabelPaint : labelPaint;
                if (i == 0 || i == 9) {
                    innerLabelY = (int) ((labelHeight >> 1) + labelBaseline + (float) (centerY - middleRadius));
                } else if (i == 4) {
                    innerLabelY = (int) (centerY + middleRadius - ((labelHeight >> 1) - labelBaseline));
                }
                if (innerWheel.notes[i] > -1) {
                    canvas.drawText(innerWheel.labelViews[i].chars, 0, innerWheel.labelViews[i].length, (float) centerX, (float) innerLabelY, currentLabelPaint);
                }
            }
            // Cumulative rotation before slot i runs 0, 30, 60, 90, -60, -30, 0, 30, 60, -90, -60,
            // -30. Together with the top or bottom y, slot i lands 30i degrees clockwise from the
            // top with its text never turned beyond 90 degrees, and the net rotation after slot 11
            // is back to 0.
            canvas.rotate(i == 3 || i == 8 ? -150 : 30, (float) centerX, (float) centerY);
        }

        // x is centerHub.selectedIndex and y is slotCount plus baseline, which onLayout sets to
        // the hub's left edge and centerY. A fixed glyph string is drawn first, then the
        // renderer's buffered chars.
        if (animated) {
            canvas.drawText("\ue102", (float) centerHub.selectedIndex, (float) (centerHub.slotCount + centerHub.baseline), centerHub.paint);
            canvas.drawText(centerHub.glyphWriter.chars, 0, centerHub.glyphWriter.length, (float) centerHub.selectedIndex, centerHub.baseline + (float) centerHub.slotCount, centerHub.paint);
        }
        // Matches the save at the top, undoing the press scale.
        canvas.restore();
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int paddingStart = getPaddingStart();
        int horizontalPadding = getPaddingEnd() + paddingStart;
        int paddingTop = getPaddingTop();
        // Half the larger of the horizontal and vertical padding totals: 20+20 and 10+10 give 20.
        float paddingFactor = Math.max(horizontalPadding, getPaddingBottom() + paddingTop) * 0.5F;

        width = right - left;
        height = bottom - top;
        centerX = width >> 1;
        centerY = height >> 1;

        // The shadow layer is attached only on API levels above 27.
        if (Build.VERSION.SDK_INT > 27) {
            shadowPaint.setShadowLayer((float) shadowBlur, 0.0F, (float) shadowOffsetY, shadowColor);
        }

        // Uses width only; onMeasure makes the view square. A width of 600 with a factor of 20
        // gives 280.
        outerRadius = (int) ((float) (width >> 1) - paddingFactor);

        if (layoutPending) {
            CyneNorModel outer = outerWheel;
            int direction = ViewCompat.getLayoutDirection(this);
            if (outer.direction != direction) {
                outer.direction = direction;
            }
            layoutPending = false;
        }

        // Bands alternate inward as label, text, label, text. With outerRadius 280, labelHeight 30
        // and textHeight 40 this gives 250, 210, 180 and 140.
        innerRadius = outerRadius - labelHeight;
        middleRadius = innerRadius - textHeight;
        innerRingRadius = middleRadius - labelHeight;
        hubRadius = innerRingRadius - textHeight;
        int hubTextRadius = hubRadius - staffInset;

        ChordSymbolRenderer hub = centerHub;
        int hubLeft = centerX - hubTextRadius;

        // Text size scales the hub's inner width 2*hubTextRadius against hub.textWidth, times 20.
        // The baseline is half of -ascent - descent, rounded, for vertical centering, and
        // selectedIndex and slotCount receive the hub text's x and y.
        hub.paint.setTextSize((centerX + hubTextRadius - hubLeft) / hub.textWidth * 20.0F);
        hub.baseline = (int) Math.abs((-hub.paint.ascent() - hub.paint.descent()) * 0.5F + 0.5);
        hub.selectedIndex = hubLeft;
        hub.slotCount = centerY;

        // Resetting to the base size before measuring matters: otherwise a size shrunk on an
        // earlier layout would be measured and could never grow back.
        textPaints[0][0].setTextSize(outerTextSize);
        textPaints[1][0].setTextSize(innerTextSize);
        String label = ChordNotes.noteLabels[ChordNotes.languageIndex];
        float outerTextWidth = textPaints[0][0].measureText(label);
        float innerTextWidth = textPaints[1][0].measureText(label);

        // Shrink the note text when the widest label does not fit the ring
        float outerSize = outerTextWidth <= textHeight ? outerTextSize : textHeight / outerTextWidth * outerTextSize;
        // For example, a base size of 40, a label 60 wide and a textHeight of 45 give 30. All
        // paints of a wheel share the size, so text does not jump in size between states.
        textPaints[0][0].setTextSize(outerSize);
        textPaints[0][1].setTextSize(outerSize);
        textPaints[0][2].setTextSize(outerSize);
        highlightTextPaints[0].setTextSize(outerSize);
        float innerSize = innerTextWidth <= textHeight ? innerTextSize : textHeight / innerTextWidth * innerTextSize;
        textPaints[1][0].setTextSize(innerSize);
        textPaints[1][1].setTextSize(innerSize);
        textPaints[1][2].setTextSize(innerSize);
        highlightTextPaints[1].setTextSize(innerSize);
    }

    /**
     * Action codes are MotionEvent values: 0 DOWN, 1 UP, 2 MOVE, 3 CANCEL, 6 POINTER_UP. The
     * method returns true except on MOVE when the tracked pointer is gone.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = false;
        switch (event.getActionMasked()) {
            case 0:
                // Saved both as the drag origin and as the press pivot used by onDraw.
                touchX = event.getX();
                touchY = event.getY();
                lastAngle = angleAt(touchX, touchY, false);
                activePointerId = event.getPointerId(0);
                tapPending = true;
                dragging = false;
                // Returning true on down makes the view receive the rest of the gesture.
                return true;
            case 1:
                if (tapPending) {
                    tapPending = false;
                    int touchedPointerIndex = event.getActionIndex();
                    float touchedX = event.getX(touchedPointerIndex);
                    float touchedY = event.getY(touchedPointerIndex);
                    boolean selectionMade = false;
                    // The old selection is recorded as pressed before any change, so it can
                    // animate out.
                    pressedWheel = activeWheel;
                    pressedIndex = selectedIndex;
                    float dx = touchedX - (float) centerX;
                    float dy = touchedY - (float) centerY;
                    float dist = (float) Math.sqrt((double) (dy * dy + dx * dx));
                    // One ring is one label band plus one text band. With outerRadius 280 and a
                    // thickness of 70, the outer ring is 210 < dist < 280 and the inner ring 140 <
                    // dist ≤ 210.
                    int wheelThickness = labelHeight + textHeight;
                    // A hub tap toggles only while animated; otherwise it matches no ring, because
                    // the inner ring's lower bound equals hubRadius.
                    if (dist < (float) hubRadius && animated) {
                        boolean toggle = hubToggle ^= true;
                        centerHub.renderChord(toggle, selectedValue);
                        postInvalidateOnAnimation();
                    } else {
                        int candidateWheel;
                        if (dist < (float) outerRadius && dist > (float) (outerRadius - wheelThickness)) {
                            candidateWheel = 0;
                        } else if (dist <= (float) (outerRadius - wheelThickness) && dist > (float) (outerRadius - wheelThickness * 2)) {
                            candidateWheel = 1;
                        } else {
                            candidateWheel = -1;
                        }

                        // Inner taps count only when the inner function id is not 0.
                        if (candidateWheel >= 0 && (candidateWheel != 1 || innerWheel.modeId != 0)) {
                            activeWheel = candidateWheel;
                            float slotAngle = angleAt(touchedX, touchedY, true);
                            // Rounds to the nearest slot, so slot i covers 30i-15 to 30i+15: 100
                            // degrees gives 3, and 350 gives 12.17, which % 12 turns into 0.
                            int slotIndex = (int) ((slotAngle / 30.0F) + 0.5F) % 12;
                            // Outer taps need the slot's bit in the outer mask; inner taps pass
                            // here and are checked below.
                            if (candidateWheel != 0 || (1 << slotIndex & outerWheel.chordMask) != 0) {
                                // When tinted, an inner tap on an empty inner slot that is filled
                                // on the outer ring selects the outer slot instead and clears
                                // drawPending.
                                if (innerWheel.tinted) {
                                    if (candidateWheel == 1) {
                                        if ((innerWheel.chordMask & 1 << slotIndex) != 0) {
                                            previousIndex = slotIndex;
                                            selectedIndex = slotIndex;
                                            selectionMade = true;
                                        } else if ((outerWheel.chordMask & 1 << slotIndex) != 0) {
                                            outerWheel.drawPending = false;
                                            activeWheel = 0;
                                            previousIndex = slotIndex;
                                            selectedIndex = slotIndex;
                                            selectionMade = true;
                                        }
                                    } else {
                                        previousIndex = slotIndex;
                                        selectedIndex = slotIndex;
                                        selectionMade = true;
                                    }
                                } else if (candidateWheel != 1 || (innerWheel.chordMask & 1 << slotIndex) != 0) {
                                    previousIndex = slotIndex;
                                    selectedIndex = slotIndex;
                                    selectionMade = true;
                                }
                            }
                        }
                    }
                    // Copies the primary channel's state into the secondary channel, which onDraw
                    // uses for the pressed (previous) slot, then replays the primary for the new
                    // selection before the listener hears of the change.
                    if (selectionMade) {
                        selectionAnimator.secondProgress = selectionAnimator.progress;
                        selectionAnimator.secondValue = selectionAnimator.value;
                        selectionAnimator.secondOneShot = false;
                        selectionAnimator.secondActive = true;
                        selectionAnimator.secondForward = false;
                        selectionAnimator.playForward(false);
                        notifyWheelChanged(true);
                        handled = true;
                    }
                }
                // Ending a drag on release snaps the wheel through refreshSelection and ends the
                // press shrink.
                activePointerId = -1;
                if (dragging) {
                    dragging = false;
                    refreshSelection();
                    pressAnimator.finishOrRestart(false);
                    handled = true;
                }
                break;
            case 2:
                // If the tracked pointer is no longer in the event, the move is ignored.
                int pointerIndex = event.findPointerIndex(activePointerId);
                if (pointerIndex == -1) {
                    return false;
                }
                float currentX = event.getX(pointerIndex);
                float currentY = event.getY(pointerIndex);
                float deltaX = currentX - touchX;
                float deltaY = currentY - touchY;
                // Dragging starts only once the squared move passes the squared slop, and the
                // press shrink starts with it.
                if (!dragging && deltaY * deltaY + deltaX * deltaX > (float) touchSlopSquared) {
                    dragging = true;
                    pressAnimator.playForward(false);
                }
                if (dragging) {
                    touchX = currentX;
                    touchY = currentY;
                    tapPending = false;
                    // The degree delta becomes slot units by dividing by 30. Crossing the left
                    // side, where angleAt jumps between 270 and -90, gives about ±360, which the
                    // wrap by 12 removes: lastAngle 268, new -88 and current 5 give 5 - 11.87 + 12
                    // = 5.13.
                    float newAngle = angleAt(currentX, currentY, false);
                    float angleDelta = newAngle - lastAngle;
                    PointAnimator anim = angleAnimator;
                    float updatedAngle = angleDelta / 30.0F + anim.current;
                    if (updatedAngle > 12.0F) {
                        updatedAngle -= 12.0F;
                    } else if (updatedAngle < 0.0F) {
                        updatedAngle += 12.0F;
                    }
                    // Start and end equal current, so no snap is pending during the drag;
                    // refreshSelection sets a new end on release.
                    anim.current = updatedAngle;
                    anim.startValue = updatedAngle;
                    anim.endValue = updatedAngle;
                    lastAngle = newAngle;
                    postInvalidateOnAnimation();
                    // Stops a parent such as a scrolling container from taking over the drag.
                    ViewParent parent = getParent();
                    if (parent != null) {
                        parent.requestDisallowInterceptTouchEvent(true);
                    }
                }
                return true;
            case 3:
                // Cancel drops any tap and, if dragging, snaps the wheel as a release would.
                activePointerId = -1;
                tapPending = false;
                if (!dragging) {
                    return true;
                }
                dragging = false;
                refreshSelection();
                pressAnimator.finishOrRestart(false);
                handled = true;
                break;
            case 6:
                tapPending = false;
                int removedIndex = event.getActionIndex();
                if (event.getPointerId(removedIndex) == activePointerId) {
                    // If the tracked pointer lifts, tracking moves to whichever of pointers 0 and
                    // 1 remains, and lastAngle is re-read so the wheel does not jump.
                    int remainingIndex = removedIndex == 0 ? 1 : 0;
                    touchX = event.getX(remainingIndex);
                    touchY = event.getY(remainingIndex);
                    lastAngle = angleAt(touchX, touchY, false);
                    activePointerId = event.getPointerId(remainingIndex);
                }
                return true;
            default:
                return true;
        }
        // Only a tap selection or a drag end forces a redraw here.
        if (handled) {
            postInvalidateOnAnimation();
        }
        return true;
    }

    /**
     * Changes the outer mode while keeping the same value selected. With rotationOffset 3 and
     * selectedIndex 10, the value at index 1 is remembered; if it is now found at index 5, the
     * selection moves to slot (12 + 5 - 3) % 12 = 2. If the value is not found, the selection
     * stays on its slot.
     */
    public void setOrder(int newMode) {
        previousIndex = selectedIndex;
        int noteValue = (selectedIndex + rotationOffset) % 12;
        CyneNorModel source = activeWheel == 0 ? outerWheel : innerWheel;
        int originalNote = source.slotOffsets[noteValue];
        outerWheel.setMode(newMode);
        innerWheel.computeAll(outerWheel);
        boolean found = false;
        int j = 0;
        while (!found && j < source.slotOffsets.length) {
            if (source.slotOffsets[j] == originalNote) {
                found = true;
                int modeIndex = (12 + j - rotationOffset) % 12;
                pressedIndex = modeIndex;
                previousIndex = modeIndex;
                selectedIndex = modeIndex;
            }
            j++;
        }
        CyneNorState inner = innerWheel;
        LiveChordModel outerModel = outerWheel;
        if (inner.tinted) {
            inner.mode.computeAll(inner, outerModel);
        }
        // onDraw reads stateAnimator's progress to shrink and grow the wedges that changed.
        stateAnimator.reset();
        postInvalidateOnAnimation();
    }

    /**
     * AT_MOST caps at the spec size, EXACTLY uses it, and any other mode keeps maxSize: a maxSize
     * of 800 with AT_MOST 600 gives 600.
     */
    public static int resolveMeasureSize(int maxSize, int measureSpec) {
        int resultSize = maxSize;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);
        switch (specMode) {
            case MeasureSpec.AT_MOST:
                resultSize = Math.min(maxSize, specSize);
                break;
            case MeasureSpec.EXACTLY:
                resultSize = specSize;
                break;
        }
        return resultSize;
    }

    /**
     * Delegates to whichever wheel model is active; nothing happens without a listener.
     */
    public void notifyWheelChanged(boolean selectionChanged) {
        if (listener == null) {
            return;
        }
        CyneNorModel model = activeWheel == 0 ? outerWheel : innerWheel;
        model.drawWheel(this, listener, selectionChanged);
    }

    /**
     * Returns degrees clockwise from the top of the center: up 0, right 90, down 180, left 270,
     * and just above left close to -90. The raw range is (-90, 270]; when normalizing, negatives
     * gain 360, giving [0, 360).
     */
    public float angleAt(float x, float y, boolean normalizePositiveOnly) {
        float dx = x - (float) centerX;
        float dy = y - (float) centerY;
        float radians = (float) (Math.atan2((double) dy, (double) dx) + 1.5707963267948966);
        // The cast truncates toward zero: 45.9 becomes 45 and -0.7 becomes 0.
        int degrees = (int) (radians * 180.0 / 3.141592653589793);
        if (normalizePositiveOnly && degrees < 0) {
            degrees += 360;
        }
        return degrees;
    }

    /**
     * |= calls every tick even after one returns true, which || would skip; the view redraws while
     * any animator reports more frames.
     */
    @Override
    public void computeScroll() {
        boolean invalidate = false;
        invalidate |= selectionAnimator.tick();
        invalidate |= pressAnimator.tick();
        invalidate |= angleAnimator.tick();
        invalidate |= stateAnimator.tick();
        if (invalidate) {
            postInvalidateOnAnimation();
        }
    }

    /**
     * When forceRefresh is set, the inner colors are recomputed from the outer wheel as well as a
     * redraw being posted.
     */
    public void setInteractive(boolean enabled, boolean forceRefresh) {
        interactive = enabled;
        if (forceRefresh) {
            postInvalidateOnAnimation();
            innerWheel.computeColors(outerWheel);
        }
    }

    public int getActiveWheel() {
        return activeWheel;
    }

    public int getInnerFunction() {
        return innerWheel.modeId;
    }

    public CyneNorState getInnerWheel() {
        return innerWheel;
    }

    public LiveChordModel getOuterWheel() {
        return outerWheel;
    }

    /**
     * Maps the selected screen slot back to the active model: selectedIndex 2 with rotationOffset
     * 3 reads slotOffsets[5].
     */
    public int getSelected() {
        int selected = (selectedIndex + rotationOffset) % 12;
        CyneNorModel wheel = activeWheel == 0 ? outerWheel : innerWheel;
        return wheel.slotOffsets[selected];
    }

    /**
     * Marks that the next onLayout must sync the layout direction again.
     */
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        layoutPending = true;
    }

    /**
     * Both dimensions resolve against getDiameter and the smaller one is used for both, so the
     * wheel is always square.
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int dim = getDiameter();
        int width = resolveMeasureSize(dim, widthMeasureSpec);
        int height = resolveMeasureSize(dim, heightMeasureSpec);
        int diameter = Math.min(width, height);
        setMeasuredDimension(diameter, diameter);
    }

    /**
     * If the inner wheel was active, the selection first falls back to outer slot 0 and the
     * listener is notified, because the inner wheel is about to change mode.
     */
    public void setInnerFunction(int modeId) {
        if (activeWheel == 1) {
            activeWheel = 0;
            pressedIndex = 0;
            previousIndex = 0;
            selectedIndex = 0;
            notifyWheelChanged(false);
        }
        innerWheel.setMode(modeId, outerWheel);
        innerWheel.computeAll(outerWheel);
        postInvalidateOnAnimation();
    }

    public void setOnChordWEventListener(ChordWEventListener eventListener) {
        listener = eventListener;
    }

    /**
     * Rotates so the slot holding noteOffset sits at the top. Finding it at index j sets the angle
     * to 12 - j, and refreshSelection then derives (12 - (12 - j)) % 12 = j as rotationOffset,
     * whose value is noteOffset. Nothing happens when no slot matches.
     */
    public void setTonalityIndex(int noteOffset) {
        boolean found = false;
        int j = 0;
        while (!found && j < 12) {
            if (outerWheel.slotOffsets[j] == noteOffset) {
                found = true;
                angleAnimator.current = 12 - j;
                angleAnimator.startValue = angleAnimator.current;
                angleAnimator.endValue = angleAnimator.current;
                refreshSelection();
                postInvalidateOnAnimation();
            }
            j++;
        }
    }

    /**
     * onWheelRotated receives the value now at the top from refreshSelection; the listener is also
     * handed to the models' drawWheel.
     */
    public interface ChordWEventListener {
        void onChordPicked(int chordIndex, int identity, int mode, LittleEndianBuffer tabNotes, boolean isOuterWheel);

        void onWheelRotated(int note);
    }
}
