/*
 * Abstract Android view for a horizontal chord timeline. The constructor turns styled attributes
 * and dimension resources into paints and sizes, and builds one of two sets of eight chord colour
 * schemes. onDraw paints a rounded background for each visible beat cell, then hands over to the
 * subclass through drawContent. Horizontal position lives in scrollX, which scrollContent keeps
 * between 0 and the content width past the viewport; startFling and scaleGrid work within that
 * same range. Touch state sits in public fields that resetTouchState clears between gestures.
 */
package app.bravaro;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.OverScroller;

import com.mivatia.pcomposer.R;

import app.animation2.Animator2;
import app.animation2.StepIntAnimator;
import app.harmony.PaintFactory;
import app.attrs.AttrIds;
import app.chord.Chord;
import app.touch.TouchHelper;
import text.buffer.TextBuffer;

/**
 * Base chord timeline view. Draws the beat grid and chord labels and provides
 * scrolling, flinging and grid scaling.
 */
public abstract class ChordTimelineView extends View
        implements Animator2.OnFinishListener {

    public int rowHeight;
    public int rowTop;
    public int rowBottom;
    /**
     * While true, requestLayout calls are dropped, so size changes made meanwhile trigger no
     * layout pass until one is requested after unlocking.
     */
    public boolean layoutLocked;
    /**
     * Left x of beat 0 in content coordinates; onDraw, the scroll limit and positionToIndex all
     * offset by it.
     */
    public int gridOffset;
    public int contentPadding;
    public int contentHeight;
    /**
     * Total width of the laid-out beats; the scroll maximum is contentWidth - viewportWidth +
     * gridOffset + contentPadding.
     */
    public float contentWidth;
    public int viewportWidth;
    public int viewportHeight;
    public VelocityTracker velocityTracker;
    public boolean isFlinging;
    public float spanStartX;
    public float spanStartY;
    public float lastSpan;
    /**
     * Width of one beat cell in pixels; scaleGrid keeps it between minGridWidth and maxGridWidth.
     */
    public float pixelsPerBeat;
    public ChordList beatMapper;
    public int touchMode = 0;
    public final NoteText primaryLabel = new NoteText();
    public final NoteText secondaryLabel = new NoteText();
    /**
     * After construction its index field holds the pixel width of the dots measured with
     * chordTextPaint, not a character position.
     */
    public final NoteText ellipsisBuffer = new NoteText("...");
    /**
     * Scratch rectangle shared by onDraw and drawChordLabel, so its contents are only meaningful
     * within one drawing call.
     */
    public final RectF cellRect = new RectF();
    public final RectF tempRect = new RectF();
    /**
     * Horizontal scroll in pixels, kept by scrollContent and pushed to the view with scrollTo;
     * drawing treats it as the visible left edge in content coordinates.
     */
    public int scrollX = 0;
    public boolean isTouchDragging = false;
    public boolean isPanning = false;
    public boolean isLongPressPending = false;
    public float lastX = 0.0F;
    public float lastY = 0.0F;
    public float downX = 0.0F;
    public float downY = 0.0F;
    public int activePointerId = -1;
    public boolean gestureConsumed = false;
    /**
     * Number of beat cells onDraw walks; cells past this count get no background even when on
     * screen.
     */
    public int visibleCellCount = 4;
    /**
     * Filled on the first disallowParentIntercept call and reused after that.
     */
    public ViewParent parentView = null;
    public final ChordList selectionModel = new ChordList(1, true);
    /** Label display mode set by setInfoMode: 0 shows note names, otherwise roman numerals. */
    public int mode;
    public int labelBoxHeight;
    public int trailingPadding;
    public float minimumGridHeight;
    public final NoteText measureBuffer = new NoteText();
    public final NoteText tempBuffer = new NoteText();
    /** The chord template that a tap on an empty cell inserts. */
    public final Chord gestureDetector = new Chord();

    /**
     * Animator whose finish callbacks arrive at this view through the Animator2.OnFinishListener
     * interface.
     */
    public StepIntAnimator chordRenderer;
    public int orientation;

    public int minGridWidth;
    public int maxGridWidth;

    public final Paint cellFillPaint;

    public int symbolPadding;
    public int symbolCornerRadius;

    // Chord label (header)
    public Paint labelPaint;
    public int labelTextHeight;
    public int labelBaselineOffset;

    // Label boxes
    public Paint symbolFillPaint;
    public Paint symbolStrokePaint;
    public int symbolPaddingTop;

    // Chord cells
    public int chordHeight;
    public int selectedExpand;
    public int chordTextPaddingLeft;
    public int chordCornerRadius;

    public int selectedIndicatorRounding;
    public int selectedIndicatorGap;
    public int selectedIndicatorHeight;

    /**
     * Inset applied on all four sides of each background beat cell, which leaves gaps between
     * neighbouring cells.
     */
    public int emptyBeatInset;

    /**
     * Eight schemes, indexed 0 to 7; which colour set fills them depends on styled attribute 0.
     */
    public PaintSet[] chordColorSchemes;
    public Paint chordTextPaint;
    public Paint gridLinePaint;

    /**
     * Half the edit mode stroke width.
     */
    public float strokeHalfWidth;
    public int labelHeight;
    public int protectionArea;

    // Touch / scroll
    public OverScroller scroller;
    public int touchSlop;
    /**
     * Squared slop, for comparing squared drag distances without taking a square root.
     */
    public int touchSlopSquared;
    public int minFlingVelocity;
    public int maxFlingVelocity;
    public final TouchHelper touchHelper;

    public ChordTimelineView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        chordRenderer = new StepIntAnimator(200);
        chordRenderer.finishListener = this;

        // Styled attribute indexes read below: 0 colour scheme set, 1 orientation, 2 cell
        // background colour, 3 chord height, 4 and 5 maximum and minimum grid width, 6 passed to
        // PaintFactory, 7 label box stroke colour, 8 label text colour. Dimension fallbacks come
        // from resources.
        TypedArray a = context.obtainStyledAttributes(
                attrs, AttrIds.progressionChordView, R.attr.progressionChordStyle, 0);
        Resources res = context.getResources();

        orientation = a.getInt(1, 0);
        minGridWidth = a.getDimensionPixelSize(5, res.getDimensionPixelSize(R.dimen.timeline_min_grid_width));
        maxGridWidth = a.getDimensionPixelSize(4, res.getDimensionPixelSize(R.dimen.timeline_max_grid_width));

        // Row cell background
        cellFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        cellFillPaint.setColor(a.getColor(2, 0));

        int editModeStrokeWidth = res.getDimensionPixelSize(R.dimen.builder_item_edit_mode_stroke_width);

        // Chord label (header)
        int labelTextSize = res.getDimensionPixelSize(R.dimen.builder_item_text_size);

        symbolPadding = res.getDimensionPixelSize(R.dimen.timeline_symbol_padding);
        symbolCornerRadius = res.getDimensionPixelSize(R.dimen.timeline_symbol_corner_radius);
        labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        labelPaint.setColor(a.getColor(8, 0));
        labelPaint.setFakeBoldText(true);
        labelPaint.setTextSize(labelTextSize);
        // Ascent is negative, so -ascent - descent is the ascent height less the descent. An
        // ascent of -30 and a descent of 8 give 22, and labelBaselineOffset then rounds half of
        // that to 11.
        labelTextHeight = (int) Math.abs(-labelPaint.ascent() - labelPaint.descent());
        labelBaselineOffset = (int) (labelTextHeight * 0.5f + 0.5f);

        // Label boxes
        symbolFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        symbolStrokePaint = PaintFactory.createPaint(a, 6, 0, symbolFillPaint, 1);
        symbolStrokePaint.setStyle(Paint.Style.STROKE);
        symbolStrokePaint.setStrokeWidth(res.getDimensionPixelSize(R.dimen.timeline_symbol_stroke_width));
        symbolStrokePaint.setColor(a.getColor(7, 0));
        symbolPaddingTop = res.getDimensionPixelSize(R.dimen.timeline_symbol_padding_top);

        // Chord cells
        chordHeight = a.getDimensionPixelSize(3,
                res.getDimensionPixelSize(R.dimen.timeline_chord_height));
        selectedExpand = res.getDimensionPixelSize(R.dimen.timeline_chord_selected_expand);
        chordTextPaddingLeft = res.getDimensionPixelSize(R.dimen.timeline_chord_text_padding_left);
        chordCornerRadius = res.getDimensionPixelSize(R.dimen.timeline_chord_corner_radius);
        selectedIndicatorRounding = res.getDimensionPixelSize(R.dimen.timeline_chord_selected_indicator_rounded);
        selectedIndicatorGap = res.getDimensionPixelSize(R.dimen.timeline_chord_selected_indicator_gap);
        selectedIndicatorHeight = res.getDimensionPixelSize(R.dimen.timeline_chord_selected_indicator_height);
        emptyBeatInset = res.getDimensionPixelSize(R.dimen.timeline_empty_beat_inset);


        // colour scheme selector
        int id = a.getInt(0, 0);

        chordColorSchemes = new PaintSet[8];
        chordTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        chordTextPaint.setFakeBoldText(true);
        chordTextPaint.setTextSize(labelTextSize);
        gridLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);


        // Scheme id 0 picks white chord text and the first colour set; any other value picks the
        // dark-text set below. Each PaintSet is built with the label text size and the edit mode
        // stroke width, and takes four colours.
        if (id == 0) {
            chordTextPaint.setColor(res.getColor(R.color.white, null));
            gridLinePaint.setColor(res.getColor(R.color.gray_50, null));

            // light green
            chordColorSchemes[0] = new PaintSet(labelTextSize, editModeStrokeWidth);
            chordColorSchemes[0].setColors(Color.parseColor("#56B788"), Color.parseColor("#2F9C69"), Color.parseColor("#288a5c"),
                    Color.parseColor("#288a5c"));
            // light blue
            chordColorSchemes[1] = new PaintSet(labelTextSize, editModeStrokeWidth);
            chordColorSchemes[1].setColors(Color.parseColor("#67aece"), Color.parseColor("#5694b8"), Color.parseColor("#4c82a5"),
                    Color.parseColor("#4c82a5"));
            // light purple
            chordColorSchemes[2] = new PaintSet(labelTextSize, editModeStrokeWidth);
            chordColorSchemes[2].setColors(Color.parseColor("#6B56B8"), Color.parseColor("#4736a6"), Color.parseColor("#392f9d"),
                    Color.parseColor("#392f9d"));
            // magenta
            chordColorSchemes[3] = new PaintSet(labelTextSize, editModeStrokeWidth);
            chordColorSchemes[3].setColors(Color.parseColor("#a92da2"), Color.parseColor("#8c008e"), Color.parseColor("#7a0087"),
                    Color.parseColor("#7a0087"));
            // pink
            chordColorSchemes[4] = new PaintSet(labelTextSize, editModeStrokeWidth);
            chordColorSchemes[4].setColors(Color.parseColor("#d06772"), Color.parseColor("#b8565d"), Color.parseColor("#a24f57"),
                    Color.parseColor("#a24f57"));
            // light orange
            chordColorSchemes[5] = new PaintSet(labelTextSize, editModeStrokeWidth);
            chordColorSchemes[5].setColors(Color.parseColor("#c78a51"), Color.parseColor("#bb6f39"), Color.parseColor("#b46334"),
                    Color.parseColor("#b46334"));

            // light lime
            chordColorSchemes[6] = new PaintSet(labelTextSize, editModeStrokeWidth);
            chordColorSchemes[6].setColors(Color.parseColor("#a6c26e"), Color.parseColor("#88a84e"), Color.parseColor("#759544"),
                    Color.parseColor("#759544"));

            // gray items
            chordColorSchemes[7] = new PaintSet(labelTextSize, editModeStrokeWidth);
            chordColorSchemes[7].setColors(Color.parseColor("#AEB0A9"), Color.parseColor("#979993"), Color.parseColor("#888A85"),
                    Color.parseColor("#888A85"));
        } else {
            chordTextPaint.setColor(res.getColor(R.color.gray_900, null));
            gridLinePaint.setColor(res.getColor(R.color.gray_800, null));


            // light green
            chordColorSchemes[0] = new PaintSet(labelTextSize, editModeStrokeWidth);
            chordColorSchemes[0].setColors(Color.parseColor("#75c49c"), Color.parseColor("#c3e5d3"), Color.parseColor("#9dd4b8"),
                    Color.parseColor("#9dd4b8"));
            // light blue
            chordColorSchemes[1] = new PaintSet(labelTextSize, editModeStrokeWidth);
            chordColorSchemes[1].setColors(Color.parseColor("#7986CB"), Color.parseColor("#C5CAE9"), Color.parseColor("#9FA8DA"),
                    Color.parseColor("#9FA8DA"));
            // light purple
            chordColorSchemes[2] = new PaintSet(labelTextSize, editModeStrokeWidth);
            chordColorSchemes[2].setColors(Color.parseColor("#9575CD"), Color.parseColor("#D1C4E9"), Color.parseColor("#B39DDB"),
                    Color.parseColor("#B39DDB"));
            // pink
            chordColorSchemes[3] = new PaintSet(labelTextSize, editModeStrokeWidth);
            chordColorSchemes[3].setColors(Color.parseColor("#F06292"), Color.parseColor("#F8BBD0"), Color.parseColor("#F48FB1"),
                    Color.parseColor("#F48FB1"));
            // red
            chordColorSchemes[4] = new PaintSet(labelTextSize, editModeStrokeWidth);
            chordColorSchemes[4].setColors(Color.parseColor("#E57373"), Color.parseColor("#FFCDD2"), Color.parseColor("#EF9A9A"),
                    Color.parseColor("#EF9A9A"));
            // light orange
            chordColorSchemes[5] = new PaintSet(labelTextSize, editModeStrokeWidth);
            chordColorSchemes[5].setColors(Color.parseColor("#FF8A65"), Color.parseColor("#FFCCBC"), Color.parseColor("#FFAB91"),
                    Color.parseColor("#FFAB91"));

            // light lime
            chordColorSchemes[6] = new PaintSet(labelTextSize, editModeStrokeWidth);
            chordColorSchemes[6].setColors(Color.parseColor("#b5cd87"), Color.parseColor("#dfe9c9"), Color.parseColor("#cadba8"),
                    Color.parseColor("#cadba8"));

            // gray items
            chordColorSchemes[7] = new PaintSet(labelTextSize, editModeStrokeWidth);
            chordColorSchemes[7].setColors(Color.parseColor("#c9ccc4"), Color.parseColor("#e7e8e3"), Color.parseColor("#dadbd7"),
                    Color.parseColor("#dbdbd9"));
        }


        strokeHalfWidth = editModeStrokeWidth * 0.5f;


        // Half the text height of scheme 1's text paint, rounded, computed the same way as
        // labelBaselineOffset.
        labelHeight = (int) ((int) Math.abs(-chordColorSchemes[1].textPaint.ascent() - chordColorSchemes[1].textPaint.descent()) * 0.5f + 0.5f);

        ellipsisBuffer.index = (int) chordTextPaint.measureText(ellipsisBuffer.chars, 0, ellipsisBuffer.length);
        // Must stay after the last read from the typed array, since a recycled TypedArray can no
        // longer be read.
        a.recycle();

        protectionArea = res.getDimensionPixelSize(R.dimen.timeline_grid_protection_area);

        // Touch / scroll
        scroller = new OverScroller(context);
        ViewConfiguration vc = ViewConfiguration.get(context);
        touchSlop = vc.getScaledTouchSlop();
        touchSlopSquared = touchSlop * touchSlop;
        minFlingVelocity = vc.getScaledMinimumFlingVelocity();
        maxFlingVelocity = vc.getScaledMaximumFlingVelocity();

        touchHelper = new TouchHelper();
    }

    @Override
    public void onDraw(Canvas canvas) {

        // Right edge of the viewport in content coordinates; the framework translates the canvas
        // by the scroll offset, so cells are placed in content coordinates.
        int currentRight = viewportWidth + scrollX;

        // Example with 100 px beats, gridOffset 0, scrollX 250 and viewport 300: beats 0 and 1 end
        // at 100 and 200, before 250, and are skipped. Beats 2 to 5 overlap 250 to 550 and would
        // be drawn, and beat 6 starts at 600 and ends the loop. With the default visibleCellCount
        // of 4, only beats 2 and 3 are drawn.
        for (int beat = 0; beat < visibleCellCount; ++beat) {
            // x is the left boundary of the beat, or cell group.
            final float cellLeft = gridOffset + beat * pixelsPerBeat;
            final float cellRight = cellLeft + pixelsPerBeat;
            // is the cell out of bounds of the screen to the left in front
            if (cellRight < scrollX) {
                // skip ahead
                continue;
                // is the cell out of bounds on the right
            } else if (cellLeft > currentRight) {
                // done drawing
                break;
            }

            cellRect.top = rowTop + emptyBeatInset;
            cellRect.bottom = rowBottom - emptyBeatInset;

            cellRect.left = cellLeft + emptyBeatInset;
            cellRect.right = cellRight - emptyBeatInset;
            canvas.drawRoundRect(cellRect, chordCornerRadius, chordCornerRadius, cellFillPaint);
        }

        // Subclass content is drawn after the background cells so it lies on top of them.
        drawContent(canvas);
    }

    public ChordTimelineView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Returns true without calling the View implementation, so this call never awakens the
     * framework scroll bars.
     */
    @Override
    public boolean awakenScrollBars() {
        return true;
    }

    public abstract void updateLayout();

    /**
     * Returns false only when already at the limit in the direction of dx. A dx of 0 takes the
     * backward branch: it returns false at the start and true anywhere else.
     */
    public boolean scrollContent(float dx) {
        // Example: contentWidth 1000, viewport 400, gridOffset 20 and padding 10 give xMax 630.
        int xMax = (int) (contentWidth - viewportWidth + gridOffset + contentPadding);

        // Check which direction we're scrolling and if we're at the boundary
        if (dx > 0) {
            // Scrolling forward - stop at the end
            if (scrollX >= xMax) {
                return false;
            }
        } else if (scrollX <= 0) {
            // Scrolling back - stop at the start
            return false;
        }

        // Apply the scroll with bounds checking
        scrollX += dx;
        // scrollX is an int, so the compound addition above truncates toward zero: 100 plus 2.7
        // gives 102, and 100 minus 2.7 gives 97. A result below 0 or past xMax is clamped here.
        if (scrollX < 0) {
            scrollX = 0;
        } else if (scrollX > xMax) {
            scrollX = xMax;
        }

        // scrollTo updates the view's own scroll offset, which the framework applies to the canvas
        // on the next draw.
        scrollTo(scrollX, 0);

        return true;
    }

    /**
     * The ratio (end - start) / (prevEnd - prevStart) sets the zoom, while dx only picks the
     * direction: positive widens, zero or negative narrows. Returns false without any change when
     * the limit in that direction is already reached.
     */
    public boolean scaleGrid(float dx, float prevStart, float start, float prevEnd, float end) {
        // Clamping first brings a value set elsewhere into range before the limit checks.
        if (pixelsPerBeat < minGridWidth) {
            pixelsPerBeat = minGridWidth;
        } else if (pixelsPerBeat > maxGridWidth) {
            pixelsPerBeat = maxGridWidth;
        }

        float startShare = 0;
        if (dx > 0) {
            if (pixelsPerBeat >= maxGridWidth) {
                // do not scale. We've reached the max scale
                return false;
            }

        } else if (pixelsPerBeat <= minGridWidth) {
            // do not scale. We've reached the min scale
            return false;
        }

        // share of the movement made by the start point
        float absDx = Math.abs(dx);
        float startMoved = Math.abs(start - prevStart);
        // startShare stays 0 when dx is 0, which avoids a division by zero.
        if (absDx > 0) {
            startShare = startMoved / absDx;
        }

        // the new span and its ratio to the previous span
        float span = end - start;
        // Example: a previous span of 200 and a new span of 250 give scale 1.25, so 80 px per beat
        // becomes 100 before the clamp.
        float scale = span / (prevEnd - prevStart);

        // Captured before updateLayout, so the correction below is the difference between the old
        // and new content widths.
        float cachedWidth = contentWidth;

        pixelsPerBeat *= scale;
        if (pixelsPerBeat < minGridWidth) {
            pixelsPerBeat = minGridWidth;
        } else if (pixelsPerBeat > maxGridWidth) {
            pixelsPerBeat = maxGridWidth;
        }

        // anchor position as a fraction of the old content width
        float anchor = (span * startShare + start + dx + scrollX - gridOffset) / cachedWidth;

        // The scroll correction after this reads contentWidth, so it only moves the view if
        // updateLayout refreshes that width. If scrollContent refuses at a bound, true is still
        // returned.
        updateLayout();

        // scroll the view by the anchored share of the change in content width
        scrollContent((contentWidth - cachedWidth) * anchor);

        postInvalidateOnAnimation();
        // return we've scaled
        return true;
    }

    public abstract void drawContent(Canvas canvas);

    /**
     * Draws a rounded label box in the strip starting at symbolPaddingTop, with a vertical
     * connector from (x, top) up to the box. The box is the width plus two paddings wide and
     * starts two paddings left of x: x 300, padding 4 and width 60 give 292 to 360.
     */
    public void drawChordLabel(Canvas canvas, TextBuffer label, int x, int top, int width) {
        int rectW = width + (symbolPadding << 1);
        int rectH = labelTextHeight + (symbolPadding << 1);

        float left = x - (symbolPadding << 1);
        float right = left + rectW;
        cellRect.left = left;
        cellRect.right = right;
        cellRect.top = symbolPaddingTop;
        cellRect.bottom = cellRect.top + rectH;

        int currentRight = viewportWidth + scrollX;

        // keep the box inside the visible area
        int dxRemainder = 0;
        // The left check wins, so a box overflowing both sides is only shifted right. The left
        // bound is the viewport left edge, scrollX: with scrollX 0 a left of -10 shifts the box by 10.
        if (left < scrollX) {
            dxRemainder = (int) (scrollX - left);
        } else if (right > currentRight) {
            dxRemainder = (int) (currentRight - right);
        }
        cellRect.left += dxRemainder;
        cellRect.right += dxRemainder;

        // draw the line
        canvas.drawLine(x, top, x, cellRect.top, symbolStrokePaint);
        // Fill before stroke, so the outline is painted over the fill edge.
        canvas.drawRoundRect(cellRect, symbolCornerRadius, symbolCornerRadius, symbolFillPaint);
        canvas.drawRoundRect(cellRect, symbolCornerRadius, symbolCornerRadius, symbolStrokePaint);

        // Text starts one padding inside the unshifted box left, plus the same shift as the box,
        // so the text moves with the box.
        left += symbolPadding + dxRemainder;
        // The baseline is two paddings below the box top plus labelBaselineOffset.
        top = symbolPaddingTop + (symbolPadding << 1);

        canvas.drawText(label, 0, label.length, (int) left, (int) (top + labelBaselineOffset), labelPaint);
    }

    /**
     * Ends a gesture: the tracker is recycled and cleared, so the next gesture needs a new one,
     * and the pointer id returns to -1. touchMode, isLongPressPending and the stored coordinates
     * are left unchanged.
     */
    public void resetTouchState() {
        VelocityTracker tracker = this.velocityTracker;
        if (tracker != null) {
            tracker.recycle();
            this.velocityTracker = null;
        }
        isPanning = false;
        isTouchDragging = false;
        isFlinging = false;
        gestureConsumed = false;
        activePointerId = -1;
    }

    /**
     * Converts a view x to a beat position: x 150, scroll 250, grid offset 0 and 100 px per beat
     * give beat 4.0. beatMapper must be assigned first, because this class never sets it.
     */
    public int positionToIndex(float x) {
        // position in beats
        float beat = (x + scrollX - gridOffset) / pixelsPerBeat;
        return beatMapper.indexAtX(beat);
    }

    /**
     * Starts the OverScroller between 0 and the same xMax that scrollContent uses, then posts an
     * animation frame.
     */
    public void startFling(int velocityX) {
        int xMax = (int) (contentWidth - viewportWidth + gridOffset + contentPadding);
        int startX = scrollX;
        // no fling when already at the boundary in the fling direction
        if (!(startX <= 0 && velocityX <= 0 || startX >= xMax && velocityX >= 0)) {
            scroller.fling(startX, 0, velocityX, 0, 0, xMax, 0, 0);
            postInvalidateOnAnimation();
        }
    }

    /**
     * Stops ancestors from intercepting the current touch stream; the parent is looked up once and
     * then reused from parentView.
     */
    public void disallowParentIntercept() {
        if (parentView == null) {
            parentView = getParent();
        }
        parentView.requestDisallowInterceptTouchEvent(true);
    }

    @Override
    public void requestLayout() {
        if (!layoutLocked) {
            super.requestLayout();
        }
    }
}
