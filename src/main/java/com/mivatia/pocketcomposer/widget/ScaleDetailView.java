/*
 * Draws a horizontally scrollable row of columns, one for each bit set in the low 25 bits of an
 * interval mask, each with labelled circles, a semitone count and a note name, plus circled
 * semitone differences between neighbouring columns. The constructor derives every size from text
 * metrics and dimension resources. setIntervalCode stores the mask, counts columns and requests
 * layout, so onMeasure can compute contentWidth, the scroll limit used by onTouchEvent. A drag
 * past the touch slop scrolls with scrollTo; lifting the finger passes the velocity to an
 * OverScroller that computeScroll applies each frame while the fling state holds.
 */
package com.mivatia.pocketcomposer.widget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.OverScroller;

import com.mivatia.pcomposer.R;

import app.attrs.AttrIds;

import app.chords.ChordNotes;

import app.music.IntervalTable;

import app.ui.AndroidUtils;

import data.scale.ScaleTables;

import app.notes.NoteNames;

public class ScaleDetailView
		extends View {
    public final Paint noteCirclePaint;
    public final Paint noteTextPaint;
    public final int noteRadius;
    public final int noteTopMargin;
    public final int noteHeight;
    public final int noteBaseline;
    public final int intervalTopMargin;
    public final Paint intervalTextPaint;
    public final int intervalBaseline;
    public final int columnWidth;
    public final Paint semitonePaint;
    public final int semitoneBaseline;
    public final int semitoneGap;
    public final Paint builderCirclePaint;
    public final Paint builderTextPaint;
    public final int builderRadius;
    public int builderBaseline;
    public final int distanceRadius;
    public final int distanceBaseline;
    public Paint distanceStrokePaint;
    public Paint distanceTextPaint;

    public Paint distanceCirclePaint;

    public final int distanceRoundCorner;
    public final int distanceStrokeWidth;
    public Paint columnPaint;

    public final int touchSlop;
    public final float maxFlingVelocity;
    /**
     * Reused for every rounded rectangle in onDraw, so drawing allocates no rectangles.
     */
    public final RectF tempRect = new RectF();
    public final OverScroller scroller;

    public int builderBottomMargin;
    public int builderTopMargin;
    public int activePointerId;
    public int columnRoundCorner;
    /**
     * Padded total width of all columns, set in onMeasure; scrolling is clamped to
     * contentWidth-viewWidth.
     */
    public int contentWidth;
    /**
     * Number of set bits among bits 0..24 of intervalCode, kept in step by setIntervalCode.
     */
    public int columnCount = 0;
    public int columnGap;
    public int shadowBlur;
    public int shadowColor;
    public int shadowDistance;
    // 0: idle, 1: dragging, 2: flinging
    public int scrollState;
    public int viewWidth, viewHeight;
    /**
     * X of the active pointer at the last scroll step, or at touch-down before a drag starts.
     */
    public float lastTouchX;
    /**
     * Bit i selects entry i of the IntervalTable arrays as one column; only bits 0..24 are read.
     */
    public int intervalCode = 0;
    public int paddingBottom;
    public int paddingLeft;
    public int paddingTop;

    public VelocityTracker velocityTracker;
    public boolean hasPendingTap;

    /**
     * Every baseline below is -(descent+ascent)/2, the offset that centres text vertically on a
     * given y; with ascent -28 and descent 8 it is 10. Circle radii are half the larger of padded
     * text height and width, rounded: height 36 and width 41 give (int)(0.5+20.5) = 21.
     */
    public ScaleDetailView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);

        scrollState = 0;
        activePointerId = -1;

        TypedArray ta =
                getContext().obtainStyledAttributes(attrs, AttrIds.scaleDetailView, R.attr.scaleDetailViewStyle, 0);
        Resources res = context.getResources();
        ViewConfiguration config = ViewConfiguration.get(context);
        touchSlop = config.getScaledTouchSlop();
        maxFlingVelocity = config.getScaledMaximumFlingVelocity();

        int notePadding = res.getDimensionPixelSize(R.dimen.scale_detail_note_padding);
        noteTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        noteTextPaint.setTextSize(res.getDimensionPixelSize(R.dimen.scale_detail_note_text_size));
        noteTextPaint.setColor(ta.getColor(8, 0xff000000));
        noteTextPaint.setTextAlign(Paint.Align.CENTER);
        // Padded line height, also used as a row height in onMeasure.
        noteHeight = (int) (noteTextPaint.descent()-noteTextPaint.ascent()) + (notePadding << 1);
        noteBaseline = (int) -(noteTextPaint.descent()+noteTextPaint.ascent()) >> 1;
        int noteWidth = (int) (noteTextPaint.measureText(ChordNotes.noteLabels[ChordNotes.languageIndex]) +(notePadding << 1));

        shadowBlur = res.getDimensionPixelSize(R.dimen.scale_detail_shadow_blur);
        shadowDistance = res.getDimensionPixelSize(R.dimen.scale_detail_shadow_Key_distance);
        noteTopMargin = res.getDimensionPixelSize(R.dimen.scale_detail_note_top_margin);
        columnPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        columnPaint.setColor(ta.getColor(2, 0x00000000));
        columnRoundCorner = res.getDimensionPixelSize(R.dimen.scale_detail_column_round_corner);

        int intervalPadding = res.getDimensionPixelSize(R.dimen.scale_detail_interval_padding);
        intervalTextPaint = new Paint(noteTextPaint);
        intervalTextPaint.setFakeBoldText(true);
        intervalTextPaint.setTextSize(res.getDimensionPixelSize(R.dimen.scale_detail_interval_text_size));
        intervalTextPaint.setColor(ta.getColor(7, 0xff000000));
        int intervalHeight = (int) (intervalTextPaint.descent()-intervalTextPaint.ascent()) + (intervalPadding << 1);
        intervalBaseline = (int) -(intervalTextPaint.descent()+intervalTextPaint.ascent()) >> 1;
        int intervalWidth = (int) (intervalTextPaint.measureText("M13") + (intervalPadding << 1));
        noteCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        noteCirclePaint.setColor(ta.getColor(6, 0xff000000));
        noteRadius = (int) (0.5f+0.5f*(intervalHeight > intervalWidth ? intervalHeight : intervalWidth));
        intervalTopMargin = res.getDimensionPixelSize(R.dimen.scale_detail_interval_top_margin);

        semitonePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        semitonePaint.setColor(ta.getColor(9, Color.GRAY));
        semitonePaint.setTextSize(res.getDimensionPixelSize(R.dimen.scale_detail_semitone_text_size));
        semitonePaint.setTextAlign(Paint.Align.CENTER);
        semitoneBaseline = (int) -(semitonePaint.descent()+semitonePaint.ascent()) >> 1;
        semitoneGap = res.getDimensionPixelSize(R.dimen.scale_detail_semitone_gap);

        // Each column is as wide as the wider of the note label and the interval label.
        columnWidth = (noteWidth <= intervalWidth ? intervalWidth : noteWidth);
        columnGap = res.getDimensionPixelSize(R.dimen.scale_detail_column_gap);
        builderTextPaint = new TextPaint(noteTextPaint);
        builderTextPaint.setColor(ta.getColor(1, Color.GRAY));
        builderTextPaint.setTextSize(res.getDimensionPixelSize(R.dimen.chord_omission_builder_text_size));
        int builderPadding = res.getDimensionPixelSize(R.dimen.scale_detail_builder_padding);
        int builderHeight = (int) (builderTextPaint.descent()-builderTextPaint.ascent()) + (builderPadding << 1);
        builderBaseline = (int) -(builderTextPaint.descent()+builderTextPaint.ascent()) >> 1;
        // Unlike the other widths, this one adds no padding to the measured sample text.
        int builderWidth = (int) (builderTextPaint.measureText("bb15"));
        builderCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        builderCirclePaint.setColor(ta.getColor(0, 0xff000000));
        builderRadius = (int) (0.5f+0.5f*(builderHeight > builderWidth ? builderHeight : builderWidth));
        builderTopMargin = res.getDimensionPixelSize(R.dimen.scale_detail_builder_top_margin);
        builderBottomMargin = res.getDimensionPixelSize(R.dimen.scale_detail_builder_bottom_margin);

        int distancePadding = res.getDimensionPixelSize(R.dimen.scale_detail_distance_padding);
        distanceTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        distanceTextPaint.setTextSize(res.getDimensionPixelSize(R.dimen.scale_detail_distance_text_size));
        distanceTextPaint.setColor(ta.getColor(5, 0xff000000));
        distanceTextPaint.setTextAlign(Paint.Align.CENTER);
        int distanceHeight = (int) (distanceTextPaint.descent()-distanceTextPaint.ascent()) + (distancePadding << 1);
        distanceBaseline = (int) -(distanceTextPaint.descent()+distanceTextPaint.ascent()) >> 1;
        int distanceWidth = (int) (distanceTextPaint.measureText(NoteNames.names[0])+(notePadding << 1));
        distanceCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        distanceCirclePaint.setColor(ta.getColor(3, 0xff000000));
        distanceRadius = (int) (0.5f+0.5f*(distanceHeight > distanceWidth ? distanceHeight : distanceWidth));

        distanceRoundCorner = res.getDimensionPixelSize(R.dimen.scale_detail_distance_round_corner);
        distanceStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        distanceStrokePaint.setColor(ta.getColor(4, 0xffffffff));
        distanceStrokeWidth = res.getDimensionPixelSize(R.dimen.scale_detail_distance_stroke_width);
        distanceStrokePaint.setStrokeWidth(distanceStrokeWidth);
        distanceStrokePaint.setStyle(Paint.Style.STROKE);

        scroller = new OverScroller(context);
        shadowColor = ta.getColor(10, Color.TRANSPARENT);
        // Recycled only after the last attribute read, including shadowColor just above.
        ta.recycle();
    }

    /**
     * Returns true for every event, so this view keeps the whole gesture; once a drag starts, the
     * parent is also asked not to intercept.
     */
    @Override
	public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        boolean needInvalidate = false;

        // A fresh gesture drops the old tracker so earlier velocities do not leak into this one.
        if(action == MotionEvent.ACTION_DOWN)
            resetTouchState();
        if(velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(ev);

        switch(action) {
            case MotionEvent.ACTION_DOWN: {
                final float x = ev.getX();
                activePointerId = ev.getPointerId(0);
                lastTouchX = x;
                hasPendingTap = true;
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                final int activePointerId = this.activePointerId;
                final int pointerIndex = ev.findPointerIndex(activePointerId);
                if(pointerIndex == -1)// not found
                    break;

                final float x = ev.getX(pointerIndex);
                // lastTouchX only moves while dragging, so before that dx is the total travel
                // since touch-down; with slop 16, dx -17 gives 289 > 256 and starts the drag.
                int dx = (int) (x-lastTouchX);

                if(scrollState != 1 && dx*dx > touchSlop*touchSlop) { // start
                    scrollState = 1;
                    ViewParent parent = getParent();
                    if(parent != null)
                        parent.requestDisallowInterceptTouchEvent(true);
                }

                if(scrollState == 1) {
                    hasPendingTap = false;
                    lastTouchX = x;
                    int scrollX = getScrollX();
                    int scrollRange = contentWidth-viewWidth;

                    // At the left edge with the finger moving right, or at the right edge with it
                    // moving left or not at all, the drag ends and the state returns to idle; a
                    // new drag needs another slop-sized move from the just-stored lastTouchX.
                    boolean disableOverScroll = scrollX <= 0 && dx > 0 || scrollX >= scrollRange && dx <= 0;
                    if(disableOverScroll) {
                        scrollState = 0;
                        needInvalidate = true;
                    }

                    if(!disableOverScroll) {
                        if(dx != 0) {
                            // Subtracting dx moves content with the finger: a 30 px move left
                            // raises scrollX by 30, clamped to 0..contentWidth-viewWidth.
                            int finalX = AndroidUtils.clamp(scrollX-dx, 0, contentWidth-viewWidth);
                            scrollTo(finalX, 0);
                        }
                    }
                }

                break;
            }

            case MotionEvent.ACTION_UP: {
                if(scrollState == 1) {
                    // Units of 1000 give pixels per second, capped at the system maximum fling
                    // velocity.
                    velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);

                    // Read before resetTouchState, which clears activePointerId and recycles the
                    // tracker.
                    int velocity = (int) velocityTracker.getXVelocity(activePointerId);

                    scrollState = 2;
                    int scrollRange = contentWidth-viewWidth;

                    int startX = getScrollX();
                    // Negated because a rightward finger velocity lowers scrollX; the fling is
                    // bounded to 0..scrollRange with no overscroll.
                    scroller.fling(startX, 0, -velocity, 0, 0, scrollRange, 0, 0);
                    needInvalidate = true;
                }

                resetTouchState();
                break;
            }

            case MotionEvent.ACTION_CANCEL: {
                if(scrollState == 1)
                    scrollState = 0;
                if(hasPendingTap) {
                    hasPendingTap = false;
                    needInvalidate = true;
                }
                resetTouchState();
                break;
            }

            case MotionEvent.ACTION_POINTER_UP: {
                final int pointerIndex = ev.getActionIndex();
                final int pointerId = ev.getPointerId(pointerIndex);

                if(activePointerId == pointerId) {
                    // If the lifted pointer was the active one, the other of the first two
                    // pointers takes over and lastTouchX is reset to it, so the next move does not
                    // jump by the gap between fingers.
                    final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
                    activePointerId = ev.getPointerId(newPointerIndex);
                    lastTouchX = ev.getX(newPointerIndex);
                }
                break;
            }
        }

        if(needInvalidate)
            postInvalidateOnAnimation();
        return true;
    }

    /**
     * Leaves scrollState alone, so a fling started on ACTION_UP keeps running after the reset.
     */
    public void resetTouchState() {
        activePointerId = -1;
        if(velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }

    @Override
    public void computeScroll() {
        // Runs during each draw; while flinging it applies the scroller's position and requests
        // another frame, and it stops requesting once computeScrollOffset reports the fling
        // finished.
        if(scrollState == 2 && scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), 0);
            postInvalidateOnAnimation();
        }
    }

	@Override
	public void onDraw(Canvas canvas) {
        // Rows from top: distance circles, note circles with semitone counts, note names, then the
        // lower labelled circles.
        float distanceY = paddingTop+distanceRadius;
        float noteY = distanceY+distanceRadius+intervalTopMargin+noteRadius;
        float semitoneY = noteY+noteRadius-semitoneGap;
        float intervalY = noteY+noteRadius+noteBaseline+noteTopMargin;
        float builderY = intervalY+noteBaseline+builderTopMargin+builderRadius;
        int halfWidth = columnWidth >> 1;
        // First column centre; each slot is columnWidth+columnGap with half the gap on each side,
        // so paddingLeft 8, width 40 and gap 12 give centres 34, 86, 138.
        int x = paddingLeft+halfWidth+(columnGap >> 1);
        int lastNote = 0;
        int connect = 0;

        // Bits are read in ascending order, so columns run left to right by bit index; connect
        // counts columns drawn so far.
        for(int i = 0; i < 25; i++) {
            if((intervalCode & ((long) 1 << i)) != 0) {
                // draw connect
                if(connect < columnCount-1) {
                    // Stroke outline from this column's centre to the next one's, skipped for the
                    // last column; its bottom sits one stroke width below the view so the bottom
                    // edge falls outside.
                    tempRect.left = x;
                    tempRect.top = distanceY;
                    tempRect.right = x+columnWidth+columnGap;
                    tempRect.bottom = viewHeight+distanceStrokeWidth;
                    canvas.drawRoundRect(tempRect, distanceRoundCorner, distanceRoundCorner, distanceStrokePaint);
                }

                int distance = IntervalTable.intervals[i].semitones;
                // Pitch class of this column above the scale's step; step 9 with 7 semitones gives
                // (9+7)%12 = 4.
                int semitone = (ScaleTables.state.step+distance) % 12;
                // draw distance
                if(connect > 0 && connect < columnCount) {
                    // Halfway between the previous and current column centres; the label index is
                    // the semitone difference, so 4 then 7 shows NoteNames.names[3].
                    float cx = x-(columnWidth+columnGap)*0.5f;
                    canvas.drawCircle(cx, distanceY, distanceRadius, distanceCirclePaint);
                    canvas.drawText(NoteNames.names[distance-lastNote], cx, distanceBaseline+distanceY, distanceTextPaint);
                }
                connect++;
                // draw column
                tempRect.left = x-halfWidth;
                tempRect.top = noteY;
                tempRect.right = x+halfWidth;
                tempRect.bottom = viewHeight-paddingBottom;
                // Column body runs from the note circle centre down to the bottom padding.
                canvas.drawRoundRect(tempRect, columnRoundCorner, columnRoundCorner, columnPaint);
                canvas.drawCircle(x, noteY, noteRadius, noteCirclePaint);
                canvas.drawText(IntervalTable.shortNames[i], x, intervalBaseline+noteY, intervalTextPaint);
                // Baseline is semitoneBaseline above semitoneY, which itself lies semitoneGap
                // above the circle's bottom.
                canvas.drawText(NoteNames.names[distance], x, semitoneY-semitoneBaseline, semitonePaint);
                canvas.drawText(ChordNotes.noteNames[ScaleTables.pitchTable[semitone]], x, noteBaseline+intervalY, noteTextPaint);
                canvas.drawCircle(x, builderY, builderRadius, builderCirclePaint);
                canvas.drawText(IntervalTable.names[i], x, builderY+builderBaseline, builderTextPaint);
                // Moves to the next slot and remembers this column's semitones for the next
                // distance label.
                x += columnWidth+columnGap;
                lastNote = distance;
            }
        }
	}

	@Override
	public void onLayout(boolean changed, int l, int t, int r, int b) {
		// Size kept for the scroll range and the connect outlines' bottom edge.
		viewWidth = r-l;
        viewHeight = b-t;

        // The note circle gets its shadow layer only above API 27; older levels draw it without a
        // shadow.
        if(Build.VERSION.SDK_INT > 27/*Build.VERSION_CODES.O_MR1*/)
            noteCirclePaint.setShadowLayer(shadowBlur, 0, shadowDistance, shadowColor);
    }

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Padding is cached in fields because onDraw reads paddingLeft, paddingTop and
        // paddingBottom.
        paddingLeft = getPaddingLeft();
        paddingTop = getPaddingTop();
        int paddingRight = getPaddingRight();
        paddingBottom = getPaddingBottom();
        int horizontalPadding = paddingLeft+paddingRight;

        int modeWidth = MeasureSpec.getMode(widthMeasureSpec);
        int sizeWidth = MeasureSpec.getSize(widthMeasureSpec);
        // With padding 16, width 40, gap 12 and 5 columns this is 16+52*5 = 276.
        contentWidth = horizontalPadding+(columnWidth+columnGap)*columnCount;
        int finalWidth = (modeWidth == MeasureSpec.EXACTLY) ? sizeWidth
                : (modeWidth == MeasureSpec.AT_MOST) ? Math.min(sizeWidth, contentWidth) : contentWidth;
        // Height is a fixed sum of the row sizes plus padding and ignores the height spec.
        int finalHeight =
                distanceRadius*2+intervalTopMargin+noteRadius*2+noteTopMargin+noteHeight+builderTopMargin+builderRadius*2+builderBottomMargin;
        finalHeight = paddingTop+paddingBottom+finalHeight;
        setMeasuredDimension(finalWidth, finalHeight);
    }

    /**
     * Counts set bits 0..24, so 0b10010001 gives 3 columns and higher bits are ignored as in
     * onDraw; scroll returns to 0 because the old offset may exceed the new range, and
     * requestLayout lets onMeasure recompute contentWidth.
     */
    public void setIntervalCode(int code) {
        intervalCode = code;
        int n = 0;

        for(int i = 0; i < 25; i++) {
            if((intervalCode & (1 << i)) != 0)
                n++;
        }

        columnCount = n;
        scrollTo(0, 0);
        requestLayout();
        postInvalidateOnAnimation();
    }
}
