/*
 * Draws and drives a circular twelve-slot pitch selector: a ring of note labels with a selector
 * shape, which the animator cross-fades into a second stage of nine degree labels. onLayout
 * derives the ring radii, builds the selector path pointing at the top slot and creates the center
 * text layouts, so it must run before onDraw. onDraw then rotates that path toward selectedIndex
 * or, as animator.value rises, toward selectedDegree. Touches on the label ring pick a slot for
 * whichever stage is active and report it through PitchWListener, and a release in the first stage
 * with showOctave set resets the animator. Slot i sits 30·i degrees clockwise from the top in the
 * tables, the arcs and the hit test alike.
 */
package com.mivatia.pocketcomposer.widget.pitchwheel;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Build;
import android.text.Layout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.mivatia.pcomposer.R;

import app.animation2.FloatAnimator;
import app.attrs.AttrIds;
import app.chord.ChordCache;
import app.chords.ChordNotes;
import app.notes.NoteNames;
import shadow.CircleShadowDrawable;
import app.stroke.PaintUtil;
import text.buffer.TextBuffer;
import com.mivatia.pocketcomposer.widget.RadialView;

public class PitchWView extends RadialView {
    private static final float PI2 = 2 * 3.1415927f;
    private static final double TO_RAD = 0.017453292519943295;
    private static final int numbers = 12;
    /**
     * Slot spacing, π/6 (30°), so twelve steps make a full turn.
     */
    private static final double step = 0.5235987755982988;
    private static final double HALF_PI = 1.5707963267948966;
    /**
     * Labels go at (centerX − cos·r, centerY − sin·r), so with theta starting at 90° slot 0 lands
     * at the top and slot 1 lands 30° clockwise from it on screen.
     */
    public static final float[] cosTable = new float[numbers];
    public static final float[] sinTable = new float[numbers];

    // cos/sin of the 12 wheel positions, starting at the top
    static {
        double theta = HALF_PI;
        for (int i = 0; i < numbers; ++i) {
            cosTable[i] = (float) Math.cos(theta);
            sinTable[i] = (float) Math.sin(theta);
            theta += step;
        }
    }

    /**
     * Static, so every instance shares it, and each constructor overwrites it with the
     * inversion_root string.
     */
    public static String inversionRootLabel;

    public Paint outlinePaint;
    public Paint highlightPaint, circlePaint, pathPaint, arcPaint;
    public Paint labelPaint;
    public TextPaint smallTextPaint, centerTextPaint;
    public CircleShadowDrawable backgroundDrawable;
    public Layout tonalityLayout, octaveLayout;
    public Path wheelPath;
    public TextBuffer tonalityText, octaveText;
    public int backgroundColor, centerColor, textColor, selectedTextColor;
    public int shadowColor, shadowBlur, shadowOffset;
    /**
     * Radius of the center disc, set in onLayout as innerRadius minus labelHeight.
     */
    public int centerRadius;
    public int selectorOffsetY, selectorEdgeRadius;

    /**
     * Its value selects the stage: at 0 touches set selectedIndex, otherwise they set
     * selectedDegree; values between 0 and 1 also cross-fade the two label sets.
     */
    public FloatAnimator animator;
    public PitchWListener listener;
    /**
     * An entry above −1 marks a slot with a chord function: 0 shows inversionRootLabel, other
     * values index NoteNames.names. All entries start at 0.
     */
    public int[] chordMapping;
    /**
     * selectedIndex is a slot 0–11; selectedDegree is 0–8 once set by touch, and onDraw draws
     * degree labels only while it is non-negative.
     */
    public int selectedIndex = 0, selectedDegree = 5;
    public boolean showOctave = true, showChord = false;

    public PitchWView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The color and dimension reads below index this array by position within
        // AttrIds.pitchWView, with 0 (transparent) as the default color; it is recycled once all
        // reads are done.
        TypedArray a = getContext().obtainStyledAttributes(attrs,
                AttrIds.pitchWView,
                R.attr.pitchWViewTonicStyle, 0);
        Resources res = getContext().getResources();
        // A host Context that implements PitchWListener is hooked up automatically; setListener
        // can replace it later.
        if (context instanceof PitchWListener) listener = (PitchWListener) context;

        labelHeight = res.getDimensionPixelSize(R.dimen.radial_wheel_label_height);
        textHeight = res.getDimensionPixelSize(R.dimen.radial_wheel_text_height);
        outerTextSize = res.getDimensionPixelSize(R.dimen.radial_wheel_outer_text_size);
        outlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setColor(a.getColor(4, 0));
        outlinePaint.setStrokeWidth(labelHeight);
        highlightPaint = new Paint(outlinePaint);
        highlightPaint.setColor(a.getColor(3, 0));
        circlePaint = PaintUtil.newStrokedPaint(highlightPaint, textHeight, Paint.ANTI_ALIAS_FLAG);
        pathPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        pathPaint.setColor(a.getColor(8, 0));
        arcPaint = new Paint(outlinePaint);
        arcPaint.setColor(a.getColor(7, 0));
        // The stroke is centered on middleRadius, so with textHeight 40 and labelHeight 20 it
        // covers 25 px on either side.
        arcPaint.setStrokeWidth(textHeight + (labelHeight >> 1));

        textColor = a.getColor(13, 0);
        selectedTextColor = a.getColor(14, 0);
        centerColor = a.getColor(2, 0);
        backgroundColor = a.getColor(6, 0);

        labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        labelPaint.setTextAlign(Paint.Align.CENTER);
        labelPaint.setFakeBoldText(true);
        labelPaint.setTextSize(outerTextSize);
        labelPaint.setColor(textColor);
        // Baseline shift that centers text vertically on a point: ascent −28 and descent 7 give
        // −(−21) >> 1 = 10.
        textOffset = -(int) (labelPaint.ascent() + labelPaint.descent()) >> 1;

        // Copies labelPaint, so it keeps centered alignment and fake bold; only color and size
        // change here.
        smallTextPaint = new TextPaint(labelPaint);
        smallTextPaint.setColor(a.getColor(5, 0));
        smallTextPaint.setTextSize(res.getDimensionPixelSize(R.dimen.radial_wheel_label_size));
        labelOffset = -(int) (smallTextPaint.ascent() + smallTextPaint.descent()) >> 1;

        centerTextPaint = new TextPaint(labelPaint);
        centerTextPaint.setColor(a.getColor(1, 0));
        centerTextPaint.setFakeBoldText(false);
        centerTextPaint.setTextSize(res.getDimensionPixelSize(R.dimen.radial_wheel_center_label_size));

        backgroundDrawable = new CircleShadowDrawable(
                a.getDimensionPixelSize(12, 0),
                a.getColor(10, 0),
                a.getColor(11, 0), 0.8f, false);
        backgroundDrawable.setColor(
                a.getColor(0, 0),
                res.getDimensionPixelSize(R.dimen.pitch_wheel_background_inset));
        shadowColor = a.getColor(9, 0);
        shadowBlur = res.getDimensionPixelSize(R.dimen.pitch_wheel_shadow_blur);
        shadowOffset = res.getDimensionPixelSize(R.dimen.pitch_wheel_shadow_Key_distance);
        selectorEdgeRadius = res.getDimensionPixelSize(R.dimen.pitch_wheel_selector_edge_radius);
        selectorOffsetY = res.getDimensionPixelSize(R.dimen.pitch_wheel_selector_offset_y);
        a.recycle();
        tonalityText = new TextBuffer("Tonality");
        octaveText = new TextBuffer(res.getText(R.string.pitch_wheel_octave_label));
        inversionRootLabel = res.getString(R.string.inversion_root);
        chordMapping = new int[numbers];
        animator = new FloatAnimator(320);
        wheelPath = new Path();
    }

    /**
     * Returns the spec size under EXACTLY, the smaller of size and spec under AT_MOST, and size
     * otherwise; for size 600 and AT_MOST 500 it returns 500.
     */
    public static int resolveMeasureSize(int size, int measureSpec) {
        int mode = MeasureSpec.getMode(measureSpec);
        int measure = MeasureSpec.getSize(measureSpec);
        switch (mode) {
            case MeasureSpec.EXACTLY:
                return measure;
            case MeasureSpec.AT_MOST:
                return Math.min(size, measure);
            case MeasureSpec.UNSPECIFIED:
            default:
                return size;
        }
    }

    /**
     * Scales a color's own alpha by a fade level 0–255, with rounding: color alpha 128 at
     * parentAlpha 127 gives 127/255·128 + 0.5 = 64.25, so 64. Callers use it after setColor
     * because setAlpha replaces the alpha that setColor set.
     */
    public int alphaFor(int color, int parentAlpha) {
        return (int) (parentAlpha / 255.0 * Color.alpha(color) + 0.5);
    }

    /**
     * The framework calls this while drawing; invalidating whenever tick() reports true keeps
     * frames coming until the animator stops.
     */
    @Override
    public void computeScroll() {
        if (animator.tick()) invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        backgroundDrawable.draw(canvas);
        // arcAlpha fades the degree labels in as q rises, and numbersAlpha fades the note labels
        // out; at q 0.5 both are 127.
        float q = animator.value;
        int arcAlpha = (int) (q * 255);
        int numbersAlpha = (int) ((1 - q) * 255);

        // Refreshes the inherited rectangles from the current center and radii on each frame,
        // since drawArc takes bounds rather than a radius.
        RectF oval = this.outerRect;
        oval.left = centerX - outerRadius;
        oval.top = centerY - outerRadius;
        oval.right = centerX + outerRadius;
        oval.bottom = centerY + outerRadius;
        oval = this.middleRect;
        oval.left = centerX - middleRadius;
        oval.top = centerY - middleRadius;
        oval.right = centerX + middleRadius;
        oval.bottom = centerY + middleRadius;
        // Android arc angles run clockwise from 3 o'clock, so 255° plus a 29.5° sweep centers
        // segment 0 on 270°, the top, and each later segment 30° further clockwise, leaving 0.5°
        // gaps.
        int degree = 255;
        for (int i = 0; i < numbers; i++) {
            canvas.drawArc(this.middleRect, degree + .25f, 29.5f, false, arcPaint);
            // Chord highlights appear only while the animator rests at 0; the selected slot keeps
            // the plain arc color.
            if (i != selectedIndex && showChord && chordMapping[i] > -1 && animator.value == 0f) canvas.drawArc(this.middleRect, degree + .25f, 29.5f, false, highlightPaint);
            if (showChord && chordMapping[i] > -1 && animator.value == 0f) canvas.drawArc(this.outerRect, degree + .25f, 29.5f, false, outlinePaint);
            degree += 30;
        }
        circlePaint.setColor(backgroundColor);
        canvas.drawCircle(centerX, centerY, innerRadius, circlePaint);
        final int pathAngle = 30 * selectedDegree, baseAngle = 30 * selectedIndex;
        float delta = pathAngle != 0 ? pathAngle - baseAngle : 360f - baseAngle;
        // (delta + 540) % 360 − 180 folds delta into −180…179 so the selector takes the shorter
        // way round. Slot 11 (330°) to degree 1 (30°) gives delta −300, folded to +60, so at q = 1
        // the path sits at 390°, that is 30°. While selectedDegree is non-negative delta is at
        // least −330, so the % never sees a negative operand.
        float x = ((delta + 540f) % 360f - 180f) * animator.value + baseAngle;
        // The path was built pointing at the top slot, so rotating the canvas by x around the
        // center aims it; the opposite rotate restores the canvas for the later drawing.
        canvas.rotate(x, centerX, centerY);
        canvas.drawPath(wheelPath, pathPaint);
        canvas.rotate(-x, centerX, centerY);
        circlePaint.setColor(centerColor);
        canvas.drawCircle(centerX, centerY, centerRadius, circlePaint);

        labelPaint.setColor(textColor);
        labelPaint.setAlpha(alphaFor(textColor, numbersAlpha));
        // Both tables map a slot to an index into ChordNotes.noteNames.
        int[] notes = showChord ? ChordCache.noteTable : ChordNotes.chordTable[ChordNotes.rowIndex];
        for (int i = 0; i < numbers; i++) {
            float x1 = centerX + -cosTable[i] * middleRadius;
            float y1 = centerY + -sinTable[i] * middleRadius + textOffset;
            // The selected slot is skipped here and drawn afterwards in selectedTextColor.
            if (i != selectedIndex)
                canvas.drawText(ChordNotes.noteNames[notes[i]], x1, y1, labelPaint);
        }
        x = centerX + -cosTable[selectedIndex] * middleRadius;
        float y2 = centerY + -sinTable[selectedIndex] * middleRadius + textOffset;
        labelPaint.setColor(selectedTextColor);
        labelPaint.setAlpha(alphaFor(selectedTextColor, numbersAlpha));
        canvas.drawText(ChordNotes.noteNames[notes[selectedIndex]], x, y2, labelPaint);
        if (arcAlpha >= 1 && selectedDegree >= 0) {
            labelPaint.setColor(textColor);
            labelPaint.setAlpha(alphaFor(textColor, arcAlpha));
            // Only slots 0–8 carry degree labels, matching the touch handler, which ignores slots
            // 9–11 in this stage.
            for (int i = 0; i < 9; i++) {
                if (i != selectedDegree) {
                    x = centerX + -cosTable[i] * middleRadius;
                    y2 = centerY + -sinTable[i] * middleRadius + textOffset;
                    canvas.drawText(NoteNames.names[i], x, y2, labelPaint);
                }
            }
            x = centerX + -cosTable[selectedDegree] * middleRadius;
            y2 = centerY + -sinTable[selectedDegree] * middleRadius + textOffset;
            labelPaint.setColor(selectedTextColor);
            labelPaint.setAlpha(alphaFor(selectedTextColor, arcAlpha));
            canvas.drawText(NoteNames.names[selectedDegree], x, y2, labelPaint);
        }
        //draw tonality
        if (numbersAlpha > 0) {
            // Vertically centers the layout on centerY; the int casts make the second translate
            // undo the first exactly.
            x = centerY - (tonalityLayout.getHeight() >> 1);
            canvas.translate(centerX, (int) x);
            tonalityLayout.draw(canvas);
            canvas.translate(-centerX, (int) -x);
        }
        //octave toggle
        if (showOctave && arcAlpha > 0) {
            // octaveLayout exists only if showOctave was true during a layout pass.
            final float y = centerY - (octaveLayout.getHeight() >> 1);
            canvas.translate(centerX, (int) y);
            octaveLayout.draw(canvas);
            canvas.translate(-centerX, (int) -y);
        }
        //draw chord function names
        if (showChord && animator.value == 0f) {
            // offset is set only at slots 0, 4 and 9 and carries over in between: slots 0–3 and
            // 9–11 use the point above the outer ring, and slots 4–8 use the point below it.
            float offset = 0f;
            final int[] data = chordMapping;
            for (int i = 0; i < numbers; i++) {
                switch (i) {
                    case 0:    case 9: offset = centerY - outerRadius + labelOffset; break;
                    case 4:                offset = centerY + outerRadius + labelOffset; break;
                }
                if (showChord && data[i] > -1)
                    canvas.drawText(data[i] == 0 ? inversionRootLabel : NoteNames.names[data[i]], centerX, offset, smallTextPaint);
                // The net rotation before slot i is 30·i for 0–3, 30·i − 180 for 4–8 and 30·i −
                // 360 for 9–11. Anchoring slots 4–8 at the bottom still puts each at its own
                // angle, and no label turns more than 90° off upright. The twelve steps sum to 0,
                // leaving the canvas unrotated.
                canvas.rotate(i != 3 && i != 8 ? 30 : -150, centerX, centerY);
            }
        }
    }

    public int lastAction = -1;
    public boolean dragging = false;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Other actions fall through and are still consumed by returning true.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                final float mx = event.getX();
                final float my = event.getY();
                final int action = event.getActionMasked();
                // release that ends a drag
                final boolean wasPress = action == MotionEvent.ACTION_UP &&
                        lastAction == MotionEvent.ACTION_MOVE && dragging;
                final double dx = mx - centerX, dy = my - centerY;
                final double distance = Math.sqrt(dy * dy + dx * dx);
                final int half = textHeight >> 1;
                int index;
                // Only touches within half a textHeight of middleRadius, the label ring, count;
                // anything else gets index −1.
                if (distance < middleRadius - half || distance > middleRadius + half) {
                    index = -1;
                } else {
                    // atan2 on screen coordinates measures clockwise from 3 o'clock in (−180°,
                    // 180°]. Adding 90° makes the top 0°, and the +0.5 rounds on truncation. A
                    // touch straight left of center gives 180 + 90 = 270°, slot 9.
                    index = (int) (Math.toDegrees(Math.atan2(dy, dx) + (Math.PI / 2.0)) + 0.5);
                    if (index < 0) index += 360;
                }
                // A release that ends a drag is handled below even off the ring, so dragging gets
                // cleared; every other off-ring event, moves included, calls onOutsideTap.
                if (index == -1 && !wasPress) {
                    if (listener != null) listener.onOutsideTap();
                } else {
                    // Rounds to the nearest 30° slot and wraps 12 to 0: 350° gives round(11.67) =
                    // 12, so slot 0, and 44° gives slot 1. For a drag-ending release off the ring,
                    // index −1 yields 0, but the release branch does not read it.
                    final int newTouchedItem = Math.round(index / 30f) * 30 / 30 % numbers;
                    switch (action) {
                        case MotionEvent.ACTION_DOWN:
                        case MotionEvent.ACTION_MOVE:
                            // Note stage: DOWN or MOVE on the ring starts dragging and reports
                            // type 0 only when the slot changes.
                            if (animator.value == 0f) {
                                dragging = true;
                                final boolean changed = newTouchedItem != selectedIndex;
                                if (changed) {
                                    selectedIndex = newTouchedItem;
                                    invalidate();
                                    if (listener != null) listener.onSelect(0, selectedIndex, showOctave);
                                }
                            } else {
                                // Degree stage: only slots 0–8 are accepted, reported as type 1
                                // with octave false.
                                if (newTouchedItem < 9) {
                                    dragging = true;
                                    final boolean changed = newTouchedItem != selectedDegree;
                                    if (changed) {
                                        selectedDegree = newTouchedItem;
                                        invalidate();
                                        if (listener != null) listener.onSelect(1, selectedDegree, false);
                                    }
                                }
                            }
                            break;
                        case MotionEvent.ACTION_UP:
                            dragging = false;
                            invalidate();
                            // In the note stage with showOctave set, a release resets the animator
                            // instead of reporting onRelease; in every other case onRelease fires.
                            if (animator.value == 0f && showOctave) animator.reset();
                            else if (listener != null) listener.onRelease();
                            break;
                    }
                }
                // Remembered so that the next UP can tell whether it followed a MOVE.
                if (lastAction != action) lastAction = action;
        }
        return true;
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        width = right - left;
        height = bottom - top;
        final int hw = width >> 1;
        final int hh = height >> 1;
        centerX = hw;
        centerY = hh;
        final int min = Math.min(hw, hh);
        // Radii nest inward from half the shorter side: with min 300, labelHeight 20, textHeight
        // 40 and a background radius of 10, outer is 280, middle 250, inner 220 and center 200.
        outerRadius = (int) (min - labelHeight * .5f) - backgroundDrawable.radius;
        // Hardware-accelerated canvases draw shadow layers on shapes, not only on text, from API
        // 28 onward.
        if (Build.VERSION.SDK_INT > 27) pathPaint.setShadowLayer(shadowBlur, 0f, shadowOffset, shadowColor);
        backgroundDrawable.setBounds(0, 0, width, height);
        backgroundDrawable.scale = 0f;
        middleRadius = (int) (outerRadius - labelHeight * .5f - textHeight * .5f);
        innerRadius = (int) (middleRadius - textHeight * .5f - labelHeight * .5f);
        centerRadius = innerRadius - labelHeight;
        // Rebuilt on each layout as a 30° wedge from 255° to 285° between radius outerX and min,
        // with rounded corners, pointing at the top slot; onDraw rotates it into place.
        wheelPath.rewind();
        // innerX scales selectorEdgeRadius down to radius outerX, so the inner corners keep the
        // proportion of the outer ones.
        final int outerX = innerRadius - selectorOffsetY, innerX = (int) (outerX / (float) min * selectorEdgeRadius);
        float x = min - selectorEdgeRadius, offsetX = outerX + innerX;
        double start = 255 * TO_RAD;
        final double cos = Math.cos(start), sin = Math.sin(start);
        start = 285 * TO_RAD; final double cos1 = Math.cos(start), sin1 = Math.sin(start);
        start = 4.71238898038469; final double cos2 = Math.cos(start), sin2 = Math.sin(start);
        // Moves clockwise from 255° by the whole degrees whose arc at radius min equals
        // selectorEdgeRadius: min 300 and edge radius 20 give 360/94.2 ≈ 3.8, truncated to 3, so
        // the curve starts at 258°.
        start = (255 + (int) (360f / ((PI2 * min) / selectorEdgeRadius))) * TO_RAD;
        float a = (float) (centerX + Math.cos(start) * min);
        float b = (float) (centerY + Math.sin(start) * min);
        wheelPath.moveTo(a, b);
        float c = (float) (centerX + cos2 * min);
        float d = (float) (centerY + sin2 * min);
        // The end point mirrors the start across the vertical through the top point (c, d), and
        // the control's y is reflected above d, so the curve's midpoint, (P0 + 2C + P2)/4, falls
        // exactly on (c, d).
        wheelPath.quadTo(c, d - b + d, c - a + c, b);
        // Rounded outer corner: the control sits at the 285° edge on radius min, and the curve
        // ends selectorEdgeRadius further in.
        wheelPath.quadTo((float) (centerX + cos1 * min), (float) (centerY + sin1 * min),
                (float) (centerX + cos1 * x), (float) (centerY + sin1 * x));
        wheelPath.lineTo((float) (centerX + cos1 * offsetX), (float) (centerY + sin1 * offsetX));
        float f = (float) (centerY + sin1 * outerX);
        // The same corner inset as at the start, measured at radius outerX with innerX.
        start = (285 - (int) (360f / ((PI2 * outerX) / innerX))) * TO_RAD;
        float e = (float) (centerX + Math.cos(start) * outerX);
        wheelPath.quadTo((float) (centerX + cos1 * outerX), f, e,
                (float) (centerY + Math.sin(start) * outerX));
        f = (float) (centerY + sin2 * outerX);
        float g = (float) (centerY + sin * outerX);
        start = (255 + (int) (360f / ((PI2 * outerX) / innerX))) * TO_RAD;
        e = (float) (centerX + Math.cos(start) * outerX);
        // The control sits above the 270° point on radius outerX by its height difference to the
        // 255° point, bowing the inner edge across to the mirrored corner at 255° plus the inset.
        wheelPath.quadTo((float) (centerX + cos2 * outerX), f - g + f, e,
                (float) (centerY + Math.sin(start) * outerX));
        wheelPath.quadTo((float) (centerX + cos * outerX), g,
                (float) (centerX + cos * offsetX), (float) (centerY + sin * offsetX));
        wheelPath.lineTo((float) (centerX + cos * x), (float) (centerY + sin * x));
        // Closes back at the start point, rounding the last outer corner.
        wheelPath.quadTo((float) (centerX + cos * min), (float) (centerY + sin * min), a, b);
        // shrink the outer labels so the widest note name fits the ring
        float labelSize = outerTextSize;
        labelPaint.setTextSize(labelSize);
        final float l = labelPaint.measureText(ChordNotes.noteLabels[ChordNotes.languageIndex]);
        // Example: a width of 50 at size 30 with textHeight 40 gives 40/50·30 = 24.
        if (l > textHeight) {
            labelSize = textHeight / l * labelSize;
        }
        labelPaint.setTextSize(labelSize);

        final int value = innerRadius * 2;
        // Both layouts are created once at width 2·innerRadius and are not rebuilt when later
        // layouts change the radii.
        if (tonalityLayout == null) tonalityLayout = NoteNames.createLayout(tonalityText, value, centerTextPaint, Layout.Alignment.ALIGN_NORMAL, 0f, 1f, false);
        if (showOctave && octaveLayout == null) {
            octaveLayout = NoteNames.createLayout(octaveText, value, centerTextPaint, Layout.Alignment.ALIGN_NORMAL, 0f, 1f, false);
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measures a square of the smaller resolved size: diameter 600 with width AT_MOST 500 and
        // height EXACTLY 800 gives 500×500.
        int d = getDiameter();
        d = Math.min(resolveMeasureSize(d, widthMeasureSpec), resolveMeasureSize(d, heightMeasureSpec));
        setMeasuredDimension(d, d);
    }

    public void setListener(PitchWListener listener) {
        this.listener = listener;
    }

    public interface PitchWListener {
        /**
         * Type 0 carries a slot in position and showOctave in octave; type 1 carries a degree with
         * octave false.
         */
        void onSelect(int type, int position, boolean octave);

        void onRelease();

        void onOutsideTap();
    }
}
