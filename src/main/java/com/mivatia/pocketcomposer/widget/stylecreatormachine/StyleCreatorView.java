/*
 * Draws and edits a grid of blocks, one row per level with time running left to right, under a
 * time bar and beside a column of row labels. onTouchEvent turns each gesture into a tap, a block
 * drag, a two-finger spread or a one-finger scroll. Taps create, mark or select blocks in the
 * bound ChildItemList; block drags change a block's duration or velocity; spreads zoom; scrolls
 * move scrollX and scrollY, with flings run through an OverScroller that computeScroll drains.
 * draw paints rows, beat lines, blocks, time bar, anchor line and labels from that same list and
 * scroll state.
 */
package com.mivatia.pocketcomposer.widget.stylecreatormachine;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.OverScroller;

import app.animation2.Animator2;
import app.animation2.IntAnimator;
import app.attrs.AttrIds;
import com.mivatia.pcomposer.R;
import app.drawing.BlockStyle;
import grid.GridConfig;
import app.creator.style.ChildItem;
import app.creator.style.ChildItemList;
import app.creator.style.CreatorStyle;
import app.creator.style.ItemLibrary;
import app.creator.style.TrackState;
import app.drawing.StrokePaints;
import app.harmony.PaintFactory;
import app.notes.NoteNames;
import app.stroke.PaintUtil;
import com.mivatia.pocketcomposer.widget.drummachine.DrumBuilderLayout;

/**
 * Registers as the finish listener of the grid IntAnimator; onFinish takes no action here.
 */
public class StyleCreatorView extends View implements Animator2.OnFinishListener {
    /**
     * Read once when the class loads and used as the delay before longPressRunnable runs.
     */
    public static final int LONG_PRESS_TIMEOUT = ViewConfiguration.getLongPressTimeout();

    /**
     * Scratch rectangle rewritten for every block and label cell in draw, so its values only hold
     * within one drawing step.
     */
    public final RectF rectTmp;

    /**
     * defaultLength and defaultVelocity are the duration and velocity a tap gives a new block.
     * Long press, resize and velocity drags, and tapping a block to mark it, all overwrite them,
     * so the next new block copies the last block touched.
     */
    public int defaultLength;
    public int defaultVelocity;
    /**
     * True when ACTION_DOWN landed on a block found by findBlockAt; cleared as soon as a scroll,
     * zoom or second finger starts.
     */
    public boolean isCreating;

    /**
     * Supplied by setDelegate and null until then; onSizeChanged, draw and every coordinate helper
     * divide by its beatQuantize or timeSignatureNumerator.
     */
    public GridConfig settings;
    /**
     * The list all editing and drawing works on; bindSection swaps it, and emptyBlocks stands in
     * when there is no section.
     */
    public ChildItemList blocks;
    public final ChildItemList emptyBlocks;
    /**
     * model and holder both come from TrackState.shared; holder.anchor stores the quantized beat
     * picked in the time bar and drives the indicator line in draw.
     */
    public ItemLibrary model;
    public TrackState holder;
    /** Hears each edit of the blocks made on the grid. */
    public DrumBuilderLayout.DrumBuilderListener listener;

    /**
     * Set only in onSizeChanged, so scale limits and fling bounds are undefined before the first
     * layout.
     */
    public int viewWidth;
    public int viewHeight;

    /**
     * The view keeps its own scroll offsets and passes them to scrollTo after every change; every
     * hit test adds them to the touch coordinates to reach content coordinates.
     */
    public int scrollX = 0;
    public int scrollY = 0;

    /**
     * contentWidth is widthScale times timeSignatureNumerator plus indexBlockWidth; contentHeight
     * is 14 rows plus the time bar. Both bound scrolling and fling ranges.
     */
    public float contentWidth;
    public float contentHeight;

    /**
     * Limits for widthScale, set by updateScaleLimits: the minimum fits the whole bar in the view,
     * the maximum gives each quantize division touchSize pixels.
     */
    public float minWidthScale;
    public float maxWidthScale;
    /**
     * Pixel width of one beat; one unit of a block's start or duration is widthScale / 96 pixels.
     * At widthScale 192 a unit is 2 px, so a duration of 24 spans 48 px.
     */
    public float widthScale;
    public float rowHeight;

    public float downX; // 드래그 기준점
    public float downY; // 드래그 기준점
    /**
     * Twice the mean distance of the pointers from their centroid on each axis, captured when the
     * touch begins or the finger count changes; with one finger it is 0.
     */
    public float spreadX; // 두 손가락 간격
    public float spreadY; // 두 손가락 간격

    /**
     * Set by a resize or velocity drag; ACTION_UP reports the edit once through
     * listener.onStepsChanged and then clears it.
     */
    public boolean hasEdited;

    /**
     * Shared by block drags, zooms and scrolls: the first check past the slop locks it, later
     * checks test only that axis, and resetTouchState returns it to 0.
     */
    public int dragAxis; // 1 : horizontal, 2 : vertical
    /**
     * Running pixel width of the block being resized, not a unit count; dragStartVelocity is
     * likewise the running velocity during a vertical block drag.
     */
    public float dragStartLength;
    public int dragStartVelocity;
    /**
     * Passed on to blocks.obtain whenever a tap creates a block; set through setModifyFromCurrent.
     */
    public boolean isModifyFromCurrent;

    public int[] rowPitches;
    /**
     * Centroid of the previous event; each move measures its step against it and then overwrites
     * it.
     */
    public float touchX;
    public float touchY;
    /**
     * Centroid at the moment a long press was armed; longPressRunnable hit-tests this point, not
     * the latest one.
     */
    public float pressX;
    public float pressY;
    /**
     * Portion of the current spread offset already applied to the zoom, so each move adds only the
     * new change; 0 means no zoom step has been taken yet.
     */
    public float dragRemainder;

    /**
     * Used as the lower end of the grid animator's range in onSizeChanged.
     */
    public int cornerRadius;
    /**
     * Seven styles are built, but draw picks only slots 0, 4 and 6, chosen by each block's depth.
     */
    public BlockStyle[] blockStyles;
    public final Paint rowShadePaint;
    public final Paint beatLinePaint;
    public final Paint divisionPaint;
    public final Paint indicatorPaint;
    public int indicatorRadius;
    public int indicatorStrokeHalf;
    public final Paint timeBarCenterTextPaint;
    public final Paint timeBarTextPaint;
    public final Paint blockLabelPaint;
    /**
     * Half the time bar height, set in onSizeChanged; added to scrollY with the text baseline to
     * center time bar text vertically.
     */
    public int labelOffset;
    public final Paint timeBarBackgroundPaint;

    // 인덱스 블록 그리기
    public Paint indexTextPaint;
    public int indexTextSize, indexBlockWidth, indexTextBaseline;
    public Paint accentTextPaint, channelBackgroundPaint;

    public int channelInset;
    /**
     * Division lines inside a beat are drawn only while one division is at least this many pixels
     * wide.
     */
    public int minQuantizeWidth;
    public int pitchCornerRadius;
    public final int timeBarTextOffsetX;
    public int timeBarHeight;
    public int timeBarTextBaseline;
    /**
     * maxWidthScale is touchSize times beatQuantize, so at full zoom each quantize division is
     * touchSize pixels wide.
     */
    public int touchSize;
    /**
     * Trimmed from each block's right edge so neighbours don't touch, and from the row height when
     * sizing a block by velocity.
     */
    public int pitchInset;

    public int backgroundColor;

    public OverScroller scroller;

    /**
     * Squared so gesture checks can compare squared distances without a square root; with a slop
     * of 8 the threshold is 64.
     */
    public final int touchSlopSquared;
    public final int maxFlingVelocity, minFlingVelocity;
    public VelocityTracker velocityTracker;
    /**
     * Copied from dragAxis when a fling starts; computeScroll reads it to decide whether the
     * scroller's Y is taken.
     */
    public int flingAxis; // 1 : horizontal, 2 : vertical
    public float scaleRatio; // rowHeight / itemMaxHeight
    public float itemMinHeight;
    public float itemMaxHeight;

    /**
     * Durations and finish listener are set in the constructor, its range in onSizeChanged.
     */
    public final IntAnimator grid;
    public ChildItem activeBlock;
    /**
     * True from ACTION_DOWN until a drag, a second finger or a long press clears it; ACTION_UP
     * treats the gesture as a tap only while it still holds.
     */
    public boolean isTapCandidate;
    /**
     * Going by the code, isDraggingY marks a one-finger scroll on either axis, isDraggingX a
     * two-finger zoom on either axis, and isDraggingBlock a drag that edits activeBlock.
     */
    public boolean isDraggingY;
    public boolean isDraggingBlock;
    public boolean isDraggingX;
    /**
     * True between posting longPressRunnable and its run or cancellation; every drag, extra finger
     * and reset checks it to remove the callback.
     */
    public boolean longPressPending;
    /**
     * Runs LONG_PRESS_TIMEOUT after ACTION_DOWN on an unselected block unless a move, second
     * finger or reset cancels it. It ends the tap, makes the block under the press point the sole
     * selection and anchor, and copies its duration and velocity into the defaults for new blocks.
     */
    public Runnable longPressRunnable = new Runnable() {
        @Override
        public void run() {
            longPressPending = false;
            isTapCandidate = false;
            clearSelection();
            performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
            // Hit-tests again with the current scroll, since the grid may have moved since the
            // press.
            int beat = xToBeat(pressX);
            int row = yToRow(pressY);
            final int index = findBlockAt(beat, row);
            blocks.anchorIndex = index;
            blocks.select(index);
            activeBlock = blocks.get(index);
            // get may yield no block, so defaults change only when one was found.
            if(activeBlock != null) {
                defaultLength = activeBlock.getDuration();
                defaultVelocity = activeBlock.getVelocity();
            }
            postInvalidateOnAnimation();
        }
    };

    /**
     * Reads dimensions and themed colors, builds every paint and block style, and binds the shared
     * library's current item; values that depend on the view's size wait for onSizeChanged.
     */
    public StyleCreatorView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);

        rectTmp = new RectF();
        defaultVelocity = 100; // 기본값
        defaultLength = 24;
        isCreating = false;
        dragStartLength = 0;
        dragStartVelocity = 0;
        scaleRatio = 1;

        emptyBlocks = new ChildItemList(1);
        model = TrackState.shared.library;
        holder = TrackState.shared;
        dragAxis = 0;
        flingAxis = 0;
        isModifyFromCurrent = true;
        rowPitches = new int[14];
        pressX = 0;
        pressY = 0;
        dragRemainder = 0;
        hasEdited = false;

        // The numbers passed to ta.getColor and ta.getInt below are positions in the
        // AttrIds.styleCreatorView array, not resource ids, and ta must stay unrecycled until the
        // last of them is read.
        TypedArray ta = getContext().obtainStyledAttributes(attrs, AttrIds.styleCreatorView, R.attr.styleCreatorViewStyle, 0);
        final Resources res = context.getResources();

        // 1. 타임바
        timeBarHeight = res.getDimensionPixelSize(R.dimen.style_builder_time_bar_height);
        // 2. 블록 크기 제한
        itemMinHeight = res.getDimensionPixelSize(R.dimen.creator_view_item_min_height);
        itemMaxHeight = res.getDimensionPixelSize(R.dimen.creator_view_item_max_height);
        // 3. 채널 패딩
        channelInset = res.getDimensionPixelSize(R.dimen.style_builder_channel_inset);
        // 4. 인덱스 블록
        indexBlockWidth = res.getDimensionPixelSize(R.dimen.creator_view_index_block_width);
        // 5. 텍스트
        indexTextSize = res.getDimensionPixelSize(R.dimen.creator_view_index_block_text_size);
        indexTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        indexTextPaint.setTextSize(indexTextSize);
        indexTextPaint.setColor(ta.getColor(6, 0));
        indexTextPaint.setFakeBoldText(true);
        indexTextPaint.setTextAlign(Paint.Align.CENTER);
        // Half of the ascent magnitude minus the descent, rounded, so adding it to a center y puts
        // the text's middle there. With ascent -20 and descent 5: (20 - 5) * 0.5 + 0.5 = 8.
        indexTextBaseline = (int) Math.abs((-indexTextPaint.ascent() - indexTextPaint.descent()) * 0.5f + 0.5);
        accentTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        accentTextPaint.setTextSize(indexTextSize);
        accentTextPaint.setColor(ta.getColor(7, 0));
        accentTextPaint.setFakeBoldText(true);
        accentTextPaint.setTextAlign(Paint.Align.CENTER);

        // 6. 인덱스 블록 배경
        channelBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        PaintFactory.createPaint(ta, 4, 0, channelBackgroundPaint, Paint.ANTI_ALIAS_FLAG).setColor(ta.getColor(5, 0));

        // 7. 블록 하이라이팅
        int editModeStroke = res.getDimensionPixelSize(R.dimen.style_builder_edit_mode_stroke_width);
        // Attribute 0 picks one of two palettes; both fill the same seven slots with the same
        // alpha and blend mode and differ only in colors.
        int scheme = ta.getInt(0, 0);
        if (scheme == 0) {
            blockStyles = new BlockStyle[7];

            blockStyles[0] = new BlockStyle(editModeStroke);
            blockStyles[0].setColors(Color.parseColor("#56B788"), Color.parseColor("#2F9C69"), Color.parseColor("#288a5c"));
            // Alpha 0xC4 is 196 of 255; DARKEN keeps, per channel, the darker of the block and
            // what lies under it, so lines beneath a block still show.
            blockStyles[0].fillPaint.setAlpha(0xC4);
            blockStyles[0].fillPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DARKEN));
            blockStyles[0].dotPaint.setAlpha(0xC4);
            blockStyles[0].dotPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DARKEN));

            blockStyles[1] = new BlockStyle(editModeStroke);
            blockStyles[1].setColors(Color.parseColor("#67aece"), Color.parseColor("#5694b8"), Color.parseColor("#4c82a5"));
            blockStyles[1].fillPaint.setAlpha(0xC4);
            blockStyles[1].fillPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DARKEN));
            blockStyles[1].dotPaint.setAlpha(0xC4);
            blockStyles[1].dotPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DARKEN));

            blockStyles[2] = new BlockStyle(editModeStroke);
            blockStyles[2].setColors(Color.parseColor("#6B56B8"), Color.parseColor("#4736a6"), Color.parseColor("#392f9d"));
            blockStyles[2].fillPaint.setAlpha(0xC4);
            blockStyles[2].fillPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DARKEN));
            blockStyles[2].dotPaint.setAlpha(0xC4);
            blockStyles[2].dotPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DARKEN));

            blockStyles[3] = new BlockStyle(editModeStroke);
            blockStyles[3].setColors(Color.parseColor("#a92da2"), Color.parseColor("#8c008e"), Color.parseColor("#7a0087"));
            blockStyles[3].fillPaint.setAlpha(0xC4);
            blockStyles[3].fillPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DARKEN));
            blockStyles[3].dotPaint.setAlpha(0xC4);
            blockStyles[3].dotPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DARKEN));

            blockStyles[4] = new BlockStyle(editModeStroke);
            blockStyles[4].setColors(Color.parseColor("#d06772"), Color.parseColor("#b8565d"), Color.parseColor("#a24f57"));
            blockStyles[4].fillPaint.setAlpha(0xC4);
            blockStyles[4].fillPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DARKEN));
            blockStyles[4].dotPaint.setAlpha(0xC4);
            blockStyles[4].dotPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DARKEN));

            blockStyles[5] = new BlockStyle(editModeStroke);
            blockStyles[5].setColors(Color.parseColor("#c78a51"), Color.parseColor("#bb6f39"), Color.parseColor("#b46334"));
            blockStyles[5].fillPaint.setAlpha(0xC4);
            blockStyles[5].fillPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DARKEN));
            blockStyles[5].dotPaint.setAlpha(0xC4);
            blockStyles[5].dotPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DARKEN));

            blockStyles[6] = new BlockStyle(editModeStroke);
            blockStyles[6].setColors(Color.parseColor("#a6c26e"), Color.parseColor("#88a84e"), Color.parseColor("#759544"));
            blockStyles[6].fillPaint.setAlpha(0xC4);
            blockStyles[6].fillPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DARKEN));
            blockStyles[6].dotPaint.setAlpha(0xC4);
            blockStyles[6].dotPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DARKEN));
        } else {
            blockStyles = new BlockStyle[7];
            blockStyles[0] = new BlockStyle(editModeStroke);
            blockStyles[0].setColors(Color.parseColor("#75c49c"), Color.parseColor("#c3e5d3"), Color.parseColor("#9dd4b8"));
            blockStyles[0].fillPaint.setAlpha(0xC4);
            blockStyles[0].fillPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DARKEN));
            blockStyles[0].dotPaint.setAlpha(0xC4);
            blockStyles[0].dotPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DARKEN));

            blockStyles[1] = new BlockStyle(editModeStroke);
            blockStyles[1].setColors(Color.parseColor("#7986CB"), Color.parseColor("#C5CAE9"), Color.parseColor("#9FA8DA"));
            blockStyles[1].fillPaint.setAlpha(0xC4);
            blockStyles[1].fillPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DARKEN));
            blockStyles[1].dotPaint.setAlpha(0xC4);
            blockStyles[1].dotPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DARKEN));

            blockStyles[2] = new BlockStyle(editModeStroke);
            blockStyles[2].setColors(Color.parseColor("#9575CD"), Color.parseColor("#D1C4E9"), Color.parseColor("#B39DDB"));
            blockStyles[2].fillPaint.setAlpha(0xC4);
            blockStyles[2].fillPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DARKEN));
            blockStyles[2].dotPaint.setAlpha(0xC4);
            blockStyles[2].dotPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DARKEN));

            blockStyles[3] = new BlockStyle(editModeStroke);
            blockStyles[3].setColors(Color.parseColor("#F06292"), Color.parseColor("#F8BBD0"), Color.parseColor("#F48FB1"));
            blockStyles[3].fillPaint.setAlpha(0xC4);
            blockStyles[3].fillPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DARKEN));
            blockStyles[3].dotPaint.setAlpha(0xC4);
            blockStyles[3].dotPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DARKEN));

            blockStyles[4] = new BlockStyle(editModeStroke);
            blockStyles[4].setColors(Color.parseColor("#E57373"), Color.parseColor("#FFCDD2"), Color.parseColor("#EF9A9A"));
            blockStyles[4].fillPaint.setAlpha(0xC4);
            blockStyles[4].fillPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DARKEN));
            blockStyles[4].dotPaint.setAlpha(0xC4);
            blockStyles[4].dotPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DARKEN));

            blockStyles[5] = new BlockStyle(editModeStroke);
            blockStyles[5].setColors(Color.parseColor("#FF8A65"), Color.parseColor("#FFCCBC"), Color.parseColor("#FFAB91"));
            blockStyles[5].fillPaint.setAlpha(0xC4);
            blockStyles[5].fillPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DARKEN));
            blockStyles[5].dotPaint.setAlpha(0xC4);
            blockStyles[5].dotPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DARKEN));

            blockStyles[6] = new BlockStyle(editModeStroke);
            blockStyles[6].setColors(Color.parseColor("#b5cd87"), Color.parseColor("#dfe9c9"), Color.parseColor("#cadba8"));
            blockStyles[6].fillPaint.setAlpha(0xC4);
            blockStyles[6].fillPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DARKEN));
            blockStyles[6].dotPaint.setAlpha(0xC4);
            blockStyles[6].dotPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DARKEN));
        }

        // 8. UI 보정 값
        grid = new IntAnimator();
        grid.setDuration(280, 240);
        grid.finishListener = this;
        cornerRadius = res.getDimensionPixelSize(R.dimen.style_builder_channel_corner_radius);

        backgroundColor = ta.getColor(1, 0);

        // 9. 블록 뷰 드로잉
        rowShadePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // 9-1. 비트 라인
        beatLinePaint = PaintFactory.createPaint(ta, 10, 0, rowShadePaint, Paint.ANTI_ALIAS_FLAG);
        beatLinePaint.setColor(ta.getColor(2, 0));
        // 9-2. 등분선
        divisionPaint = PaintUtil.newStrokedPaint(beatLinePaint, res.getDimensionPixelSize(R.dimen.style_builder_beat_division_stroke_width), Paint.ANTI_ALIAS_FLAG);
        divisionPaint.setColor(ta.getColor(3, 0));
        // 9-3. 지시선
        indicatorPaint = PaintUtil.newStrokedPaint(divisionPaint, res.getDimensionPixelSize(R.dimen.style_builder_beat_quantize_division_stroke_width), Paint.ANTI_ALIAS_FLAG);
        indicatorPaint.setColor(ta.getColor(8, 0));
        // The indicator draws an outlined circle and a line, so it must stroke rather than fill.
        indicatorPaint.setStyle(Paint.Style.STROKE);
        indicatorRadius = res.getDimensionPixelSize(R.dimen.style_builder_indicator_radius);
        // Half the stroke width lifts the indicator circle so its outline ends at the time bar
        // edge rather than crossing it.
        indicatorStrokeHalf = res.getDimensionPixelSize(R.dimen.style_builder_indicator_stroke_width) >> 1;
        // This width replaces the one given when the paint was created just above.
        indicatorPaint.setStrokeWidth(res.getDimensionPixelSize(R.dimen.style_builder_indicator_stroke_width));
        // 9-4. 타임바 텍스트
        timeBarTextOffsetX = res.getDimensionPixelSize(R.dimen.style_builder_time_bar_text_offsetX);
        timeBarTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        timeBarTextPaint.setColor(ta.getColor(12, 0));
        timeBarTextPaint.setTextSize(res.getDimensionPixelSize(R.dimen.style_builder_time_bar_text_size));
        timeBarTextPaint.setTextAlign(Paint.Align.LEFT);
        timeBarTextPaint.setFakeBoldText(false);
        timeBarTextBaseline = (int) Math.abs((-timeBarTextPaint.ascent() - timeBarTextPaint.descent()) * 0.5f + 0.5);

        // Copies of the time bar paint keep its text size; only alignment and, for block labels,
        // color differ.
        timeBarCenterTextPaint = new Paint(timeBarTextPaint);
        timeBarCenterTextPaint.setTextAlign(Paint.Align.CENTER);

        blockLabelPaint = new Paint(timeBarTextPaint);
        blockLabelPaint.setTextAlign(Paint.Align.CENTER);
        blockLabelPaint.setColor(ta.getColor(9, 0));

        // 9-5. 블록 그리기
        minQuantizeWidth = res.getDimensionPixelSize(R.dimen.style_builder_min_beat_quantize_width_visible);
        pitchCornerRadius = res.getDimensionPixelSize(R.dimen.style_builder_pitch_corner_radius);
        touchSize = res.getDimensionPixelSize(R.dimen.style_builder_touch_size);
        pitchInset = res.getDimensionPixelSize(R.dimen.style_builder_pitch_inset);

        // 10. 타임바 배경
        timeBarBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        timeBarBackgroundPaint.setColor(ta.getColor(11, 0));

        ta.recycle();

        scroller = new OverScroller(context);
        final ViewConfiguration vc = ViewConfiguration.get(context);
        final int touchSlop = vc.getScaledTouchSlop();
        // Squared once here so the gesture checks can compare squared pixel distances directly.
        touchSlopSquared = touchSlop * touchSlop;
        minFlingVelocity = vc.getScaledMinimumFlingVelocity();
        maxFlingVelocity = vc.getScaledMaximumFlingVelocity();

        // Binds the shared library's current item at once; a null item leaves emptyBlocks bound.
        bindSection((CreatorStyle) model.currentItem());
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent ev) {
        final int action = ev.getActionMasked();
        // Obtained lazily here and recycled in resetTouchState after every up or cancel.
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(ev);

        final int count = ev.getPointerCount();
        // On ACTION_POINTER_UP the lifting pointer is still in the event; leaving it out makes the
        // centroid match the fingers that stay, so the next move doesn't jump. Fingers at x 100
        // and 300, lifting the second: centroid 100, not 200.
        final boolean isPointerUp = action == MotionEvent.ACTION_POINTER_UP;
        final int skipIndex = isPointerUp ? ev.getActionIndex() : -1;
        final int touchCount = isPointerUp ? count - 1 : count;
        float x = 0F;
        float y = 0F;
        for (int i = 0; i < count; i++) {
            if (skipIndex != i) {
                x += ev.getX(i);
                y += ev.getY(i);
            }
        }
        x /= touchCount;
        y /= touchCount;
        // Spread is the mean absolute distance from the centroid, doubled. Fingers at 100 and 300:
        // centroid 200, each 100 away, mean 100, doubled 200, which equals their gap.
        float spreadX = 0F;
        float spreadY = 0F;
        for (int i = 0; i < count; i++) {
            if (skipIndex != i) {
                spreadX += Math.abs(ev.getX(i) - x);
                spreadY += Math.abs(ev.getY(i) - y);
            }
        }
        spreadX /= touchCount;
        spreadY /= touchCount;
        spreadX *= 2;
        spreadY *= 2;

        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                touchX = x;
                touchY = y;
                this.downX = x;
                this.downY = y;
                this.spreadX = spreadX;
                this.spreadY = spreadY;

                // A touch that stops a running fling first asks the parent not to intercept; all
                // drag flags are then cleared for the new gesture.
                isDraggingY = !scroller.isFinished();
                if (isDraggingY) {
                    disallowParentIntercept();
                }
                if (!scroller.isFinished()) {
                    scroller.abortAnimation();
                }

                isDraggingY = isDraggingBlock = isDraggingX = false;
                isTapCandidate = true;

                // DOWN in the time bar moves the anchor and toggles selection of every block whose
                // start falls in the tapped quantize cell. With beatQuantize 4 the cell is 24
                // units, so beat 50 covers starts 48 to 71.
                if (y < timeBarHeight) {
                    clearSelection();
                    holder.anchor = xToQuantizedBeat(x);

                    // 현재 선택된 비트를 기준으로 해당 그리드에 있는 블록의 선택을 토글
                    int beat = xToBeat(x);
                    int div = 96 / settings.beatQuantize;
                    int beatQuantized = (beat / div) * div;

                    for (int i = 0; i < blocks.inUse; i++) {
                        final ChildItem item = (ChildItem) blocks.elements[i];
                        // The scan stops at the first item whose flag bit 1 is set, so items after
                        // it are never toggled.
                        if ((item.flags & 1) == 1) {
                            break;
                        }

                        final int itemBeat = (int) ((item.params >> 16) & 0xffff);
                        if (itemBeat >= beatQuantized && itemBeat < beatQuantized + div) {
                            if ((item.flags & 2) == 2) {
                                // Flags are assigned outright, so toggling also replaces any other
                                // bits the item had.
                                item.flags = 0;
                            } else {
                                item.flags = 2;
                            }
                        }
                    }
                    blocks.sortByKey();
                    postInvalidateOnAnimation();
                    postInvalidateOnAnimation();
                    return false;
                }

                // Looks for a block at the touched beat and row, or the nearest start in the same
                // cell.
                int view_x = xToBeat(x);
                int row = yToRow(y);
                int blockIndex = findBlockAt(view_x, row);

                isCreating = blockIndex > -1;
                if (isCreating) {
                    activeBlock = blocks.get(blockIndex);
                    if (activeBlock != null && (activeBlock.flags & 2) == 2) {
                        disallowParentIntercept();
                    }
                } else activeBlock = null;

                // A long press is armed only on an unselected block; a block that is already
                // selected can be dragged at once.
                boolean isSelected = blocks.isActive(blockIndex);
                if (isCreating && !isSelected) {
                    longPressPending = true;
                    pressX = x;
                    pressY = y;
                    postDelayed(longPressRunnable, LONG_PRESS_TIMEOUT);
                }
            } break;
            // A second finger rebases centroid and spread so the zoom measures from the new
            // arrangement, and ends any tap or pending long press.
            case MotionEvent.ACTION_POINTER_DOWN: {
                touchX = x; this.downX = x;
                touchY = y; this.downY = y;
                this.spreadX = spreadX;
                this.spreadY = spreadY;
                dragRemainder = 0;
                isCreating = false;
                isTapCandidate = false;
                if (longPressPending) cancelPendingLongPress();
                return true;
            }
            // When a finger lifts during a locked drag, its velocity is compared with each
            // remaining finger's; opposite signs (negative product) clear the tracker so the fling
            // on ACTION_UP doesn't mix motions.
            case MotionEvent.ACTION_POINTER_UP: {
                touchX = x; this.downX = x;
                touchY = y; this.downY = y;
                this.spreadX = spreadX;
                this.spreadY = spreadY;
                dragRemainder = 0;
                if (longPressPending) cancelPendingLongPress();
                if (dragAxis == 1) {
                    velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                    int pointerId = ev.getPointerId(skipIndex);
                    float xVelocity = velocityTracker.getXVelocity(pointerId);
                    for (int i = 0; i < count; i++) {
                        if (i == skipIndex) {
                            continue;
                        }
                        pointerId = ev.getPointerId(i);
                        if (velocityTracker.getXVelocity(pointerId) * xVelocity < 0) {
                            velocityTracker.clear();
                            // Inconsistent velocities: don't track this motion.
                            return true;
                        }
                    }
                } else if (dragAxis == 2) {
                    velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                    int pointerId = ev.getPointerId(skipIndex);
                    float yVelocity = velocityTracker.getYVelocity(pointerId);
                    for (int i = 0; i < count; i++) {
                        if (i == skipIndex) {
                            continue;
                        }
                        pointerId = ev.getPointerId(i);
                        if (velocityTracker.getYVelocity(pointerId) * yVelocity < 0) {
                            velocityTracker.clear();
                            // Inconsistent velocities: don't track this motion.
                            return true;
                        }
                    }
                }
                return true;
            }
            case MotionEvent.ACTION_MOVE: {
                boolean intercepted = false;
                // A centroid inside the time bar moves the anchor; setting intercepted makes the
                // move reach the redraw at the end.
                if (y < timeBarHeight) {
                    // 시간 바 드래그
                    holder.anchor = xToQuantizedBeat(x);
                    intercepted = true;
                }

                // Block drags lock an axis by comparing squared distances from the down point.
                // With a slop of 8 (64 squared), dx 10 and dy 3 give 100 > 9 and 100 > 64, so the
                // drag locks horizontal.
                if (activeBlock != null) {
                    if (!isDraggingBlock) {
                        int dx = (int) (x - downX);
                        int dx2 = dx * dx;
                        int dy = (int) (y - downY);
                        int dy2 = dy * dy;

                        if (dragAxis == 0) {
                            if (dx2 > dy2) {
                                if (dx2 > touchSlopSquared) {
                                    dragAxis = 1;
                                    isDraggingBlock = true;
                                }
                            } else {
                                if (dy2 > touchSlopSquared) {
                                    dragAxis = 2;
                                    isDraggingBlock = true;
                                }
                            }
                        } else {
                            if (dragAxis == 1) {
                                if (dx2 > touchSlopSquared) {
                                    isDraggingBlock = true;
                                }
                            } else {
                                if (dy2 > touchSlopSquared) {
                                    isDraggingBlock = true;
                                }
                            }
                        }

                        if (isDraggingBlock) {
                            disallowParentIntercept();
                            isTapCandidate = false;
                            isDraggingY = isDraggingX = false;
                            if (longPressPending) cancelPendingLongPress();
                            if (activeBlock == null) {
                                isDraggingBlock = false;
                            } else {
                                // The drag starts from the block's width in pixels: widthScale 192
                                // and duration 24 give 192 / 96 * 24 = 48 px.
                                dragStartLength = this.widthScale / 96.0F * activeBlock.getDuration();
                                dragStartVelocity = activeBlock.getVelocity();
                            }
                        }
                    }

                    if (isDraggingBlock) {
                        if (dragAxis == 1) {
                            // offset is negative when the finger moves right, which lengthens the
                            // block.
                            float offset = touchX - x;
                            // Width is kept between one quantize division and four beats, both in
                            // pixels.
                            int limitEnd = (int) (4.0f * widthScale);
                            float limitStart = widthScale / settings.beatQuantize;
                            boolean resized = false;
                            // Changes apply only when the block isn't already at the limit in the
                            // direction of motion.
                            if (offset < 0 ? dragStartLength < limitEnd : dragStartLength > limitStart) {
                                dragStartLength -= offset;
                                if (dragStartLength < limitStart) dragStartLength = limitStart;
                                else if (dragStartLength > limitEnd) dragStartLength = limitEnd;

                                final int div = 96 / settings.beatQuantize;
                                // Converts pixels to divisions, truncates, and converts back to
                                // units. widthScale 192 and beatQuantize 4 give limitStart 48 and
                                // div 24; 110 px gives 110 / 48 * 24 = 55, and 55 / 24 * 24 = 48
                                // units, so lengths snap down to whole divisions.
                                int newLength = (int) (dragStartLength / limitStart * div) / div * div;
                                defaultLength = newLength;
                                activeBlock.setDuration(defaultLength);
                                hasEdited = resized = true;
                            }
                            disallowParentIntercept();
                            intercepted = resized;
                        } else if (dragAxis == 2) {
                            // Moving up gives a positive offset and raises velocity, kept between
                            // 10 and 127. The compound add to an int truncates: 100 plus 3.7 gives
                            // 103.
                            float offset = touchY - y;
                            boolean changed = false;
                            if (offset > 0 ? dragStartVelocity < 127 : dragStartVelocity > 10) {
                                dragStartVelocity += offset;
                                if (dragStartVelocity < 10) {
                                    dragStartVelocity = 10;
                                } else if (dragStartVelocity > 127) {
                                    dragStartVelocity = 127;
                                }

                                activeBlock.setVelocity(dragStartVelocity);
                                defaultVelocity = dragStartVelocity;
                                hasEdited = changed = true;
                            }
                            disallowParentIntercept();
                            intercepted = changed;
                        }
                    }

                } else {
                    // Zoom locks an axis from the change in spread, not from how far the centroid
                    // moved.
                    if (!isDraggingX) {
                        float dx = spreadX - this.spreadX;
                        float dx2 = dx * dx;
                        float dy = spreadY - this.spreadY;
                        float dy2 = dy * dy;

                        if (dragAxis == 0) {
                            if (dx2 > dy2) {
                                if (dx2 > touchSlopSquared) {
                                    dragAxis = 1;
                                    isDraggingX = true;
                                }
                            } else {
                                if (dy2 > touchSlopSquared) {
                                    dragAxis = 2;
                                    isDraggingX = true;
                                }
                            }
                        } else {
                            if (dragAxis == 1) {
                                if (dx2 > touchSlopSquared) {
                                    isDraggingX = true;
                                }
                            } else {
                                if (dy2 > touchSlopSquared) {
                                    isDraggingX = true;
                                }
                            }
                        }

                        if (isDraggingX) {
                            disallowParentIntercept();
                            isTapCandidate = isCreating = isDraggingBlock = false;
                            if (longPressPending) cancelPendingLongPress();
                        }
                    }

                    if (isDraggingX) {
                        if (dragAxis == 1) {
                            // The first qualifying move only records dragRemainder; later moves
                            // grow widthScale by delta * 0.3 scaled by widthScale / minWidthScale,
                            // so zooming speeds up as it grows. At widthScale equal to the minimum
                            // of 100, delta 10 gives 100 + 1 * 10 * 0.3 = 103.
                            float offset = spreadX - this.spreadX;
                            float oldContentWidth = contentWidth;
                            // Fraction of the content under the centroid before zooming; scrolling
                            // by the growth times this fraction keeps that point under the
                            // fingers. Content going from 1000 to 1300 at fraction 0.5 scrolls by
                            // 150.
                            float anchorOffset = (scrollX + x) / oldContentWidth;
                            float delta = offset - dragRemainder;
                            boolean updated = false;
                            if (delta > 0 ? widthScale < maxWidthScale : widthScale > minWidthScale) {
                                if (dragRemainder != 0) {
                                    widthScale = widthScale / minWidthScale * delta * 0.3F + widthScale;
                                }
                                dragRemainder = offset;
                                if (widthScale < minWidthScale) {
                                    widthScale = minWidthScale;
                                } else if (widthScale > maxWidthScale) {
                                    widthScale = maxWidthScale;
                                }
                                updateContentWidth();
                                scaleRatio = (rowHeight / itemMaxHeight);
                                // 두 손가락 중심이 가리키는 위치를 유지하도록 스크롤
                                scrollHorizontally((contentWidth - oldContentWidth) * anchorOffset);
                                updated = true;
                            }
                            // At a limit the spread is rebased and the remainder cleared, so
                            // reversing direction starts a fresh zoom step.
                            if (!updated) {
                                this.spreadX = spreadX;
                                dragRemainder = 0;
                            } else {
                                intercepted = true;
                                disallowParentIntercept();
                            }
                        } else {
                            // Vertical zoom works the same way on rowHeight, with factor 0.25 and
                            // the item height limits.
                            float offset = spreadY - this.spreadY;
                            float oldContentHeight = contentHeight;
                            float anchorOffset = (scrollY + y) / oldContentHeight;
                            float delta = offset - dragRemainder;
                            boolean updated = false;
                            if (delta > 0 ? rowHeight < itemMaxHeight : rowHeight > itemMinHeight) {
                                if (dragRemainder != 0) {
                                    rowHeight = rowHeight / itemMinHeight * delta * 0.25F + rowHeight;
                                }
                                dragRemainder = offset;
                                if (rowHeight < itemMinHeight) {
                                    rowHeight = itemMinHeight;
                                } else if (rowHeight > itemMaxHeight) {
                                    rowHeight = itemMaxHeight;
                                }
                                updateContentHeight();
                                scaleRatio = (rowHeight / itemMaxHeight);
                                scrollVertically((contentHeight - oldContentHeight) * anchorOffset);
                                updated = true;
                            }
                            if (!updated) {
                                postInvalidateOnAnimation();
                                this.spreadY = spreadY;
                                dragRemainder = 0;
                            } else {
                                intercepted = true;
                                disallowParentIntercept();
                            }
                        }
                    }

                    // Scrolling locks an axis from the centroid's distance from the down point,
                    // using the same slop test as block drags.
                    if (!isDraggingY) {
                        int dx = (int) (x - this.downX);
                        int dx2 = dx * dx;
                        int dy = (int) (y - this.downY);
                        int dy2 = dy * dy;
                        if (dragAxis == 0) {
                            if (dx2 > dy2) {
                                if (dx2 > touchSlopSquared) {
                                    dragAxis = 1;
                                    isDraggingY = true;
                                }
                            } else {
                                if (dy2 > touchSlopSquared) {
                                    dragAxis = 2;
                                    isDraggingY = true;
                                }
                            }
                        } else {
                            if (dragAxis == 1) {
                                if (dx2 > touchSlopSquared) {
                                    isDraggingY = true;
                                }
                            } else {
                                if (dy2 > touchSlopSquared) {
                                    isDraggingY = true;
                                }
                            }
                        }

                        if (isDraggingY) {
                            disallowParentIntercept();
                            isTapCandidate = isDraggingBlock = isCreating = false;
                            if (longPressPending) cancelPendingLongPress();
                        }
                    }

                    if (isDraggingY) {
                        if (dragAxis == 1) {
                            // The step is the previous centroid minus the current one, so a finger
                            // moving left scrolls the content right.
                            boolean updated = scrollHorizontally(touchX - x);
                            intercepted |= updated;
                            disallowParentIntercept();
                        } else if (dragAxis == 2) {
                            boolean updated = scrollVertically(touchY - y);
                            intercepted |= updated;
                            disallowParentIntercept();
                        }
                    }
                }

                // Stored after all branches so the next move measures only its own step.
                touchX = x;
                touchY = y;
                // A move that changed nothing returns without a redraw; otherwise it falls through
                // to the invalidate at the end.
                if (!intercepted) {
                    return true;
                }
            } break;
            case MotionEvent.ACTION_CANCEL: {
                resetTouchState();
                return true;
            }
            // Finishes a scroll with a fling, reports a finished block edit, or treats the gesture
            // as a tap; touch state is reset in every case.
            case MotionEvent.ACTION_UP: {
                if (isDraggingY || isDraggingBlock) {
                    if (isDraggingY) {
                        // Compute the VelocityTracker's pointer-specific velocities.
                        velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                        // Velocity is read for the pointer at index 0 of the final event.
                        int activePointerId = ev.getPointerId(0);
                        flingAxis = dragAxis;
                        if (flingAxis == 1) {
                            int velocity = (int) velocityTracker.getXVelocity(activePointerId);
                            final int absVelocity = Math.abs(velocity);
                            if (absVelocity > minFlingVelocity) {
                                // Negated because content scrolls opposite to the finger; a fling
                                // starts only when the view isn't pinned at the edge it moves
                                // toward.
                                velocity = -velocity;
                                final int maxX = (int) (contentWidth - viewWidth);
                                if ((scrollX > 0 || velocity > 0) && (scrollX < maxX || velocity < 0)) {
                                    scroller.fling(scrollX, 0, velocity, 0, 0, maxX, 0, 0);
                                    postInvalidateOnAnimation();
                                }
                            }
                        } else {
                            int velocity = (int) velocityTracker.getYVelocity(activePointerId);
                            final int absVelocity = Math.abs(velocity);
                            if (absVelocity > minFlingVelocity) {
                                velocity = -velocity;
                                final int maxY = (int) (contentHeight - viewHeight);
                                if ((scrollY > 0 || velocity > 0) && (scrollY < maxY || velocity < 0)) {
                                    // Passing scrollX as both horizontal bounds keeps a vertical
                                    // fling from moving X.
                                    scroller.fling(scrollX, scrollY, 0, velocity, scrollX, scrollX, 0, maxY);
                                    postInvalidateOnAnimation();
                                }
                            }
                        }
                    }
                    else if (hasEdited) {
                        // A finished block drag clears hasEdited and reports the edit.
                        hasEdited = false;
                        listener.onStepsChanged();
                    }
                    isTapCandidate = false;
                }
                if (isTapCandidate) {
                    if ((y < timeBarHeight)) {
                        clearSelection();
                    } else {
                        // A tap on the label column toggles every block in that row, keeping
                        // selectedCount in step and anchoring the last block selected.
                        if ((x < indexBlockWidth)) { // touch on index Block
                            int row = yToRow(y);

                            // 특정 Pitch 에 해당하는 모든 블럭 선택 토글
                            for (int i = 0; i < blocks.inUse; i++) {
                                final ChildItem item = (ChildItem) blocks.elements[i];
                                if (item.getLevelA(blocks.defaultLevel) == row) {
                                    if ((item.flags & 2) == 2) {
                                        item.flags = 0;
                                        // 선택 해제 시 값 감소
                                        blocks.selectedCount--;
                                    } else {
                                        item.flags = 2;
                                        blocks.anchorIndex = i;
                                        // 선택 하는 경우에는 값 증가
                                        blocks.selectedCount++;
                                    }
                                }
                            }
                            blocks.sortByKey();
                            postInvalidateOnAnimation();
                        } else {
                            int row = yToRow(y);
                            int view_x = xToBeat(x);

                            int blockIndex = findBlockAt(view_x, row);
                            // With a selection, tapping a block toggles it; with none, it gets
                            // flag 1, its duration and velocity become the defaults, and the
                            // listener hears of the change.
                            if (blockIndex != -1) {
                                if (blocks.selectedCount > 0) {
                                    // 블록 토글
                                    if (blocks.isActive(blockIndex)) {
                                        blocks.deselect(blockIndex);
                                        blocks.sortByKey();
                                    } else {
                                        blocks.anchorIndex = blockIndex;
                                        blocks.select(blockIndex);
                                        blocks.get(blockIndex);
                                    }
                                } else {
                                    // 선택이 없으면 터치한 블록에 제거 표시를 하고 길이와 세기를 기본값으로 가져온다.
                                    clearSelection();
                                    ChildItem removed;
                                    if (blockIndex >= 0 && blockIndex <= blocks.inUse) {
                                        removed = (ChildItem) blocks.elements[blockIndex];
                                        removed.flags = 1;
                                    } else {
                                        removed = null;
                                    }
                                    if (removed != null) {
                                        defaultLength = removed.getDuration();
                                        defaultVelocity = removed.getVelocity();
                                    }
                                    blocks.sortByKey();
                                    listener.onStepsChanged();
                                }
                            } else if (blocks.selectedCount <= 0) {
                                // 터치한 블록이 없으면 새로운 블록을 생성한다.
                                int length = xToQuantizedBeat(x);
                                int velocity = defaultVelocity;
                                int duration = defaultLength;
                                int exceedsBy = (length + duration) - (settings.timeSignatureNumerator * 96);
                                if (exceedsBy > 0) {
                                    duration -= exceedsBy;
                                }
                                ChildItem op = blocks.obtain(row, velocity, length, duration, isModifyFromCurrent);
                                // obtain can give null, in which case nothing is sorted or
                                // reported.
                                if (op != null) {
                                    blocks.sortByKey();
                                    listener.onStepsChanged();
                                }
                            } else {
                                clearSelection();
                            }
                        }
                    }

                    postInvalidateOnAnimation();
                }

                resetTouchState();
                return true;
            }
            // Other actions return without redrawing.
            default:
                return true;
        }

        // Reached by DOWN outside the time bar and by moves that changed something.
        postInvalidateOnAnimation();
        return true;
    }

    /**
     * Fits blocks to the current bar: any block starting at or past the end gets flag 1, and any
     * block crossing it is trimmed. End 384, start 360, duration 48: 408 exceeds by 24, so
     * duration becomes 24.
     */
    public void clipBlocksToLength() {
        int maxLength = settings.timeSignatureNumerator * 96;
        for(int i = 0; i < blocks.inUse; i++) {
            final ChildItem item = (ChildItem) blocks.elements[i];
            final int length = (int) ((item.params >> 16) & 0xFFFF);
            final int duration = (int) ((item.params >> 32) & 0xFFFF);
            int maxbeat = length + duration;
            if(length >= maxLength)  item.flags = 1;
            else if(maxbeat > maxLength) {
                item.setDuration(duration - (maxbeat - maxLength));
            }
        }
    }
    /**
     * Scales the start and duration of every selected block, selecting all first when nothing is
     * selected, with rounding. Multiplier 2 on start 100, duration 48: start 200, duration 96, end
     * 296 within 384, kept as is.
     */
    public void setMultiplier(float multiplier) {
        if(blocks.selectedCount == 0) {
            blocks.selectAll();
        }

        int maxLength = settings.timeSignatureNumerator * 96;
        for(int i = 0; i < blocks.inUse; i++) {
            final ChildItem item = (ChildItem) blocks.elements[i];
            if((item.flags & 2) == 2) {
                int length = (int) (item.getStart() * multiplier + 0.5f);
                int duration = item.getDuration();
                int maxbeat = length + duration;
                if(maxbeat > maxLength) length = maxbeat - item.getDuration();

                // A block whose scaled start reaches the end gets flag 1, which also drops its
                // selection flag.
                if(length >= maxLength) {
                    item.flags = 1;
                } else {
                    item.setStart(length);

                    duration = item.getDuration();
                    // The scaled duration is trimmed so the block ends no later than the bar's
                    // end.
                    duration = (int) (duration * multiplier + 0.5f);
                    maxbeat = item.getStart() + duration;
                    if(maxbeat > maxLength) duration -= maxbeat - maxLength;
                    item.setDuration(duration);
                }
            }
        }

        blocks.sortByKey();
        postInvalidateOnAnimation();
    }
    /**
     * Writes mute into bits 48 to 55 of each selected block's params; the mask clears only those
     * bits, so all other fields stay.
     */
    public void setStrumMute(int mute) {
        for(int i = 0; i < blocks.inUse; i++) {
            final ChildItem item = (ChildItem) blocks.elements[i];
            if((item.flags & 2) == 2) {
                item.params = (item.params & 0xFF00FFFFFFFFFFFFL) | ((long) mute << 48);
            }
        }

        postInvalidateOnAnimation();
    }

    @Override
    public void onFinish() { }

    @Override public boolean awakenScrollBars() { return true; }
    /**
     * Recomputes the content height and pulls scrollY back within range; a grid shorter than the
     * view with no anchored block returns to the top.
     */
    public void updateContentHeight() {
        contentHeight = rowHeight * 14 + timeBarHeight;
        if(contentHeight < viewHeight && getActiveChild() == null) {
            scrollY = 0;
            scrollTo(scrollX, scrollY);
        }
        if(scrollY > contentHeight - viewHeight) {
            scrollY = (int) Math.max(0, contentHeight - viewHeight);
            scrollTo(scrollX, scrollY);
        }
    }

    /**
     * When the content would be narrower than the view, zoom returns to the minimum and the
     * content fills the view exactly.
     */
    public void updateContentWidth() {
        contentWidth = widthScale * settings.timeSignatureNumerator + indexBlockWidth;
        if(contentWidth < viewWidth) {
            scrollX = 0;
            scrollTo (scrollX, scrollY);
            widthScale = minWidthScale;
            contentWidth = viewWidth;
        }
    }

    /**
     * Advances a running fling each frame; a horizontal fling updates only scrollX, and a new
     * frame is requested until the scroller finishes.
     */
    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            scrollX = scroller.getCurrX();
            if(flingAxis == 1) {
                scrollTo(scrollX, scrollY);
            } else {
                scrollY = scroller.getCurrY();
                scrollTo(scrollX, scrollY);
            }
            postInvalidateOnAnimation();
        }
    }

    @SuppressLint({"MissingSuperCall", "WrongCall"})
    @Override
    public void draw(Canvas canvas) {
        canvas.drawColor(backgroundColor);

        // Visible window in content coordinates: startX2 is its left edge past the label column,
        // startX its right edge, startY its bottom.
        final int startX = scrollX + viewWidth;
        final int startX2 = scrollX + indexBlockWidth;
        final int startY = viewHeight + scrollY;
        final int endY = viewHeight > contentHeight ? (int) (contentHeight + scrollY) : startY;

        // 1. 홀수 row 배경 셰이드
        float rowY = timeBarHeight;
        // Rows are walked from ChildItem.levelCount down to 0, top to bottom, shading those with
        // an odd index.
        for(int i = ChildItem.levelCount; i >= 0; --i, rowY += rowHeight) {
            if((rowY + rowHeight) < scrollY) continue;
            if(rowY > startY) continue;
            if((i & 0x1) != 0) {
                canvas.drawRect(startX2, rowY, startX, rowY + rowHeight, rowShadePaint);
            }
        }

        // One line per beat, plus division lines when a division is wide enough: widthScale 192
        // and beatQuantize 4 give 48 px divisions.
        float div = widthScale / settings.beatQuantize;
        float seek = indexBlockWidth;
        for(int i = 0; i < settings.timeSignatureNumerator; i++) {
            if((seek + widthScale) < startX2) { seek += widthScale; continue; }
            if(seek > startX) { seek += widthScale; continue; }

            canvas.drawLine(seek, scrollY, seek, endY, beatLinePaint);

            if(div >= minQuantizeWidth) {
                float division_x = seek + div;
                for(int j = 1; j < settings.beatQuantize; j++, division_x += div) {
                    canvas.drawLine(division_x, scrollY, division_x, endY, divisionPaint);
                }
            }
            seek += widthScale;
        }

        // Pixels per unit, so a block's start and duration map straight to x.
        float pitchDiv = widthScale / 96.0F;
        float startY2 = timeBarHeight;
        for(int i = 0; i < blocks.inUse; i++) {
            final ChildItem item = (ChildItem) blocks.elements[i];
            if((item.flags & 2) == 2) continue;
            rectTmp.left = (item.getStart() * pitchDiv) + indexBlockWidth;
            rectTmp.right = (rectTmp.left + ((item.getDuration() * pitchDiv))) - pitchInset;
            if(rectTmp.right < startX2) { continue; }
            if(rectTmp.left > startX) { continue; }

            int level = item.getLevelA(blocks.defaultLevel);
            // Block height is proportional to velocity: rowHeight 60, pitchInset 4 and velocity 64
            // give 64 / 127 * 56, about 28 px.
            float dH = ((item.getVelocity() / 127.0F) * (float)(rowHeight - pitchInset));
            // The block sits on the bottom of its row, counted from the top as 14 minus its level.
            rectTmp.bottom = startY2 + ((14 - level) * rowHeight);
            rectTmp.top = rectTmp.bottom - dH;

            if(rectTmp.bottom < scrollY) { continue; }
            if(rectTmp.top > startY) { continue; }

            // Depth 2 takes style 4, depth -2 style 6, any other depth style 0.
            StrokePaints pitch = blockStyles[0];
            if(item.getDepth() == 2)  pitch = blockStyles[4];
            else if(item.getDepth() == -2)  pitch = blockStyles[6];
            canvas.drawRoundRect(rectTmp, pitchCornerRadius, pitchCornerRadius, pitch.fillPaint);
            if(item.getLevelB(blocks.defaultLevel) != 0) {
                // format writes into NoteNames.chars and NoteNames.length, so they are read right
                // after.
                NoteNames.format(item.getLevelB(blocks.defaultLevel), true);
                char[] temp = NoteNames.chars;
                canvas.drawText(temp, 0, NoteNames.length, rectTmp.left + ((int) div >> 1), rectTmp.bottom - timeBarTextBaseline, blockLabelPaint);
            }
        }
        // Selected blocks are drawn in a second pass so they lie over unselected ones.
        for(int i = 0; i < blocks.inUse; i++) {
            final ChildItem item = (ChildItem) blocks.elements[i];
            if((item.flags & 2) != 2) continue;
            rectTmp.left = (item.getStart() * pitchDiv) + indexBlockWidth;
            rectTmp.right = (rectTmp.left + ((item.getDuration() * pitchDiv))) - pitchInset;
            if(rectTmp.right < startX2) { continue; }
            if(rectTmp.left > startX) { continue; }

            int level = item.getLevelA(blocks.defaultLevel);
            float dH = ((item.getVelocity() / 127.0F) * (float)(rowHeight - pitchInset));
            rectTmp.bottom = startY2 + ((14 - level) * rowHeight);
            rectTmp.top = rectTmp.bottom - dH;

            if(rectTmp.bottom < scrollY) { continue; }
            if(rectTmp.top > startY) { continue; }

            StrokePaints pitch = blockStyles[0];
            if(item.getDepth() == 2)  pitch = blockStyles[4];
            else if(item.getDepth() == -2)  pitch = blockStyles[6];
            canvas.drawRoundRect(rectTmp, pitchCornerRadius, pitchCornerRadius, pitch.dotPaint);
            // 선택된 블록은 행 전체 높이로 테두리를 그린다
            rectTmp.top = rectTmp.bottom - rowHeight;
            canvas.drawRoundRect(rectTmp, pitchCornerRadius, pitchCornerRadius, pitch.strokePaint);

            if(item.getLevelB(blocks.defaultLevel) != 0) {
                NoteNames.format(item.getLevelB(blocks.defaultLevel), true);
                char[] temp = NoteNames.chars;
                canvas.drawText(temp, 0, NoteNames.length, rectTmp.left + ((int) div >> 1), rectTmp.bottom - timeBarTextBaseline, blockLabelPaint);
            }
        }

        // time bar 이랑 선 등 그림
        canvas.drawRect(startX2, scrollY, startX, scrollY + timeBarHeight, timeBarBackgroundPaint);

        // The time bar is drawn after the blocks at scrollY, so it stays at the top and covers
        // blocks scrolled under it. While a block is anchored it shows an entry of NoteNames.names
        // indexed by that block's velocity instead of beat numbers.
        if(blocks.anchorIndex > -1 && activeBlock != null) {
            canvas.drawText(NoteNames.names[activeBlock.getVelocity()], startX2 + (viewWidth >> 1), scrollY + labelOffset + timeBarTextBaseline, timeBarCenterTextPaint);
        } else {
            // Numbers each visible beat from NoteNames.names starting at index 1.
            float X = indexBlockWidth;
            for(int i = 0; i < settings.timeSignatureNumerator; i++) {
                if ((X + widthScale) < startX2) {
                    X += widthScale;
                    continue;
                }
                if (X > startX) {
                    X += widthScale;
                    continue;
                }
                canvas.drawText(NoteNames.names[i + 1], X + timeBarTextOffsetX, scrollY + labelOffset + timeBarTextBaseline, timeBarTextPaint);
                X += widthScale;
            }
        }

        // 2. 비트 선택한 지시선
        if(holder.anchor > -1) {
            // The anchor, in units, is turned into pixels the same way as block starts.
            int from = (int) (widthScale / 96.0F * holder.anchor);
            float X = from + indexBlockWidth;
            canvas.drawLine(X, scrollY + timeBarHeight, X, scrollY + viewHeight, indicatorPaint);
            canvas.drawCircle(X, ((scrollY + timeBarHeight) - indicatorStrokeHalf) - indicatorRadius, indicatorRadius, indicatorPaint);
        }

        // 3. Y축 컬럼
        rectTmp.left = scrollX + channelInset;
        rectTmp.right = rectTmp.left + indexBlockWidth - channelInset;
        float X = rectTmp.centerX();
        float rowOffset = timeBarHeight;
        rowY = timeBarHeight + ((int) rowHeight >> 1);
        for(int i = ChildItem.levelCount; i >= 0; --i, rowY += rowHeight, rowOffset += rowHeight) {
            if((rowOffset + rowHeight) < scrollY) continue;
            if(rowOffset > startY) continue;

            rectTmp.top = (rowOffset + channelInset);
            rectTmp.bottom = (rowHeight + rowOffset - channelInset);
            canvas.drawRect(rectTmp, channelBackgroundPaint);

            // The scale is undone after each label so it can't affect later drawing.
            int restore = canvas.save();
            canvas.scale(scaleRatio, scaleRatio, X, rectTmp.centerY());
            canvas.drawText(NoteNames.names[i], X, indexTextBaseline + rowY, indexTextPaint);
            canvas.restoreToCount(restore);
        }
    }

    /**
     * The minimum fits the whole bar in the grid width: viewWidth 1080, indexBlockWidth 120 and
     * numerator 4 give 240 px per beat.
     */
    public void updateScaleLimits() {
        maxWidthScale = touchSize * settings.beatQuantize;
        minWidthScale = (float) (viewWidth - indexBlockWidth) / settings.timeSignatureNumerator;
    }

    /**
     * Drops every selection and forgets the dragged or anchored block.
     */
    public void clearSelection() {
        blocks.deselectAll();
        activeBlock = null;
    }

    /**
     * Returns false without moving when already at the edge in the direction of dx; otherwise adds
     * dx, truncated into the int, clamps to 0..maxX and returns true.
     */
    public final boolean scrollHorizontally(float dx) {
        final int maxX = (int) (contentWidth - viewWidth);
        if (dx > 0) {
            if (scrollX >= maxX) {
                return false;
            }
        } else {
            if (scrollX <= 0) {
                return false;
            }
        }

        scrollX += dx;
        if (scrollX < 0) {
            scrollX = 0;
        } else if (scrollX > maxX) {
            scrollX = maxX;
        }

        scrollTo(scrollX, scrollY);
        return true;
    }

    /**
     * The block at the list's anchor index, used by updateContentHeight to keep scroll while a
     * block is anchored.
     */
    public ChildItem getActiveChild() { return blocks.get(blocks.anchorIndex); }

    /**
     * Same edge test and clamping as scrollHorizontally, on the vertical range.
     */
    public final boolean scrollVertically(float dy) {
        final int maxY = (int) (contentHeight - viewHeight);
        if (dy > 0) {
            if (scrollY >= maxY) {
                return false;
            }
        } else {
            if (scrollY <= 0) {
                return false;
            }
        }

        scrollY += dy;
        if (scrollY < 0) {
            scrollY = 0;
        } else if (scrollY > maxY) {
            scrollY = maxY;
        }

        scrollTo(scrollX, scrollY);
        return true;
    }

    /**
     * Called after every up and cancel: recycles the tracker, clears all drag flags and the axis
     * lock, and cancels any pending long press.
     */
    public final void resetTouchState() {
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
        isTapCandidate = true;
        isDraggingX = false;
        isCreating = false;
        activeBlock = null;
        isDraggingY = isDraggingBlock = false;
        dragAxis = 0;
        if (longPressPending) cancelPendingLongPress();
    }

    /**
     * 터치한 시간(beat) 및 채널(row) 에 해당하는 블럭 탐색
     * */
    public int findBlockAt(int view_x, int row) {
        int blockIndex = -1;
        if(row == -1) return -1;
        if(view_x == -1) return -1;
        int div = 96 / settings.beatQuantize;
        int beatQuantized = (view_x / div) * div;

        // 블록 안을 터치하지 않았다면 같은 그리드 안에서 시작점이 가장 가까운 블록을 반환
        int minDistance = div;
        for(int i = 0; i < blocks.inUse; i++) {
            final ChildItem item = (ChildItem) blocks.elements[i];
            // The search stops at the first item with flag bit 1, returning the best match found
            // before it.
            if ((item.flags & 1) == 1) {
                return blockIndex;
            }

            int Y = item.getLevelA(blocks.defaultLevel);
            if(Y == row) {
                int beat = (int) ((item.params >> 16) & 0xffff);
                int Z = (int) ((item.params >> 32) & 0xffff);
                if(view_x >= beat && view_x < beat + Z) {
                    return i;
                } else if (beat >= beatQuantized && beat < beatQuantized + div) {
                    int distance = Math.abs(view_x - beat);
                    if (distance < minDistance) {
                        minDistance = distance;
                        blockIndex = i;
                    }
                }
            }
        }
        return blockIndex;
    }

    /*
    * X 좌표에 해당하는 시간값을 구한다.
    * */
    public int xToBeat(float x) {
        if(x < indexBlockWidth) {
            return -1;
        }
        return (int) ((x - indexBlockWidth + scrollX) / (widthScale / 96.0F));
    }

    /*
    * y 좌표에 해당하는 블록 캔버스의 row 를 구한다.
    * */
    public final int yToRow(float y) {
        if(y < timeBarHeight) return -1;
        return ChildItem.levelCount - (int) ((y + scrollY - timeBarHeight) / rowHeight);
    }

    /**
     * Snaps down to the start of a division. widthScale 192 and beatQuantize 4 give 48 px per
     * division; 100 px past the label column is division 2, so unit 48.
     */
    public int xToQuantizedBeat(float x) {
        int div = settings.beatQuantize;
        int itemBeat = 96 / div;
        float widthScaleDiv = widthScale / div;
        int addBeat = (int) ((x - indexBlockWidth + scrollX) / widthScaleDiv);
        int quantizeBeat = itemBeat * addBeat;
        return quantizeBeat;
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        viewWidth = w;
        viewHeight = h;

        /*
        * 최소 및 최대 크기 지정
        * */
        updateScaleLimits();
        // Block 높이
        float lineHeight = (viewHeight - timeBarHeight) / 14F;
        // The minimum row height becomes the height at which all 14 rows fit the view, replacing
        // the dimension read in the constructor.
        itemMinHeight = lineHeight;

        contentWidth = maxWidthScale * settings.timeSignatureNumerator + indexBlockWidth;
        rowHeight = lineHeight;
        scaleRatio = (lineHeight / itemMaxHeight);
        widthScale = minWidthScale;

        updateContentHeight();
        updateContentWidth();
        // After the clamps, contentHeight is set to the height the rows would take at
        // itemMaxHeight.
        contentHeight = 14 * itemMaxHeight + timeBarHeight;

        grid.setRange(cornerRadius, (int) itemMaxHeight);

        labelOffset = timeBarHeight >> 1;
    }

    /**
     * Pulls every block's velocity into min..max, writing only blocks that lie outside.
     */
    public void clampBlockVelocity(int min, int max) {
        for(int i = 0; i < blocks.inUse; i++) {
            final ChildItem item = (ChildItem) blocks.elements[i];
            int velocity = item.getVelocity();
            if (velocity < min) {
                velocity = min;
                item.setVelocity(velocity);
            } else if (velocity > max) {
                velocity = max;
                item.setVelocity(velocity);
            }
        }

        postInvalidateOnAnimation();
    }

    /**
     * A null section binds emptyBlocks, so the rest of the view never sees a null list.
     */
    public void bindSection(CreatorStyle section) {
        this.blocks = section != null ? section.list : emptyBlocks;
    }

    /**
     * Removes the queued runnable so a late long press can't select a block after the gesture
     * changed.
     */
    public void cancelPendingLongPress() {
        removeCallbacks(longPressRunnable);
        longPressPending = false;
    }

    /**
     * Must be called before the first layout or touch, since onSizeChanged and every coordinate
     * helper read these settings.
     */
    public void setDelegate(GridConfig settings) {
        this.settings = settings;
    }

    public void setModifyFromCurrent(boolean checked) {
        isModifyFromCurrent = checked;
    }

    /**
     * Does nothing without a selection. Giving a selected block the depth it already has resets it
     * to 0; any other value is set, and draw picks the block's style from it.
     */
    public void setPassingNotes(int depth) {
        if(blocks.selectedCount == 0) return;
        for(int i = 0; i < blocks.inUse; i++) {
            final ChildItem item = (ChildItem) blocks.elements[i];
            if ((item.flags & 2) == 2) {
                if(item.getDepth() != 0 && item.getDepth() == depth) {
                    item.setDepth(0);
                } else {
                    item.setDepth(depth);
                }
            }
        }

        postInvalidateOnAnimation();
    }

    /**
     * Only requests a redraw; the flag itself is not stored.
     */
    public void setPlaying(boolean isPlaying) { postInvalidateOnAnimation(); }

    /**
     * Asks the parent and its ancestors not to intercept the rest of this gesture, so scrolling
     * containers don't take over a drag.
     */
    public void disallowParentIntercept() {
        ViewParent pV = getParent();
        pV.requestDisallowInterceptTouchEvent(true);
    }

    /**
     * Returns to the zoom that fits the whole bar and scrolls back to the left edge, with the
     * content as wide as the view.
     */
    public void resetZoomAndScroll() {
        scrollX = 0;
        maxWidthScale = touchSize * settings.beatQuantize;
        widthScale = minWidthScale = (float) (viewWidth - indexBlockWidth) / (settings.timeSignatureNumerator);
        scrollTo (scrollX, scrollY);
        contentWidth = viewWidth;
    }
}
