/*
 * Draws an interactive grid of chord-symbol elements, lets the user toggle them by tapping, and
 * lets the user choose among alternate spellings of an element by long-pressing it. onMeasure
 * picks the grid shape from layoutMode and the layout direction, filling cellElements (cell to
 * element index) and highlightRects. onLayout then fits cell size, text size and circle radius to
 * the real width, so these tables must exist before any touch or draw code runs. Touches go
 * through onTouchEvent, which posts a long-press message and a highlight-frame timeout to the
 * handler created in onAttachedToWindow. On a tap it hands the element to ChordSelection, whose
 * selectedMask decides which cells onDraw fills. A long press opens the ChordBuilderSelector popup
 * for elements with two or more spellings, and selectedVariants records the spelling shown for
 * each of the 32 elements and is kept across state save and restore.
 */
package com.mivatia.pocketcomposer.widget.chordbuilder;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.PopupWindow;

import com.mivatia.pcomposer.R;
import com.mivatia.pocketcomposer.AppConfig;
import com.mivatia.pocketcomposer.widget.layout.popup.PopupPanelLayout;

import app.animation2.FloatAnimator;
import app.attrs.AttrIds;
import app.chord.Chord;
import app.stroke.ChordBuilderSelector;
import app.stroke.PaintUtil;

import java.util.Arrays;

public class ChordBView extends View implements ChordBSelectorView.OnSelectListener, PopupWindow.OnDismissListener {

    /**
     * Delay before the long-press message (what 1) fires after a down; if the finger lifts or
     * moves past the slop first, the message is removed.
     */
    public static final int longPressTimeout = ViewConfiguration.getLongPressTimeout();

    /**
     * Rounded position of the last down, read later by the long-press message to find which cell
     * to open the popup for; being static, the value is shared by every instance of this view.
     */
    public static int lastTapX;
    public static int lastTapY;
    /**
     * Number of grid cells, rowCount * columnCount, set in onMeasure; both layouts give 35. It is
     * static, so it is shared across instances.
     */
    public static int cellCount;

    /**
     * Vertical space added both above and below the text line in each cell, so cellHeight = 2 *
     * rowGap + text height.
     */
    public final int rowGap;

    /**
     * Paint for unselected element text; selectedPaint (bold) is used for selected elements, and
     * dimmedPaint for every cell except the popup's own while the popup shows.
     */
    public final Paint textPaint;
    public final Paint selectedPaint;
    public final Paint dimmedPaint;

    /**
     * Stroke paint for the rounded frame drawn around a group of related cells after a down.
     */
    public final Paint highlightPaint;

    /**
     * Fill for the circle behind each selected element.
     */
    public final Paint activePaint;

    /**
     * rippleFillPaint draws the pressed-cell circle, with alpha following the animator, and
     * rippleStrokePaint draws a ring around the pressed cell while the popup is open.
     */
    public final Paint rippleFillPaint;
    public final Paint rippleStrokePaint;

    /**
     * Upper bound on the measured width; the attribute's default is 480 scaled by the display
     * density.
     */
    public final int maxWidth;

    public final int cornerRadius;

    /**
     * Radius of the selection and ripple circles. It is raised in onMeasure to at least half a
     * cell width and recomputed in onLayout.
     */
    public int circleRadius;

    public final RectF highlightRect = new RectF();

    /**
     * Its value scales the ripple radius and alpha, and the radius of circles for newly selected
     * elements; restartAnimation resets it.
     */
    public FloatAnimator scaleAnimator;

    public final int textSize;
    /**
     * Offset from a cell's vertical centre to the text baseline, -(ascent + descent) / 2; for
     * example ascent -20 and descent 6 give 14 >> 1 = 7.
     */
    public int textBaseline;
    /**
     * Extra width or height needed when the circle diameter exceeds the cell; half of it is kept
     * on each side when mapping touches and centring cells.
     */
    public int horizontalPadding = 0;
    public int verticalPadding = 0;

    public int rowCount = 0;
    public int columnCount = 0;

    /**
     * Read from the styled attribute at index 8 with default 1; a value of 1 gives 7 rows by 5
     * columns, any other value gives 5 rows by 7 columns.
     */
    public final int layoutMode;

    /**
     * Spellings for each element index; the element index is the position in this table and is
     * also the bit number used in the selection masks.
     */
    public String[][] symbolVariants;

    /**
     * Chosen spelling per element index, 0 meaning the first entry of symbolVariants; there is one
     * slot for each of the 32 elements.
     */
    public int[] selectedVariants = new int[32];
    /**
     * Row-major grid: entry i is the element index shown in cell i, or -1 for an empty cell.
     */
    public int[] cellElements;
    /**
     * Each entry is {left column, top row, width in cells, height in cells} of a frame;
     * highlightSlot selects which one is drawn.
     */
    public int[][] highlightRects;

    public ChordBuilderSelector popup;

    /**
     * Created in onAttachedToWindow and cleared on detach. Message 1 opens the variant popup after
     * a long press, and message 2 hides the highlight frame.
     */
    public Handler handler;

    /**
     * Holds the chord being built plus selectedMask and previousMask, the bit sets onDraw uses to
     * decide which elements are selected or were just selected.
     */
    public ChordSelection selection;

    /**
     * Both start from text metrics in onMeasure; cellWidth is then replaced in onLayout by the
     * real width divided by columnCount.
     */
    public int cellWidth;
    public int cellHeight;

    /**
     * Receives the chord after each tap on an element; it is filled from the Context when the
     * Context implements the interface.
     */
    public OnElementTapListener tapListener;

    /**
     * Squared so movement can be tested as dx*dx + dy*dy without a square root.
     */
    public int touchSlopSquared;

    /**
     * Where the active pointer went down, the origin for the slop test; it is moved when the
     * active pointer changes.
     */
    public float touchDownX;
    public float touchDownY;

    /**
     * True while a down on an element is held, which draws the filled ripple and keeps selected
     * circles at full size.
     */
    public boolean pressed;
    /**
     * Pointer being tracked for moves; -1 when no gesture is active.
     */
    public int activePointerId = -1;

    /**
     * True from a down until movement beyond the slop, a second pointer lifting, or resetTouch; an
     * up only counts as a tap while it is still true.
     */
    public boolean longPressArmed;
    /**
     * Cell under the last down, -1 if none; on up it is compared with popupIndex to decide whether
     * the popup stays open.
     */
    public int downIndex = -1;
    public int hoverIndex = -1;
    /**
     * Index into highlightRects of the frame to draw, or -1 for none; message 2 sets it back to -1
     * two seconds after the last down.
     */
    public int highlightSlot = -1;

    /**
     * Centre of the ripple, the centre of the pressed cell rather than the exact touch point.
     */
    public int rippleX;
    public int rippleY;

    /**
     * Cell index the popup was opened for; onDraw compares it with the loop's cell index to keep
     * that cell undimmed.
     */
    public int popupIndex = -1;
    /**
     * Mirrors popup.isShowing(); while true, downs are ignored, selected circles are not drawn and
     * the ring ripple replaces the filled one.
     */
    public boolean popupShowing;

    public interface OnElementTapListener {
        void onElementTap(Chord chord);
    }

    /**
     * Builds the spelling table, reads colours and sizes from styled attributes by position,
     * creates the paints, popup and animator, and finally the ChordSelection bound to this view.
     */
    public ChordBView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Resources resources = context.getResources();
        // Element indices are fixed by row order here; cellElements, the down-time slot mapping
        // and the 32-entry state arrays all rely on there being exactly 32 rows.
        symbolVariants = new String[][] {
                // MAJOR
                { "M", "maj", "\u0394", "Ma", "j" }, // index 0

                // MINOR
                { "m", "min", "-" }, // index 1

                // DIM
                { "dim", "\u00BA" }, // 2

                // AUG
                { "aug", "+" }, // 3

                // m7b5
                { "\u00D8", "\u00F87" }, // 4
                // DOM7
                { "7", "dom", "dom7" }, // 5

                // SIXTH
                { "6" }, // 6

                { "9" }, // 7
                { "11" }, // 8
                { "13" }, // 9

                // SUS2
                { "sus2" },// 10
                // SUS4
                { "sus4", "sus" },// 11

                // b5
                { "b5", "-5", "\u00BA5", "dim5" }, // 12
                // #5
                { "#5", "+5", "aug5" }, // 13

                // b9
                { "b9", "-9", "\u00BA9", "dim9" }, // 14
                // #9
                { "#9", "+9", "aug9" }, // 15

                // addb9
                { "addb9", "add-9", "/b9", "/-9" }, // 16
                // add9
                { "add9", "/9", "add2", "2" }, // 17

                // add#9
                { "add#9", "add+9", "/#9", "/+9" }, // 18

                // b11
                { "b11", "-11", "\u00BA11", "dim11" }, // 19
                // #11
                { "#11", "+11", "aug11" }, // 20

                // addb11
                { "addb11", "add-11", "/b11", "/-11" }, // 21
                // add11
                { "add11", "/11", "add4", "4" }, // 22
                // add#11
                { "add#11", "add+11", "/#11", "/+11" }, // 23

                // b13
                { "b13", "-13", "\u00BA13", "dim13" }, // 24
                // #13
                { "#13", "+13", "aug13" }, // 25

                // addb13
                { "addb13", "add-13", "/b13", "/-13" }, // 26
                // add13
                { "add13", "/13", "add6", "/6" }, // 27
                // add#13
                { "add#13", "add+13", "/#13", "/+13" }, // 28

                // NO3
                { "no3" }, // 29
                // NO5
                { "no5" }, // 30
                // FIFTH
                { "5" }, // 31
        };

        // Attributes are fetched by position in AttrIds.chordBView: 0 frame colour, 1 ring, 2
        // text, 3 dimmed, 4 ripple fill, 5 active, 6 selected, 7 max width, 8 layout mode.
        TypedArray ta = context.obtainStyledAttributes(attrs, AttrIds.chordBView, R.attr.chordBStyle, 0);
        rowGap = resources.getDimensionPixelSize(R.dimen.chord_builder_row_gap);

        textSize = resources.getDimensionPixelSize(R.dimen.chord_builder_text_size);
        layoutMode = ta.getInt(8, 1);
        maxWidth = ta.getDimensionPixelSize(7, (int) (480.0f * AppConfig.getInstance().density));
        textPaint = new Paint(1);
        textPaint.setTextSize(textSize);
        textPaint.setColor(ta.getColor(2, Color.GRAY));
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setStyle(Paint.Style.FILL);

        selectedPaint = new Paint(1);
        selectedPaint.setTextSize(textSize);
        selectedPaint.setColor(ta.getColor(6, Color.BLACK));
        selectedPaint.setTextAlign(Paint.Align.CENTER);
        selectedPaint.setStyle(Paint.Style.FILL);
        selectedPaint.setFakeBoldText(true);

        dimmedPaint = new Paint(1);
        dimmedPaint.setTextSize(textSize);
        dimmedPaint.setColor(ta.getColor(3, Color.LTGRAY));
        dimmedPaint.setTextAlign(Paint.Align.CENTER);
        dimmedPaint.setStyle(Paint.Style.FILL);

        activePaint = new Paint(1);
        activePaint.setColor(ta.getColor(5, Color.LTGRAY));
        activePaint.setStyle(Paint.Style.FILL);

        rippleFillPaint = new Paint(1);
        rippleFillPaint.setColor(ta.getColor(4, Color.BLACK));
        rippleFillPaint.setStyle(Paint.Style.FILL);

        rippleStrokePaint = new Paint(1);
        rippleStrokePaint.setColor(ta.getColor(1, Color.LTGRAY));
        rippleStrokePaint.setStyle(Paint.Style.STROKE);

        // The frame paint copies the ripple stroke paint with the active-stroke width and then
        // gets its own colour.
        highlightPaint = PaintUtil.newStrokedPaint(rippleStrokePaint, resources.getDimensionPixelSize(R.dimen.chord_builder_active_stroke_width), 1);
        highlightPaint.setColor(ta.getColor(0, Color.LTGRAY));
        cornerRadius = resources.getDimensionPixelSize(R.dimen.chord_builder_border_corner_radius);
        circleRadius = resources.getDimensionPixelSize(R.dimen.chord_builder_circle_radius);
        // This view listens for both a spelling choice in the selector and the popup closing;
        // onDismiss clears popupShowing.
        popup = new ChordBuilderSelector(context);
        popup.chordBSelector.setOnSelectListener(this);
        popup.setOnDismissListener(this);
        setHapticFeedbackEnabled(true);
        // Recycled only after the last attribute read, because the TypedArray cannot be read once
        // recycled.
        ta.recycle();
        // A Context that implements the listener becomes the default receiver;
        // setOnElementTapListener can replace it.
        if (context instanceof OnElementTapListener) {
            tapListener = (OnElementTapListener) context;
        }
        FloatAnimator animator;
        // With animations off, a 1 ms animator makes circles and ripples reach their end state
        // almost at once.
        if (AppConfig.getInstance().animationsEnabled) {
            animator = new FloatAnimator(200);
        } else {
            int animationDuration = AppConfig.animationDuration;
            animator = new FloatAnimator(1);
        }
        scaleAnimator = animator;
        int touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        touchSlopSquared = touchSlop * touchSlop;
        selection = new ChordSelection(this);
    }

    /**
     * Rebuilds the grid tables on every pass, so a change in layout direction takes effect on the
     * next measure; right-to-left variants reverse each row and mirror each frame's column.
     */
    @Override public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int layoutDirection = getLayoutDirection();
        if (layoutMode == 1) {
            rowCount = 7;
            columnCount = 5;
            if (layoutDirection == LAYOUT_DIRECTION_LTR) {
                // Five cells per row; for example cell 7 (row 1, column 2) shows element 14.
                cellElements = new int[]{
                        0, 1, 12, 31, 13,
                        10, 11, 14, 7, 15,
                        2, 3, 19, 8, 20,
                        5, 4, 24, 9, 25,
                        6, -1, 16, 17, 18,
                        -1, -1, 21, 22, 23,
                        29, 30, 26, 27, 28
                };
                // Each slot frames the cells of one group; slot 0 {0,0,2,3} covers columns 0-1 of
                // rows 0-2, which hold elements 0, 1, 10, 11, 2 and 3, exactly the elements the
                // down handler maps to slot 0.
                highlightRects = new int[][]{
                        { 0, 0, 2, 3 },
                        { 0, 3, 2, 2 },
                        { 2, 0, 3, 1 },
                        { 2, 1, 3, 1 },
                        { 2, 2, 3, 1 },
                        { 2, 3, 3, 1 },
                };
            } else {
                cellElements = new int[]{
                        13, 31, 12, 1, 0,
                        15, 7, 14, 11, 10,
                        20, 8, 19, 3, 2,
                        25, 9, 24, 4, 5,
                        18, 17, 16, -1, 6,
                        23, 22, 21, -1, -1,
                        28, 27, 26, 30, 29
                };
                // Mirrored columns: left = columnCount - left - width, so {0,0,2,3} becomes 5 - 0
                // - 2 = 3.
                highlightRects = new int[][]{
                        { 3, 0, 2, 3 },
                        { 3, 3, 2, 2 },
                        { 0, 0, 3, 1 },
                        { 0, 1, 3, 1 },
                        { 0, 2, 3, 1 },
                        { 0, 3, 3, 1 },
                };
            }
        } else {
            rowCount = 5;
            columnCount = 7;
            if (layoutDirection == LAYOUT_DIRECTION_LTR) {
                cellElements = new int[]{
                        0, 1, 10, 11, 2, 3, 29,
                        12, 31, 13, 5, 4, 6, 30,
                        14, 7, 15, 16, 17, 18, -1,
                        19, 8, 20, 21, 22, 23, -1,
                        24, 9, 25, 26, 27, 28, -1
                };
                // In the wide layout slot 0 is the first six cells of row 0 (elements 0, 1, 10,
                // 11, 2, 3), and slots 1 and 2 split row 1 into its two triples.
                highlightRects = new int[][]{
                        { 0, 0, 6, 1 },
                        { 0, 1, 3, 1 },
                        { 3, 1, 3, 1 },
                        { 0, 2, 3, 1 },
                        { 0, 3, 3, 1 },
                        { 0, 4, 3, 1 },
                };
            } else {
                cellElements = new int[]{
                        29, 3, 2, 11, 10, 1, 0,
                        30, 6, 4, 5, 13, 31, 12,
                        -1, 18, 17, 16, 15, 7, 14,
                        -1, 23, 22, 21, 20, 8, 19,
                        -1, 28, 27, 26, 25, 9, 24
                };
                // Mirrored over seven columns: a frame at column 0 and six cells wide starts at 7
                // - 0 - 6 = 1.
                highlightRects = new int[][]{
                        { 1, 0, 6, 1 },
                        { 4, 1, 3, 1 },
                        { 1, 1, 3, 1 },
                        { 4, 2, 3, 1 },
                        { 4, 3, 3, 1 },
                        { 4, 4, 3, 1 },
                };
            }
        }
        cellCount = rowCount * columnCount;
        int width, height;
        int heightSpecMode;
        int heightSpecSize;
        width = View.MeasureSpec.getSize(widthMeasureSpec);
        heightSpecMode = View.MeasureSpec.getMode(heightMeasureSpec);
        heightSpecSize = View.MeasureSpec.getSize(heightMeasureSpec);
        height = 0;
        // The starting cell width is the width of this sample string in the bold selected paint;
        // onLayout later rescales it to the real width.
        cellWidth = (int) selectedPaint.measureText("OOO#13");
        float ascent = selectedPaint.ascent();
        float descent = selectedPaint.descent();
        cellHeight = rowGap * 2 + (int) (descent - ascent);
        // Grows the radius to at least half the cell width. For example, cellWidth 101 and radius
        // 20 give radius 50 and diameter 100, so no horizontal padding is added.
        if (circleRadius * 2 < cellWidth) {
            circleRadius = cellWidth >> 1;
        }
        // Padding is the amount the diameter overshoots the cell; radius 60 with cellWidth 101
        // gives 120 - 101 = 19.
        if (circleRadius * 2 > cellWidth) {
            horizontalPadding = circleRadius * 2 - cellWidth;
        }
        if (circleRadius * 2 > cellHeight) {
            verticalPadding = circleRadius * 2 - cellHeight;
        }
        textBaseline = (int) -(descent + ascent) >> 1;
        if (width > maxWidth) {
            width = maxWidth;
        }
        // An exact height is used as given; otherwise all rows plus padding on both sides, clamped
        // to the limit in AT_MOST mode.
        if (heightSpecMode == MeasureSpec.EXACTLY) {
            height = heightSpecSize;
        } else {
            height = rowCount * cellHeight + verticalPadding * 2;
            if (heightSpecMode == MeasureSpec.AT_MOST) {
                height = Math.min(heightSpecSize, height);
            }
        }
        setMeasuredDimension(width, height);
    }

    /**
     * Takes the saved spelling array as the new selectedVariants and calls selection.select for
     * every element whose stored spelling index is nonzero.
     */
    @Override public void onRestoreInstanceState(Parcelable state) {
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
        } else {
            SavedState ss = (SavedState) state;
            super.onRestoreInstanceState(ss.getSuperState());
            selectedVariants = ss.selectedIndices;
            for (int i = 0; i < 32; ++i) {
                if (selectedVariants[i] != 0) {
                    selection.select(i);
                }
            }
            invalidate();
        }
    }

    /**
     * Only selectedVariants is stored; the selection mask itself is not written to the state.
     */
    @Override public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SavedState ss = new SavedState(superState);
        ss.selectedIndices = selectedVariants;
        return ss;
    }

    /**
     * The snapshot of selectedMask taken before any handling lets onDraw grow circles only for
     * elements that became selected during this event.
     */
    @Override public boolean onTouchEvent(MotionEvent event) {
        selection.previousMask = selection.selectedMask;
        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_MOVE: {
            // A move from a pointer that is no longer present is not consumed.
            int index = event.findPointerIndex(activePointerId);
            if (index == -1) {
                return false;
            }
            float x = event.getX(index);
            float y = event.getY(index);
            float dx = x - touchDownX;
            float dy = y - touchDownY;
            // Past the slop the gesture is no longer a tap or long press: for a slop of 8 (squared
            // 64), moving 6 by 6 gives 72 > 64 and cancels both, clearing the ripple.
            if (dx * dx + dy * dy > touchSlopSquared) {
                longPressArmed = false;
                downIndex = -1;
                hoverIndex = -1;
                pressed = false;
                invalidate();
                handler.removeMessages(1);
            }
            return true;
        }
        case MotionEvent.ACTION_DOWN:
            // While the popup is open, downs are consumed but start nothing, so downIndex stays at
            // -1.
            if (!popupShowing) {
                activePointerId = event.getPointerId(0);
                longPressArmed = true;
                touchDownX = event.getX();
                touchDownY = event.getY();
                // A touch outside the grid or on an empty cell yields -1, which skips the ripple
                // and frame; the long-press timer is still posted.
                int cellAt = cellAt(touchDownX, touchDownY);
                int cellValue = elementAt(cellAt);
                if (cellValue > -1) {
                    // Group of cells framed while the touched element is highlighted
                    int slot = 0;
                    // Slots index highlightRects for the current layoutMode; elements with no
                    // group (16-18, 21-23, 26-30) fall to the default branch and get -1, so no
                    // frame is drawn.
                    if (layoutMode == 1) {
                        if (cellValue != 19 && cellValue != 20) {
                            if (cellValue != 24 && cellValue != 25) {
                                if (cellValue == 31) {
                                    slot = 2;
                                } else {
                                    switch (cellValue) {
                                    case 0:
                                    case 1:
                                    case 2:
                                    case 3:
                                    case 10:
                                    case 11:
                                        break;
                                    case 4:
                                    case 5:
                                    case 6:
                                        slot = 1;
                                        break;
                                    case 7:
                                    case 14:
                                    case 15:
                                        slot = 3;
                                        break;
                                    case 8:
                                        slot = 4;
                                        break;
                                    case 9:
                                        slot = 5;
                                        break;
                                    case 12:
                                    case 13:
                                        slot = 2;
                                        break;
                                    default:
                                        slot = -1;
                                    }
                                }
                            } else {
                                slot = 5;
                            }
                        } else {
                            slot = 4;
                        }
                    } else if (cellValue != 19 && cellValue != 20) {
                        if (cellValue != 24 && cellValue != 25) {
                            if (cellValue == 31) {
                                slot = 1;
                            } else {
                                switch (cellValue) {
                                case 0:
                                case 1:
                                case 2:
                                case 3:
                                case 10:
                                case 11:
                                    break;
                                case 4:
                                case 5:
                                case 6:
                                    slot = 2;
                                    break;
                                case 7:
                                case 14:
                                case 15:
                                    slot = 3;
                                    break;
                                case 8:
                                    slot = 4;
                                    break;
                                case 9:
                                    slot = 5;
                                    break;
                                case 12:
                                case 13:
                                    slot = 1;
                                    break;
                                default:
                                    slot = -1;
                                }
                            }
                        } else {
                            slot = 5;
                        }
                    } else {
                        slot = 4;
                    }
                    highlightSlot = slot;
                    // Removing pending message 2 before posting the new one restarts the
                    // two-second timer, so the frame disappears two seconds after the latest down.
                    if (highlightSlot > -1) {
                        Message message = handler.obtainMessage(2);
                        handler.removeMessages(2);
                        handler.sendMessageDelayed(message, 2000L);
                    }
                    hoverIndex = cellAt;
                    rippleX = cellCenterX(hoverIndex);
                    rippleY = cellCenterY(hoverIndex);
                    pressed = true;
                    invalidate();
                }
                // Rounded rather than truncated, so the long-press handler resolves the same cell
                // the down hit.
                lastTapX = (int) (touchDownX + 0.5f);
                lastTapY = (int) (touchDownY + 0.5f);
                handler.sendEmptyMessageDelayed(1, longPressTimeout);
                downIndex = cellAt;
                return true;
            }
            return true;
        // Lifting any second finger cancels the tap; if the lifted one was tracked, tracking moves
        // to pointer 0 or 1 and the slop origin moves to its position.
        case MotionEvent.ACTION_POINTER_UP: {
            longPressArmed = false;
            int index = event.getActionIndex();
            if (event.getPointerId(index) == activePointerId) {
                index = (index == 0) ? 1 : 0;
                touchDownX = event.getX(index);
                touchDownY = event.getY(index);
                activePointerId = event.getPointerId(index);
            }
            return true;
        }
        case MotionEvent.ACTION_UP:
            if (!popupShowing) {
                handler.removeMessages(1);
            }
            // The element is taken from the up position, which may be a different cell than the
            // down if the finger stayed within the slop; select is called even for -1, but only a
            // real element notifies the listener.
            if (!popupShowing && longPressArmed) {
                int index = event.getActionIndex();
                float x = event.getX(index);
                float y = event.getY(index);
                int cell = cellAt(x, y);
                int elementAt = elementAt(cell);
                selection.select(elementAt);
                if (elementAt > -1) {
                    selection.tap(tapListener, elementAt, true);
                }
            }
            // The up ending the long press on the popup's own cell keeps it open; any other up,
            // including one after a down ignored while the popup showed (downIndex -1), dismisses
            // it.
            if (popupShowing) {
                if (downIndex != popupIndex) {
                    popup.dismiss();
                }
            }
            resetTouch();
            invalidate();
            break;
        case MotionEvent.ACTION_CANCEL:
            if (popup != null && popup.isShowing()) {
                popup.dismiss();
            }
            resetTouch();
            invalidate();
            break;
        // Other actions such as a second pointer going down are consumed without effect.
        default:
            return true;
        }
        return true;
    }

    /**
     * Ends the gesture but leaves highlightSlot and popup state alone; those are cleared by
     * message 2 and onDismiss.
     */
    public final void resetTouch() {
        handler.removeMessages(1);
        downIndex = -1;
        hoverIndex = -1;
        longPressArmed = false;
        pressed = false;
        activePointerId = -1;
    }

    /**
     * Maps a point to a row-major cell index, or -1 outside the area inset by half the padding.
     * For example, padding 20, cellWidth 100 and x 215 give column (int)(205) / 100 = 2.
     */
    public int cellAt(float x, float y) {
        float x0 = horizontalPadding * .5f;
        float y0 = verticalPadding * .5f;
        if (x < x0 || x > getWidth() - x0 || y < y0 || y > getHeight() - y0) {
            return -1;
        }
        int cellX = (int) (x - x0) / cellWidth;
        int cellY = (int) (y - y0) / cellHeight;
        return cellY * columnCount + cellX;
    }

    /**
     * Guards the table lookup so out-of-range or -1 cell indices return -1 instead of throwing.
     */
    public final int elementAt(int cellAt) {
        if (cellAt >= 0 && cellAt < cellCount) {
            return cellElements[cellAt];
        }
        return -1;
    }

    /**
     * Used as a per-frame hook: the framework calls computeScroll while drawing, so each frame
     * ticks the animator and asks for another frame as long as tick returns true.
     */
    @Override public void computeScroll() {
        if (scaleAnimator.tick()) {
            invalidate();
        }
    }

    /**
     * Column is cellAt % columnCount; for cell 7 in five columns that is column 2, giving half the
     * padding + 2 * cellWidth + half a cell.
     */
    public final int cellCenterX(int cellAt) {
        float x = cellWidth * 0.5f + (horizontalPadding * .5f + cellAt % columnCount * cellWidth);
        return (int) x;
    }

    /**
     * Row is cellAt / columnCount, added to half the vertical padding and half a cell height.
     */
    public final int cellCenterY(int cellAt) {
        float y = verticalPadding * .5f + (cellHeight * 0.5f + cellAt / columnCount * cellHeight);
        return (int) y;
    }

    /**
     * Resetting the animator makes ripples and newly selected circles grow again from their start
     * size.
     */
    public final void restartAnimation() {
        scaleAnimator.reset();
        invalidate();
    }

    /**
     * Calls onDraw alone, so View's own background and foreground passes are not run for this
     * view.
     */
    @Override public void draw(Canvas canvas) {
        onDraw(canvas);
    }

    /**
     * Paints in this order: the group frame, then the ring or filled ripple, then each cell's
     * circle and text, so the text always lies on top.
     */
    @Override public void onDraw(Canvas canvas) {
        float tp = horizontalPadding * .5f;
        float vp = verticalPadding * .5f;
        if (highlightSlot > -1) {
            // The frame spans the slot's cells and then adds the full padding to its width and
            // height; slot {2,1,3,1} with cellWidth 100 runs from x 200 to 500 +
            // horizontalPadding.
            highlightRect.left = cellWidth * highlightRects[highlightSlot][0];
            highlightRect.top = cellHeight * highlightRects[highlightSlot][1];
            highlightRect.right = highlightRect.left + cellWidth * highlightRects[highlightSlot][2] + horizontalPadding;
            highlightRect.bottom = highlightRect.top + cellHeight * highlightRects[highlightSlot][3] + verticalPadding;
            canvas.drawRoundRect(highlightRect, cornerRadius, cornerRadius, highlightPaint);
        }

        if (popupShowing) {
            // While the popup is open, a ring is drawn around the long-pressed cell, inset by half
            // the stroke width so the stroke stays inside circleRadius.
            canvas.drawCircle(rippleX, rippleY, (circleRadius - rippleStrokePaint.getStrokeWidth() * 0.5f) * scaleAnimator.value, rippleStrokePaint);
        }
        if (!popupShowing && pressed) {
            // Alpha and radius follow the same animator value, so the ripple fades in as it grows.
            rippleFillPaint.setAlpha((int) (scaleAnimator.value * 0xFF));
            canvas.drawCircle(rippleX, rippleY, circleRadius * scaleAnimator.value, rippleFillPaint);
        }
        float startX = tp + 0.5f * cellWidth;
        float startY = vp + 0.5f * cellHeight;

        Paint paint;
        int row = 0;

        // The variable named row is actually the column within the current grid row; after
        // columnCount cells it wraps to 0 and startY moves down one cell.
        for (int i = 0; i < cellCount; ++i) {
            float cx = startX + cellWidth * row;
            if (cellElements[i] > -1) {
                int symbolIndex = cellElements[i];
                // An element is selected when its bit (1L << element index) is set in
                // selectedMask; selection circles are hidden while the popup is open.
                if ((selection.selectedMask & 1L << cellElements[i]) != 0 && !popupShowing) {
                    float circleRadius;
                    // Elements already selected before this touch, or any selected element while a
                    // press is held, get a full circle; only newly selected ones scale with the
                    // animator.
                    if ((1L << cellElements[i] & selection.previousMask) != 0 || pressed) {
                        circleRadius = this.circleRadius;
                    } else {
                        circleRadius = this.circleRadius * scaleAnimator.value;
                    }
                    canvas.drawCircle(cx, startY, circleRadius, activePaint);
                    paint = selectedPaint;
                } else {
                    paint = popupShowing && popupIndex != i ? dimmedPaint : textPaint;
                }
                // The text shown is the element's currently chosen spelling.
                String text = symbolVariants[symbolIndex][selectedVariants[symbolIndex]];
                canvas.drawText(text, cx, startY + textBaseline, paint);
            }
            ++row;
            if (row == columnCount) {
                row = 0;
                startY += cellHeight;
            }
        }
    }

    /**
     * Cells share the real width evenly. If that is narrower than the measured cell, the text size
     * shrinks in proportion: measured 120 and actual 96 give 0.8 * textSize. Height, baseline and
     * radius are then recomputed from the new text size.
     */
    @Override public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width = (right - left) / columnCount;
        int size = width < cellWidth ? (int) ((float) width / cellWidth * textSize) : textSize;
        cellWidth = width;
        textPaint.setTextSize(size);
        selectedPaint.setTextSize(size);
        dimmedPaint.setTextSize(size);
        float ascent = selectedPaint.ascent();
        float descent = selectedPaint.descent();
        cellHeight = rowGap * 2 + (int) (descent - ascent);
        textBaseline = (int) -(descent + ascent) >> 1;
        // The radius is half of the smaller cell dimension plus that axis's padding, so the circle
        // fits the tighter side.
        circleRadius = (int) (0.5f * (cellWidth < cellHeight ? (cellWidth + horizontalPadding) : (cellHeight + verticalPadding)));
    }

    /**
     * Restarting the animation after the popup closes makes the selection circles, hidden while it
     * was open, grow back in.
     */
    @Override public void onDismiss() {
        popupShowing = false;
        restartAnimation();
    }

    /**
     * The handler is created once per attachment on the current thread's looper; onTouchEvent uses
     * it, so touches are expected only while the view is attached.
     */
    @Override public void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (handler == null) {
            handler = new Handler(Looper.myLooper(), null) {
                @Override public void handleMessage(Message msg) {
                    switch (msg.what) {
                    case 1:
                        if (popup != null) {
                            int cellAt = cellAt(lastTapX, lastTapY);
                            // The popup opens only for a valid cell holding an element that has at
                            // least two spellings; otherwise the long press does nothing.
                            if (cellAt >= 0 && cellAt < cellCount && cellElements[cellAt] >= 0 &&
                                    cellElements[cellAt] < cellCount && symbolVariants[cellElements[cellAt]].length >= 2) {
                                ChordBuilderSelector builderSelector = popup;
                                String[] chords = symbolVariants[cellElements[cellAt]];
                                int selected = selectedVariants[cellElements[cellAt]];
                                int x = cellCenterX(cellAt);
                                int y = cellCenterY(cellAt);
                                int radius = circleRadius;
                                if (!builderSelector.isShowing()) {
                                    ChordBSelectorView builder = builderSelector.chordBSelector;
                                    builder.labels = chords;
                                    builder.itemCount = chords.length;
                                    // Spellings are laid out four per row, so five labels give
                                    // ceil(5 / 4) = 2 rows.
                                    builder.rowCount = (int) Math.ceil((float) builder.itemCount / 4);
                                    builder.previousIndex = selected;
                                    builder.selectedIndex = selected;
                                    builder.measureMaxTextWidth();
                                    builder.requestLayout();
                                    builder.invalidate();
                                    getLocationInWindow(builderSelector.anchorLocation);
                                    getWindowVisibleDisplayFrame(builderSelector.windowFrame);
                                    Resources res = getContext().getResources();
                                    PopupPanelLayout panel = builderSelector.panel;
                                    int screenWidth = res.getDisplayMetrics().widthPixels;
                                    panel.setTriangleVisible(true);
                                    panel.setTriangleDx(0);
                                    // The panel is measured against the screen width first,
                                    // because its size is needed to position the popup.
                                    panel.measure(View.MeasureSpec.makeMeasureSpec(screenWidth, View.MeasureSpec.AT_MOST),
                                            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                                    int popupWidth = panel.getMeasuredWidth();
                                    int popupHeight = panel.getMeasuredHeight();
                                    builderSelector.setWidth(popupWidth);
                                    builderSelector.setHeight(popupHeight);
                                    // Places the popup above the cell with its bottom at the top
                                    // of the circle: anchor y 500, centre 60, radius 30 and height
                                    // 200 give y 330.
                                    y = builderSelector.anchorLocation[1] + y - radius - popupHeight;
                                    x += builderSelector.anchorLocation[0] - (popupWidth >> 1);
                                    // Show below the cell when there is no room above it
                                    if (y < builderSelector.windowFrame.top) {
                                        y = builderSelector.anchorLocation[1] + cellCenterY(cellAt) + radius;
                                        panel.setTriangleLocation(1);
                                    } else {
                                        panel.setTriangleLocation(2);
                                    }
                                    // Near the right edge the popup is shifted left and the
                                    // triangle moved by the same offset so it still points at the
                                    // cell; past the left edge it is pinned at minus the left
                                    // padding.
                                    int x2 = x + popupWidth;
                                    if (x2 > screenWidth) {
                                        int offset = x2 - screenWidth;
                                        panel.setTriangleDx(offset);
                                        x -= offset;
                                    } else if (x < 0) {
                                        int paddingLeft = panel.getPaddingLeft();
                                        panel.setTriangleDx(x + paddingLeft);
                                        x = -paddingLeft;
                                    }
                                    builderSelector.showAtLocation((View) ChordBView.this, 0, x, y);
                                }
                                // Haptic feedback and state updates run even when the popup was
                                // already showing; popupShowing follows the popup's real state.
                                performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                                popupShowing = popup.isShowing();
                                popupIndex = cellAt;
                                restartAnimation();
                                return;
                            }
                        }
                        break;
                    // The highlight-frame timeout: it clears the frame two seconds after the last
                    // down.
                    case 2:
                        highlightSlot = -1;
                        invalidate();
                        break;
                    default:
                        return;
                    }
                }
            };
        }
    }

    /**
     * Closes the popup and drops queued messages so nothing runs against a detached view; the
     * popup reference is released as well.
     */
    @Override public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (popup != null && popup.isShowing()) {
            popup.dismiss();
        }
        popup = null;
        if (handler != null) {
            handler.removeMessages(1);
            handler.removeMessages(2);
            handler = null;
        }
    }

    /**
     * Loads the given chord into the selection's own chord, resets the selection and restarts the
     * grow animation.
     */
    public void setChord(Chord chord) {
        selection.chord.copyFrom(chord, false);
        selection.reset();
        restartAnimation();
    }

    /**
     * Returns the selection's chord field itself, so a caller changing it changes what this view
     * holds.
     */
    public Chord getChordT() {
        return selection.chord;
    }

    public String[] getElementSymbol() {
        return selection.symbols;
    }

    /**
     * Replaces any listener taken from the Context in the constructor.
     */
    public void setOnElementTapListener(OnElementTapListener listener) {
        tapListener = listener;
    }

    /**
     * Carries the 32 per-element spelling indices through the framework's save and restore.
     */
    public static class SavedState extends BaseSavedState {
        public int[] selectedIndices;

        public static final Parcelable.Creator<SavedState> CREATOR = new Creator<SavedState>() {
            @Override public SavedState createFromParcel(Parcel source) {
                return new SavedState(source);
            }

            @Override public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };

        /**
         * readIntArray fills the pre-sized array and requires the written length to match, which
         * holds while selectedVariants has 32 entries.
         */
        public SavedState(Parcel ss) {
            super(ss);
            selectedIndices = new int[32];
            ss.readIntArray(selectedIndices);
        }

        /**
         * Used when saving; onSaveInstanceState then replaces the empty array with
         * selectedVariants.
         */
        public SavedState(Parcelable ss) {
            super(ss);
            selectedIndices = new int[32];
        }

        @Override public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeIntArray(selectedIndices);
        }

        @Override public String toString() {
            return new StringBuilder("SavedState{gridIndex=").append(Arrays.toString(selectedIndices)).append('}')
                    .toString();
        }
    }
}
