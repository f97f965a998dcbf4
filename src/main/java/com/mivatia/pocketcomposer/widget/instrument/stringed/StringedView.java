/*
 * Draws a scrollable, pinch-zoomable fretboard for a stringed instrument and turns touches on it
 * into note edits. onMeasure sets string spacing and nut width from the height tier. onLayout then
 * derives the zoom limits and runs clamp and updateStringMetrics, and updateViewport animates
 * scroll and fret spacing toward a frame around the current chart, which computeScroll applies
 * frame by frame. draw picks one of four layouts from handConfiguration and bassLocation and
 * paints dots from per-string fret bitmasks in stringedState: fingerMask for the chord, noteMask
 * for the scale. onTouchEvent marks pressed positions in selectMask, toggles them on release
 * through toggleNoteAt, and handles scroll, fling and zoom, while setChordState and refreshNotes
 * rebuild the masks from chart, key and scale data.
 */
package com.mivatia.pocketcomposer.widget.instrument.stringed;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewParent;

import info.ChordInfo;

import tables.BitTables;


import com.mivatia.pcomposer.R;
import com.mivatia.pocketcomposer.AppConfig;
import com.mivatia.pocketcomposer.audio.AudioEngine;



import app.attrs.AttrIds;

import app.chords.ChordNotes;

import app.chart.ChartT;
import app.chart.ChartTCodec;
import app.chart.ChartTStringedView;
import app.chart.ChordVoicer;

import app.chord.ChordCache;

import ui.view.ChordParams;

import data.scale.ScaleState;
import data.scale.ScaleTables;

import app.harmony.PaintFactory;

import app.animation2.FloatAnimator;
import app.animation2.LinearInterpolator2;
import app.animation2.OscillatingInterpolator;
import app.animation2.ColorAnimator;

import app.notes.NoteNames;

import app.stroke.PaintUtil;

import keyboard.KeyboardInterface;

public class StringedView extends KeyboardInterface {
    /**
     * rangeMode picks the framing branch in updateViewport (0 to 4). handConfiguration 0 counts
     * frets rightward from a nut on the left, and any other value counts them leftward from a nut
     * on the right. bassLocation 1 puts the fret-label strip above the strings; any other value
     * puts it below and reverses the string order. The setters only store these values, so the
     * geometry follows at the next layout or updateViewport.
     */
    public int rangeMode = 1, handConfiguration = 0, bassLocation = 1;
    /**
     * Geometry in pixels, in scrolled content coordinates. contentWidth is fretCount * fretSpacing
     * + nutOffset, and clamp keeps it at least viewWidth. fretOriginX is the nut edge that frets
     * are counted from, and minFretSpacing and maxFretSpacing bound pinch zoom. halfStringSpacing
     * is stringSpacing / 2, and middleStringIndex is the first string drawn dashed.
     * fretHalfSpacing must be refreshed whenever fretSpacing changes, as clamp and computeScroll
     * do.
     */
    public float contentWidth, firstStringY, maxFretSpacing, fretOriginX, dotOffset, halfStringSpacing, stringSpacing, middleStringIndex,
            dotRadius, fretSpacing, nutOffset, minFretSpacing, fretHalfSpacing;
    /**
     * lowStringPaint also strokes the inlay dots. nutPaint fills the nut and, up to O_MR1, also
     * the pinned nut strip drawn while scrolled.
     */
    public final Paint fretNumberPaint, nutPaint, offStringPaint, markerPaint, lowStringPaint;
    /**
     * fretPaint strokes fret lines and is the template that offStringPaint and highStringPaint are
     * copied from; lowStringDashPaint draws the strings from middleStringIndex on.
     */
    public Paint fretPaint, lowStringDashPaint;
    /**
     * Model read by both drawing and touch code: fretCount, the per-string masks fingerMask,
     * noteMask and selectMask, the chart being framed, packedKey and scaleState.
     */
    public WheelModel stringedState;
    /**
     * fretNumberOffset is the gap between the label text and the board. muteMarkerRadius is the
     * half size of the cross on unplayed strings, set by updateStringMetrics. fretNumberY is the
     * label baseline set in onLayout, and fretDotRadius is picked from fretCircleRadii by
     * heightIndex.
     */
    public int fretNumberOffset, muteMarkerRadius, offStringStrokeWidth, fretNumberY, fretDotRadius;
    public Paint highStringPaint, fretboardPaint;
    /**
     * Label text height, -ascent + descent of fretNumberPaint, computed once in the constructor;
     * the label strip is this plus fretNumberOffset.
     */
    public final int fretNumberHeight;
    /**
     * Created only when SDK_INT is above O_MR1, where onLayout gives it a shadow layer; draw uses
     * nutPaint on older versions, where this stays null.
     */
    public Paint nutShadowPaint;
    public int fretStroke, shadowColor;
    public final int droneColor;
    /**
     * dronePath and dronePaint are built by setBanjoDrone or lazily in draw, and the path is
     * rewound and rebuilt each frame instead of being reallocated.
     */
    public Path dronePath;
    public Paint dronePaint;
    /**
     * Peak pixel displacement of the touched string; draw multiplies it by springScroller.value.
     */
    public final int waveAmplitude;
    /**
     * Indexed by heightIndex in the same order as gridSizes, smallest to largest.
     */
    public final int[] fretCircleRadii = new int[5];
    /**
     * Corner radius of the rounded squares drawn instead of circles for tonic pitch classes.
     */
    public int tonicCornerRadius;
    /**
     * Scratch rectangle reused for every rounded-square dot, so draw allocates nothing per note.
     */
    public final RectF dotRect = new RectF();
    /**
     * Last hit-test result, written by hitTestString on finger down and up. draw displaces the
     * string at touchHit.stringIndex, and -1 matches no string, so none moves.
     */
    public final ChordParams touchHit = new ChordParams(4);
    /**
     * Drives the string wave: reset after a successful toggle, ticked in computeScroll, and read
     * through value in draw.
     */
    public final FloatAnimator springScroller;
    /** Scroll (current) and fret spacing (currentFraction) while zooming to a chord. */
    public final ColorAnimator animator = new ColorAnimator(new LinearInterpolator2(), 300);

    /**
     * Reads the style attributes by position in AttrIds.stringedView, loads the five height-tier
     * sizes from dimensions and builds every paint. Layout values such as fretSpacing,
     * stringSpacing and nutOffset stay zero until onMeasure and onLayout run.
     */
    public StringedView(Context context, AttributeSet attrs) {
        super(context, attrs, 0, 0);

        Resources res = context.getResources();
        // The TypedArray is read by index throughout and recycled only after the last read, so any
        // new attribute read must come before ta.recycle().
        TypedArray ta = getContext().obtainStyledAttributes(attrs, AttrIds.stringedView, R.attr.stringedViewStyle, 0);

        this.shadowColor = ta.getColor(11, 0);

        this.stringedState = new WheelModel();

        // fretCount is read after the WheelModel exists, so the model's own value is the default
        // when attribute 9 is absent.
        this.stringedState.fretCount = ta.getInt(9, stringedState.fretCount);
        // gridSizes holds the string spacing for each height tier, smallest first; onMeasure and
        // updateStringMetrics index it by heightIndex.
        this.gridSizes[0] = res.getDimensionPixelSize(R.dimen.stringed_grid_smallest);
        this.gridSizes[1] = res.getDimensionPixelSize(R.dimen.stringed_grid_small);
        this.gridSizes[2] = res.getDimensionPixelSize(R.dimen.stringed_grid_default);
        this.gridSizes[3] = res.getDimensionPixelSize(R.dimen.stringed_grid_large);
        this.gridSizes[4] = res.getDimensionPixelSize(R.dimen.stringed_grid_largest);
        // Inlay dot radius per tier, in the same order, picked in onLayout.
        this.fretCircleRadii[0] = res.getDimensionPixelSize(R.dimen.stringed_fret_circle_radius_smallest);
        this.fretCircleRadii[1] = res.getDimensionPixelSize(R.dimen.stringed_fret_circle_radius_small);
        this.fretCircleRadii[2] = res.getDimensionPixelSize(R.dimen.stringed_fret_circle_radius_default);
        this.fretCircleRadii[3] = res.getDimensionPixelSize(R.dimen.stringed_fret_circle_radius_large);
        this.fretCircleRadii[4] = res.getDimensionPixelSize(R.dimen.stringed_fret_circle_radius_largest);

        this.fretStroke = res.getDimensionPixelSize(R.dimen.stringed_fret_stroke);

        this.tonicCornerRadius = res.getDimensionPixelSize(R.dimen.stringed_tonic_corner_radius);

        // The round caps and joins set here carry over to every paint copied from fretPaint.
        fretPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fretPaint.setStyle(Paint.Style.STROKE);
        fretPaint.setStrokeCap(Paint.Cap.ROUND);
        fretPaint.setStrokeJoin(Paint.Join.ROUND);
        fretPaint.setColor(ta.getColor(6, 0));
        fretPaint.setStrokeWidth(fretStroke);

        // Copy of fretPaint with its own colour and width, used for the crosses on unplayed
        // strings. offStringStrokeWidth is kept because updateStringMetrics subtracts it from
        // dotRadius.
        offStringPaint = new Paint(fretPaint);
        offStringPaint.setColor(ta.getColor(12, 0));
        this.offStringStrokeWidth = res.getDimensionPixelSize(R.dimen.stringed_off_string_stroke_width);
        offStringPaint.setStrokeWidth(offStringStrokeWidth);

        // Solid paint for strings below middleStringIndex.
        this.highStringPaint = new Paint(fretPaint);
        this.highStringPaint.setColor(ta.getColor(7, 0));
        highStringPaint.setStrokeWidth(res.getDimensionPixelSize(R.dimen.stringed_high_string_stroke));

        final int lowStringDashWidth = res.getDimensionPixelSize(R.dimen.stringed_low_string_dash_width);
        final int lowStringDashGap = res.getDimensionPixelSize(R.dimen.stringed_low_string_dash_gap);

        // Phase 0, so each dashed string's pattern starts at the start of its line.
        DashPathEffect lowStringDashEffect = new DashPathEffect(new float[] {
                lowStringDashWidth, lowStringDashGap
        }, 0F);

        this.lowStringDashPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.lowStringDashPaint.setStyle(Paint.Style.STROKE);
        this.lowStringDashPaint.setColor(ta.getColor(8, 0));
        this.lowStringDashPaint.setPathEffect(lowStringDashEffect);

        // lowStringPaint is derived from the dashed paint through PaintUtil, and nutPaint is then
        // derived from it with attribute 4, so these steps depend on their order.
        lowStringPaint = PaintUtil.newStrokedPaint(lowStringDashPaint, res.getDimensionPixelSize(R.dimen.stringed_low_string_stroke), 1);
        nutPaint = PaintFactory.createPaint(ta, 4, 0, lowStringPaint, 1);

        this.nutPaint.setColor(ta.getColor(10, 0));

        // Copied after nutPaint's colour is set, so the shadow strip starts with the nut colour.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1) {
            nutShadowPaint = new Paint(nutPaint);
        }

        // Marker and pattern lines; onLayout later picks round or butt caps for it by height tier.
        markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        markerPaint.setStyle(Paint.Style.STROKE);

        this.markerPaint.setColor(ta.getColor(3, 0));

        // Fills the board background; it starts from markerPaint and then takes attribute 0 as its
        // colour.
        this.fretboardPaint = PaintUtil.newStrokedPaint(markerPaint, res.getDimensionPixelSize(R.dimen.stringed_capo_stroke_width), 1);
        this.fretboardPaint.setColor(ta.getColor(0, 0));

        this.droneColor = ta.getColor(1, 0);
        this.fretNumberOffset = res.getDimensionPixelSize(R.dimen.stringed_fret_number_offset);

        fretNumberPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fretNumberPaint.setColor(ta.getColor(5, 0));
        fretNumberPaint.setTextSize(res.getDimensionPixelSize(R.dimen.stringed_fret_number_size));
        fretNumberPaint.setTextAlign(Paint.Align.CENTER);
        fretNumberPaint.setFakeBoldText(false);
        fretNumberHeight = (int) (-fretNumberPaint.ascent() + fretNumberPaint.descent());

        ta.recycle();

        // With animations off the wave lasts 1 ms, so a single tick finishes it instead of
        // oscillating.
        this.springScroller = AppConfig.getInstance().animationsEnabled ?
                new FloatAnimator(new OscillatingInterpolator(), 600) :
                new FloatAnimator(new OscillatingInterpolator(), 1);

        this.waveAmplitude = res.getDimensionPixelSize(R.dimen.stringed_wave_amplitude);
    }

    /**
     * Paints everything in a fixed order for each layout: board, fret lines with labels and inlay
     * dots, nut, strings, marker line, pattern segments, drone band, fretted dots, nut strip, then
     * the open-string column. Later layers cover earlier ones, so reordering changes what hides
     * what. Right-handed layouts are inlined here and mirrored ones go to drawNormalFretboard and
     * drawMirroredFretboard. All x values are content coordinates, because scrollByDistanceX and
     * computeScroll apply scrollOffset with scrollTo.
     */
    @SuppressLint({"MissingSuperCall", "WrongCall"})
    @Override
    public void draw(Canvas canvas) {
        if (this.handConfiguration == 0) { // right-handed, nut on the left
            // visibleStart is the scroll distance past the nut, floored at 0 so frets are counted
            // from the nut while it is on screen.
            final int sx = this.scrollOffset;
            float visibleStart = sx - this.nutOffset;

            if (visibleStart < 0.0F)
                visibleStart = 0.0F;

            final int vw = this.viewWidth;
            final float spacing = this.fretSpacing;

            // First and last fret to draw. With fretSpacing 100, nutOffset 50, scrollOffset 430
            // and viewWidth 1000, visibleStart is 380, so the start is 3 + 1 = 4 and the end is
            // (1380 / 100) + 2 = 15, one spare fret past each partly visible edge.
            final int startFretBitOffset = (int) (visibleStart / spacing) + 1;
            final int endFretBitOffset = (int) ((vw + visibleStart) / spacing) + 2;

            if (this.bassLocation == 1) { // fret numbers above the strings
                // r22 is the height of the label strip, so the board runs from r22 down to the
                // view bottom.
                final int r22 = this.fretNumberHeight + this.fretNumberOffset;
                final int vh = this.viewHeight;
                final float top = r22;
                float bottom = vh;
                final float ex = vw + sx;
                // The shift binds after the subtraction, so q = r22 + (vh - r22) / 2, the board's
                // vertical centre: vh 300 and r22 40 give 170. Single inlay dots sit there.
                final int q = r22 + (vh - r22 >> 1);

                // sx to ex is exactly the visible window in content coordinates.
                canvas.drawRect(sx, top, ex, bottom, this.fretboardPaint);

                // Fret n's line is at fretOriginX + n * fretSpacing, and its label and dots sit
                // half a spacing to its left, in the middle of its cell.
                final float dotX = startFretBitOffset * this.fretSpacing + this.fretOriginX;
                final float dotX2 = dotX - this.fretHalfSpacing;

                float fretX = dotX;
                float fretNumberX = dotX2;

                for (int fretBitOffset = startFretBitOffset; fretBitOffset <= endFretBitOffset; fretBitOffset++) {
                    canvas.drawLine(fretX, top, fretX, bottom, this.fretPaint);

                    // Labels come from NoteNames.names indexed by fret number, so that array needs
                    // an entry for every fret up to endFretBitOffset.
                    canvas.drawText(NoteNames.names[fretBitOffset], fretNumberX, this.fretNumberY, this.fretNumberPaint);

                    final int fretAligned = 1 << fretBitOffset;

                    // frets carrying inlay dots
                    if ((fretAligned & 0xa92a92a8) > 0) {
                        final float dotY;

                        // double dots on frets 12 and 24
                        if ((fretAligned & 0x1001000) > 0) {
                            // The pair straddles the strings, dotOffset in from the board's top
                            // and bottom edges.
                            canvas.drawCircle(fretNumberX, this.dotOffset + top, this.fretDotRadius, this.lowStringPaint);
                            dotY = bottom - this.dotOffset;
                        } else
                            dotY = q;

                        canvas.drawCircle(fretNumberX, dotY, this.fretDotRadius, this.lowStringPaint);
                    }

                    fretX += this.fretSpacing;
                    fretNumberX += this.fretSpacing;
                }

                // The solid nut is drawn only while unscrolled; once scrolled, the strip drawn
                // after the dots takes its place at the left edge.
                if (this.scrollOffset == 0)
                    canvas.drawRect(0.0F, top, this.nutOffset, bottom, this.nutPaint);

                // String 0 is the top line here, its centre half a spacing below the label strip
                // as onLayout sets firstStringY.
                float stringY = this.firstStringY;

                for (int stringNumber = 0; stringNumber < BitTables.stringCount; stringNumber++) {
                    final float lineY;
                    final float lineStartX;
                    final Paint stringPaint;

                    // On the touched string the part from the left edge to the touched cell stays
                    // straight, and the rest is drawn shifted by springScroller.value *
                    // waveAmplitude.
                    if (this.touchHit.stringIndex == stringNumber) {
                        // the touched string vibrates from the touched fret on
                        lineY = this.springScroller.value * this.waveAmplitude + stringY;

                        final int tfr = this.touchHit.fretIndex;

                        // Fret 0 starts the wave mid-nut. Fret 3 with spacing 100 and fretOriginX
                        // 50 starts it at 300 + 50 - 50 = 300, the centre of fret 3's cell.
                        if (tfr == 0)
                            lineStartX = this.nutOffset * 0.5F;
                        else
                            lineStartX = tfr * this.fretSpacing + this.fretOriginX - this.fretHalfSpacing;

                        // Strings at or past middleStringIndex are dashed: with 6 strings
                        // middleStringIndex is 3, so strings 3 to 5 are.
                        stringPaint = stringNumber >= this.middleStringIndex ? this.lowStringDashPaint : this.highStringPaint;

                        // Straight segment at rest, from the left edge to where the wave begins.
                        canvas.drawLine(sx, stringY, lineStartX, stringY, stringPaint);
                    } else {
                        lineStartX = sx;
                        stringPaint = stringNumber >= this.middleStringIndex ? this.lowStringDashPaint : this.highStringPaint;
                        lineY = stringY;
                    }

                    // Untouched strings span the whole visible width at rest; for the touched
                    // string this draws only the shifted part.
                    canvas.drawLine(lineStartX, lineY, ex, lineY, stringPaint);

                    stringY += this.stringSpacing;
                }

                // markerFret, patternFret, patternBits and droneString are shared static values in
                // BitTables, read afresh each frame.
                final int markerFret = BitTables.markerFret;

                if (markerFret >= startFretBitOffset && markerFret <= endFretBitOffset) {
                    // Centre of markerFret's cell, truncated to whole pixels.
                    final float markerX = (int) (this.fretSpacing * (markerFret - startFretBitOffset) + dotX2);

                    canvas.drawLine(markerX, top, markerX, bottom, this.markerPaint);
                }

                final int patternFret = BitTables.patternFret;

                if (patternFret >= startFretBitOffset && patternFret <= endFretBitOffset) {
                    final int patternX = (int) (this.fretSpacing * (patternFret - startFretBitOffset) + dotX2);

                    long chordToneBits;

                    // pairs of 4-bit string numbers mark the ends of each segment
                    for (long p3c = BitTables.patternBits; p3c > 0L; p3c = chordToneBits >> 4) {
                        final float spacingY = this.stringSpacing;

                        // chordToneBits is what remains after the low nibble; its own low nibble
                        // is the other end of this segment, and the loop then drops it as well,
                        // using 8 bits per segment.
                        chordToneBits = p3c >> 4;

                        // Ends are band edges: string n maps to n * stringSpacing + r22, half a
                        // spacing above that string's line. Bits 0x31 give one segment from string
                        // 1 to string 3, after which p3c becomes 0 and the loop stops; a negative
                        // value draws nothing.
                        canvas.drawLine(patternX, (int) ((int) (p3c & 0xfL) * spacingY) + r22, patternX,
                                (int) ((int) (chordToneBits & 0xfL) * spacingY) + r22, this.markerPaint);
                    }
                }

                // BitTables.droneString serves as a fret number here. Since startFretBitOffset is
                // at least 1, the -1 that setBanjoDrone stores to remove the drone never draws the
                // band.
                if (BitTables.droneString >= startFretBitOffset) {
                    final Path droneCurve = this.dronePath;

                    // Made on first use if setBanjoDrone has not made them; otherwise the previous
                    // outline is rewound and rebuilt.
                    if (droneCurve == null) {
                        this.dronePath = new Path();
                        this.dronePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                        this.dronePaint.setColor(this.droneColor);
                    } else
                        droneCurve.rewind();

                    // notchWidth is a quarter of the truncated half spacing: fretHalfSpacing 50
                    // gives 12.
                    final int notchWidth = (int) this.fretHalfSpacing >> 2;
                    final float startX = sx;
                    // bx2 runs from the left edge to notchWidth short of the drone fret's line.
                    // The outline goes right along the board bottom, two quadratic curves each
                    // rise halfStringSpacing while moving left by notchWidth and then
                    // fretHalfSpacing, and a straight line returns left one full stringSpacing
                    // above the bottom before close drops back to the start. The result is a band
                    // one string tall with a rounded end at the drone fret.
                    final float bx2 = this.fretSpacing * BitTables.droneString + this.fretOriginX - notchWidth - startX;

                    this.dronePath.moveTo(startX, bottom);
                    this.dronePath.rLineTo(bx2, 0.0F);
                    this.dronePath.rQuadTo(-(notchWidth >> 2), 0.0F, -notchWidth, -this.halfStringSpacing);
                    this.dronePath.rQuadTo(-notchWidth, -this.halfStringSpacing, -this.fretHalfSpacing, -this.halfStringSpacing);
                    this.dronePath.rLineTo(-(bx2 - this.fretHalfSpacing), 0.0F);
                    this.dronePath.close();

                    canvas.drawPath(this.dronePath, this.dronePaint);
                }

                float noteY = this.firstStringY;

                // Fretted chord tones compare against the current chord's tonalityIndex and
                // scale-only notes against ScaleTables.state.step; a match draws a rounded square
                // instead of a circle.
                final byte tonicPitchClass = ChordCache.current.tonalityIndex;
                final int keyTonicPitchClass = ScaleTables.state.step;

                // After the shift below, fretSpan bits cover frets startFretBitOffset up to
                // endFretBitOffset - 1; a string with no set bit there skips its whole fret loop.
                final int fretSpan = endFretBitOffset - startFretBitOffset;
                final boolean noButtonSelected;

                // True when a highlight is shown with displayMode 1 or 5, or when none is shown
                // and displayMode is not 0. Only then do scale-only dots get altLabelFor text.
                if ((this.hasHighlight && this.displayMode == 1)
                        || ((!this.hasHighlight && this.displayMode != 0) || (this.hasHighlight && this.displayMode == 5)))
                    noButtonSelected = true;
                else
                    noButtonSelected = false;

                if (this.showNotes) {
                    for (int stringIndex = 0; stringIndex < BitTables.stringCount; stringIndex++) {
                        // Shifting by startFretBitOffset puts the first visible fret in bit 0. The
                        // loop reads bit 0 and shifts right once per fret, which keeps the masks
                        // in step with tabx.
                        int tabFingerMaskBits = ((int[]) stringedState.fingerMask.bits)[stringIndex] >> startFretBitOffset;
                        int tabNoteMaskBits = ((int[]) stringedState.noteMask.bits)[stringIndex] >> startFretBitOffset;

                        final int mask = (1 << fretSpan) - 1;

                        if ((mask & tabFingerMaskBits | mask & tabNoteMaskBits) > 0) {
                            final float tab = noteY;

                            // Starts at the centre of the first visible fret's cell.
                            float tabx = dotX - this.fretHalfSpacing;

                            for (int fretBitOffset = startFretBitOffset; fretBitOffset <= endFretBitOffset; fretBitOffset++) {
                                final int onBit = tabFingerMaskBits & 1;
                                final int selectedBit = tabNoteMaskBits & 1;

                                if ((onBit | selectedBit) > 0) {
                                    // Pitch of the fretted note: open pitch 40 at fret 5 gives 45
                                    // and pitch class 9.
                                    final int midi = BitTables.openPitches[stringIndex] + fretBitOffset;
                                    final int pitchClass = midi % 12;

                                    String label;

                                    if (onBit > 0) {
                                        // labelMode 0 leaves chord dots unlabelled, 8 labels them
                                        // with finger numbers from the chart, and any other mode
                                        // asks labelFor.
                                        final int mode = this.labelMode;

                                        if (mode != 0) {
                                            if (mode == 8) {
                                                // chart.fingering holds 4 bits per string, with string
                                                // 0 lowest. String 2 reads bits 8 to 11.
                                                final int finger = (int) (this.stringedState.chart.fingering >> stringIndex * 4 & 0xfL);

                                                label = ChordVoicer.labels[finger];
                                            } else
                                                label = this.stringedState.labelFor(midi, pitchClass, mode);
                                        } else
                                            label = null;
                                    } else if (noButtonSelected)
                                        label = this.stringedState.altLabelFor(midi, pitchClass, this.displayMode);
                                    else
                                        label = null;

                                    // Chord tones use the primary paints, and if the scale also
                                    // holds that fret, ringPaint outlines the dot.
                                    if (onBit > 0) {
                                        if (pitchClass == tonicPitchClass) {
                                            this.dotRect.left = tabx - this.dotRadius;
                                            this.dotRect.right = tabx + this.dotRadius;
                                            this.dotRect.top = tab - this.dotRadius;
                                            this.dotRect.bottom = this.dotRadius + tab;

                                            canvas.drawRoundRect(this.dotRect, this.tonicCornerRadius, this.tonicCornerRadius, this.primaryNotePaint);

                                            if (selectedBit > 0)
                                                canvas.drawRoundRect(this.dotRect, this.tonicCornerRadius, this.tonicCornerRadius, this.ringPaint);
                                        } else {
                                            canvas.drawCircle(tabx, tab, this.dotRadius, this.primaryNotePaint);

                                            if (selectedBit > 0)
                                                canvas.drawCircle(tabx, tab, this.dotRadius, this.ringPaint);
                                        }

                                        if (label != null)
                                            canvas.drawText(label, tabx, this.textOffsetPrimary + tab, this.primaryTextPaint);
                                    } else {
                                        if (pitchClass == keyTonicPitchClass) {
                                            this.dotRect.left = tabx - this.dotRadius;
                                            this.dotRect.right = tabx + this.dotRadius;
                                            this.dotRect.top = tab - this.dotRadius;
                                            this.dotRect.bottom = this.dotRadius + tab;

                                            canvas.drawRoundRect(this.dotRect, this.tonicCornerRadius, this.tonicCornerRadius, this.secondaryNotePaint);
                                        } else
                                            canvas.drawCircle(tabx, tab, this.dotRadius, this.secondaryNotePaint);

                                        if (label != null)
                                            canvas.drawText(label, tabx, this.textOffsetSecondary + tab, this.secondaryTextPaint);
                                    }
                                }

                                // Both masks shift even for empty frets, so bit 0 always stays on
                                // the fret at tabx.
                                tabFingerMaskBits = tabFingerMaskBits >> 1;
                                tabNoteMaskBits = tabNoteMaskBits >> 1;

                                tabx += this.fretSpacing;
                            }
                        }

                        noteY += this.stringSpacing;
                    }
                }

                // While scrolled, a nut-coloured strip nutOffset wide is pinned to the left edge,
                // drawn after the fretted dots so it covers any beneath it.
                final int shadowX = this.scrollOffset;

                if (shadowX > 0) {
                    final Paint fillPaint;
                    final float left = shadowX;

                    // With droneString above 0 the strip stops one string spacing above the
                    // bottom, leaving the band of the drone outline uncovered.
                    if (BitTables.droneString > 0)
                        bottom -= this.stringSpacing;

                    // nutShadowPaint exists only above O_MR1, so this check must match the one in
                    // the constructor.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1)
                        fillPaint = this.nutShadowPaint;
                    else
                        fillPaint = this.nutPaint;

                    canvas.drawRect(left, top, this.nutOffset + left, bottom, fillPaint);
                }

                // Open-string column: each string's open state is drawn at cx, the middle of the
                // pinned nut strip, so it stays on screen while the frets scroll.
                if (this.showNotes) {
                    float tab = this.firstStringY;

                    final float cx = this.scrollOffset + ((int) this.nutOffset >> 1);

                    for (int stringIndex = 0; stringIndex < BitTables.stringCount; stringIndex++) {
                        final WheelModel state = this.stringedState;
                        final int[] fingerBits = (int[]) state.fingerMask.bits;
                        final int[] noteBits = (int[]) state.noteMask.bits;

                        if ((fingerBits[stringIndex] | noteBits[stringIndex]) == 0) {
                            // a cross marks a string that is not played
                            final float markRadius = this.muteMarkerRadius;

                            canvas.drawLine(cx - markRadius, tab - markRadius, markRadius + cx, tab + markRadius, this.offStringPaint);
                            canvas.drawLine(markRadius + cx, tab - markRadius, cx - markRadius, tab + markRadius, this.offStringPaint);
                        } else {
                            // This layout reads bit firstFrets[stringIndex] for the open state and
                            // pitches it at openPitches + firstFret.
                            final int firstFret = BitTables.firstFrets[stringIndex];
                            final int on = fingerBits[stringIndex] >> firstFret & 1;
                            final int selected = noteBits[stringIndex] >> firstFret & 1;

                            final int onBit = on & 1;
                            final int selectedBit = selected & 1;

                            if ((onBit | selectedBit) > 0) {
                                final int midi = BitTables.openPitches[stringIndex] + firstFret;
                                final int pitchClass = (BitTables.openPitches[stringIndex] + firstFret) % 12;

                                String text;

                                if (onBit > 0) {
                                    if (this.labelMode != 0)
                                        text = state.labelFor(midi, pitchClass, this.labelMode);
                                    else
                                        text = null;
                                } else if (noButtonSelected)
                                    text = state.altLabelFor(midi, pitchClass, this.displayMode);
                                else
                                    text = null;

                                if (onBit > 0) {
                                    if (pitchClass == tonicPitchClass) {
                                        this.dotRect.left = cx - this.dotRadius;
                                        this.dotRect.right = cx + this.dotRadius;
                                        this.dotRect.top = tab - this.dotRadius;
                                        this.dotRect.bottom = this.dotRadius + tab;

                                        canvas.drawRoundRect(this.dotRect, this.tonicCornerRadius, this.tonicCornerRadius, this.primaryNotePaint);

                                        if (selected > 0)
                                            canvas.drawRoundRect(this.dotRect, this.tonicCornerRadius, this.tonicCornerRadius, this.ringPaint);
                                    } else {
                                        canvas.drawCircle(cx, tab, this.dotRadius, this.primaryNotePaint);

                                        if (selectedBit > 0)
                                            canvas.drawCircle(cx, tab, this.dotRadius, this.ringPaint);
                                    }

                                    if (text != null)
                                        canvas.drawText(text, cx, this.textOffsetPrimary + tab, this.primaryTextPaint);
                                } else {
                                    if (pitchClass == keyTonicPitchClass) {
                                        this.dotRect.left = cx - this.dotRadius;
                                        this.dotRect.right = cx + this.dotRadius;
                                        this.dotRect.top = tab - this.dotRadius;
                                        this.dotRect.bottom = this.dotRadius + tab;

                                        canvas.drawRoundRect(this.dotRect, this.tonicCornerRadius, this.tonicCornerRadius, this.secondaryNotePaint);
                                    } else
                                        canvas.drawCircle(cx, tab, this.dotRadius, this.secondaryNotePaint);

                                    if (text != null)
                                        canvas.drawText(text, cx, this.textOffsetSecondary + tab, this.secondaryTextPaint);
                                }
                            }
                        }

                        tab += this.stringSpacing;
                    }
                }
            } else { // fret numbers below the strings
                // r2 is the board's bottom edge, the view height less the label strip below it.
                final int r2 = this.viewHeight - (this.fretNumberHeight + this.fretNumberOffset);
                // Board centre for single inlay dots: r2 400 gives 200.
                final int q = (r2 + 0 >> 1) + 0;
                final float ex = vw + sx;
                final float bottom = r2;

                canvas.drawRect(sx, 0.0F, ex, bottom, this.fretboardPaint);

                final float dotX = startFretBitOffset * this.fretSpacing + this.fretOriginX;
                final float dotX2 = dotX - this.fretHalfSpacing;

                float fretX = dotX;
                float fretNumberX = dotX2;

                for (int fretBitOffset = startFretBitOffset; fretBitOffset <= endFretBitOffset; fretBitOffset++) {
                    canvas.drawLine(fretX, 0.0F, fretX, bottom, this.fretPaint);

                    canvas.drawText(NoteNames.names[fretBitOffset], fretNumberX, this.fretNumberY, this.fretNumberPaint);

                    final int fretAligned = 1 << fretBitOffset;

                    // frets carrying inlay dots
                    if ((fretAligned & 0xa92a92a8) > 0) {
                        final float dotY;

                        // double dots on frets 12 and 24
                        if ((fretAligned & 0x1001000) > 0) {
                            // With the strip below, the upper dot sits dotOffset below y 0.
                            canvas.drawCircle(fretNumberX, this.dotOffset + 0.0F, this.fretDotRadius, this.lowStringPaint);
                            dotY = bottom - this.dotOffset;
                        } else
                            dotY = q;

                        canvas.drawCircle(fretNumberX, dotY, this.fretDotRadius, this.lowStringPaint);
                    }

                    fretX += this.fretSpacing;
                    fretNumberX += this.fretSpacing;
                }

                // Same unscrolled-only nut, sized to the board above the label strip.
                if (this.scrollOffset == 0)
                    canvas.drawRect(0.0F, 0.0F, this.nutOffset, bottom, this.nutPaint);

                float stringY = this.firstStringY;

                // Strings are walked from the highest index down, so that string is the top line
                // and string 0 the bottom. Every string loop in this layout walks the same way to
                // stay aligned with these lines.
                for (int stringNumber = BitTables.stringCount - 1; stringNumber >= 0; stringNumber--) {
                    final float lineY;
                    final float lineStartX;
                    final Paint stringPaint;

                    if (this.touchHit.stringIndex == stringNumber) {
                        // Same wave as in the top-strip layout: straight up to the touched cell,
                        // shifted after it.
                        lineY = this.springScroller.value * this.waveAmplitude + stringY;

                        final int tfr = this.touchHit.fretIndex;

                        if (tfr == 0)
                            lineStartX = this.nutOffset * 0.5F;
                        else
                            lineStartX = tfr * this.fretSpacing + this.fretOriginX - this.fretHalfSpacing;

                        stringPaint = stringNumber >= this.middleStringIndex ? this.lowStringDashPaint : this.highStringPaint;

                        // Straight part of the touched string, from the left edge to the touched
                        // cell.
                        canvas.drawLine(sx, stringY, lineStartX, stringY, stringPaint);
                    } else {
                        lineStartX = sx;
                        stringPaint = stringNumber >= this.middleStringIndex ? this.lowStringDashPaint : this.highStringPaint;
                        lineY = stringY;
                    }

                    canvas.drawLine(lineStartX, lineY, ex, lineY, stringPaint);

                    stringY += this.stringSpacing;
                }

                final int markerFret = BitTables.markerFret;

                if (markerFret >= startFretBitOffset && markerFret <= endFretBitOffset) {
                    final float markerX = (int) (this.fretSpacing * (markerFret - startFretBitOffset) + dotX2);

                    canvas.drawLine(markerX, 0.0F, markerX, bottom, this.markerPaint);
                }

                final int patternFret = BitTables.patternFret;

                if (patternFret >= startFretBitOffset && patternFret <= endFretBitOffset) {
                    final int patternX = (int) (this.fretSpacing * (patternFret - startFretBitOffset) + dotX2);

                    long chordToneBits;

                    // pairs of 4-bit string numbers mark the ends of each segment
                    for (long p3c = BitTables.patternBits; p3c > 0L; p3c = chordToneBits >> 4) {
                        final int stringCount = BitTables.stringCount;
                        final float spacingY = this.stringSpacing;

                        chordToneBits = p3c >> 4;

                        // Ends flip to match the reversed strings: string n maps to (stringCount -
                        // n) * stringSpacing. With 6 strings and bits 0x31 the segment runs from 5
                        // to 3 spacings down.
                        canvas.drawLine(patternX, (int) ((stringCount - (int) (p3c & 0xfL)) * spacingY) + 0, patternX,
                                (int) ((stringCount - (int) (chordToneBits & 0xfL)) * spacingY) + 0, this.markerPaint);
                    }
                }

                // Mirror of the top-strip band: it hangs from the board's top edge and curves
                // downward, because the highest-indexed string is now the top line.
                if (BitTables.droneString >= startFretBitOffset) {
                    final Path droneCurve = this.dronePath;

                    if (droneCurve == null) {
                        this.dronePath = new Path();
                        this.dronePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                        this.dronePaint.setColor(this.droneColor);
                    } else
                        droneCurve.rewind();

                    final int notchWidth = (int) this.fretHalfSpacing >> 2;
                    final float startX = sx;
                    final float bx2 = this.fretSpacing * BitTables.droneString + this.fretOriginX - notchWidth - startX;

                    this.dronePath.moveTo(startX, 0.0F);
                    this.dronePath.rLineTo(bx2, 0.0F);
                    this.dronePath.rQuadTo(-(notchWidth >> 2), 0.0F, -notchWidth, this.halfStringSpacing);
                    this.dronePath.rQuadTo(-notchWidth, this.halfStringSpacing, -this.fretHalfSpacing, this.halfStringSpacing);
                    this.dronePath.rLineTo(-(bx2 - this.fretHalfSpacing), 0.0F);
                    this.dronePath.close();

                    canvas.drawPath(this.dronePath, this.dronePaint);
                }

                float noteY = this.firstStringY;

                final byte tonicPitchClass = ChordCache.current.tonalityIndex;
                final int keyTonicPitchClass = ScaleTables.state.step;

                final int fretSpan = endFretBitOffset - startFretBitOffset;
                final boolean noButtonSelected;

                if ((this.hasHighlight && this.displayMode == 1) || ((!this.hasHighlight && this.displayMode != 0) || (this.hasHighlight && this.displayMode == 5)))
                    noButtonSelected = true;
                else
                    noButtonSelected = false;

                if (this.showNotes) {
                    // Reversed to match the string lines, so noteY steps in the same order.
                    for (int stringIndex = BitTables.stringCount - 1; stringIndex >= 0; stringIndex--) {
                        int tabFingerMaskBits = ((int[]) stringedState.fingerMask.bits)[stringIndex] >> startFretBitOffset;
                        int tabNoteMaskBits = ((int[]) stringedState.noteMask.bits)[stringIndex] >> startFretBitOffset;

                        final int mask = (1 << fretSpan) - 1;

                        if ((mask & tabFingerMaskBits | mask & tabNoteMaskBits) > 0) {
                            final float tab = noteY;

                            float tabx = dotX - this.fretHalfSpacing;

                            for (int fretBitOffset = startFretBitOffset; fretBitOffset <= endFretBitOffset; fretBitOffset++) {
                                final int onBit = tabFingerMaskBits & 1;
                                final int selectedBit = tabNoteMaskBits & 1;

                                if ((onBit | selectedBit) > 0) {
                                    final int midi = BitTables.openPitches[stringIndex] + fretBitOffset;
                                    final int pitchClass = midi % 12;

                                    String label;

                                    if (onBit > 0) {
                                        final int mode = this.labelMode;

                                        if (mode != 0) {
                                            if (mode == 8) {
                                                final int finger = (int) (this.stringedState.chart.fingering >> stringIndex * 4 & 0xfL);

                                                label = ChordVoicer.labels[finger];
                                            } else
                                                label = this.stringedState.labelFor(midi, pitchClass, mode);
                                        } else
                                            label = null;
                                    } else if (noButtonSelected)
                                        label = this.stringedState.altLabelFor(midi, pitchClass, this.displayMode);
                                    else
                                        label = null;

                                    if (onBit > 0) {
                                        if (pitchClass == tonicPitchClass) {
                                            this.dotRect.left = tabx - this.dotRadius;
                                            this.dotRect.right = tabx + this.dotRadius;
                                            this.dotRect.top = tab - this.dotRadius;
                                            this.dotRect.bottom = this.dotRadius + tab;

                                            canvas.drawRoundRect(this.dotRect, this.tonicCornerRadius, this.tonicCornerRadius, this.primaryNotePaint);

                                            if (selectedBit > 0)
                                                canvas.drawRoundRect(this.dotRect, this.tonicCornerRadius, this.tonicCornerRadius, this.ringPaint);
                                        } else {
                                            canvas.drawCircle(tabx, tab, this.dotRadius, this.primaryNotePaint);

                                            if (selectedBit > 0)
                                                canvas.drawCircle(tabx, tab, this.dotRadius, this.ringPaint);
                                        }

                                        if (label != null)
                                            canvas.drawText(label, tabx, this.textOffsetPrimary + tab, this.primaryTextPaint);
                                    } else {
                                        if (pitchClass == keyTonicPitchClass) {
                                            this.dotRect.left = tabx - this.dotRadius;
                                            this.dotRect.right = tabx + this.dotRadius;
                                            this.dotRect.top = tab - this.dotRadius;
                                            this.dotRect.bottom = this.dotRadius + tab;

                                            canvas.drawRoundRect(this.dotRect, this.tonicCornerRadius, this.tonicCornerRadius, this.secondaryNotePaint);
                                        } else
                                            canvas.drawCircle(tabx, tab, this.dotRadius, this.secondaryNotePaint);

                                        if (label != null)
                                            canvas.drawText(label, tabx, this.textOffsetSecondary + tab, this.secondaryTextPaint);
                                    }
                                }

                                tabFingerMaskBits = tabFingerMaskBits >> 1;
                                tabNoteMaskBits = tabNoteMaskBits >> 1;

                                tabx += this.fretSpacing;
                            }
                        }

                        noteY += this.stringSpacing;
                    }
                }

                final int shadowX = this.scrollOffset;

                // Here the drone band is at the top, so the pinned strip starts one string spacing
                // down instead of stopping short at the bottom.
                if (shadowX > 0) {
                    final Paint fillPaint;
                    final float top;
                    final float left = shadowX;

                    if (BitTables.droneString > 0)
                        top = this.stringSpacing + 0.0F;
                    else
                        top = 0.0F;

                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1)
                        fillPaint = this.nutShadowPaint;
                    else
                        fillPaint = this.nutPaint;

                    canvas.drawRect(left, top, this.nutOffset + left, bottom, fillPaint);
                }

                if (this.showNotes) {
                    float tab = this.firstStringY;

                    final float cx = this.scrollOffset + ((int) this.nutOffset >> 1);

                    for (int stringIndex = BitTables.stringCount - 1; stringIndex >= 0; stringIndex--) {
                        final WheelModel state = this.stringedState;
                        final int[] fingerBits = (int[]) state.fingerMask.bits;
                        final int[] noteBits = (int[]) state.noteMask.bits;

                        if ((fingerBits[stringIndex] | noteBits[stringIndex]) == 0) {
                            // a cross marks a string that is not played
                            final float markRadius = this.muteMarkerRadius;

                            canvas.drawLine(cx - markRadius, tab - markRadius, markRadius + cx, tab + markRadius, this.offStringPaint);
                            canvas.drawLine(markRadius + cx, tab - markRadius, cx - markRadius, tab + markRadius, this.offStringPaint);
                        } else {
                            // This layout reads bit 0, fret 0, for the open state and pitches it
                            // at the bare openPitches value.
                            final int on = fingerBits[stringIndex] & 1;
                            final int selected = noteBits[stringIndex] & 1;

                            final int onBit = on & 1;
                            final int selectedBit = selected & 1;

                            if ((onBit | selectedBit) > 0) {
                                final int midi = BitTables.openPitches[stringIndex];
                                final int pitchClass = BitTables.openPitches[stringIndex] % 12;

                                String text;

                                if (onBit > 0) {
                                    if (this.labelMode != 0)
                                        text = state.labelFor(midi, pitchClass, this.labelMode);
                                    else
                                        text = null;
                                } else if (noButtonSelected)
                                    text = state.altLabelFor(midi, pitchClass, this.displayMode);
                                else
                                    text = null;

                                if (onBit > 0) {
                                    if (pitchClass == tonicPitchClass) {
                                        this.dotRect.left = cx - this.dotRadius;
                                        this.dotRect.right = cx + this.dotRadius;
                                        this.dotRect.top = tab - this.dotRadius;
                                        this.dotRect.bottom = this.dotRadius + tab;

                                        canvas.drawRoundRect(this.dotRect, this.tonicCornerRadius, this.tonicCornerRadius, this.primaryNotePaint);

                                        if (selected > 0)
                                            canvas.drawRoundRect(this.dotRect, this.tonicCornerRadius, this.tonicCornerRadius, this.ringPaint);
                                    } else {
                                        canvas.drawCircle(cx, tab, this.dotRadius, this.primaryNotePaint);

                                        if (selectedBit > 0)
                                            canvas.drawCircle(cx, tab, this.dotRadius, this.ringPaint);
                                    }

                                    if (text != null)
                                        canvas.drawText(text, cx, this.textOffsetPrimary + tab, this.primaryTextPaint);
                                } else {
                                    if (pitchClass == keyTonicPitchClass) {
                                        this.dotRect.left = cx - this.dotRadius;
                                        this.dotRect.right = cx + this.dotRadius;
                                        this.dotRect.top = tab - this.dotRadius;
                                        this.dotRect.bottom = this.dotRadius + tab;

                                        canvas.drawRoundRect(this.dotRect, this.tonicCornerRadius, this.tonicCornerRadius, this.secondaryNotePaint);
                                    } else
                                        canvas.drawCircle(cx, tab, this.dotRadius, this.secondaryNotePaint);

                                    if (text != null)
                                        canvas.drawText(text, cx, this.textOffsetSecondary + tab, this.secondaryTextPaint);
                                }
                            }
                        }

                        tab += this.stringSpacing;
                    }
                }
            }
        } else { // left-handed, nut on the right
            // Mirrored board: frets are numbered leftward from fretOriginX = contentWidth -
            // nutOffset.
            final int sx = this.scrollOffset;
            final float ex = this.viewWidth + sx;
            final int fretCount = this.stringedState.fretCount;
            final float spacing = this.fretSpacing;

            // Visible frets are counted from the right: fretCount 24, fretSpacing 100,
            // scrollOffset 0 and viewWidth 1000 give a start of 24 - 10 - 1 = 13 and an end of 24
            // - 0 + 1 = 25.
            final int startFretBitOffset = fretCount - (int) (ex / spacing) - 1;
            final int endFretBitOffset = fretCount - (int) (sx / spacing) + 1;

            // Clamped to frets 1 to fretCount, so that example draws frets 13 to 24.
            final int firstFretBitOffset = Math.max(1, startFretBitOffset);
            final int lastFretBitOffset = Math.min(fretCount, endFretBitOffset);

            if (this.bassLocation == 1)
                drawNormalFretboard(canvas, firstFretBitOffset, lastFretBitOffset);
            else
                drawMirroredFretboard(canvas, firstFretBitOffset, lastFretBitOffset);
        }
    }

    /**
     * Mirrored layout with the label strip on top. Fret n's cell lies between fretOriginX - (n -
     * 1) * fretSpacing and fretOriginX - n * fretSpacing, so every x step runs leftward, and the
     * nut and open-string column sit at the right edge. Draw order and layering follow the
     * right-handed top-strip layout.
     */
    public final void drawNormalFretboard(Canvas canvas, final int startFretBitOffset, final int endFretBitOffset) {
        final int sx = this.scrollOffset;
        final int vw = this.viewWidth;

        final int ex = sx + vw;
        // Scroll limit; at or beyond it the real nut is on screen.
        final int maxScrollX = (int) this.contentWidth - vw;

        final int r22 = this.fretNumberHeight + this.fretNumberOffset;
        final int vh = this.viewHeight;
        // Board centre, as in the right-handed top-strip layout.
        final int q = r22 + (vh - r22 >> 1);
        final float top = r22;
        final float right = ex;
        float bottom = vh;

        canvas.drawRect(sx, top, right, bottom, this.fretboardPaint);

        // x2 is the nut-side line of the first visible fret: fretOriginX 2400, start 13 and
        // spacing 100 give 1200, with its label centred at 1150.
        final float x2 = this.fretOriginX - (startFretBitOffset - 1) * this.fretSpacing;
        final float dotX2 = x2 - this.fretHalfSpacing;

        float fretX = x2;
        float fretNumberX = dotX2;

        for (int fretBitOffset = startFretBitOffset; fretBitOffset <= endFretBitOffset; fretBitOffset++) {
            canvas.drawLine(fretX, top, fretX, bottom, this.fretPaint);

            canvas.drawText(NoteNames.names[fretBitOffset], fretNumberX, this.fretNumberY, this.fretNumberPaint);

            final int fretAligned = 1 << fretBitOffset;

            // frets carrying inlay dots
            if ((0xa92a92a8 & fretAligned) > 0) {
                // double dots on frets 12 and 24
                if ((0x1001000 & fretAligned) > 0) {
                    canvas.drawCircle(fretNumberX, this.dotOffset + top, this.fretDotRadius, this.lowStringPaint);
                    canvas.drawCircle(fretNumberX, bottom - this.dotOffset, this.fretDotRadius, this.lowStringPaint);
                } else {
                    canvas.drawCircle(fretNumberX, q, this.fretDotRadius, this.lowStringPaint);
                }
            }

            fretX -= this.fretSpacing;
            fretNumberX -= this.fretSpacing;
        }

        // The nut is shown only when scrolled fully right, where it lies flush with the right
        // edge.
        if (this.scrollOffset >= maxScrollX)
            canvas.drawRect(right - this.nutOffset, top, right, bottom, this.nutPaint);

        float stringY = this.firstStringY;

        for (int stringNumber = 0; stringNumber < BitTables.stringCount; stringNumber++) {
            final float lineY;
            final float lineEndX;
            final Paint stringPaint;

            // Mirrored wave: the part from the touched cell to the right edge stays straight, and
            // the part from the left edge to the touched cell is shifted.
            if (this.touchHit.stringIndex == stringNumber) {
                // the touched string vibrates from the touched fret on
                lineY = this.springScroller.value * this.waveAmplitude + stringY;

                final int tfr = this.touchHit.fretIndex;

                // Fret 0 means the centre of the nut at contentWidth - nutOffset / 2; other frets
                // use their cell centre.
                if (tfr == 0)
                    lineEndX = this.contentWidth - this.nutOffset * 0.5F;
                else
                    lineEndX = this.fretOriginX - tfr * this.fretSpacing + this.fretHalfSpacing;

                stringPaint = stringNumber >= this.middleStringIndex ? this.lowStringDashPaint : this.highStringPaint;

                canvas.drawLine(lineEndX, stringY, right, stringY, stringPaint);
            } else {
                stringPaint = stringNumber >= this.middleStringIndex ? this.lowStringDashPaint : this.highStringPaint;
                lineY = stringY;
                lineEndX = right;
            }

            // Drawn from the left edge to lineEndX, which is the right edge for untouched strings.
            canvas.drawLine(this.scrollOffset, lineY, lineEndX, lineY, stringPaint);

            stringY += this.stringSpacing;
        }

        final int markerFret = BitTables.markerFret;

        if (markerFret >= startFretBitOffset && markerFret <= endFretBitOffset) {
            // Centre of markerFret's cell, counted leftward.
            final float markerX = (int) (dotX2 - this.fretSpacing * (markerFret - startFretBitOffset));

            canvas.drawLine(markerX, top, markerX, bottom, this.markerPaint);
        }

        final int patternFret = BitTables.patternFret;

        if (patternFret >= startFretBitOffset && patternFret <= endFretBitOffset) {
            final int patternX = (int) (dotX2 - this.fretSpacing * (patternFret - startFretBitOffset));

            long chordToneBits;

            // pairs of 4-bit string numbers mark the ends of each segment
            for (long p3c = BitTables.patternBits; p3c > 0L; p3c = chordToneBits >> 4) {
                final float spacingY = this.stringSpacing;

                chordToneBits = p3c >> 4;

                canvas.drawLine(patternX, (int) ((int) (p3c & 0xfL) * spacingY) + r22, patternX,
                        (int) ((int) (chordToneBits & 0xfL) * spacingY) + r22, this.markerPaint);
            }
        }

        if (BitTables.droneString >= startFretBitOffset) {
            final Path droneCurve = this.dronePath;

            if (droneCurve == null) {
                this.dronePath = new Path();
                this.dronePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                this.dronePaint.setColor(this.droneColor);
            } else
                droneCurve.rewind();

            // notchInteriorWidth is the first curve's control offset, a quarter of notchWidth.
            final int notchWidth = (int) this.fretHalfSpacing >> 2;
            final int notchInteriorWidth = notchWidth >> 2;
            final float droneX = this.fretOriginX - this.fretSpacing * BitTables.droneString;
            final float notch = notchWidth;
            // droneX is the far-side line of the drone fret's cell. bx2 is the distance from
            // notchWidth past it to the right edge, and nothing is drawn when that is not
            // positive.
            final float bx2 = right - (droneX + notch);

            if (bx2 > 0.0F) {
                // Starts at the bottom-right corner and runs left along the bottom; the curves and
                // return line are the right-handed ones mirrored in x.
                this.dronePath.moveTo(right, bottom);
                this.dronePath.rLineTo(-bx2, 0.0F);
                this.dronePath.rQuadTo(notchInteriorWidth, 0.0F, notch, -this.halfStringSpacing);
                this.dronePath.rQuadTo(notch, -this.halfStringSpacing, this.fretHalfSpacing, -this.halfStringSpacing);
                this.dronePath.rLineTo(bx2 - this.fretHalfSpacing, 0.0F);
                this.dronePath.close();

                canvas.drawPath(this.dronePath, this.dronePaint);
            }
        }

        float noteY = this.firstStringY;

        final byte tonicPitchClass = ChordCache.current.tonalityIndex;
        final int keyTonicPitchClass = ScaleTables.state.step;

        final int fretSpan = endFretBitOffset - startFretBitOffset;
        final boolean noButtonSelected;

        if ((this.hasHighlight && this.displayMode == 1)
                || ((!this.hasHighlight && this.displayMode != 0) || (this.hasHighlight && this.displayMode == 5)))
            noButtonSelected = true;
        else
            noButtonSelected = false;

        if (this.showNotes) {
            for (int stringIndex = 0; stringIndex < BitTables.stringCount; stringIndex++) {
                int tabFingerMaskBits = ((int[]) stringedState.fingerMask.bits)[stringIndex] >> startFretBitOffset;
                int tabNoteMaskBits = ((int[]) stringedState.noteMask.bits)[stringIndex] >> startFretBitOffset;

                final int mask = (1 << fretSpan) - 1;

                if ((mask & tabFingerMaskBits | mask & tabNoteMaskBits) > 0) {
                    final float tab = noteY;

                    // Cell centre of the first visible fret; tabx moves left by one spacing per
                    // fret.
                    float tabx = x2 - this.fretHalfSpacing;

                    for (int fretBitOffset = startFretBitOffset; fretBitOffset <= endFretBitOffset; fretBitOffset++) {
                        final int onBit = tabFingerMaskBits & 1;
                        final int selectedBit = tabNoteMaskBits & 1;

                        if ((onBit | selectedBit) > 0) {
                            final int midi = BitTables.openPitches[stringIndex] + fretBitOffset;
                            final int pitchClass = midi % 12;

                            String label;

                            if (onBit > 0) {
                                final int mode = this.labelMode;

                                if (mode != 0) {
                                    if (mode == 8) {
                                        final int finger = (int) (this.stringedState.chart.fingering >> stringIndex * 4 & 0xfL);

                                        label = ChordVoicer.labels[finger];
                                    } else
                                        label = this.stringedState.labelFor(midi, pitchClass, mode);
                                } else
                                    label = null;
                            } else if (noButtonSelected)
                                label = this.stringedState.altLabelFor(midi, pitchClass, this.displayMode);
                            else
                                label = null;

                            if (onBit > 0) {
                                if (pitchClass == tonicPitchClass) {
                                    this.dotRect.left = tabx - this.dotRadius;
                                    this.dotRect.right = tabx + this.dotRadius;
                                    this.dotRect.top = tab - this.dotRadius;
                                    this.dotRect.bottom = this.dotRadius + tab;

                                    canvas.drawRoundRect(this.dotRect, this.tonicCornerRadius, this.tonicCornerRadius, this.primaryNotePaint);

                                    if (selectedBit > 0)
                                        canvas.drawRoundRect(this.dotRect, this.tonicCornerRadius, this.tonicCornerRadius, this.ringPaint);
                                } else {
                                    canvas.drawCircle(tabx, tab, this.dotRadius, this.primaryNotePaint);

                                    if (selectedBit > 0)
                                        canvas.drawCircle(tabx, tab, this.dotRadius, this.ringPaint);
                                }

                                if (label != null)
                                    canvas.drawText(label, tabx, this.textOffsetPrimary + tab, this.primaryTextPaint);
                            } else {
                                if (pitchClass == keyTonicPitchClass) {
                                    this.dotRect.left = tabx - this.dotRadius;
                                    this.dotRect.right = tabx + this.dotRadius;
                                    this.dotRect.top = tab - this.dotRadius;
                                    this.dotRect.bottom = this.dotRadius + tab;

                                    canvas.drawRoundRect(this.dotRect, this.tonicCornerRadius, this.tonicCornerRadius, this.secondaryNotePaint);
                                } else
                                    canvas.drawCircle(tabx, tab, this.dotRadius, this.secondaryNotePaint);

                                if (label != null)
                                    canvas.drawText(label, tabx, this.textOffsetSecondary + tab, this.secondaryTextPaint);
                            }
                        }

                        tabFingerMaskBits = tabFingerMaskBits >> 1;
                        tabNoteMaskBits = tabNoteMaskBits >> 1;

                        tabx -= this.fretSpacing;
                    }
                }

                noteY += this.stringSpacing;
            }
        }

        // Until fully scrolled right, the nut strip is pinned to the right edge instead.
        if (this.scrollOffset < maxScrollX) {
            final Paint fillPaint;
            final float left = right - this.nutOffset;

            if (BitTables.droneString > 0)
                bottom -= this.stringSpacing;

            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1)
                fillPaint = this.nutShadowPaint;
            else
                fillPaint = this.nutPaint;

            canvas.drawRect(left, top, right, bottom, fillPaint);
        }

        if (this.showNotes) {
            float tab = this.firstStringY;

            // Open-string column centre, half the truncated nut width in from the right edge.
            final float cx = ex - ((int) this.nutOffset >> 1);

            for (int stringIndex = 0; stringIndex < BitTables.stringCount; stringIndex++) {
                final WheelModel state = this.stringedState;
                final int[] fingerBits = (int[]) state.fingerMask.bits;
                final int[] noteBits = (int[]) state.noteMask.bits;

                if ((fingerBits[stringIndex] | noteBits[stringIndex]) == 0) {
                    // a cross marks a string that is not played
                    final int markRadius = this.muteMarkerRadius;

                    canvas.drawLine(cx - markRadius, tab - markRadius, markRadius + cx, tab + markRadius, this.offStringPaint);
                    canvas.drawLine(markRadius + cx, tab - markRadius, cx - markRadius, tab + markRadius, this.offStringPaint);
                } else {
                    // This layout reads bit 0 for the open state, like the right-handed
                    // bottom-strip one.
                    final int on = fingerBits[stringIndex] & 1;
                    final int selected = noteBits[stringIndex] & 1;

                    final int onBit = on & 1;
                    final int selectedBit = selected & 1;

                    if ((onBit | selectedBit) > 0) {
                        final int midi = BitTables.openPitches[stringIndex];
                        final int pitchClass = BitTables.openPitches[stringIndex] % 12;

                        String text;

                        if (onBit > 0) {
                            if (this.labelMode != 0)
                                text = state.labelFor(midi, pitchClass, this.labelMode);
                            else
                                text = null;
                        } else if (noButtonSelected)
                            text = state.altLabelFor(midi, pitchClass, this.displayMode);
                        else
                            text = null;

                        if (onBit > 0) {
                            if (pitchClass == tonicPitchClass) {
                                this.dotRect.left = cx - this.dotRadius;
                                this.dotRect.right = cx + this.dotRadius;
                                this.dotRect.top = tab - this.dotRadius;
                                this.dotRect.bottom = this.dotRadius + tab;

                                canvas.drawRoundRect(this.dotRect, this.tonicCornerRadius, this.tonicCornerRadius, this.primaryNotePaint);

                                if (selected > 0)
                                    canvas.drawRoundRect(this.dotRect, this.tonicCornerRadius, this.tonicCornerRadius, this.ringPaint);
                            } else {
                                canvas.drawCircle(cx, tab, this.dotRadius, this.primaryNotePaint);

                                if (selectedBit > 0)
                                    canvas.drawCircle(cx, tab, this.dotRadius, this.ringPaint);
                            }

                            if (text != null)
                                canvas.drawText(text, cx, this.textOffsetPrimary + tab, this.primaryTextPaint);
                        } else {
                            if (pitchClass == keyTonicPitchClass) {
                                this.dotRect.left = cx - this.dotRadius;
                                this.dotRect.right = cx + this.dotRadius;
                                this.dotRect.top = tab - this.dotRadius;
                                this.dotRect.bottom = this.dotRadius + tab;

                                canvas.drawRoundRect(this.dotRect, this.tonicCornerRadius, this.tonicCornerRadius, this.secondaryNotePaint);
                            } else
                                canvas.drawCircle(cx, tab, this.dotRadius, this.secondaryNotePaint);

                            if (text != null)
                                canvas.drawText(text, cx, this.textOffsetSecondary + tab, this.secondaryTextPaint);
                        }
                    }
                }

                tab += this.stringSpacing;
            }
        }
    }

    /**
     * Mirrored layout with the label strip below: the x geometry of drawNormalFretboard combined
     * with the reversed string order and top-edge drone band of the right-handed bottom-strip
     * layout.
     */
    public final void drawMirroredFretboard(Canvas canvas, final int startFretBitOffset, final int endFretBitOffset) {
        final int sx = this.scrollOffset;
        final int vw = this.viewWidth;

        final int ex = sx + vw;
        final int maxScrollX = (int) this.contentWidth - vw;

        // r2 is the board's bottom edge above the label strip, and q, half of it, centres the
        // single inlay dots.
        final int r2 = this.viewHeight - (this.fretNumberHeight + this.fretNumberOffset);
        final int q = (r2 + 0 >> 1) + 0;
        final float right = ex;
        final float bottom = r2;

        canvas.drawRect(sx, 0.0F, right, bottom, this.fretboardPaint);

        final float x2 = this.fretOriginX - (startFretBitOffset - 1) * this.fretSpacing;
        final float dotX2 = x2 - this.fretHalfSpacing;

        float fretX = x2;
        float fretNumberX = dotX2;

        for (int fretBitOffset = startFretBitOffset; fretBitOffset <= endFretBitOffset; fretBitOffset++) {
            canvas.drawLine(fretX, 0.0F, fretX, bottom, this.fretPaint);

            canvas.drawText(NoteNames.names[fretBitOffset], fretNumberX, this.fretNumberY, this.fretNumberPaint);

            final int fretAligned = 1 << fretBitOffset;

            // frets carrying inlay dots
            if ((0xa92a92a8 & fretAligned) > 0) {
                // double dots on frets 12 and 24
                if ((fretAligned & 0x1001000) > 0) {
                    canvas.drawCircle(fretNumberX, this.dotOffset + 0.0F, this.fretDotRadius, this.lowStringPaint);
                    canvas.drawCircle(fretNumberX, bottom - this.dotOffset, this.fretDotRadius, this.lowStringPaint);
                } else {
                    canvas.drawCircle(fretNumberX, q, this.fretDotRadius, this.lowStringPaint);
                }
            }

            fretX -= this.fretSpacing;
            fretNumberX -= this.fretSpacing;
        }

        if (this.scrollOffset >= maxScrollX)
            canvas.drawRect(right - this.nutOffset, 0.0F, right, bottom, this.nutPaint);

        float stringY = this.firstStringY;

        // Highest string index drawn first at the top, as in the other bottom-strip layout.
        for (int stringNumber = BitTables.stringCount - 1; stringNumber >= 0; stringNumber--) {
            final float lineY;
            final float lineEndX;
            final Paint stringPaint;

            if (this.touchHit.stringIndex == stringNumber) {
                lineY = this.springScroller.value * this.waveAmplitude + stringY;

                final int tfr = this.touchHit.fretIndex;

                if (tfr == 0)
                    lineEndX = this.contentWidth - this.nutOffset * 0.5F;
                else
                    lineEndX = this.fretOriginX - tfr * this.fretSpacing + this.fretHalfSpacing;

                stringPaint = stringNumber >= this.middleStringIndex ? this.lowStringDashPaint : this.highStringPaint;

                canvas.drawLine(lineEndX, stringY, right, stringY, stringPaint);
            } else {
                stringPaint = stringNumber >= this.middleStringIndex ? this.lowStringDashPaint : this.highStringPaint;
                lineY = stringY;
                lineEndX = right;
            }

            canvas.drawLine(this.scrollOffset, lineY, lineEndX, lineY, stringPaint);

            stringY += this.stringSpacing;
        }

        final int markerFret = BitTables.markerFret;

        if (markerFret >= startFretBitOffset && markerFret <= endFretBitOffset) {
            final float markerX = (int) (dotX2 - this.fretSpacing * (markerFret - startFretBitOffset));

            canvas.drawLine(markerX, 0.0F, markerX, bottom, this.markerPaint);
        }

        final int patternFret = BitTables.patternFret;

        if (patternFret >= startFretBitOffset && patternFret <= endFretBitOffset) {
            final int patternX = (int) (dotX2 - this.fretSpacing * (patternFret - startFretBitOffset));

            long chordToneBits;

            // pairs of 4-bit string numbers mark the ends of each segment
            for (long p3c = BitTables.patternBits; p3c > 0L; p3c = chordToneBits >> 4) {
                final int stringCount = BitTables.stringCount;
                final float spacingY = this.stringSpacing;

                chordToneBits = p3c >> 4;

                // Band edges counted from the bottom, (stringCount - n) * stringSpacing, to match
                // the reversed strings.
                canvas.drawLine(patternX, (int) ((stringCount - (int) (p3c & 0xfL)) * spacingY) + 0, patternX,
                        (int) ((stringCount - (int) (chordToneBits & 0xfL)) * spacingY) + 0, this.markerPaint);
            }
        }

        if (BitTables.droneString >= startFretBitOffset) {
            final Path droneCurve = this.dronePath;

            if (droneCurve == null) {
                this.dronePath = new Path();
                this.dronePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                this.dronePaint.setColor(this.droneColor);
            } else
                droneCurve.rewind();

            final int notchWidth = (int) this.fretHalfSpacing >> 2;
            final int notchInteriorWidth = notchWidth >> 2;
            final float droneX = this.fretOriginX - this.fretSpacing * BitTables.droneString;
            final float notch = notchWidth;
            final float bx2 = right - (droneX + notch);

            if (bx2 > 0.0F) {
                // Starts at the top-right corner and grows downward, mirroring the bottom-edge
                // band of drawNormalFretboard.
                this.dronePath.moveTo(right, 0.0F);
                this.dronePath.rLineTo(-bx2, 0.0F);
                this.dronePath.rQuadTo(notchInteriorWidth, 0.0F, notch, this.halfStringSpacing);
                this.dronePath.rQuadTo(notch, this.halfStringSpacing, this.fretHalfSpacing, this.halfStringSpacing);
                this.dronePath.rLineTo(bx2 - this.fretHalfSpacing, 0.0F);
                this.dronePath.close();

                canvas.drawPath(this.dronePath, this.dronePaint);
            }
        }

        float noteY = this.firstStringY;

        final byte tonicPitchClass = ChordCache.current.tonalityIndex;
        final int keyTonicPitchClass = ScaleTables.state.step;

        final int fretSpan = endFretBitOffset - startFretBitOffset;
        final boolean noButtonSelected;

        if ((this.hasHighlight && this.displayMode == 1) || ((!this.hasHighlight && this.displayMode != 0) || (this.hasHighlight && this.displayMode == 5)))
            noButtonSelected = true;
        else
            noButtonSelected = false;

        if (this.showNotes) {
            for (int stringIndex = BitTables.stringCount - 1; stringIndex >= 0; stringIndex--) {
                int tabFingerMaskBits = ((int[]) stringedState.fingerMask.bits)[stringIndex] >> startFretBitOffset;
                int tabNoteMaskBits = ((int[]) stringedState.noteMask.bits)[stringIndex] >> startFretBitOffset;

                final int mask = (1 << fretSpan) - 1;

                if ((mask & tabFingerMaskBits | mask & tabNoteMaskBits) > 0) {
                    final float tab = noteY;

                    float tabx = x2 - this.fretHalfSpacing;

                    for (int fretBitOffset = startFretBitOffset; fretBitOffset <= endFretBitOffset; fretBitOffset++) {
                        final int onBit = tabFingerMaskBits & 1;
                        final int selectedBit = tabNoteMaskBits & 1;

                        if ((onBit | selectedBit) > 0) {
                            final int midi = BitTables.openPitches[stringIndex] + fretBitOffset;
                            final int pitchClass = midi % 12;

                            String label;

                            if (onBit > 0) {
                                final int mode = this.labelMode;

                                if (mode != 0) {
                                    if (mode == 8) {
                                        final int finger = (int) (this.stringedState.chart.fingering >> stringIndex * 4 & 0xfL);

                                        label = ChordVoicer.labels[finger];
                                    } else
                                        label = this.stringedState.labelFor(midi, pitchClass, mode);
                                } else
                                    label = null;
                            } else if (noButtonSelected)
                                label = this.stringedState.altLabelFor(midi, pitchClass, this.displayMode);
                            else
                                label = null;

                            if (onBit > 0) {
                                if (pitchClass == tonicPitchClass) {
                                    this.dotRect.left = tabx - this.dotRadius;
                                    this.dotRect.right = tabx + this.dotRadius;
                                    this.dotRect.top = tab - this.dotRadius;
                                    this.dotRect.bottom = this.dotRadius + tab;

                                    canvas.drawRoundRect(this.dotRect, this.tonicCornerRadius, this.tonicCornerRadius, this.primaryNotePaint);

                                    if (selectedBit > 0)
                                        canvas.drawRoundRect(this.dotRect, this.tonicCornerRadius, this.tonicCornerRadius, this.ringPaint);
                                } else {
                                    canvas.drawCircle(tabx, tab, this.dotRadius, this.primaryNotePaint);

                                    if (selectedBit > 0)
                                        canvas.drawCircle(tabx, tab, this.dotRadius, this.ringPaint);
                                }

                                if (label != null)
                                    canvas.drawText(label, tabx, this.textOffsetPrimary + tab, this.primaryTextPaint);
                            } else {
                                if (pitchClass == keyTonicPitchClass) {
                                    this.dotRect.left = tabx - this.dotRadius;
                                    this.dotRect.right = tabx + this.dotRadius;
                                    this.dotRect.top = tab - this.dotRadius;
                                    this.dotRect.bottom = this.dotRadius + tab;

                                    canvas.drawRoundRect(this.dotRect, this.tonicCornerRadius, this.tonicCornerRadius, this.secondaryNotePaint);
                                } else
                                    canvas.drawCircle(tabx, tab, this.dotRadius, this.secondaryNotePaint);

                                if (label != null)
                                    canvas.drawText(label, tabx, this.textOffsetSecondary + tab, this.secondaryTextPaint);
                            }
                        }

                        tabFingerMaskBits = tabFingerMaskBits >> 1;
                        tabNoteMaskBits = tabNoteMaskBits >> 1;

                        tabx -= this.fretSpacing;
                    }
                }

                noteY += this.stringSpacing;
            }
        }

        // The pinned strip starts one spacing down when a drone band occupies the top.
        if (this.scrollOffset < maxScrollX) {
            final Paint fillPaint;
            final float top;
            final float left = right - this.nutOffset;

            if (BitTables.droneString > 0)
                top = 0.0F + this.stringSpacing;
            else
                top = 0.0F;

            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1)
                fillPaint = this.nutShadowPaint;
            else
                fillPaint = this.nutPaint;

            canvas.drawRect(left, top, right, bottom, fillPaint);
        }

        if (this.showNotes) {
            float tab = this.firstStringY;

            final float cx = ex - ((int) this.nutOffset >> 1);

            for (int stringIndex = BitTables.stringCount - 1; stringIndex >= 0; stringIndex--) {
                final WheelModel state = this.stringedState;
                final int[] fingerBits = (int[]) state.fingerMask.bits;
                final int[] noteBits = (int[]) state.noteMask.bits;

                if ((fingerBits[stringIndex] | noteBits[stringIndex]) == 0) {
                    // a cross marks a string that is not played
                    final int markRadius = this.muteMarkerRadius;

                    canvas.drawLine(cx - markRadius, tab - markRadius, markRadius + cx, tab + markRadius, this.offStringPaint);
                    canvas.drawLine(markRadius + cx, tab - markRadius, cx - markRadius, tab + markRadius, this.offStringPaint);
                } else {
                    final int on = fingerBits[stringIndex] & 1;
                    final int selected = noteBits[stringIndex] & 1;

                    final int onBit = on & 1;
                    final int selectedBit = selected & 1;

                    if ((onBit | selectedBit) > 0) {
                        final int midi = BitTables.openPitches[stringIndex];
                        final int pitchClass = BitTables.openPitches[stringIndex] % 12;

                        String text;

                        if (onBit > 0) {
                            if (this.labelMode != 0)
                                text = state.labelFor(midi, pitchClass, this.labelMode);
                            else
                                text = null;
                        } else if (noButtonSelected)
                            text = state.altLabelFor(midi, pitchClass, this.displayMode);
                        else
                            text = null;

                        if (onBit > 0) {
                            if (pitchClass == tonicPitchClass) {
                                this.dotRect.left = cx - this.dotRadius;
                                this.dotRect.right = cx + this.dotRadius;
                                this.dotRect.top = tab - this.dotRadius;
                                this.dotRect.bottom = this.dotRadius + tab;

                                canvas.drawRoundRect(this.dotRect, this.tonicCornerRadius, this.tonicCornerRadius, this.primaryNotePaint);

                                if (selected > 0)
                                    canvas.drawRoundRect(this.dotRect, this.tonicCornerRadius, this.tonicCornerRadius, this.ringPaint);
                            } else {
                                canvas.drawCircle(cx, tab, this.dotRadius, this.primaryNotePaint);

                                if (selectedBit > 0)
                                    canvas.drawCircle(cx, tab, this.dotRadius, this.ringPaint);
                            }

                            if (text != null)
                                canvas.drawText(text, cx, this.textOffsetPrimary + tab, this.primaryTextPaint);
                        } else {
                            if (pitchClass == keyTonicPitchClass) {
                                this.dotRect.left = cx - this.dotRadius;
                                this.dotRect.right = cx + this.dotRadius;
                                this.dotRect.top = tab - this.dotRadius;
                                this.dotRect.bottom = this.dotRadius + tab;

                                canvas.drawRoundRect(this.dotRect, this.tonicCornerRadius, this.tonicCornerRadius, this.secondaryNotePaint);
                            } else
                                canvas.drawCircle(cx, tab, this.dotRadius, this.secondaryNotePaint);

                            if (text != null)
                                canvas.drawText(text, cx, this.textOffsetSecondary + tab, this.secondaryTextPaint);
                        }
                    }
                }

                tab += this.stringSpacing;
            }
        }
    }

    /**
     * Maps a touch in view coordinates to a string and fret and writes them into fill. On a miss,
     * whether on the label strip, past the last string or before that string's firstFrets entry,
     * stringIndex becomes -1, while a negative computed index is returned as it is. fretIndex is
     * written only once a string is found, so an earlier miss leaves its old value.
     */
    public final void hitTestString(final float touchX, final float touchY, final ChordParams fill) {
        // 0 stands for the open string and is kept for touches on the nut side of fretOriginX.
        int touchedFretIndex = 0;

        if (this.handConfiguration == 0) { // right-handed
            if (this.bassLocation == 1) {
                // Height of the label strip; touches on it miss.
                final float q = this.fretNumberHeight + this.fretNumberOffset;

                if (!(touchY < q)) {
                    // Bands of stringSpacing below the strip: strip 40, spacing 50 and touchY 140
                    // give string 2.
                    final int stringNumber = (int) ((touchY - q) / this.stringSpacing);

                    fill.stringIndex = stringNumber;

                    if (stringNumber < 0)
                        return;

                    if (stringNumber < BitTables.stringCount) {
                        final float x2 = this.fretOriginX;

                        // Adds scrollOffset to reach content x: touchX 220, scroll 100,
                        // fretOriginX 50 and spacing 100 give (270 / 100) + 1 = 3.
                        if (!(touchX < x2))
                            touchedFretIndex = (int) ((touchX + this.scrollOffset - x2) / this.fretSpacing) + 1;

                        fill.fretIndex = touchedFretIndex;

                        // positions before a string's first fret are not on the board
                        if (touchedFretIndex >= BitTables.firstFrets[stringNumber])
                            return;
                    }
                }

                // Reached on every miss in this layout.
                fill.stringIndex = -1;
            } else {
                // Touches on the label strip below the board miss.
                if (!(touchY > this.viewHeight - (this.fretNumberHeight + this.fretNumberOffset))) {
                    final int stringCount = BitTables.stringCount;
                    // Strings count up from the bottom, matching the reversed drawing: 6 strings,
                    // spacing 50 and touchY 60 give (int) 4.8 = 4, and the top band gives 5.
                    final int stringNumber = (int) (stringCount - touchY / this.stringSpacing);

                    fill.stringIndex = stringNumber;

                    if (stringNumber < 0)
                        return;

                    if (stringNumber < stringCount) {
                        final float x2 = this.fretOriginX;

                        if (!(touchX < x2))
                            touchedFretIndex = (int) ((touchX + this.scrollOffset - x2) / this.fretSpacing) + 1;

                        fill.fretIndex = touchedFretIndex;

                        // As in the top-strip case, a fret below firstFrets for that string is a
                        // miss.
                        if (touchedFretIndex >= BitTables.firstFrets[stringNumber])
                            return;
                    }
                }

                fill.stringIndex = -1;
            }
        } else if (this.bassLocation == 1) { // left-handed
            final float q = this.fretNumberHeight + this.fretNumberOffset;

            if (!(touchY < q)) {
                final int stringNumber = (int) ((touchY - q) / this.stringSpacing);

                fill.stringIndex = stringNumber;

                if (stringNumber < 0)
                    return;

                if (stringNumber < BitTables.stringCount) {
                    // Content x truncated to whole pixels; frets count leftward from fretOriginX.
                    final float absoluteX = (int) (touchX + this.scrollOffset);
                    final float x2 = this.fretOriginX;

                    // fretOriginX 2400, content x 2250 and spacing 100 give (150 / 100) + 1 = 2; a
                    // touch right of fretOriginX, on the nut, stays fret 0.
                    if (!(absoluteX > x2))
                        touchedFretIndex = (int) ((x2 - absoluteX) / this.fretSpacing) + 1;

                    fill.fretIndex = touchedFretIndex;

                    if (touchedFretIndex >= BitTables.firstFrets[stringNumber])
                        return;
                }
            }

            fill.stringIndex = -1;
        } else {
            if (!(touchY > this.viewHeight - (this.fretNumberHeight + this.fretNumberOffset))) {
                final int stringCount = BitTables.stringCount;
                // Same bottom-up string mapping as in the right-handed case.
                final int stringNumber = (int) (stringCount - touchY / this.stringSpacing);

                fill.stringIndex = stringNumber;

                if (stringNumber < 0)
                    return;

                if (stringNumber < stringCount) {
                    final float absoluteX = (int) (touchX + this.scrollOffset);
                    final float x2 = this.fretOriginX;

                    if (!(absoluteX > x2))
                        touchedFretIndex = (int) ((x2 - absoluteX) / this.fretSpacing) + 1;

                    fill.fretIndex = touchedFretIndex;

                    if (touchedFretIndex >= BitTables.firstFrets[stringNumber])
                        return;
                }
            }

            fill.stringIndex = -1;
        }
    }

    /**
     * Handles one gesture stream for note presses, scrolling and zoom. On down events the pointers
     * are hit-tested and marked, and a per-action switch then updates fling, zoom and scroll
     * state. When anything was marked or ended, selectMask is committed and the chord is sent to
     * AudioEngine.nPress. Every event returns true, so the view keeps receiving the whole gesture.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final int action = event.getActionMasked();

        // Obtained lazily and recycled on ACTION_UP and ACTION_CANCEL, so each gesture gets a
        // fresh tracker.
        if (velocityTracker == null)
            velocityTracker = VelocityTracker.obtain();

        velocityTracker.addMovement(event);

        // On ACTION_POINTER_UP the lifting pointer is skipped, so minX and maxX describe only the
        // fingers that stay.
        final boolean up = action == MotionEvent.ACTION_POINTER_UP;

        final int skipIndex = up ? event.getActionIndex() : -1;

        // They start at viewWidth and 0 and narrow to the fingers' horizontal extent.
        float minX = viewWidth;
        float maxX = 0.0F;

        final int pointerCount = event.getPointerCount();

        boolean requiresCommit = false;

        for (int i = 0; i < pointerCount; i++) {
            if (skipIndex == i)
                continue;

            final float curX = event.getX(i);

            if (curX < minX) {
                minX = curX;
            }

            if (curX > maxX) {
                maxX = curX;
            }

            // On ACTION_DOWN and ACTION_POINTER_DOWN every counted finger, not only the new one,
            // is hit-tested into touchHit and marked. touchHit ends with the last finger's result,
            // and draw waves that string.
            if (selectable && (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN)) {
                hitTestString(curX, event.getY(i), this.touchHit);

                // mark the touched position as pressed
                final IntMaskArray selectMask = this.stringedState.selectMask;
                final int stringIndex = this.touchHit.stringIndex;

                // The touched fret's bit is set in selectMask; toggleNoteAt later acts only if
                // that bit is still set when a finger lifts.
                if (stringIndex != -1) {
                    final int[] bits = (int[]) selectMask.bits;

                    if (stringIndex <= bits.length)
                        bits[stringIndex] = 1 << this.touchHit.fretIndex | bits[stringIndex];
                }

                // Set even when the touch misses every string, so each press commits and sends the
                // chord.
                requiresCommit = true;
            }
        }

        boolean redraw;

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // Down, previous and current extents start equal, so the first move computes no
                // span or centre change.
                downMinX = prevMinX = minX;
                downMaxX = prevMaxX = maxX;

                // A touch landing during a fling claims the gesture from the parent, then the
                // fling stops. Both flags restart false, so scrolling must again pass touchSlop.
                this.isScrolling = !this.scroller.isFinished();

                if (this.isScrolling)
                    requestNoInterceptTouch();

                // a running fling stops on a new touch
                if (!this.scroller.isFinished())
                    this.scroller.abortAnimation();

                this.isScrolling = false;
                this.isScaling = false;

                // An unfinished zoom-to-chord animation stops where it is.
                if (this.animator.progress < 1.0F)
                    this.animator.running = false;

                if (selectable && !this.stringedState.selectMask.isFull(BitTables.stringCount))
                    requiresCommit = true;

                redraw = true;
                break;

            case MotionEvent.ACTION_UP: {
                final VelocityTracker tracker = this.velocityTracker;
                final int pointerId = event.getPointerId(0);

                // Velocity in pixels per second, capped at maxFlingVelocity.
                tracker.computeCurrentVelocity(1000, maxFlingVelocity);

                final int velocityX = (int) tracker.getXVelocity(pointerId);

                if (this.isScrolling && Math.abs(velocityX) > minFlingVelocity) {
                    // Negated because a finger moving right must lower scrollOffset.
                    final int flingVelocity = -velocityX;
                    final int maxScrollX = (int) (this.contentWidth - this.viewWidth);
                    final int sx = this.scrollOffset;

                    // No fling toward an edge that is already reached: at scroll 0 with a leftward
                    // fling, or at maxScrollX with a rightward one.
                    if (!(sx <= 0 && flingVelocity <= 0 || sx >= maxScrollX && flingVelocity >= 0)) {
                        this.scroller.fling(sx, 0, flingVelocity, 0, 0, maxScrollX, 0, 0);
                        postInvalidateOnAnimation();
                    }

                    redraw = true;
                } else
                    redraw = false;

                if (this.velocityTracker != null) {
                    this.velocityTracker.recycle();
                    this.velocityTracker = null;
                }

                this.isScrolling = false;
                this.isScaling = false;

                // lifting the finger plays the touched position
                if (selectable && !this.stringedState.selectMask.isFull(BitTables.stringCount)) {
                    // Uses pointer 0's lift position; if it differs from the pressed one,
                    // toggleNoteAt toggles nothing. A true result restarts the string wave.
                    hitTestString(event.getX(0), event.getY(0), this.touchHit);

                    if (toggleNoteAt(this.touchHit))
                        this.springScroller.reset();

                    // Then fill(stringCount) is applied, the same call a scroll or cancel makes to
                    // end a pending press.
                    this.stringedState.selectMask.fill(BitTables.stringCount);

                    redraw = true;
                    requiresCommit = true;
                }

                break;
            }

            case MotionEvent.ACTION_MOVE: {
                // Span now (xr) versus the last applied span (yr): fingers at 100 and 300 after
                // 120 and 280 give xr 200, yr 160 and spanDelta 40, a spread.
                final float xr = maxX - minX;
                final float prevMax = this.prevMaxX;
                final float prevMin = this.prevMinX;
                final float yr = prevMax - prevMin;
                final float spanDelta = xr - yr;
                final float downMin = this.downMinX;
                final float downMax = this.downMaxX;
                final float xc = (minX + maxX) * 0.5F;
                // Movement of the fingers' centre since the last applied step, negated so dragging
                // right lowers scrollOffset; in the example the centre is 200 both times, so it is
                // 0.
                final float scrollDelta = (prevMin + prevMax) * 0.5F - xc;
                // Centre distance from where the fingers went down, truncated to whole pixels.
                final int dragDistance = (int) (xc - (downMin + downMax) * 0.5F);
                final int dragDistanceSquared = dragDistance * dragDistance;
                final float minDelta = minX - prevMin;
                final float maxDelta = maxX - prevMax;
                final float minFromDown = minX - downMin;
                final float maxFromDown = maxX - downMax;

                boolean intercept;

                // Zoom starts once two or more fingers change span so far that the square of
                // spanDelta exceeds touchSlop.
                if (!this.isScaling && pointerCount > 1 && spanDelta * spanDelta > this.touchSlop) {
                    this.isScaling = true;
                    intercept = true;
                } else
                    intercept = false;

                boolean changed;

                if (this.isScaling && pointerCount > 1) {
                    final float spacing = this.fretSpacing;
                    final float minSpacing = this.minFretSpacing;

                    // Spacing is pulled into range before the limits are tested.
                    if (spacing < minSpacing)
                        this.fretSpacing = minSpacing;
                    else if (spacing > this.maxFretSpacing)
                        this.fretSpacing = this.maxFretSpacing;

                    final boolean zoomed;

                    // pinching past the zoom limits does nothing
                    if (spanDelta > 0.0F ? this.fretSpacing >= this.maxFretSpacing : this.fretSpacing <= minSpacing)
                        zoomed = false;
                    else {
                        final float dax = Math.abs(spanDelta);
                        final float dfx = Math.abs(minDelta);
                        // dax2 is the left finger's movement as a fraction of the span change, 0
                        // when the span did not change.
                        final float dax2 = dax > 0.0F ? dfx / dax : 0.0F;
                        // Spacing scales by the span ratio: 200 / 160 = 1.25 turns 80 into 100.
                        // clamp then caps it and recomputes contentWidth.
                        final float rx = xr / yr;
                        final float oW = this.contentWidth;

                        this.fretSpacing *= rx;

                        clamp();

                        // Position of the pinch as a fraction of the new content width, taken
                        // before updateStringMetrics and the scroll use it.
                        final float newScroll = (xr * dax2 + minX + spanDelta + this.scrollOffset) / this.contentWidth;

                        // Refreshes dot sizes and fretOriginX, which in mirrored mode depends on
                        // the new contentWidth.
                        updateStringMetrics();

                        // Scrolls by the content growth times that fraction, so the frets near the
                        // fingers stay roughly in place.
                        scrollByDistanceX((this.contentWidth - oW) * newScroll);
                        postInvalidateOnAnimation();

                        zoomed = true;
                    }

                    if (zoomed) {
                        // References move only when a zoom step was applied, so the next ratio is
                        // measured from the last applied span.
                        prevMinX = minX;
                        prevMaxX = maxX;

                        changed = true;
                        intercept = true;
                    } else
                        changed = false;
                } else
                    changed = false;

                // Scrolling starts once one finger, or several whose edges all moved the same way
                // since down, travel a centre distance whose square exceeds touchSlop.
                if (!this.isScrolling && (pointerCount == 1 || minFromDown > 0.0F && maxFromDown > 0.0F
                        || minFromDown < 0.0F && maxFromDown < 0.0F) && dragDistanceSquared > this.touchSlop) {
                    this.isScrolling = true;
                    intercept = true;
                }

                if (this.isScrolling) {
                    // only fingers moving the same way scroll the fretboard
                    final boolean sameDirection = pointerCount == 1 || minDelta > 0.0F && maxDelta > 0.0F
                            || minDelta < 0.0F && maxDelta < 0.0F;

                    // References follow every move while scrolling, so scrollDelta is per event.
                    prevMinX = minX;
                    prevMaxX = maxX;

                    if (sameDirection) {
                        // scrollByDistanceX returns false at an edge, so a blocked scroll does not
                        // mark the frame changed.
                        changed |= scrollByDistanceX(scrollDelta);
                    }

                    intercept = true;
                }

                if (intercept) {
                    requestNoInterceptTouch();
                }

                if (changed) {
                    // A real scroll or zoom step ends any pending press, so lifting after a drag
                    // toggles no note.
                    if (selectable && !this.stringedState.selectMask.isFull(BitTables.stringCount)) {
                        this.stringedState.selectMask.fill(BitTables.stringCount);
                        requiresCommit = true;
                    }

                    redraw = true;
                } else
                    redraw = false;

                break;
            }

            case MotionEvent.ACTION_CANCEL:
                // Cancel ends a pending press without toggling anything.
                if (selectable && !this.stringedState.selectMask.isFull(BitTables.stringCount)) {
                    this.stringedState.selectMask.fill(BitTables.stringCount);
                    redraw = true;
                    requiresCommit = true;
                } else
                    redraw = false;

                if (this.velocityTracker != null) {
                    this.velocityTracker.recycle();
                    this.velocityTracker = null;
                }

                this.isScrolling = false;
                this.isScaling = false;
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                // New finger: all reference extents reset to the new extent, so zoom and scroll do
                // not jump.
                downMinX = prevMinX = minX;
                downMaxX = prevMaxX = maxX;

                requestNoInterceptTouch();

                redraw = true;
                break;

            case MotionEvent.ACTION_POINTER_UP: {
                downMinX = prevMinX = minX;
                downMaxX = prevMaxX = maxX;

                // Compares the lifting finger's velocity with each remaining one; opposite signs
                // mean a pinch, and clearing the tracker keeps a later fling from using those
                // velocities.
                velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);

                final int item = event.getPointerId(skipIndex);
                final float vitem = velocityTracker.getXVelocity(item);

                // fingers moving against each other cancel the fling
                for (int i = 0; i < pointerCount; i++) {
                    if (i == skipIndex) {
                        continue;
                    }

                    final int pid = event.getPointerId(i);

                    if (velocityTracker.getXVelocity(pid) * vitem < 0.0F) {
                        velocityTracker.clear();
                        break;
                    }
                }

                // A lifting secondary finger toggles its own position, taken at skipIndex; unlike
                // ACTION_UP, selectMask gets no fill here.
                if (selectable && !this.stringedState.selectMask.isFull(BitTables.stringCount)) {
                    hitTestString(event.getX(skipIndex), event.getY(skipIndex), this.touchHit);

                    if (toggleNoteAt(this.touchHit))
                        this.springScroller.reset();

                    requiresCommit = true;
                }

                redraw = true;
                break;
            }

            default:
                redraw = false;
                break;
        }

        if (redraw)
            postInvalidateOnAnimation();

        if (requiresCommit) {
            // Commit, then chordConstants' lowBits and highBits go to AudioEngine.nPress with the
            // constant arguments 8 and 100.
            this.stringedState.selectMask.commit();

            final ChordInfo chordInfo = ChartTCodec.chordConstants;

            AudioEngine.nPress(chordInfo.lowBits, chordInfo.highBits, 8, 100);
        }

        return true;
    }

    /**
     * Recomputes zoom limits, spacing and string positions for the current size and tier, then
     * frames the chart with an animation. viewWidth and the nut shadow are set only on the first
     * pass after needsLayout is raised; viewHeight and everything after it refresh on every call.
     */
    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (this.needsLayout) {
            this.viewWidth = right - left;

            // Shadow offset 4 px in x; this paint exists only above O_MR1.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1)
                this.nutShadowPaint.setShadowLayer(2.0F, 4.0F, 0.0F, shadowColor);

            this.needsLayout = false;
        }

        // Zoom limits: the whole neck fits at minFretSpacing, exactly four frets at
        // maxFretSpacing. viewWidth 1050, nutOffset 50 and 20 frets give 50 and 250.
        this.minFretSpacing = (viewWidth - nutOffset) / this.stringedState.fretCount;
        this.maxFretSpacing = (viewWidth - nutOffset) / 4.0F;

        this.viewHeight = bottom - top;

        // Inlay dot size follows the same height tier as string spacing.
        this.fretDotRadius = this.fretCircleRadii[this.heightIndex];

        // clamp must run before updateStringMetrics, which reads contentWidth for the mirrored
        // fretOriginX.
        clamp();

        updateStringMetrics();

        // Integer half of the string count: 5 strings give 2, so strings 2 to 4 are dashed.
        this.middleStringIndex = BitTables.stringCount >> 1;

        // Round caps from tier 2 upward, butt caps on the two smallest tiers.
        this.markerPaint.setStrokeCap(this.heightIndex >= 2 ? Paint.Cap.ROUND : Paint.Cap.BUTT);

        // First string centre half a spacing into the board, which starts below the label strip
        // here and at y 0 otherwise.
        if (this.bassLocation == 1) {
            this.firstStringY = this.stringSpacing * 0.5F + this.fretNumberHeight + this.fretNumberOffset;
            this.fretNumberY = this.fretNumberHeight;
        } else {
            this.firstStringY = this.stringSpacing * 0.5F;
            this.fretNumberY = viewHeight - this.fretNumberOffset;
        }

        // Animated rather than instant.
        updateViewport(false);
    }

    /**
     * Sets stringSpacing, halfStringSpacing, nutOffset and dotOffset as side effects, so they are
     * ready before onLayout. The desired width is fretCount cells of grid + fretStroke plus the
     * nut, and the height is one band per string plus the label strip.
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int widthMode = View.MeasureSpec.getMode(widthMeasureSpec);
        final int heightMode = View.MeasureSpec.getMode(heightMeasureSpec);

        final int widthSize = View.MeasureSpec.getSize(widthMeasureSpec);
        final int heightSize = View.MeasureSpec.getSize(heightMeasureSpec);

        // Cell width: grid 40 and stroke 2 give 42, so 20 frets want 20 * 42 + 42 = 882 px.
        final int baseSize = this.gridSizes[this.heightIndex] + this.fretStroke;

        this.halfStringSpacing = (this.stringSpacing = this.gridSizes[this.heightIndex]) * 0.5F;
        this.nutOffset = this.gridSizes[this.heightIndex] + this.fretStroke;

        final int width;

        if (widthMode == View.MeasureSpec.EXACTLY) {
            width = widthSize;
        } else {
            final int desiredWidth = (int) (this.stringedState.fretCount * baseSize + this.nutOffset);

            if (widthMode == View.MeasureSpec.AT_MOST)
                width = Math.min(widthSize, desiredWidth);
            else
                width = desiredWidth;
        }

        final float sosys = BitTables.stringCount * this.stringSpacing;

        // Inlay offset is a factor from BitTables, indexed by string count, times the board
        // height.
        this.dotOffset = BitTables.dotOffsetFactors[BitTables.stringCount] * sosys;

        final int desiredHeight = (int) sosys + this.fretNumberOffset + this.fretNumberHeight;

        final int height;

        // Any height mode but AT_MOST, EXACTLY included, gets desiredHeight; only width honours
        // EXACTLY.
        if (heightMode == View.MeasureSpec.AT_MOST) {
            height = Math.min(heightSize, desiredHeight);
        } else {
            height = desiredHeight;
        }

        this.setMeasuredDimension(width, height);
    }

    /**
     * Aims the zoom animator at a scroll offset and fret spacing chosen by rangeMode, starting
     * from the current values; computeScroll then copies its progress into scrollOffset and
     * fretSpacing. Cases 0 to 2 frame the chart from firstPitchFret and fretUsedDistance, case 3
     * shows the whole neck from scroll 0, and case 4 only redraws.
     */
    public void updateViewport(boolean instantMode) {
        final ColorAnimator animator = this.animator;

        animator.startValue = this.scrollOffset;
        animator.startFraction = this.fretSpacing;

        final ChartTStringedView chart = this.stringedState.chart;

        int extra;
        float renderDistance;

        switch (this.rangeMode) {
            case 0:
                // Case 0 fits the used frets, at least 4: viewWidth 1050, nutOffset 50 and a span
                // of 5 give 200 px per fret, scrolled to start at fret firstPitchFret - 1.
                if (chart.fretUsedDistance > 4)
                    renderDistance = (this.viewWidth - this.nutOffset) / chart.fretUsedDistance;
                else
                    renderDistance = (this.viewWidth - this.nutOffset) / 4.0F;

                animator.endValue = fretToScrollX(renderDistance, chart.firstPitchFret - 1);
                animator.endFraction = renderDistance;
                break;

            case 1:
                // Case 1 shows 8 frets with the used span centred. The shift binds after the
                // subtraction, so a span of 3 gives (8 - 3) >> 1 = 2 frets of lead-in.
                extra = 8 - chart.fretUsedDistance >> 1;
                renderDistance = (this.viewWidth - this.nutOffset) / 8.0F;
                animator.endValue = fretToScrollX(renderDistance, chart.firstPitchFret - extra);
                animator.endFraction = renderDistance;
                break;

            case 2:
                extra = 12 - chart.fretUsedDistance >> 1;
                renderDistance = (this.viewWidth - this.nutOffset) / 12.0F;
                animator.endValue = fretToScrollX(renderDistance, chart.firstPitchFret - extra);
                animator.endFraction = renderDistance;
                break;

            case 3:
                // Case 3 uses minFretSpacing, so the whole neck fits and the target is fret 0.
                animator.endValue = fretToScrollX(this.minFretSpacing, 0);
                animator.endFraction = this.minFretSpacing;
                break;

            case 4:
                // Case 4 leaves scroll and spacing alone; the start values are already written,
                // but neither reset nor reverse is called.
                postInvalidateOnAnimation();
                return;
        }

        // fretToScrollX has already set contentWidth for the target spacing, so fretOriginX is
        // computed for the end state, while dot and text sizes use the current fretSpacing until
        // computeScroll updates them.
        this.updateStringMetrics();

        // instantMode calls reset and otherwise reverse; setChordState passes its scaleChanged
        // flag here.
        if (instantMode)
            this.animator.reset();
        else
            this.animator.reverse();

        postInvalidateOnAnimation();
    }

    /**
     * Converts a fret offset into a scroll offset at the given spacing and, as a side effect, sets
     * contentWidth for that spacing. Negative offsets count as 0. With 20 frets, spacing 100,
     * nutOffset 50 and viewWidth 1050, maxScrollX is 1000, so fret 3 gives 300 right-handed and
     * 1000 - 300 = 700 mirrored. Right-handed results are capped at maxScrollX, and mirrored ones
     * are floored at 0.
     */
    public int fretToScrollX(final float fretDistance, final int fretBitOffset) {
        final float totalWidth = (this.contentWidth = this.stringedState.fretCount * fretDistance + this.nutOffset);

        final int trueFretBitOffset = fretBitOffset < 0 ? 0 : fretBitOffset;
        // Rounded to the nearest pixel.
        final int lastX = (int) (trueFretBitOffset * fretDistance + 0.5F);
        final int maxScrollX = (int) (totalWidth - this.viewWidth);

        if (this.handConfiguration == 0) {
            if (lastX < maxScrollX)
                return lastX;
        } else {
            if (maxScrollX > lastX)
                return maxScrollX - lastX;

            return 0;
        }

        return maxScrollX;
    }

    /**
     * Drops the highlight, stops the zoom animation and any fling, and writes step, pitch and
     * keyMask into the model's scaleState. ScaleTables then recomputes from it, and refreshNotes
     * rebuilds noteMask.
     */
    public void applyTuning(final int pitchSize, final int keyMaskSize) {
        this.hasHighlight = false;

        this.animator.running = false;
        this.scroller.forceFinished(true);

        final ScaleState scaleState = this.stringedState.scaleState;

        scaleState.step = pitchSize;
        // pitch is read from ChordNotes.chordTable at the current rowIndex, column pitchSize.
        scaleState.pitch = ChordNotes.chordTable[ChordNotes.rowIndex][pitchSize];
        scaleState.keyMask = keyMaskSize;

        // Both ScaleTables calls run before refreshNotes, which reads activeMask and step from
        // this scaleState afterwards.
        ScaleTables.updateFromKey(scaleState);
        ScaleTables.computeNoteTable(this.stringedState.scaleState);

        this.refreshNotes();
    }

    /**
     * When chords are hidden, fingerMask gets fill(stringCount), the same state setChordState
     * gives it while they are hidden.
     */
    @Override
    public void setChordVisibility(boolean newStatus) {
        super.setChordVisibility(newStatus);

        if (!newStatus)
            this.stringedState.fingerMask.fill(BitTables.stringCount);
    }

    /**
     * Hiding the scale applies to noteMask the same fill that refreshNotes uses while the scale is
     * hidden.
     */
    @Override
    public void setScaleVisibility(boolean newStatus) {
        super.setScaleVisibility(newStatus);

        if (!newStatus)
            this.stringedState.noteMask.fill(BitTables.stringCount);
    }

    /**
     * Rebuilds noteMask from the scale in scaleState and the per-string lowest frets in packedKey,
     * then redraws. With the scale hidden, or an empty shifted mask, noteMask gets
     * fill(stringCount) instead.
     */
    public void refreshNotes() {
        this.hasHighlight = false;

        if (this.scaleVisible) {
            final WheelModel state = this.stringedState;
            final ScaleState ss = state.scaleState;
            final long activeMask = ss.activeMask;

            // the scale repeated over five octaves, shifted to the key
            final long bw = (activeMask << 48 | (activeMask << 12 | activeMask | activeMask << 24 | activeMask << 36)) >> 12 - ss.step;

            // bw is shifted right by 12 - step, since the shift binds after the subtraction: step
            // 2 gives a shift of 10.
            final IntMaskArray noteMask = state.noteMask;
            final long packedKey = state.packedKey;

            if (bw == 0L) {
                noteMask.fill(BitTables.stringCount);
            } else {
                for (int stringIndex = 0; stringIndex < BitTables.stringCount; stringIndex++) {
                    final int[] bits = (int[]) noteMask.bits;

                    // String i takes bw from bit stringOffsets[i] upward, so bit f of its int is
                    // fret f, and the cast keeps 32 frets.
                    bits[stringIndex] = (int) (bw >> BitTables.stringOffsets[stringIndex]);

                    // frets below the per-string offset in the key are cleared
                    final int lowestFret = (int) (packedKey >> stringIndex * 5 & 31);

                    // packedKey holds 5 bits per string: string 1 reads bits 5 to 9, and a value
                    // of 3 clears frets 0 to 2 with ~0b111.
                    if (lowestFret > 0)
                        bits[stringIndex] = ~((1 << lowestFret) - 1) & bits[stringIndex];
                }
            }
        } else
            this.stringedState.noteMask.fill(BitTables.stringCount);

        postInvalidateOnAnimation();
    }

    /**
     * Stores only; firstStringY and fretNumberY follow at the next onLayout.
     */
    public void setBassLocation(int location) {
        this.bassLocation = location;
    }

    /**
     * Writes the static BitTables.droneString. A value above -1 gets a fresh path and paint, and
     * -1 or less drops them. draw skips the band for any value below the first visible fret and
     * keeps the full nut strip for values of 0 or less.
     */
    public void setBanjoDrone(int string) {
        BitTables.droneString = string;

        if (string > -1) {
            this.dronePath = new Path();
            this.dronePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            this.dronePaint.setColor(droneColor);
        } else {
            this.dronePath = null;
            this.dronePaint = null;
        }
    }

    /**
     * Toggles the note under notePlace in the layer being edited: selectionMode 0 edits fingerMask,
     * selectionMode 1 edits noteMask. If that layer is hidden, it returns true and changes nothing, so
     * callers still restart the string wave. The toggle happens only if the same string and fret
     * were marked in selectMask on the down event. A release over a different position therefore
     * toggles nothing.
     */
    public final boolean toggleNoteAt(final ChordParams notePlace) {
        if ((this.selectionMode == 0 && !this.chordVisible) || (this.selectionMode == 1 && !this.scaleVisible))
            return true;

        final IntMaskArray selectMask = this.stringedState.selectMask;
        final int stringIndex = notePlace.stringIndex;

        boolean toggled = false;

        if (stringIndex != -1) {
            final int[] bits = (int[]) selectMask.bits;

            toggled = stringIndex <= bits.length && (bits[stringIndex] & 1 << notePlace.fretIndex) != 0;
        }

        boolean result = false;

        if (toggled) {
            this.stringedState.selectMask.toggle(notePlace, false);

            if (this.selectionMode == 0) {
                // result is fingerMask.toggle's return value, which callers use to restart the
                // wave.
                result = this.stringedState.fingerMask.toggle(notePlace, true);

                final KeyboardInterface.OnKeyListener listener = this.errorReporter;

                if (listener != null) {
                    // fingerMask is committed before its bits are packed, and only when a listener
                    // is set.
                    this.stringedState.fingerMask.commit();

                    final ChordInfo chordInfo = ChartTCodec.chordConstants;
                    final int[] fingerBits = (int[]) this.stringedState.fingerMask.bits;
                    final ChartTStringedView shape = ChartTCodec.scratchChart;

                    // ChartTCodec.scratchChart is one shared object. It is cleared and fully repacked on
                    // every chord edit, then handed to the listener.
                    shape.tab = 0L;
                    shape.fingering = 0L;

                    // 25 starts above any packed fret, so the first pressed fret sets lowestFret.
                    int highestFret = 0;
                    int lowestFret = 25;

                    // pack the lowest pressed fret of each string into 6 bits, 0 for a muted string
                    for (int string = BitTables.stringCount - 1; string >= 0; string--) {
                        // Only frets 0 to 24 are packed. Strings are walked from the highest index
                        // down, so string 0 ends in the lowest 6 bits.
                        final int frets = fingerBits[string] & 0x1ffffff;

                        // Every string shifts in its own 6-bit slot, pressed or not.
                        ChartTCodec.scratchChart.tab <<= 6;

                        if (frets > 0) {
                            for (int fret = 0; fret < 25; fret++) {
                                if ((1 << fret & frets) != 0) {
                                    final ChartTStringedView current = ChartTCodec.scratchChart;

                                    // Stores fret + 2, so fret 0 becomes 2, fret 3 becomes 5 and
                                    // fret 24 becomes 26, still within 6 bits. The break keeps
                                    // only the lowest set fret of each string.
                                    current.tab = fret + 2 | current.tab;

                                    if (lowestFret > fret)
                                        lowestFret = fret;

                                    if (highestFret < fret)
                                        highestFret = fret;

                                    break;
                                }
                            }
                        }
                    }

                    final ChartTStringedView result2 = ChartTCodec.scratchChart;

                    // With no pressed string, lowestFret stays 25 and highestFret 0, so
                    // fretUsedDistance is -25.
                    result2.firstPitchFret = lowestFret;
                    result2.fretUsedDistance = highestFret - lowestFret;

                    listener.notifyChordChanged(chordInfo, result2);
                }
            } else if (this.selectionMode == 1) {
                // Scale edits send no chart, only chordConstants.
                result = this.stringedState.noteMask.toggle(notePlace, false);

                final KeyboardInterface.OnKeyListener listener = this.errorReporter;

                if (listener != null) {
                    this.stringedState.noteMask.commit();

                    listener.notifyChordChanged(ChartTCodec.chordConstants, null);
                }
            }
        }

        return result;
    }

    /**
     * Derives contentWidth from fretSpacing, keeps the neck at least as wide as the view and no
     * wider than maxFretSpacing allows, then refreshes fretHalfSpacing. minFretSpacing itself is
     * not applied here.
     */
    public void clamp() {
        final float spacing = this.fretSpacing;
        final int fretCount = this.stringedState.fretCount;

        this.contentWidth = fretCount * spacing + this.nutOffset;

        // Too narrow: spacing grows to fill the view. viewWidth 1050, nutOffset 50 and 20 frets at
        // 40 give 850, so spacing becomes 50 and contentWidth 1050.
        if (this.contentWidth < this.viewWidth) {
            this.contentWidth = this.viewWidth;
            this.fretSpacing = (this.viewWidth - this.nutOffset) / fretCount;
        } else if (spacing > this.maxFretSpacing) {
            this.fretSpacing = this.maxFretSpacing;
            this.contentWidth = this.maxFretSpacing * fretCount + this.nutOffset;
        }

        this.fretHalfSpacing = this.fretSpacing * 0.5F;
    }

    /**
     * Moves scrollOffset by distance, truncated and clamped to 0 through maxScrollX, and applies
     * it with scrollTo. It returns false without moving when already at the edge in that
     * direction, so callers can skip a redraw, and a distance of 0 returns true unless
     * scrollOffset is 0. With maxScrollX 1000, scrollOffset 950 and distance 80, the result is
     * 1000.
     */
    public final boolean scrollByDistanceX(float distance) {
        final int maxScrollX = (int) (this.contentWidth - this.viewWidth);

        if (distance > 0.0F) {
            if (this.scrollOffset >= maxScrollX)
                return false;
        } else if (this.scrollOffset <= 0)
            return false;

        final int newScroll = (int) (this.scrollOffset + distance);

        this.scrollOffset = newScroll;

        if (newScroll < 0)
            this.scrollOffset = 0;
        else if (newScroll > maxScrollX)
            this.scrollOffset = maxScrollX;

        // scrollTo shifts the canvas, which is why draw works in content coordinates.
        scrollTo(this.scrollOffset, 0);

        return true;
    }

    /**
     * Asks the parent, if there is one, not to intercept the rest of this gesture; called once a
     * touch scrolls, zooms, adds a finger or lands during a fling.
     */
    public void requestNoInterceptTouch() {
        final ViewParent parent = getParent();

        if (parent != null)
            parent.requestDisallowInterceptTouchEvent(true);
    }

    /**
     * Replaces all three masks with new ones sized to BitTables.stringCount; draw and touch code
     * index them by string up to that count.
     */
    public void resetNoteArrays() {
        final WheelModel state = this.stringedState;

        state.noteMask = new IntMaskArray(BitTables.stringCount);
        state.fingerMask = new IntMaskArray(BitTables.stringCount);
        state.selectMask = new IntMaskArray(BitTables.stringCount);
    }

    /**
     * Returns true without calling the View implementation.
     */
    @Override
    public boolean awakenScrollBars() {
        return true;
    }

    /**
     * Advances one animation per frame in priority order: the zoom-to-chord animator, then the
     * fling scroller, then the string wave. Whichever one runs requests another frame, and when
     * none does, the frame loop ends.
     */
    @Override
    public void computeScroll() {
        // Zoom frames set spacing, half spacing, string metrics and scroll together. contentWidth
        // is not recomputed here; updateViewport already set it for the target spacing.
        if (this.animator.tick()) {
            this.fretSpacing = this.animator.currentFraction;
            this.fretHalfSpacing = this.fretSpacing * 0.5F;
            updateStringMetrics();
            this.scrollOffset = this.animator.current;

            scrollTo(this.scrollOffset, 0);
        } else if (this.scroller.computeScrollOffset()) {
            this.scrollOffset = this.scroller.getCurrX();

            scrollTo(this.scrollOffset, 0);
        } else if (!this.springScroller.tick())
            return;

        postInvalidateOnAnimation();
    }

    /**
     * Loads a chart and key into the model. With chords visible, it copies the tab, fingering,
     * span and first fret into state.chart and rebuilds fingerMask from packedKey and the tab;
     * otherwise it fills fingerMask. noteMask is rebuilt only when the key changed, because
     * refreshNotes reads packedKey. The viewport then reframes with instantMode equal to
     * scaleChanged.
     */
    public void setChordState(ChartT source, long newKey, boolean scaleChanged) {
        this.hasHighlight = false;

        final WheelModel state = this.stringedState;
        // Compared before the assignment below, so an unchanged key skips refreshNotes.
        final boolean keyChanged = state.packedKey != newKey;

        state.packedKey = newKey;

        if (this.chordVisible) {
            final ChartTStringedView chart = state.chart;
            final long frets = chart.tab = source.tab;

            chart.fingering = source.fingering;
            chart.fretUsedDistance = source.fretUsedDistance;
            chart.firstPitchFret = source.firstPitchFret;

            state.fingerMask.setFrom(state.packedKey, frets);
        } else {
            state.fingerMask.fill(BitTables.stringCount);
        }

        if (keyChanged)
            refreshNotes();

        updateViewport(scaleChanged);
    }

    /**
     * Stores only; the new framing applies at the next updateViewport.
     */
    public void setRange(int range) {
        this.rangeMode = range;
    }

    /**
     * Stores only; fretOriginX follows at the next updateStringMetrics.
     */
    public void setHandConfiguration(int handConfiguration) {
        this.handConfiguration = handConfiguration;
    }

    /**
     * Derives dot, cross and text sizes from the smaller of the tier's grid size and fretSpacing,
     * and places fretOriginX for the hand setting. It reads contentWidth, so clamp or
     * fretToScrollX must run first.
     */
    public void updateStringMetrics() {
        // dotRadius is min(grid, fretSpacing) * 0.375: grid 40 and spacing 30 give 11.25.
        this.dotRadius = this.gridSizes[this.heightIndex] < fretSpacing ? this.gridSizes[this.heightIndex] : fretSpacing;
        this.dotRadius *= 0.75F;
        this.dotRadius *= 0.5F;
        // The cross half size is the dot radius less the off-string stroke, truncated: 11.25 - 2
        // gives 9.
        this.muteMarkerRadius = (int) (this.dotRadius - this.offStringStrokeWidth);

        // Text scales as the dot diameter over each divisor times maxTextSize, capped at
        // maxTextSize.
        float primaryTextSize = this.dotRadius * 2.0F / this.primaryTextDivisor * this.maxTextSize;
        float secondaryTextSize = this.dotRadius * 2.0F / this.secondaryTextDivisor * this.maxTextSize;

        if (primaryTextSize > this.maxTextSize)
            primaryTextSize = this.maxTextSize;

        if (secondaryTextSize > this.maxTextSize)
            secondaryTextSize = this.maxTextSize;

        this.primaryTextPaint.setTextSize(primaryTextSize);
        this.secondaryTextPaint.setTextSize(secondaryTextSize);

        // Negated half of ascent plus descent moves the baseline so the text centres on the dot.
        this.textOffsetPrimary = -0.5F * (this.primaryTextPaint.ascent() + this.primaryTextPaint.descent());
        this.textOffsetSecondary = -0.5F * (this.secondaryTextPaint.ascent() + this.secondaryTextPaint.descent());

        // Nut edge: nutOffset right-handed, contentWidth - nutOffset mirrored.
        this.fretOriginX = this.handConfiguration == 0 ? this.nutOffset : this.contentWidth - this.nutOffset;
    }

    /**
     * Passes the bit to setScaleInfoDisplay, then recomputes dot and text sizes; notify is
     * ignored.
     */
    @Override
    public void setScaleDisplay(int bit, boolean notify) {
        super.setScaleInfoDisplay(bit);

        updateStringMetrics();
    }

    /**
     * Passes the bit to setChordInfoDisplay, then recomputes dot and text sizes; notify is
     * ignored.
     */
    @Override
    public void setChordDisplay(int bit, boolean notify) {
        super.setChordInfoDisplay(bit);

        updateStringMetrics();
    }
}
