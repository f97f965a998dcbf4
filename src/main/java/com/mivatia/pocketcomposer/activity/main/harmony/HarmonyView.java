/*
 * Builds and draws a vertically scrolling chart of chords, grouped into one labelled band of rows
 * per visible scale grade. updateChart clears the seven grade groups in the shared ScaleStore
 * cache, picks one of seven builder tasks from the style's group value and hands it to the app
 * task runner. The task's execute fills currentGrid with HarmonyChord cells, and a layout helper
 * removes duplicates, measures labels and files each cell into its grade group. The task's run
 * then resets the selection, notifies the fragment and recomputes columns, rows and scroll. draw
 * and hitTest walk the grades in the same modeOrders order, so both map a row to the same cell.
 * Presses set pressedCell, taps store the selection in the cache, and drags and flings move
 * scrollY.
 */
package com.mivatia.pocketcomposer.activity.main.harmony;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.OverScroller;

import app.model.ObjectPairHolder;

import app.attrs.AttrIds;

import app.chord.Chord;
import app.chord.ChordBuilder;
import app.chord.ChordFitter;

import chord.ChordCodec;

import com.mivatia.pcomposer.R;
import com.mivatia.pocketcomposer.AppConfig;

import app.drawing.StrokePaints;

import app.harmony.FilterSettings;
import app.harmony.HarmonyChord;
import app.harmony.HarmonyGroup;
import app.harmony.HarmonyStyle;
import app.harmony.PaintFactory;
import app.harmony.ScaleModelCompact;
import app.harmony.ScaleStore;

import app.music.IntervalTable;

import app.chords.ChordNotes;

import bravaro.BravaRoGenerator;

import data.scale.ScaleState;
import data.scale.ScaleTables;

import selection.SelectionState;

import threads.Task;
import threads.TaskPool;

import timing.Throttle;

import app.ui.ViewUtils;

/**
 * Acts as its own GestureDetector listener. Long press is turned off in the constructor, so only
 * the down, show-press, tap, scroll and fling callbacks matter.
 */
public class HarmonyView extends View implements GestureDetector.OnGestureListener {

    /**
     * Declares no methods. Every use in this class casts the listener to HarmonyFragment, so
     * whatever is set must be a HarmonyFragment or those casts throw ClassCastException.
     */
    public interface HarmonyViewListener {
    }

    /**
     * Grade labels, indexed by the grade number (0 to 6) taken from a modeOrders row.
     */
    public static final String[] romanNumerals = new String[] {
            "I", "II", "III", "IV", "V", "VI", "VII"
    };
    /**
     * Each row is a permutation of grades 0 to 6: row m lists (m + 1) * k mod 7 for k = 0..6, so
     * row 1 reads 0, 2, 4, 6, 1, 3, 5. The row picked by displayOptions.getLevel() sets the
     * top-to-bottom order of grade bands in draw, hitTest, recountRows and the column counting in
     * the layout helpers. All of them must read the same row.
     */
    public static final int[][] modeOrders = new int[][] {
            { 0, 1, 2, 3, 4, 5, 6 }, { 0, 2, 4, 6, 1, 3, 5 }, { 0, 3, 6, 2, 5, 1, 4 },
            { 0, 4, 1, 5, 2, 6, 3 }, { 0, 5, 3, 1, 6, 4, 2 }, { 0, 6, 5, 4, 3, 2, 1 }
    };

    /**
     * Set through setHarmonyViewListener. updateChart and every builder's run call HarmonyFragment
     * methods on it, so it has to be set before the first chart update.
     */
    public HarmonyViewListener listener;
    /**
     * Flat list of every chord cell a builder produced. Each accepted updateChart call replaces it
     * with a fresh group, and layoutCells or layoutCellsPaired then copies the surviving entries
     * into the per-grade groups.
     */
    public HarmonyGroup currentGrid;
    public int width;
    public int height;
    /**
     * Pixel height of all rows (rowCount * itemHeight). contentExtent adds the larger of
     * minExtraSpace and extraScrollSpace, and scrolling is bounded by contentExtent - height.
     */
    public float contentHeight;
    public float contentExtent;
    /**
     * Width of one chord cell: the space right of the grade label column divided by columnCount,
     * set in updateCellMetrics.
     */
    public float cellWidth;
    /**
     * Widest label that fits inside a cell's insets and padding; draw shrinks longer labels to
     * this width.
     */
    public float maxTextWidth;
    /**
     * Only lastRunTime is used here; updateChart does its own 100 ms comparison against it.
     */
    public Throttle throttle = new Throttle(100);
    /**
     * Shared singleton. Its cache holds the seven per-grade HarmonyGroups (the array cast from
     * cache.h) and the current selection as an int[2] of grade and index (cache.i). draw, hitTest,
     * the builders and the tap handler all read them.
     */
    public ScaleStore chartModel = ScaleStore.instance;
    /**
     * Scratch result for taps, so onSingleTapUp does not allocate.
     */
    public int[] hitResult = new int[2];
    /**
     * Grade and index of the cell under a resting finger; element 0 equal to -1 means no press
     * highlight. onShowPress sets it. It is cleared by scrolling, taps, the touch down/up/cancel
     * actions and each builder's run.
     */
    public int[] pressedCell = new int[2];
    /**
     * Total rows over all visible grades, from recountRows; hitTest rejects rows at or past it.
     */
    public int rowCount = 1;
    /**
     * Cells per row. updateChart resets it to 1, the layout helpers raise it to the largest
     * visible group, and updateCellMetrics caps it at displayOptions.getSymbolDifficulty().
     */
    public int columnCount = 7;
    /**
     * Copy of the vertical offset passed to scrollTo. Every scroll path writes here first, and
     * draw and hitTest read it to convert between view and content coordinates.
     */
    public int scrollY = 0;
    /**
     * Requested bottom padding below the rows; the larger of this and minExtraSpace is used.
     */
    public int extraScrollSpace = 0;
    public int minExtraSpace = 0;
    /**
     * Style read by every builder and by draw; updateChart replaces it before each rebuild
     * request.
     */
    public HarmonyStyle displayOptions = new HarmonyStyle();
    /**
     * Scratch chord refilled for each root by the builders and passed to ChordFitter.
     * secondaryState and tertiaryState play the same role for the extra chords in the suspended,
     * sixth and ninth builds. All builders share these three objects, so two builds must not run
     * at the same time.
     */
    public Chord cursorState = new Chord();
    /**
     * When false, run skips applyChord, so a rebuild does not push the selected chord to the
     * fragment.
     */
    public boolean interactive = false;
    public Chord secondaryState = new Chord();
    public Chord tertiaryState = new Chord();

    public GestureDetector gestureDetector;
    public OverScroller scroller;
    public Paint backgroundPaint;
    public TextPaint gradeTextPaint;
    /**
     * Offset from a row's vertical centre to the baseline that centres grade text; derived in the
     * constructor.
     */
    public int gradeTextBaseline;
    public int gradeCornerRadius;
    public int specialCircleRadius;
    public int specialCirclePadding;
    public int itemHeight; // square height and width
    public int itemInset; // background inset
    /**
     * Extra horizontal margin subtracted when deriving maxTextWidth.
     */
    public float textPadding;
    public int chordCornerRadius;
    public TextPaint textPaint;
    public int textSize;
    public int textBaseline;
    public TextPaint accentTextPaint;
    public TextPaint secondaryTextPaint;
    public TextPaint tertiaryTextPaint;
    public Paint labelPaint;
    public Paint fillPaint;
    public Paint outlinePaint;
    public Paint circlePaint;
    public Paint selectedPaint;
    public Paint selectedStrokePaint;
    public Paint ghostPaint;
    public Paint ghostStrokePaint;
    /**
     * Eight colour sets, indexed by a chord's tonalFunction in the second draw pass.
     */
    public ChordPalette[] chordPalettes;

    public HarmonyView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        // Reads theme values by index from AttrIds.harmonyView, with HarmonyViewStyle as the
        // default style. The numeric indices below must match that attribute array's order.
        TypedArray ta = context.obtainStyledAttributes(attrs, AttrIds.harmonyView, R.attr.HarmonyViewStyle, 0);
        Resources res = context.getResources();

        backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        backgroundPaint.setColor(ta.getColor(4, 0));

        gradeTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        gradeTextPaint.setFakeBoldText(false);
        gradeTextPaint.setTextAlign(Paint.Align.CENTER);
        gradeTextPaint.setTextSize(res.getDimensionPixelSize(R.dimen.harmony_view_grade_text_size));
        gradeTextPaint.setColor(ta.getColor(5, 0));
        // The cast binds before the shift, so this takes the int of minus (ascent + descent), then
        // halves it. ascent is negative, so ascent -20 and descent 5 give 15 >> 1 = 7. Adding 7 to
        // a row's centre y puts the text's visual middle on that centre.
        gradeTextBaseline = (int) -(gradeTextPaint.ascent() + gradeTextPaint.descent()) >> 1;

        gradeCornerRadius = res.getDimensionPixelSize(R.dimen.harmony_view_grade_corner_radius);
        specialCircleRadius = res.getDimensionPixelSize(R.dimen.harmony_view_special_chord_circle_radius);
        specialCirclePadding = res.getDimensionPixelSize(R.dimen.harmony_view_special_chord_circle_padding);
        itemHeight = res.getDimensionPixelSize(R.dimen.harmony_view_item_height);
        itemInset = res.getDimensionPixelSize(R.dimen.harmony_view_item_inset);
        res.getDimensionPixelSize(R.dimen.harmony_view_item_min_width);
        res.getDimensionPixelSize(R.dimen.harmony_view_item_max_width);
        textPadding = res.getDimensionPixelSize(R.dimen.harmony_view_text_padding);
        chordCornerRadius = res.getDimensionPixelSize(R.dimen.harmony_view_chord_corner_radius);

        textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setFakeBoldText(false);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textSize = res.getDimensionPixelSize(R.dimen.harmony_view_text_size);
        textPaint.setTextSize(textSize);
        textPaint.setColor(ta.getColor(14, 0));
        // Same centring rule as gradeTextBaseline, for chord text at full textSize; draw scales it
        // when a label is shrunk.
        textBaseline = (int) -(textPaint.ascent() + textPaint.descent()) >> 1;

        // These copies share size, alignment and centring with textPaint and differ only in
        // colour. Accent text is for non-zero function types in the palette pass, secondary for
        // special chords in the first pass, tertiary for special chords in the palette pass.
        accentTextPaint = new TextPaint(textPaint);
        accentTextPaint.setColor(ta.getColor(11, 0));
        secondaryTextPaint = new TextPaint(textPaint);
        secondaryTextPaint.setColor(ta.getColor(15, 0));
        tertiaryTextPaint = new TextPaint(textPaint);
        tertiaryTextPaint.setColor(ta.getColor(12, 0));
        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Each createPaint call receives the previous paint as its base, so settings build along
        // the chain: fill, outline, circle, selection stroke.
        outlinePaint = PaintFactory.createPaint(ta, 1, 0, fillPaint, 1);
        circlePaint = PaintFactory.createPaint(ta, 7, 0, outlinePaint, 1);
        selectedStrokePaint = PaintFactory.createPaint(ta, 13, 0, circlePaint, 1);
        // The selection outline becomes a stroke of a fixed dimension. selectedPaint copies it, so
        // it is also a stroke and only differs in colour.
        selectedStrokePaint.setColor(ta.getColor(3, 0));
        selectedStrokePaint.setStyle(Paint.Style.STROKE);
        selectedStrokePaint.setStrokeWidth(res.getDimensionPixelSize(R.dimen.harmony_view_stroke_width));
        selectedPaint = new Paint(selectedStrokePaint);
        selectedPaint.setColor(ta.getColor(2, 0));
        new Paint(selectedStrokePaint).setColor(ta.getColor(9, 0));
        // The highlight paints start from a fresh copy of the stroke paint, then createPaint and
        // the colour set here override it.
        ghostPaint = PaintFactory.createPaint(ta, 8, 0, new Paint(selectedStrokePaint), 1);
        ghostStrokePaint = PaintFactory.createPaint(ta, 6, 0, ghostPaint, 1);
        ghostStrokePaint.setColor(ta.getColor(10, 0));

        gestureDetector = new GestureDetector(context, this);
        // With long press off, GestureDetector reports a resting finger through onShowPress and
        // the lift through onSingleTapUp.
        gestureDetector.setIsLongpressEnabled(false);
        scroller = new OverScroller(context);

        // Smallest bottom padding kept below the rows, even when setExtraScrollSpace asks for
        // less.
        minExtraSpace = context.getResources().getDimensionPixelSize(R.dimen.navigation_view_extra_space);
        int editModeStrokeWidth = res.getDimensionPixelSize(R.dimen.builder_item_edit_mode_stroke_width);
        labelPaint = new TextPaint(textPaint);

        // Theme attribute 0 chooses between two colour sets. A value of 0 gives white labels with
        // the first eight palettes; any other value gives gray_900 labels with the second eight.
        int t = ta.getInt(0, 0);
        chordPalettes = new ChordPalette[8];
        if (t == 0) {
            labelPaint.setColor(res.getColor(R.color.white, null));
            chordPalettes[0] = new ChordPalette(textSize, editModeStrokeWidth);
            // setColors takes fill, dot, stroke, title and border in that order. draw uses fill
            // for a normal chord and dot for a highlighted one. It uses border plus stroke for the
            // selected chord and border plus selectedPaint for a pressed one, and title for the
            // labels of those two.
            chordPalettes[0].setColors(Color.parseColor("#56B788"), Color.parseColor("#2F9C69"), Color.parseColor("#288a5c"), Color.parseColor("#288a5c"), Color.parseColor("#87efb6"));
            chordPalettes[1] = new ChordPalette(textSize, editModeStrokeWidth);
            chordPalettes[1].setColors(Color.parseColor("#67aece"), Color.parseColor("#5694b8"), Color.parseColor("#4c82a5"), Color.parseColor("#4c82a5"), Color.parseColor("#a9e6ff"));
            chordPalettes[2] = new ChordPalette(textSize, editModeStrokeWidth);
            chordPalettes[2].setColors(Color.parseColor("#6B56B8"), Color.parseColor("#4736a6"), Color.parseColor("#392f9d"), Color.parseColor("#392f9d"), Color.parseColor("#b699ff"));
            chordPalettes[3] = new ChordPalette(textSize, editModeStrokeWidth);
            chordPalettes[3].setColors(Color.parseColor("#a92da2"), Color.parseColor("#8c008e"), Color.parseColor("#7a0087"), Color.parseColor("#7a0087"), Color.parseColor("#e368e1"));
            chordPalettes[4] = new ChordPalette(textSize, editModeStrokeWidth);
            chordPalettes[4].setColors(Color.parseColor("#d06772"), Color.parseColor("#b8565d"), Color.parseColor("#a24f57"), Color.parseColor("#a24f57"), Color.parseColor("#ffadb0"));
            chordPalettes[5] = new ChordPalette(textSize, editModeStrokeWidth);
            chordPalettes[5].setColors(Color.parseColor("#c78a51"), Color.parseColor("#bb6f39"), Color.parseColor("#b46334"), Color.parseColor("#b46334"), Color.parseColor("#ffc589"));
            chordPalettes[6] = new ChordPalette(textSize, editModeStrokeWidth);
            chordPalettes[6].setColors(Color.parseColor("#a6c26e"), Color.parseColor("#88a84e"), Color.parseColor("#759544"), Color.parseColor("#759544"), Color.parseColor("#dcfc9d"));
            chordPalettes[7] = new ChordPalette(textSize, editModeStrokeWidth);
            chordPalettes[7].setColors(Color.parseColor("#AEB0A9"), Color.parseColor("#979993"), Color.parseColor("#888A85"), Color.parseColor("#888A85"), Color.parseColor("#e9ece5"));
        }
        else {
            labelPaint.setColor(res.getColor(R.color.gray_900, null));
            chordPalettes[0] = new ChordPalette(textSize, editModeStrokeWidth);
            chordPalettes[0].setColors(Color.parseColor("#75c49c"), Color.parseColor("#c3e5d3"), Color.parseColor("#9dd4b8"), Color.parseColor("#9dd4b8"), Color.parseColor("#5a7969"));
            chordPalettes[1] = new ChordPalette(textSize, editModeStrokeWidth);
            chordPalettes[1].setColors(Color.parseColor("#7986CB"), Color.parseColor("#C5CAE9"), Color.parseColor("#9FA8DA"), Color.parseColor("#9FA8DA"), Color.parseColor("#5d627d"));
            chordPalettes[2] = new ChordPalette(textSize, editModeStrokeWidth);
            chordPalettes[2].setColors(Color.parseColor("#9575CD"), Color.parseColor("#D1C4E9"), Color.parseColor("#B39DDB"), Color.parseColor("#B39DDB"), Color.parseColor("#64597a"));
            chordPalettes[3] = new ChordPalette(textSize, editModeStrokeWidth);
            chordPalettes[3].setColors(Color.parseColor("#F06292"), Color.parseColor("#F8BBD0"), Color.parseColor("#F48FB1"), Color.parseColor("#F48FB1"), Color.parseColor("#885367"));
            chordPalettes[4] = new ChordPalette(textSize, editModeStrokeWidth);
            chordPalettes[4].setColors(Color.parseColor("#E57373"), Color.parseColor("#FFCDD2"), Color.parseColor("#EF9A9A"), Color.parseColor("#EF9A9A"), Color.parseColor("#8a5e63"));
            chordPalettes[5] = new ChordPalette(textSize, editModeStrokeWidth);
            chordPalettes[5].setColors(Color.parseColor("#FF8A65"), Color.parseColor("#FFCCBC"), Color.parseColor("#FFAB91"), Color.parseColor("#FFAB91"), Color.parseColor("#83584b"));
            chordPalettes[6] = new ChordPalette(textSize, editModeStrokeWidth);
            chordPalettes[6].setColors(Color.parseColor("#b5cd87"), Color.parseColor("#dfe9c9"), Color.parseColor("#cadba8"), Color.parseColor("#cadba8"), Color.parseColor("#616c50"));
            chordPalettes[7] = new ChordPalette(textSize, editModeStrokeWidth);
            chordPalettes[7].setColors(Color.parseColor("#c9ccc4"), Color.parseColor("#e7e8e3"), Color.parseColor("#dadbd7"), Color.parseColor("#dbdbd9"), Color.parseColor("#676865"));
        }

        // Recycles the TypedArray, so every ta read must come before this.
        ta.recycle();
    }

    /**
     * Called by the framework each frame. While the OverScroller from a fling or an animated clamp
     * is running, it copies the new offset into scrollY and requests another frame; once the
     * scroller reports finished, nothing happens.
     */
    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            scrollY = scroller.getCurrY();
            scrollTo(0, scrollY);
            postInvalidateOnAnimation();
        }
    }

    /**
     * Pulls scrollY back when it is past the largest legal offset, for example after rows were
     * removed or padding shrank. Offsets below zero are not touched here.
     */
    public void scrollToBounds(boolean animate) {
        // Clamped at 0, so content shorter than the view gives a bound of 0 rather than a negative
        // one. Example: contentExtent 1500 and height 1000 give 500, so a scrollY of 700 moves up
        // by 200.
        int maxBounds = (int) Math.max(0f, contentExtent - height);
        if (scrollY > maxBounds) {
            if (animate) {
                // Animated clamp over 250 ms; computeScroll applies its frames.
                scroller.startScroll(0, scrollY, 0, maxBounds - scrollY, 250);
            }
            else {
                scrollY = maxBounds;
                scrollTo(0, scrollY);
            }
            postInvalidateOnAnimation();
        }
    }

    /**
     * Overrides draw without calling super, so everything the view shows is painted here, in
     * content coordinates. scrollTo has already shifted the canvas, so rows sit at cellY counted
     * from 0, and only rows overlapping scrollY..scrollY + height are painted. The first column,
     * itemHeight wide, holds the grade label; chord cells start at x = itemHeight and are
     * cellWidth wide.
     */
    @Override
    @SuppressLint({ "MissingSuperCall", "WrongCall" })
    public void draw(Canvas canvas) {
        // Bottom edge of the visible window in content coordinates.
        final int maxY = height + scrollY;
        // Horizontal centre of the grade label column, where the centre-aligned grade text is
        // drawn.
        final float gradeOffset = itemHeight >> 1;
        // Bit g of accents set means grade g is shown; hidden grades take no rows here, in hitTest
        // or in recountRows.
        final int accents = displayOptions.getAccent();
        final int mode = displayOptions.getLevel();
        // Two near-identical passes. When isMuted() returns 0, the shared fill and outline paints
        // are used; any other value colours chords by their palette.
        if (displayOptions.isMuted() == 0) {
            int cellY = 0;
            for (int i = 0; i < 7; i++) {
                int cellX = itemHeight;
                // Grade for this band, taken in the order of the chosen mode row.
                int pitch = modeOrders[mode][i];
                if ((1 << pitch & accents) == 0) {
                    continue;
                }
                // Chords already filed for this grade by a layout helper.
                HarmonyGroup rootGroup = ((HarmonyGroup[]) chartModel.cache.h)[pitch];
                int column = 0;
                int j = 0;
                int size;
                // Walks the group's chords left to right and wraps after columnCount cells. size
                // is reread on each pass, so after the loop it holds the group size used by the
                // empty-group check below.
                while (true) {
                    size = rootGroup.size;
                    if (j >= size) {
                        break;
                    }
                    // Row full: back to the first chord column. cellX is set to itemHeight before
                    // being added, so cellY moves down exactly one row.
                    if (column == columnCount) {
                        cellX = itemHeight;
                        cellY += cellX;
                        column = 0;
                    }
                    int cellSize = itemHeight;
                    // Skips rows outside the view. Example: itemHeight 100, scrollY 250 and height
                    // 800 give maxY 1050. The row at cellY 100 ends at 200 and is skipped, the row
                    // at 200 is drawn, and rows starting past 1050 are skipped.
                    if (cellY + cellSize >= scrollY && cellY <= maxY) {
                        // The grade label sits beside the first chord only, so a band spanning two
                        // rows has one label on its top row.
                        if (j == 0) {
                            canvas.drawRoundRect(itemInset, cellY + itemInset, cellSize - itemInset, cellSize + cellY - itemInset, gradeCornerRadius, gradeCornerRadius, backgroundPaint);
                            canvas.drawText(romanNumerals[modeOrders[mode][i]], gradeOffset, cellY + (itemHeight >> 1) + gradeTextBaseline, gradeTextPaint);
                        }
                        // Cells are read by index up to the group's size; the layout helpers only
                        // file non-null chords.
                        HarmonyChord b1 = (HarmonyChord) rootGroup.elements[j];
                        float left = cellX;
                        float right = cellWidth + left - itemInset;
                        // A functionType of -1 leaves the cell blank, but it still takes its
                        // column.
                        int code = b1.functionType;
                        if (code != -1) {
                            // Function type 0 uses the fill paints and other types use the outline
                            // paints; highlight swaps each for its ghost variant.
                            Paint backPaint = code != 0 ? b1.highlight ? ghostStrokePaint : outlinePaint : b1.highlight ? ghostPaint : fillPaint;
                            // Special chords get no background in this pass, only text and a
                            // corner dot.
                            if (!b1.specialChord) {
                                canvas.drawRoundRect(cellX + itemInset, cellY + itemInset, right, cellY + itemHeight - itemInset, chordCornerRadius, chordCornerRadius, backPaint);
                            }
                            // A resting press outranks the stored selection. The pressed cell gets
                            // selectedPaint; otherwise the cell matching the cached selection
                            // (grade, index) gets the selection outline.
                            if (pressedCell[0] == pitch && pressedCell[1] == j) {
                                canvas.drawRoundRect(cellX + itemInset, cellY + itemInset, right, cellY + itemHeight - itemInset, chordCornerRadius, chordCornerRadius, selectedPaint);
                            }
                            else if (((int[]) chartModel.cache.i)[0] == pitch && ((int[]) chartModel.cache.i)[1] == j) {
                                canvas.drawRoundRect(cellX + itemInset, cellY + itemInset, right, cellY + itemHeight - itemInset, chordCornerRadius, chordCornerRadius, selectedStrokePaint);
                            }
                            // text.index holds the label's pixel width measured by a layout
                            // helper, not a character position.
                            int textWidth = b1.text.index;
                            float baseline;
                            if (b1.specialChord) {
                                // When the label is too wide, size and baseline both scale by
                                // maxTextWidth / width. Example: maxTextWidth 80, width 100 and
                                // textSize 40 give size 32 and 80% of the baseline. Otherwise the
                                // full size is restored, because the paint keeps whatever size was
                                // set last.
                                if (textWidth > maxTextWidth) {
                                    float measureResult = maxTextWidth / textWidth;
                                    baseline = textBaseline * measureResult;
                                    secondaryTextPaint.setTextSize(measureResult * textSize);
                                }
                                else {
                                    secondaryTextPaint.setTextSize(textSize);
                                    baseline = textBaseline;
                                }
                                // The paint is centre-aligned, so x is the cell's middle; y is the
                                // row centre plus the possibly scaled baseline.
                                canvas.drawText(b1.text.chars, 0, b1.text.length, ((int) cellWidth >> 1) + cellX, cellY + (itemHeight >> 1) + baseline, secondaryTextPaint);
                                // Marker dot near the cell's top-right corner, inset by
                                // specialCirclePadding in both directions.
                                canvas.drawCircle(right - specialCirclePadding, cellY + specialCirclePadding, specialCircleRadius, circlePaint);
                            }
                            else {
                                if (textWidth > maxTextWidth) {
                                    float measureResult = maxTextWidth / textWidth;
                                    baseline = textBaseline * measureResult;
                                    textPaint.setTextSize(measureResult * textSize);
                                }
                                else {
                                    textPaint.setTextSize(textSize);
                                    baseline = textBaseline;
                                }
                                canvas.drawText(b1.text.chars, 0, b1.text.length, ((int) cellWidth >> 1) + cellX, cellY + (itemHeight >> 1) + baseline, textPaint);
                            }
                        }
                        // The next cell starts one cellWidth to the right, truncated to int.
                        cellX = (int) (left + cellWidth);
                    }
                    else {
                        // Cells above or below the view still advance cellX, so the columns line
                        // up when the row scrolls back into view.
                        cellX = (int) (cellX + cellWidth);
                    }
                    column++;
                    j++;
                }
                // A grade with no chords still gets its label and one empty row. This matches
                // recountRows and hitTest, which count one row for it.
                if (size == 0) {
                    canvas.drawRoundRect(itemInset, cellY + itemInset, itemHeight - itemInset, cellY + itemHeight - itemInset, gradeCornerRadius, gradeCornerRadius, backgroundPaint);
                    canvas.drawText(romanNumerals[modeOrders[mode][i]], gradeOffset, cellY + (itemHeight >> 1) + gradeTextBaseline, gradeTextPaint);
                }
                // Moves below the band's last row; this also runs for empty groups.
                cellY += itemHeight;
            }
        }
        else {
            // Palette pass: same layout, wrapping, culling and labels as the first pass; only the
            // paints differ.
            int cellY = 0;
            for (int i = 0; i < 7; i++) {
                int cellX = itemHeight;
                int pitch = modeOrders[mode][i];
                if ((accents & 1 << pitch) == 0) {
                    continue;
                }
                HarmonyGroup rootGroup = ((HarmonyGroup[]) chartModel.cache.h)[pitch];
                int column = 0;
                int j = 0;
                int size;
                while (true) {
                    size = rootGroup.size;
                    if (j >= size) {
                        break;
                    }
                    if (column == columnCount) {
                        cellX = itemHeight;
                        cellY += cellX;
                        column = 0;
                    }
                    int cellSize = itemHeight;
                    if (cellY + cellSize >= scrollY && cellY <= maxY) {
                        if (j == 0) {
                            canvas.drawRoundRect(itemInset, cellY + itemInset, cellSize - itemInset, cellSize + cellY - itemInset, gradeCornerRadius, gradeCornerRadius, backgroundPaint);
                            canvas.drawText(romanNumerals[modeOrders[mode][i]], gradeOffset, cellY + (itemHeight >> 1) + gradeTextBaseline, gradeTextPaint);
                        }
                        HarmonyChord b1 = (HarmonyChord) rootGroup.elements[j];
                        float left = cellX;
                        float right = cellWidth + left - itemInset;
                        int code = b1.functionType;
                        if (code != -1) {
                            Paint backPaint;
                            Paint accent;
                            // Non-zero function types keep the shared outline paints and accent
                            // text. Type 0 uses the palette of the chord's tonalFunction, its dot
                            // paint when highlighted, with labelPaint for the text.
                            if (code != 0) {
                                backPaint = b1.highlight ? ghostStrokePaint : outlinePaint;
                                accent = accentTextPaint;
                            }
                            else {
                                backPaint = b1.highlight ? chordPalettes[b1.tonalFunction].dotPaint : chordPalettes[b1.tonalFunction].fillPaint;
                                accent = labelPaint;
                            }
                            // Pressed cell: palette border with selectedPaint over it, labelled
                            // with the palette's title paint. A cell that is neither pressed nor
                            // selected gets only its background, and the cached selection gets
                            // border plus palette stroke. Unlike the first pass, special chords
                            // get a background here too.
                            if (pressedCell[0] == pitch && pressedCell[1] == j) {
                                canvas.drawRoundRect(cellX + itemInset, cellY + itemInset, right, cellY + itemHeight - itemInset, chordCornerRadius, chordCornerRadius, chordPalettes[b1.tonalFunction].borderPaint);
                                canvas.drawRoundRect(cellX + itemInset, cellY + itemInset, right, cellY + itemHeight - itemInset, chordCornerRadius, chordCornerRadius, selectedPaint);
                                accent = chordPalettes[b1.tonalFunction].titlePaint;
                            }
                            else if (((int[]) chartModel.cache.i)[0] != pitch || ((int[]) chartModel.cache.i)[1] != j) {
                                canvas.drawRoundRect(cellX + itemInset, cellY + itemInset, right, cellY + itemHeight - itemInset, chordCornerRadius, chordCornerRadius, backPaint);
                            }
                            else {
                                canvas.drawRoundRect(cellX + itemInset, cellY + itemInset, right, cellY + itemHeight - itemInset, chordCornerRadius, chordCornerRadius, chordPalettes[b1.tonalFunction].borderPaint);
                                canvas.drawRoundRect(cellX + itemInset, cellY + itemInset, right, cellY + itemHeight - itemInset, chordCornerRadius, chordCornerRadius, chordPalettes[b1.tonalFunction].strokePaint);
                                accent = chordPalettes[b1.tonalFunction].titlePaint;
                            }
                            // Labels shrink by the same rule as in the first pass. Special chords
                            // use tertiaryTextPaint and the rest use the text paint chosen above.
                            int textWidth = b1.text.index;
                            float baseline;
                            if (b1.specialChord) {
                                if (textWidth > maxTextWidth) {
                                    float measureResult = maxTextWidth / textWidth;
                                    baseline = textBaseline * measureResult;
                                    tertiaryTextPaint.setTextSize(measureResult * textSize);
                                }
                                else {
                                    tertiaryTextPaint.setTextSize(textSize);
                                    baseline = textBaseline;
                                }
                                canvas.drawText(b1.text.chars, 0, b1.text.length, cellX + ((int) cellWidth >> 1), cellY + (itemHeight >> 1) + baseline, tertiaryTextPaint);
                                canvas.drawCircle(right - specialCirclePadding, cellY + specialCirclePadding, specialCircleRadius, circlePaint);
                            }
                            else {
                                // accent may be a palette title paint or labelPaint, so its size
                                // is set or restored here as well.
                                if (textWidth > maxTextWidth) {
                                    float measureResult = maxTextWidth / textWidth;
                                    baseline = textBaseline * measureResult;
                                    accent.setTextSize(measureResult * textSize);
                                }
                                else {
                                    accent.setTextSize(textSize);
                                    baseline = textBaseline;
                                }
                                canvas.drawText(b1.text.chars, 0, b1.text.length, ((int) cellWidth >> 1) + cellX, cellY + (itemHeight >> 1) + baseline, accent);
                            }
                        }
                        cellX = (int) (left + cellWidth);
                    }
                    else {
                        cellX = (int) (cellX + cellWidth);
                    }
                    column++;
                    j++;
                }
                if (size == 0) {
                    canvas.drawRoundRect(itemInset, cellY + itemInset, itemHeight - itemInset, cellY + itemHeight - itemInset, gradeCornerRadius, gradeCornerRadius, backgroundPaint);
                    canvas.drawText(romanNumerals[modeOrders[mode][i]], gradeOffset, cellY + (itemHeight >> 1) + gradeTextBaseline, gradeTextPaint);
                }
                cellY += itemHeight;
            }
        }
    }

    /**
     * Maps a touch point to a (grade, index) pair in result. result[0] = -1 means no cell, and
     * result[1] is then left as it was. It repeats draw's layout: rows of itemHeight from the top
     * of the content, columns of cellWidth right of the label column, grades in modeOrders order,
     * and one row for an empty grade.
     */
    public void hitTest(int[] result, float x, float y) {
        result[0] = -1;
        // Touches in the grade label column select nothing.
        if (x < itemHeight) {
            return;
        }
        // Adds scrollY to convert the touch to content coordinates.
        int row = (int) ((y + scrollY) / itemHeight);
        int col = (int) ((x - itemHeight) / cellWidth);
        // Touches above the first row count as row 0.
        if (row < 0) {
            row = 0;
        }
        if (row >= rowCount) {
            return;
        }
        if (col < 0) {
            col = 0;
        }
        // Position of the touch as if every row held columnCount cells. Example: columnCount 7,
        // row 1 and column 2 give 9.
        int itemIndex = columnCount * row + (col > columnCount ? columnCount : col);
        int accents = displayOptions.getAccent();
        int mode = displayOptions.getLevel();
        int startRow = 0;
        for (int i = 0; i < 7; i++) {
            int pitch = modeOrders[mode][i];
            if ((1 << pitch & accents) == 0) {
                continue;
            }
            int groupSize = ((HarmonyGroup[]) chartModel.cache.h)[pitch].size;
            // Empty grades still own one row, as in draw.
            if (groupSize == 0) {
                startRow++;
                continue;
            }
            // Rows taken by this grade, rounded up: 10 chords in 7 columns take 2 rows, because 10
            // / 7 is 1 but 10f / 7 is larger than 1.
            int rowSize = groupSize / columnCount;
            if ((float) groupSize / columnCount > rowSize) {
                rowSize++;
            }
            // When the row falls in this band, the cells of the bands above are subtracted.
            // Continuing the example with a one-row band above, index = 9 - 7 = 2, the third chord
            // of this grade.
            if (row >= startRow && row < startRow + rowSize) {
                int index = itemIndex - startRow * columnCount;
                // A touch in the empty end of a band's last row finds no cell.
                if (index < groupSize) {
                    result[0] = pitch;
                    result[1] = index;
                    return;
                }
                result[0] = -1;
                return;
            }
            // Skips past this band's rows and tries the next grade.
            startRow += rowSize;
        }
    }

    /**
     * Builds one set of chords per scale root. execute walks the twelve semitone slots of
     * ScaleTables.state, hands each used slot to ChordFitter (which appends to currentGrid), then
     * files the result with layoutCells.
     */
    public final Task triadBuilder = new Task() {
        // Applies a finished build: clears the press, repairs the selection, optionally sends the
        // selected chord to the fragment, then recomputes cell width, rows and scroll.
        // updateCellMetrics must come before recountRows, because the row count divides by the
        // capped columnCount.
        @Override
        public void run() {
            pressedCell[0] = -1;
            ObjectPairHolder store = chartModel.cache;
            HarmonyGroup[] tables = (HarmonyGroup[]) store.h;
            int[] selection = (int[]) store.i;
            HarmonyGroup grid = tables[selection[0]];
            // The stored selection may point past the end of its rebuilt group; if so it falls
            // back to the first cell of grade 0.
            if (selection[1] >= grid.size) {
                selection[0] = 0;
                selection[1] = 0;
            }
            // applyChord gets false here and true from a tap.
            if (listener != null && interactive) {
                final HarmonyChord b1 = (HarmonyChord) tables[selection[0]].elements[selection[1]];
                if (b1 != null) {
                    ((HarmonyFragment) listener).applyChord(displayOptions, b1, false);
                }
            }
            updateCellMetrics();
            recountRows();
            scrollToBounds(true);
            postInvalidateOnAnimation();
            ((HarmonyFragment) listener).hideProgress();
        }

        // Handles every slot i in 0..11 whose notes[i] chord mask is non-zero. For each slot it
        // reduces the root index step + i below 12, takes the spelled name index from ChordNotes,
        // and sets the grade by the degree rule below.
        @Override
        public void execute(Task task) {
            // The scratch chord is reused for every root; resetting it stops values from the last
            // build carrying over.
            cursorState.reset();
            ChordFitter chordFitter = ChordFitter.getInstance();
            // Style values are read once per build. symbolSet goes to fitChord and
            // symbolDifficulty to fitChordStacked. Alteration mode 0 picks fitChord; other values
            // pick fitChordStacked, in strict mode when the value is 1. isHighlighted() == 1
            // spells roots from the tonic, and isMuted() == 1 passes the slot number to fitChord.
            int symbolSet = displayOptions.getSymbolCode();
            int symbolDifficulty = displayOptions.getColorIndex();
            int alterationMode = displayOptions.getAccidental();
            final boolean enharmonic = displayOptions.isHighlighted() == 1;
            final boolean preferNonKey = displayOptions.isMuted() == 1;
            if (alterationMode == 0) {
                int degree = 0;
                for (int i = 0; i < 12; i++) {
                    ScaleState model = ScaleTables.state;
                    int[] notes = model.notes;
                    if (notes[i] == 0) {
                        continue;
                    }
                    int chordMask = notes[i];
                    if (chordMask == 0) {
                        continue;
                    }
                    int step = model.step;
                    // Root as an index below 12. One subtraction of 12 covers the range only while
                    // step + i < 24, which holds for any step below 12. Example: step 9 and i = 5
                    // give 14, reduced to 2 with wrapRotation 1.
                    int position = (byte) (step + i);
                    cursorState.tonalityIndex = (byte) position;
                    int wrapRotation;
                    if (position >= 12) {
                        position -= 12;
                        cursorState.tonalityIndex = (byte) position;
                        wrapRotation = 1;
                    }
                    else {
                        wrapRotation = 0;
                    }
                    int interval;
                    // Slot 0 is the tonic: its name comes straight from the table at step, with
                    // interval 0.
                    if (i == 0) {
                        cursorState.tonality = (byte) ChordNotes.chordTable[ChordNotes.rowIndex][step];
                        interval = 0;
                    }
                    else {
                        // An intervals[i] of -1 means no stored interval, so pickAlteration
                        // chooses one from the slot and keyMask.
                        if (model.intervals[i] == -1) {
                            interval = IntervalTable.pickAlteration(i, model.keyMask);
                        }
                        else {
                            interval = model.intervals[i];
                        }
                        // With isHighlighted() == 1 the name is derived from the tonic's name and
                        // the interval; otherwise it is looked up by pitch index.
                        cursorState.tonality = (byte) (enharmonic
                                ? ChordNotes.fingeringIndex(ChordNotes.chordTable[ChordNotes.rowIndex][model.step], interval)
                                : ChordNotes.chordTable[ChordNotes.rowIndex][cursorState.tonalityIndex]);
                    }
                    int nextDegree;
                    // Degree rule: when unusedValue is 7, roots get 0, 1, 2, ... in slot order,
                    // with the counter rising after each root. Otherwise each root's degree is
                    // IntervalTable.degrees[interval] and the counter is restored afterwards, so
                    // it stays 0. Example: unusedValue 7 and seven used slots give degrees 0 to 6.
                    if (model.unusedValue == 7) {
                        nextDegree = degree + 1;
                    }
                    else {
                        nextDegree = degree;
                        degree = IntervalTable.degrees[interval];
                    }
                    // ChordFitter appends this root's cells to currentGrid. The last argument is
                    // the slot only when isMuted() == 1, and -1 otherwise.
                    chordFitter.fitChord(currentGrid, cursorState, degree, chordMask, symbolSet, interval, false, wrapRotation, 0, preferNonKey ? i : -1);
                    degree = nextDegree;
                }
            }
            else {
                int degree = 0;
                for (int i = 0; i < 12; i++) {
                    ScaleState model = ScaleTables.state;
                    int[] notes = model.notes;
                    if (notes[i] == 0) {
                        continue;
                    }
                    int chordMask = notes[i];
                    if (chordMask == 0) {
                        continue;
                    }
                    int step = model.step;
                    int position = (byte) (step + i);
                    cursorState.tonalityIndex = (byte) position;
                    int wrapRotation;
                    if (position >= 12) {
                        position -= 12;
                        cursorState.tonalityIndex = (byte) position;
                        wrapRotation = 1;
                    }
                    else {
                        wrapRotation = 0;
                    }
                    int interval;
                    if (i == 0) {
                        cursorState.tonality = (byte) ChordNotes.chordTable[ChordNotes.rowIndex][step];
                        interval = 0;
                    }
                    else {
                        if (model.intervals[i] == -1) {
                            interval = IntervalTable.pickAlteration(i, model.keyMask);
                        }
                        else {
                            interval = model.intervals[i];
                        }
                        cursorState.tonality = (byte) (enharmonic
                                ? ChordNotes.fingeringIndex(ChordNotes.chordTable[ChordNotes.rowIndex][model.step], interval)
                                : ChordNotes.chordTable[ChordNotes.rowIndex][cursorState.tonalityIndex]);
                    }
                    int nextDegree;
                    if (model.unusedValue == 7) {
                        nextDegree = degree + 1;
                    }
                    else {
                        nextDegree = degree;
                        degree = IntervalTable.degrees[interval];
                    }
                    // Same root data, sent through fitChordStacked with strict mode when the
                    // alteration mode is 1.
                    chordFitter.fitChordStacked(currentGrid, cursorState, degree, chordMask, interval, symbolDifficulty, false, alterationMode == 1, wrapRotation, 0);
                    degree = nextDegree;
                }
            }
            // Deduplicates, measures and files the cells into grade groups, and widens
            // columnCount.
            layoutCells(HarmonyView.this, currentGrid);
        }
    };

    /**
     * Works like the triad build, but repeats the whole scale walk once for each starting slot i
     * picked by the style's getIndex() bits, treating slot i as the start of the scale.
     */
    public final Task seventhBuilder = new Task() {
        @Override
        public void run() {
            pressedCell[0] = -1;
            ObjectPairHolder store = chartModel.cache;
            HarmonyGroup[] tables = (HarmonyGroup[]) store.h;
            int[] selection = (int[]) store.i;
            HarmonyGroup grid = tables[selection[0]];
            if (selection[1] >= grid.size) {
                selection[0] = 0;
                selection[1] = 0;
            }
            if (listener != null && interactive) {
                final HarmonyChord b1 = (HarmonyChord) tables[selection[0]].elements[selection[1]];
                if (b1 != null) {
                    ((HarmonyFragment) listener).applyChord(displayOptions, b1, false);
                }
            }
            updateCellMetrics();
            recountRows();
            scrollToBounds(true);
            postInvalidateOnAnimation();
            ((HarmonyFragment) listener).hideProgress();
        }

        @Override
        public void execute(Task task) {
            cursorState.reset();
            ChordFitter chordFitter = ChordFitter.getInstance();
            int symbolSet = displayOptions.getSymbolCode();
            int symbolDifficulty = displayOptions.getColorIndex();
            int alterationMode = displayOptions.getAccidental();
            // Bit i of sevenCode selects slot i as a starting root.
            int sevenCode = displayOptions.getIndex();
            final boolean enharmonic = displayOptions.isHighlighted() == 1;
            final boolean preferNonKey = displayOptions.isMuted() == 1;
            if (alterationMode == 0) {
                for (int i = 0; i < 12; i++) {
                    int[] rootNotes = ScaleTables.state.notes;
                    // A starting slot needs both its bit set and a non-zero chord mask.
                    if (rootNotes[i] == 0 || (sevenCode & 1 << i) == 0) {
                        continue;
                    }
                    // sevenColor is set when this root's chord mask equals primary.value.
                    final boolean sevenColor = rootNotes[i] == displayOptions.primary.value;
                    int degree = 0;
                    // Walks all twelve slots from i. The chord mask comes from slot (i + j) mod
                    // 12, while the root index is step + j, so each pass lays the masks from i
                    // onward over roots counted from step. Example: i = 2 and j = 11 read slot 1.
                    for (int j = 0; j < 12; j++) {
                        int p1 = i + j;
                        if (p1 >= 12) {
                            p1 -= 12;
                        }
                        ScaleState model = ScaleTables.state;
                        int[] notes = model.notes;
                        int chordMask = notes[p1];
                        if (chordMask == 0) {
                            continue;
                        }
                        int step = model.step;
                        int position = (byte) (step + j);
                        cursorState.tonalityIndex = (byte) position;
                        int wrapRotation;
                        if (position >= 12) {
                            position -= 12;
                            cursorState.tonalityIndex = (byte) position;
                            wrapRotation = 1;
                        }
                        else {
                            wrapRotation = 0;
                        }
                        int interval;
                        if (j == 0) {
                            cursorState.tonality = (byte) ChordNotes.chordTable[ChordNotes.rowIndex][step];
                            interval = 0;
                        }
                        else {
                            // Alterations are chosen against slot i's mask rather than keyMask,
                            // and the stored intervals table is not read.
                            interval = IntervalTable.pickAlteration(j, notes[i]);
                            cursorState.tonality = (byte) (enharmonic
                                    ? ChordNotes.fingeringIndex(ChordNotes.chordTable[ChordNotes.rowIndex][model.step], interval)
                                    : ChordNotes.chordTable[ChordNotes.rowIndex][cursorState.tonalityIndex]);
                        }
                        int nextDegree;
                        if (model.unusedValue == 7) {
                            nextDegree = degree + 1;
                        }
                        else {
                            nextDegree = degree;
                            degree = IntervalTable.degrees[interval];
                        }
                        // sevenColor marks every chord of this pass when slot i's mask equals
                        // primary.value.
                        chordFitter.fitChord(currentGrid, cursorState, degree, chordMask, symbolSet, interval, sevenColor, wrapRotation, 0, preferNonKey ? j : -1);
                        degree = nextDegree;
                    }
                }
            }
            else {
                for (int i = 0; i < 12; i++) {
                    int[] rootNotes = ScaleTables.state.notes;
                    if (rootNotes[i] == 0 || (sevenCode & 1 << i) == 0) {
                        continue;
                    }
                    final boolean sevenColor = rootNotes[i] == displayOptions.primary.value;
                    int degree = 0;
                    for (int j = 0; j < 12; j++) {
                        int p1 = i + j;
                        if (p1 >= 12) {
                            p1 -= 12;
                        }
                        ScaleState model = ScaleTables.state;
                        int[] notes = model.notes;
                        int chordMask = notes[p1];
                        if (chordMask == 0) {
                            continue;
                        }
                        int step = model.step;
                        int position = (byte) (step + j);
                        cursorState.tonalityIndex = (byte) position;
                        int wrapRotation;
                        if (position >= 12) {
                            position -= 12;
                            cursorState.tonalityIndex = (byte) position;
                            wrapRotation = 1;
                        }
                        else {
                            wrapRotation = 0;
                        }
                        int interval;
                        if (j == 0) {
                            cursorState.tonality = (byte) ChordNotes.chordTable[ChordNotes.rowIndex][step];
                            interval = 0;
                        }
                        else {
                            interval = IntervalTable.pickAlteration(j, notes[i]);
                            cursorState.tonality = (byte) (enharmonic
                                    ? ChordNotes.fingeringIndex(ChordNotes.chordTable[ChordNotes.rowIndex][model.step], interval)
                                    : ChordNotes.chordTable[ChordNotes.rowIndex][cursorState.tonalityIndex]);
                        }
                        int nextDegree;
                        if (model.unusedValue == 7) {
                            nextDegree = degree + 1;
                        }
                        else {
                            nextDegree = degree;
                            degree = IntervalTable.degrees[interval];
                        }
                        chordFitter.fitChordStacked(currentGrid, cursorState, degree, chordMask, interval, symbolDifficulty, sevenColor, alterationMode == 1, wrapRotation, 0);
                        degree = nextDegree;
                    }
                }
            }
            layoutCells(HarmonyView.this, currentGrid);
        }
    };

    /**
     * Builds chords from up to three filter layers in displayOptions.layers, each with its own
     * ScaleState, instead of ScaleTables.state.
     */
    public final Task inversionBuilder = new Task() {
        @Override
        public void run() {
            pressedCell[0] = -1;
            ObjectPairHolder store = chartModel.cache;
            HarmonyGroup[] tables = (HarmonyGroup[]) store.h;
            int[] selection = (int[]) store.i;
            HarmonyGroup grid = tables[selection[0]];
            if (selection[1] >= grid.size) {
                selection[0] = 0;
                selection[1] = 0;
            }
            if (listener != null && interactive) {
                final HarmonyChord b1 = (HarmonyChord) tables[selection[0]].elements[selection[1]];
                if (b1 != null) {
                    ((HarmonyFragment) listener).applyChord(displayOptions, b1, false);
                }
            }
            updateCellMetrics();
            recountRows();
            scrollToBounds(true);
            postInvalidateOnAnimation();
            ((HarmonyFragment) listener).hideProgress();
        }

        @Override
        public void execute(Task task) {
            cursorState.reset();
            ChordFitter chordFitter = ChordFitter.getInstance();
            HarmonyStyle options = displayOptions;
            // No layers: execute returns before layoutCells, so the grade groups stay as
            // updateChart cleared them.
            if (options.layers == null) {
                return;
            }
            int symbolSet = options.getSymbolCode();
            int symbolDifficulty = displayOptions.getColorIndex();
            int alterationMode = displayOptions.getAccidental();
            final boolean enharmonic = displayOptions.isHighlighted() == 1;
            final boolean preferNonKey = displayOptions.isMuted() == 1;
            if (alterationMode == 0) {
                for (int i = 0; i < 3; i++) {
                    HarmonyStyle style = displayOptions;
                    FilterSettings model = style.layers[i];
                    // Layers whose enabled flag is true are passed over; only the others produce
                    // chords.
                    if (model.enabled) {
                        continue;
                    }
                    ScaleState params = model.filterParams;
                    // primaryChord is set when keyMask shifted by step equals secondary.value.
                    int destTone = params.keyMask << params.step;
                    SelectionState secondary = style.secondary;
                    // primaryChord is passed for every chord of this layer.
                    final boolean primaryChord = destTone == secondary.value;
                    // The layer at secondary.selectedPosition passes 0; all other layers pass 1.
                    int layer = i == secondary.selectedPosition ? 0 : 1;
                    int degree = 0;
                    for (int k = 0; k < 12; k++) {
                        ScaleState scale = model.filterParams;
                        int[] notes = scale.notes;
                        if (notes[k] == 0) {
                            continue;
                        }
                        int chordMask = notes[k];
                        if (chordMask == 0) {
                            continue;
                        }
                        int step = scale.step;
                        int position = (byte) (step + k);
                        cursorState.tonalityIndex = (byte) position;
                        int wrapRotation;
                        if (position >= 12) {
                            position -= 12;
                            cursorState.tonalityIndex = (byte) position;
                            wrapRotation = 1;
                        }
                        else {
                            wrapRotation = 0;
                        }
                        int interval;
                        if (k == 0) {
                            cursorState.tonality = (byte) ChordNotes.chordTable[ChordNotes.rowIndex][step];
                            interval = 0;
                        }
                        else {
                            if (scale.intervals[k] == -1) {
                                interval = IntervalTable.pickAlteration(k, scale.keyMask);
                            }
                            else {
                                interval = scale.intervals[k];
                            }
                            cursorState.tonality = (byte) (enharmonic
                                    ? ChordNotes.fingeringIndex(ChordNotes.chordTable[ChordNotes.rowIndex][model.filterParams.step], interval)
                                    : ChordNotes.chordTable[ChordNotes.rowIndex][cursorState.tonalityIndex]);
                        }
                        int nextDegree;
                        if (model.filterParams.unusedValue == 7) {
                            nextDegree = degree + 1;
                        }
                        else {
                            nextDegree = degree;
                            degree = IntervalTable.degrees[interval];
                        }
                        // Also passes layer, which is 0 for the layer at
                        // secondary.selectedPosition and 1 for the rest. Spelling and the degree
                        // rule read the layer's own filterParams.
                        chordFitter.fitChord(currentGrid, cursorState, degree, chordMask, symbolSet, interval, primaryChord, wrapRotation, layer, preferNonKey ? k : -1);
                        degree = nextDegree;
                    }
                }
            }
            else {
                for (int i = 0; i < 3; i++) {
                    HarmonyStyle style = displayOptions;
                    FilterSettings model = style.layers[i];
                    if (model.enabled) {
                        continue;
                    }
                    ScaleState params = model.filterParams;
                    int destTone = params.keyMask << params.step;
                    SelectionState secondary = style.secondary;
                    final boolean primaryChord = destTone == secondary.value;
                    int layer = i == secondary.selectedPosition ? 0 : 1;
                    int degree = 0;
                    for (int k = 0; k < 12; k++) {
                        ScaleState scale = model.filterParams;
                        int[] notes = scale.notes;
                        if (notes[k] == 0) {
                            continue;
                        }
                        int chordMask = notes[k];
                        if (chordMask == 0) {
                            continue;
                        }
                        int step = scale.step;
                        int position = (byte) (step + k);
                        cursorState.tonalityIndex = (byte) position;
                        int wrapRotation;
                        if (position >= 12) {
                            position -= 12;
                            cursorState.tonalityIndex = (byte) position;
                            wrapRotation = 1;
                        }
                        else {
                            wrapRotation = 0;
                        }
                        int interval;
                        if (k == 0) {
                            cursorState.tonality = (byte) ChordNotes.chordTable[ChordNotes.rowIndex][step];
                            interval = 0;
                        }
                        else {
                            if (scale.intervals[k] == -1) {
                                interval = IntervalTable.pickAlteration(k, scale.keyMask);
                            }
                            else {
                                interval = scale.intervals[k];
                            }
                            cursorState.tonality = (byte) (enharmonic
                                    ? ChordNotes.fingeringIndex(ChordNotes.chordTable[ChordNotes.rowIndex][model.filterParams.step], interval)
                                    : ChordNotes.chordTable[ChordNotes.rowIndex][cursorState.tonalityIndex]);
                        }
                        int nextDegree;
                        if (model.filterParams.unusedValue == 7) {
                            nextDegree = degree + 1;
                        }
                        else {
                            nextDegree = degree;
                            degree = IntervalTable.degrees[interval];
                        }
                        chordFitter.fitChordStacked(currentGrid, cursorState, degree, chordMask, interval, symbolDifficulty, primaryChord, alterationMode == 1, wrapRotation, layer);
                        degree = nextDegree;
                    }
                }
            }
            layoutCells(HarmonyView.this, currentGrid);
        }
    };

    /**
     * Emits chords in pairs: each chord is followed by a second cell built by
     * ChordBuilder.computeNegativeChord, with functionType 1. Because of this pairing, execute
     * ends with its own pairwise deduplication and filing instead of calling layoutCells.
     */
    public final Task extensionBuilder = new Task() {
        @Override
        public void execute(Task task) {
            cursorState.reset();
            ChordFitter chordFitter = ChordFitter.getInstance();
            // Scale mask of the current key, computed once. Each second cell's scaleIntervalCode
            // is rotated from it to that cell's root.
            int root = ScaleTables.remapBits(IntervalTable.semitoneMask(ScaleTables.state.keyMask));
            int symbolSet = displayOptions.getSymbolCode();
            int symbolDifficulty = displayOptions.getColorIndex();
            int alterationMode = displayOptions.getAccidental();
            final boolean enharmonic = displayOptions.isHighlighted() == 1;
            if (alterationMode == 0) {
                int degree = 0;
                for (int i = 0; i < 12; i++) {
                    ScaleState model = ScaleTables.state;
                    int[] notes = model.notes;
                    if (notes[i] == 0) {
                        continue;
                    }
                    int chordMask = notes[i];
                    if (chordMask == 0) {
                        continue;
                    }
                    int step = model.step;
                    int rootNote = (byte) (step + i);
                    cursorState.tonalityIndex = (byte) rootNote;
                    if (rootNote >= 12) {
                        rootNote -= 12;
                        cursorState.tonalityIndex = (byte) rootNote;
                    }
                    int interval;
                    if (i == 0) {
                        cursorState.tonality = (byte) ChordNotes.chordTable[ChordNotes.rowIndex][step];
                        interval = 0;
                    }
                    else {
                        if (model.intervals[i] == -1) {
                            interval = IntervalTable.pickAlteration(i, model.keyMask);
                        }
                        else {
                            interval = model.intervals[i];
                        }
                        cursorState.tonality = (byte) (enharmonic
                                ? ChordNotes.fingeringIndex(ChordNotes.chordTable[ChordNotes.rowIndex][model.step], interval)
                                : ChordNotes.chordTable[ChordNotes.rowIndex][cursorState.tonalityIndex]);
                    }
                    int nextDegree;
                    if (model.unusedValue == 7) {
                        nextDegree = degree + 1;
                    }
                    else {
                        nextDegree = degree;
                        degree = IntervalTable.degrees[interval];
                    }
                    // Mode 0: fit fills noteIndices with six entries, -1 marking an absent note.
                    // The loop below grows one chord by adding each present note in turn and emits
                    // a pair after each note whose running count is enabled in symbolSet.
                    chordFitter.fit(chordMask);
                    // offsets[0] is the root at 0; offsets[1] and offsets[2] receive the first two
                    // added pitches.
                    chordFitter.offsets[0] = 0;
                    int pitchMask = 1;
                    int name = 1;
                    for (int check = 0; check < 6; check++) {
                        int[] pitches = chordFitter.noteIndices;
                        if (pitches[check] == -1) {
                            continue;
                        }
                        // Entries 3 to 5 are raised by 12 semitone positions, so pitchMask can use
                        // bits up to 23.
                        int octaveShift = check > 2 ? 12 : 0;
                        int absolutePitch = IntervalTable.intervals[pitches[check]].semitones + octaveShift;
                        pitchMask |= 1 << absolutePitch;
                        // Only the first two added pitches are kept, since the special test below
                        // looks back exactly three entries.
                        if (check < 2) {
                            chordFitter.offsets[check + 1] = absolutePitch;
                        }
                        // name counts the notes so far, including the root it starts at. With all
                        // six entries present it reaches 2 to 7, and a pair is emitted for each
                        // count whose bit is set in symbolSet.
                        name++;
                        if ((symbolSet & 1 << name) == 0) {
                            continue;
                        }
                        // Each emitted chord is a new object, so every count gives its own cell
                        // even though pitchMask keeps growing.
                        final HarmonyChord result = new HarmonyChord();
                        result.intervalCode = ChordCodec.normalizeFlags(pitchMask, 0, cursorState, true);
                        byte rootShift = (byte) (result.tonalityIndex = cursorState.tonalityIndex);
                        result.tonality = cursorState.tonality;
                        result.bits = pitchMask;
                        // compareCode is the pitch mask shifted by the root index, so equal codes
                        // mean the same pitches at the same absolute positions; deduplication
                        // relies on this.
                        result.compareCode = (long) pitchMask << rootShift;
                        result.symbolDifficulty = 0;
                        // The name is written from cursorState after normalizeFlags has run on it
                        // for this mask.
                        ChordCodec.writeChordName(cursorState.symbol, cursorState.symbolCode, true);
                        result.text.writeString(ChordNotes.noteNames[cursorState.tonality], true);
                        result.text.writeBuffer(cursorState.symbol, false);
                        result.gradeGroup = degree;
                        result.highlight = false;
                        result.scaleIntervalCode = chordMask;
                        result.intervalIndex = interval;
                        // Added notes 3 to 5 are special when their distance to the pitch three
                        // entries earlier is not 14; the first three added notes never are.
                        result.specialChord = check >= 3 && absolutePitch - chordFitter.offsets[check - 3] != 14;
                        currentGrid.add(result);
                        final HarmonyChord inversionResult = new HarmonyChord();
                        // computeNegativeChord fills chordFitter.negativeChord from this chord's
                        // pitch mask; its code and firstIndex feed the second cell.
                        ChordBuilder.computeNegativeChord(chordFitter.negativeChord, pitchMask);
                        ScaleState current = ScaleTables.state;
                        int negativeStep = current.step;
                        int position = cursorState.tonalityIndex;
                        // Distance from the key's step up to the chord root, wrapped into 0..11.
                        // Example: step 2 and root 0 give position 12 and distance 10.
                        if (negativeStep > position) {
                            position += 12;
                        }
                        int distance = position - negativeStep;
                        ChordBuilder.NegativeChord negativeChord = chordFitter.negativeChord;
                        // Root of the second cell: the PITCH_OFFSETS entry at (distance +
                        // firstIndex) mod 12, added to step and reduced below 12 once.
                        int negativeRoot = ChordBuilder.PITCH_OFFSETS[(distance + negativeChord.firstIndex) % 12] + negativeStep;
                        if (negativeRoot >= 12) {
                            negativeRoot -= 12;
                        }
                        inversionResult.intervalCode = ChordCodec.normalizeFlags(negativeChord.code, 0, cursorState, true);
                        inversionResult.tonalityIndex = negativeRoot;
                        inversionResult.tonality = ChordNotes.chordTable[ChordNotes.rowIndex][negativeRoot];
                        inversionResult.compareCode = (long) (inversionResult.bits = chordFitter.negativeChord.code) << negativeRoot;
                        inversionResult.symbolDifficulty = 0;
                        ChordCodec.writeChordName(cursorState.symbol, cursorState.symbolCode, true);
                        inversionResult.text.writeString(ChordNotes.noteNames[inversionResult.tonality], true);
                        inversionResult.text.writeBuffer(cursorState.symbol, false);
                        inversionResult.gradeGroup = degree;
                        inversionResult.highlight = false;
                        // The key's scale mask rotated to the second cell's root, so that cell
                        // carries its own scale mask rather than the main chord's.
                        inversionResult.scaleIntervalCode = ViewUtils.combineFlags(ScaleTables.rotate(root, negativeRoot, current.step));
                        inversionResult.intervalIndex = interval;
                        // Marks the second cell; draw gives non-zero function types the outline
                        // paints and accent text.
                        inversionResult.functionType = 1;
                        if (check >= 3) {
                            inversionResult.specialChord = absolutePitch - chordFitter.offsets[check - 3] != 14;
                        }
                        else {
                            inversionResult.specialChord = false;
                        }
                        currentGrid.add(inversionResult);
                    }
                    degree = nextDegree;
                }
            }
            else {
                int degree = 0;
                for (int i = 0; i < 12; i++) {
                    ScaleState model = ScaleTables.state;
                    int[] notes = model.notes;
                    if (notes[i] == 0) {
                        continue;
                    }
                    int chordMask = notes[i];
                    if (chordMask == 0) {
                        continue;
                    }
                    int step = model.step;
                    int rootNote = (byte) (step + i);
                    cursorState.tonalityIndex = (byte) rootNote;
                    if (rootNote >= 12) {
                        rootNote -= 12;
                        cursorState.tonalityIndex = (byte) rootNote;
                    }
                    int interval;
                    if (i == 0) {
                        cursorState.tonality = (byte) ChordNotes.chordTable[ChordNotes.rowIndex][step];
                        interval = 0;
                    }
                    else {
                        if (model.intervals[i] == -1) {
                            interval = IntervalTable.pickAlteration(i, model.keyMask);
                        }
                        else {
                            interval = model.intervals[i];
                        }
                        cursorState.tonality = (byte) (enharmonic
                                ? ChordNotes.fingeringIndex(ChordNotes.chordTable[ChordNotes.rowIndex][model.step], interval)
                                : ChordNotes.chordTable[ChordNotes.rowIndex][cursorState.tonalityIndex]);
                    }
                    // chordDegree keeps this root's grade separately because this branch emits
                    // many cells per root; it follows the same degree rule as the triad build.
                    int chordDegree;
                    int nextDegree;
                    if (model.unusedValue == 7) {
                        nextDegree = degree + 1;
                        chordDegree = degree;
                    }
                    else {
                        chordDegree = IntervalTable.degrees[interval];
                        nextDegree = degree;
                    }
                    // Alteration mode 1 turns on strict mode, which rejects some combinations
                    // below and folds comparison codes into 12 positions.
                    final boolean strict = alterationMode == 1;
                    // Semitone mask of the notes allowed over this root.
                    int extensionMask = IntervalTable.semitoneMask(chordMask);
                    // Enumerates every odd subset k of the 12-bit mask, so bit 0 (the root) is
                    // always present; k takes 1, 3, 5, ... up to 4095.
                    for (int k = 1; k < 4096; k += 2) {
                        if ((extensionMask & k) != k) {
                            continue;
                        }
                        int name;
                        boolean a;
                        // The checks below count notes in name and may move a bit 12 places up.
                        // The XOR mask pairs the low bit with the bit 12 above, so 0x8008 on a
                        // code with bit 3 set and bit 15 clear clears bit 3 and sets bit 15. a, c
                        // and f record whether a lower note of a group was already taken, which
                        // decides whether the next one moves. Example: k = 0x91 has bits 0, 4 and
                        // 7, ends with name 3 and stays 0x91.
                        if ((k & 0x10) != 0) {
                            // Strict mode rejects bit 3 together with bit 4.
                            if (strict && (k & 8) != 0) {
                                continue;
                            }
                            name = 2;
                            a = true;
                        }
                        else {
                            name = 1;
                            a = false;
                        }
                        int pitchCode;
                        // Bit 3 next to bit 4 moves up: k = 0x19 becomes 0x19 ^ 0x8008 = 0x8011.
                        // Without bit 4, bit 3 stays in place and sets a itself.
                        if ((k & 8) != 0) {
                            name++;
                            if (a) {
                                pitchCode = k ^ 0x8008;
                            }
                            else {
                                pitchCode = k;
                                a = true;
                            }
                        }
                        else {
                            pitchCode = k;
                        }
                        // Bit 5 moves up when a lower note of this group is present; strict mode
                        // then rejects it alongside bit 6.
                        if ((pitchCode & 0x20) != 0) {
                            name++;
                            if (a) {
                                pitchCode ^= 0x20020;
                            }
                            else {
                                a = true;
                            }
                            if (strict && (pitchCode & 0x40) != 0) {
                                continue;
                            }
                        }
                        // Bit 2 moves up under the same condition; strict mode rejects it
                        // alongside bit 1.
                        if ((pitchCode & 4) != 0) {
                            name++;
                            if (a) {
                                pitchCode ^= 0x4004;
                            }
                            if (strict && (pitchCode & 2) != 0) {
                                continue;
                            }
                        }
                        boolean c;
                        // Bit 11 never moves; strict mode rejects it with bit 10. When present it
                        // makes bit 10 move up.
                        if ((pitchCode & 0x800) != 0) {
                            name++;
                            if (strict && (pitchCode & 0x400) != 0) {
                                continue;
                            }
                            c = true;
                        }
                        else {
                            c = false;
                        }
                        if ((pitchCode & 0x400) != 0) {
                            name++;
                            if (c) {
                                pitchCode ^= 0x400400;
                            }
                            else {
                                c = true;
                            }
                        }
                        // Bit 9 moves up when bit 10 or 11 was present (c), or when d or e holds.
                        // d and e need bit 2 or bit 5 set, bits 3 and 4 clear, and any of bits 6
                        // to 8 set.
                        if ((pitchCode & 0x200) != 0) {
                            name++;
                            boolean d = (pitchCode & 4) != 0 && (pitchCode & 8) == 0 && (pitchCode & 0x10) == 0
                                    && ((pitchCode & 0x40) != 0 || (pitchCode & 0x80) != 0 || (pitchCode & 0x100) != 0);
                            boolean e = (pitchCode & 0x20) != 0 && (pitchCode & 8) == 0 && (pitchCode & 0x10) == 0
                                    && ((pitchCode & 0x40) != 0 || (pitchCode & 0x80) != 0 || (pitchCode & 0x100) != 0);
                            if (c || d || e) {
                                pitchCode = 0x200200 ^ pitchCode;
                            }
                            if (strict && (pitchCode & 0x100) != 0) {
                                continue;
                            }
                        }
                        boolean f;
                        // Bit 7 never moves and strict mode rejects it with bit 6; present, it
                        // makes bits 6 and 8 move up.
                        if ((pitchCode & 0x80) != 0) {
                            name++;
                            if (strict && (pitchCode & 0x40) != 0) {
                                continue;
                            }
                            f = true;
                        }
                        else {
                            f = false;
                        }
                        if ((pitchCode & 0x40) != 0) {
                            name++;
                            if (f) {
                                pitchCode ^= 0x40040;
                            }
                            else {
                                f = true;
                            }
                        }
                        // Bit 8 moves up only when bit 6 or 7 was present.
                        if ((pitchCode & 0x100) != 0) {
                            name++;
                            if (f) {
                                pitchCode ^= 0x100100;
                            }
                        }
                        // Bit 1 always counts; strict mode drops the combination, otherwise bit 1
                        // moves up to bit 13.
                        if ((pitchCode & 2) != 0) {
                            name++;
                            if (strict) {
                                continue;
                            }
                            pitchCode ^= 0x2002;
                        }
                        // Keeps combinations of 2 to 7 counted notes; the root alone never passes.
                        if (name < 2 || name > 7) {
                            continue;
                        }
                        // normalizeFlags fills cursorState for this code, and its symbolCode
                        // drives the strict and tier filters below.
                        cursorState.intervalCode = ChordCodec.normalizeFlags(pitchCode, 0, cursorState, true);
                        // Strict mode also rejects symbol codes carrying either of two high flags.
                        if (strict) {
                            long symbolCode = cursorState.symbolCode;
                            if ((symbolCode & 0x200000000L) != 0L || (symbolCode & 0x400000000L) != 0L) {
                                continue;
                            }
                        }
                        long symbolCode = cursorState.symbolCode;
                        boolean g;
                        // Tier filter: the first tier mask that matches symbolCode decides,
                        // requiring bit 0x10, 8, 4 or 2 of symbolDifficulty in that order. g stops
                        // lower tiers once one has matched.
                        if ((symbolCode & 0x1a0180400L) != 0L) {
                            if ((symbolDifficulty & 0x10) != 16) {
                                continue;
                            }
                            g = true;
                        }
                        else {
                            g = false;
                        }
                        if (!g && (0x1a060200L & symbolCode) != 0L) {
                            if ((symbolDifficulty & 8) != 8) {
                                continue;
                            }
                            g = true;
                        }
                        if (!g && (0x1a18100L & symbolCode) != 0L) {
                            if ((symbolDifficulty & 4) != 4) {
                                continue;
                            }
                            g = true;
                        }
                        if (!g && (0xf0L & symbolCode) != 0L) {
                            if ((symbolDifficulty & 2) != 2) {
                                continue;
                            }
                            g = true;
                        }
                        // Codes matching no earlier tier need bit 1 only when they hit this last
                        // mask; anything else passes.
                        if (!g && (symbolCode & 0x80000780fL) != 0L && (symbolDifficulty & 1) != 1) {
                            continue;
                        }
                        final HarmonyChord result = new HarmonyChord();
                        ChordCodec.writeChordName(cursorState.symbol, cursorState.symbolCode, true);
                        byte rootShift = (byte) (result.tonalityIndex = cursorState.tonalityIndex);
                        result.tonality = cursorState.tonality;
                        result.bits = pitchCode;
                        // h1 is a long because bits up to 23 plus a root shift up to 11 exceed an
                        // int's safe range for this use.
                        long h1 = (long) pitchCode << rootShift;
                        int weight;
                        if (strict) {
                            // Strict mode ORs three 12-bit windows together, so a note and its
                            // copy 12 above compare equal. Example: bits 4 and 16 both land on bit
                            // 4.
                            result.compareCode = h1 & 0xfffL | h1 >> 12 & 0xfffL | h1 >> 24 & 0xfffL;
                            // Deduplication keeps the lower weight on equal compareCode.
                            // Non-strict cells all weigh 0, so the earliest duplicate survives.
                            weight = ChordCodec.weightOf(cursorState.symbolCode);
                        }
                        else {
                            result.compareCode = h1;
                            weight = 0;
                        }
                        result.symbolDifficulty = weight;
                        result.intervalCode = (int) cursorState.intervalCode;
                        result.scaleIntervalCode = chordMask;
                        result.highlight = false;
                        result.gradeGroup = chordDegree;
                        result.intervalIndex = interval;
                        result.text.writeString(ChordNotes.noteNames[result.tonality], true);
                        result.text.writeBuffer(cursorState.symbol, false);
                        // First cell of the pair. The second must follow immediately, because
                        // deduplication and filing read elements i and i + 1.
                        currentGrid.add(result);
                        final HarmonyChord inversionResult = new HarmonyChord();
                        ChordBuilder.computeNegativeChord(chordFitter.negativeChord, pitchCode);
                        ScaleState current = ScaleTables.state;
                        int negativeStep = current.step;
                        int position = result.tonalityIndex;
                        if (negativeStep > position) {
                            position += 12;
                        }
                        int distance = position - negativeStep;
                        ChordBuilder.NegativeChord negativeChord = chordFitter.negativeChord;
                        int negativeRoot = ChordBuilder.PITCH_OFFSETS[(distance + negativeChord.firstIndex) % 12] + negativeStep;
                        if (negativeRoot >= 12) {
                            negativeRoot -= 12;
                        }
                        inversionResult.intervalCode = ChordCodec.normalizeFlags(negativeChord.code, 0, cursorState, true);
                        inversionResult.tonalityIndex = negativeRoot;
                        inversionResult.tonality = ChordNotes.chordTable[ChordNotes.rowIndex][negativeRoot];
                        inversionResult.compareCode = (long) (inversionResult.bits = chordFitter.negativeChord.code) << negativeRoot;
                        inversionResult.symbolDifficulty = 0;
                        ChordCodec.writeChordName(cursorState.symbol, cursorState.symbolCode, true);
                        inversionResult.text.writeString(ChordNotes.noteNames[inversionResult.tonality], true);
                        inversionResult.text.writeBuffer(cursorState.symbol, false);
                        inversionResult.gradeGroup = chordDegree;
                        inversionResult.highlight = false;
                        inversionResult.scaleIntervalCode = ViewUtils.combineFlags(ScaleTables.rotate(root, negativeRoot, current.step));
                        inversionResult.intervalIndex = interval;
                        inversionResult.functionType = 1;
                        currentGrid.add(inversionResult);
                    }
                    degree = nextDegree;
                }
            }
            // Pairwise version of layoutCells: pairs are compared by their first cells, and a
            // removed pair loses both cells.
            HarmonyView view = HarmonyView.this;
            final HarmonyGroup rootGroup = view.currentGrid;
            final int accents = view.displayOptions.getAccent();
            final int mode = view.displayOptions.getLevel();
            HarmonyChord b1, b2;
            // isLocked() != 0 keeps all duplicates.
            if (view.displayOptions.isLocked() == 0) {
                for (int i = 0; i < rootGroup.size; i += 2) {
                    b1 = (HarmonyChord) rootGroup.elements[i];
                    b2 = (HarmonyChord) rootGroup.elements[i + 1];
                    if (b1.removed) {
                        continue;
                    }
                    for (int j = i + 2; j < rootGroup.size; j += 2) {
                        HarmonyChord e1 = (HarmonyChord) rootGroup.elements[j];
                        HarmonyChord e2 = (HarmonyChord) rootGroup.elements[j + 1];
                        // On equal compareCode, the pair whose first cell has the lower
                        // symbolDifficulty wins and ties keep the earlier pair. Highlight flags
                        // move to the survivors only when both roots have the same index.
                        if (b1.compareCode == e1.compareCode) {
                            if (e1.symbolDifficulty < b1.symbolDifficulty) {
                                b1.removed = true;
                                b2.removed = true;
                                if (b1.tonalityIndex == e1.tonalityIndex) {
                                    e1.highlight |= b1.highlight;
                                    e2.highlight |= b2.highlight;
                                }
                                break;
                            }
                            else {
                                e1.removed = true;
                                e2.removed = true;
                                if (b1.tonalityIndex == e1.tonalityIndex) {
                                    b1.highlight |= e1.highlight;
                                    b2.highlight |= e2.highlight;
                                }
                            }
                        }
                    }
                }
            }
            // Measures label widths at textPaint's size and files both cells of each surviving
            // pair into their grade groups, first cell first.
            for (int i = 0; i < rootGroup.size; i += 2) {
                b1 = (HarmonyChord) rootGroup.elements[i];
                b2 = (HarmonyChord) rootGroup.elements[i + 1];
                if (b1.removed) {
                    continue;
                }
                b1.text.index = (int) view.textPaint.measureText(b1.text.chars, 0, b1.text.length);
                b2.text.index = (int) view.textPaint.measureText(b2.text.chars, 0, b2.text.length);
                ((HarmonyGroup[]) view.chartModel.cache.h)[b1.gradeGroup].add(b1);
                ((HarmonyGroup[]) view.chartModel.cache.h)[b2.gradeGroup].add(b2);
            }
            // columnCount grows to the largest visible grade group; updateCellMetrics caps it
            // later.
            for (int i = 0; i < 7; i++) {
                int grade = modeOrders[mode][i];
                if ((1 << grade & accents) == 0) {
                    continue;
                }
                int groupSize = ((HarmonyGroup[]) view.chartModel.cache.h)[grade].size;
                if (groupSize > view.columnCount) {
                    view.columnCount = groupSize;
                }
            }
        }

        // Same finish as the triad build.
        @Override
        public void run() {
            pressedCell[0] = -1;
            ObjectPairHolder store = chartModel.cache;
            HarmonyGroup[] tables = (HarmonyGroup[]) store.h;
            int[] selection = (int[]) store.i;
            HarmonyGroup grid = tables[selection[0]];
            if (selection[1] >= grid.size) {
                selection[0] = 0;
                selection[1] = 0;
            }
            if (listener != null && interactive) {
                final HarmonyChord b1 = (HarmonyChord) tables[selection[0]].elements[selection[1]];
                if (b1 != null) {
                    ((HarmonyFragment) listener).applyChord(displayOptions, b1, false);
                }
            }
            updateCellMetrics();
            recountRows();
            scrollToBounds(true);
            postInvalidateOnAnimation();
            ((HarmonyFragment) listener).hideProgress();
        }
    };

    /**
     * Builds, for each root, a main chord plus an extra chord rooted 7 semitones higher. The pair
     * goes through fitPassingChord in alteration mode 0 and fitPassingChordPair otherwise, and
     * layoutCellsPaired files the result.
     */
    public final Task suspendedBuilder = new Task() {
        @Override
        public void run() {
            pressedCell[0] = -1;
            ObjectPairHolder store = chartModel.cache;
            HarmonyGroup[] tables = (HarmonyGroup[]) store.h;
            int[] selection = (int[]) store.i;
            HarmonyGroup grid = tables[selection[0]];
            // Besides an out-of-range index, a selection on the very first cell moves to (0, 1).
            // layoutCellsPaired files the second cell of a pair before the first, so when both
            // share a grade the earlier index holds the second cell.
            if (selection[1] >= grid.size || selection[1] == 0 && selection[0] == 0) {
                selection[0] = 0;
                selection[1] = 1;
            }
            if (listener != null && interactive) {
                final HarmonyChord b1 = (HarmonyChord) tables[selection[0]].elements[selection[1]];
                if (b1 != null) {
                    ((HarmonyFragment) listener).applyChord(displayOptions, b1, false);
                }
            }
            updateCellMetrics();
            recountRows();
            scrollToBounds(true);
            postInvalidateOnAnimation();
            ((HarmonyFragment) listener).hideProgress();
        }

        @Override
        public void execute(Task task) {
            cursorState.reset();
            // secondaryState holds the chord rooted above; it is reset once here and its symbol is
            // reset for each root.
            secondaryState.reset();
            BravaRoGenerator progressionGenerator = BravaRoGenerator.getInstance();
            ChordFitter chordFitter = ChordFitter.getInstance();
            int symbolSet = displayOptions.getSymbolCode();
            int symbolDifficulty = displayOptions.getColorIndex();
            int alterationMode = displayOptions.getAccidental();
            final boolean enharmonic = displayOptions.isHighlighted() == 1;
            // getSpecialChord() is passed to ChordFitter.fit for the extra chord.
            int suspendedMode = displayOptions.getSpecialChord();
            if (alterationMode == 0) {
                int degree = 0;
                for (int i = 0; i < 12; i++) {
                    ScaleState model = ScaleTables.state;
                    int[] notes = model.notes;
                    if (notes[i] == 0) {
                        continue;
                    }
                    int chordMask = notes[i];
                    if (chordMask == 0) {
                        continue;
                    }
                    int position = (byte) (model.step + i);
                    cursorState.tonalityIndex = (byte) position;
                    int wrapRotation;
                    if (position >= 12) {
                        position -= 12;
                        cursorState.tonalityIndex = (byte) position;
                        wrapRotation = 1;
                    }
                    else {
                        wrapRotation = 0;
                    }
                    // The extra root lies 7 above, and targetRotation counts the wraps of both
                    // roots. Example: root 8 with wrapRotation 0 gives 15, reduced to 3 with
                    // targetRotation 1.
                    int target = (byte) (cursorState.tonalityIndex + 7);
                    secondaryState.tonalityIndex = (byte) target;
                    int targetRotation;
                    if (target >= 12) {
                        target -= 12;
                        secondaryState.tonalityIndex = (byte) target;
                        targetRotation = wrapRotation + 1;
                    }
                    else {
                        targetRotation = wrapRotation;
                    }
                    secondaryState.symbol.reset();
                    int interval;
                    if (i == 0) {
                        // Tonic slot: when isHighlighted() == 1, the extra chord's name is derived
                        // from the tonic name with argument 14.
                        byte tonality = cursorState.tonality = (byte) ChordNotes.chordTable[ChordNotes.rowIndex][model.step];
                        secondaryState.tonality = (byte) (enharmonic
                                ? ChordNotes.fingeringIndex(tonality, 14)
                                : ChordNotes.chordTable[ChordNotes.rowIndex][secondaryState.tonalityIndex]);
                        interval = 0;
                    }
                    else {
                        if (model.intervals[i] == -1) {
                            interval = IntervalTable.pickAlteration(i, model.keyMask);
                        }
                        else {
                            interval = model.intervals[i];
                        }
                        if (enharmonic) {
                            cursorState.tonality = (byte) ChordNotes.fingeringIndex(ChordNotes.chordTable[ChordNotes.rowIndex][model.step], interval);
                            secondaryState.tonality = (byte) ChordNotes.fingeringIndex(cursorState.tonality, 14);
                        }
                        else {
                            cursorState.tonality = (byte) ChordNotes.chordTable[ChordNotes.rowIndex][cursorState.tonalityIndex];
                            secondaryState.tonality = (byte) ChordNotes.chordTable[ChordNotes.rowIndex][secondaryState.tonalityIndex];
                        }
                    }
                    int activeMask = model.activeMask;
                    // Mask 1169 is shifted to start at slot (i + 7) mod 12. activeMask is repeated
                    // above itself in 24 bits, so a shifted mask reaching past bit 11 is still
                    // tested against the wrapped notes.
                    int fifthMask = 1169 << (i + 7) % 12;
                    int nextDegree;
                    // An extra chord is tried only when the scale lacks some of those notes and
                    // has bit 7 set.
                    if (((activeMask << 12 | activeMask) & fifthMask) != fifthMask && (activeMask & 0x80) != 0) {
                        ScaleModelCompact[] settings = (ScaleModelCompact[]) progressionGenerator.settings;
                        // Setting chosen from the chord mask. Bit 8 picks settings[0], otherwise
                        // bit 6 picks settings[1]. Otherwise a mask with none of 0xe10 picks
                        // settings[1], and anything else settings[0].
                        if ((chordMask & 0x100) != 0) {
                            secondaryState.scaleIntervalCode = settings[0].intervalCode;
                        }
                        else if ((chordMask & 0x40) != 0) {
                            secondaryState.scaleIntervalCode = settings[1].intervalCode;
                        }
                        else if ((chordMask & 0xe10) == 0) {
                            secondaryState.scaleIntervalCode = settings[1].intervalCode;
                        }
                        else {
                            secondaryState.scaleIntervalCode = settings[0].intervalCode;
                        }
                        // If fit fails, control falls through to the plain call below with no
                        // extra chord.
                        if (ChordFitter.getInstance().fit(secondaryState.scaleIntervalCode, secondaryState, suspendedMode, 0)) {
                            ChordCodec.normalizeFlags(secondaryState.code, 0, secondaryState, false);
                            ChordCodec.writeChordName(secondaryState.symbol, secondaryState.symbolCode, false);
                            if (model.unusedValue == 7) {
                                nextDegree = degree + 1;
                            }
                            else {
                                nextDegree = degree;
                                degree = IntervalTable.degrees[interval];
                            }
                            chordFitter.fitPassingChord(currentGrid, cursorState, secondaryState, degree, chordMask, symbolSet, interval, false, 2, wrapRotation, targetRotation);
                            degree = nextDegree;
                            // Skips the fallback so each root is fitted once.
                            continue;
                        }
                    }
                    if (model.unusedValue == 7) {
                        nextDegree = degree + 1;
                    }
                    else {
                        nextDegree = degree;
                        degree = IntervalTable.degrees[interval];
                    }
                    // Called with null when no extra chord applies.
                    chordFitter.fitPassingChord(currentGrid, cursorState, null, degree, chordMask, symbolSet, interval, false, 2, wrapRotation, targetRotation);
                    degree = nextDegree;
                }
            }
            else {
                tertiaryState.reset();
                int degree = 0;
                for (int i = 0; i < 12; i++) {
                    ScaleState model = ScaleTables.state;
                    int[] notes = model.notes;
                    if (notes[i] == 0) {
                        continue;
                    }
                    int chordMask = notes[i];
                    if (chordMask == 0) {
                        continue;
                    }
                    int position = (byte) (model.step + i);
                    cursorState.tonalityIndex = (byte) position;
                    int wrapRotation;
                    if (position >= 12) {
                        position -= 12;
                        cursorState.tonalityIndex = (byte) position;
                        wrapRotation = 1;
                    }
                    else {
                        wrapRotation = 0;
                    }
                    int target = (byte) (cursorState.tonalityIndex + 7);
                    secondaryState.tonalityIndex = (byte) target;
                    int targetRotation;
                    if (target >= 12) {
                        target -= 12;
                        secondaryState.tonalityIndex = (byte) target;
                        targetRotation = wrapRotation + 1;
                    }
                    else {
                        targetRotation = wrapRotation;
                    }
                    secondaryState.symbol.reset();
                    tertiaryState.symbol.reset();
                    int interval;
                    if (i == 0) {
                        byte tonality = cursorState.tonality = (byte) ChordNotes.chordTable[ChordNotes.rowIndex][model.step];
                        if (enharmonic) {
                            secondaryState.tonality = (byte) ChordNotes.fingeringIndex(tonality, 14);
                            tertiaryState.tonality = secondaryState.tonality;
                        }
                        else {
                            secondaryState.tonality = (byte) ChordNotes.chordTable[ChordNotes.rowIndex][secondaryState.tonalityIndex];
                            tertiaryState.tonality = secondaryState.tonality;
                        }
                        interval = 0;
                    }
                    else {
                        if (model.intervals[i] == -1) {
                            interval = IntervalTable.pickAlteration(i, model.keyMask);
                        }
                        else {
                            interval = model.intervals[i];
                        }
                        if (enharmonic) {
                            cursorState.tonality = (byte) ChordNotes.fingeringIndex(ChordNotes.chordTable[ChordNotes.rowIndex][model.step], interval);
                            secondaryState.tonality = (byte) ChordNotes.fingeringIndex(cursorState.tonality, 14);
                            tertiaryState.tonality = secondaryState.tonality;
                        }
                        else {
                            cursorState.tonality = (byte) ChordNotes.chordTable[ChordNotes.rowIndex][cursorState.tonalityIndex];
                            secondaryState.tonality = (byte) ChordNotes.chordTable[ChordNotes.rowIndex][secondaryState.tonalityIndex];
                            tertiaryState.tonality = secondaryState.tonality;
                        }
                    }
                    int activeMask = model.activeMask;
                    int fifthMask = 1169 << (i + 7) % 12;
                    int nextDegree;
                    // In strict mode, both passing states are filled whatever fit returns.
                    if (((activeMask << 12 | activeMask) & fifthMask) != fifthMask && (activeMask & 0x80) != 0) {
                        // Strict path: secondary takes settings[0] and tertiary settings[1].
                        secondaryState.scaleIntervalCode = ((ScaleModelCompact[]) progressionGenerator.settings)[0].intervalCode;
                        ChordFitter.getInstance().fit(secondaryState.scaleIntervalCode, secondaryState, suspendedMode, 0);
                        ChordCodec.normalizeFlags(secondaryState.code, 0, secondaryState, false);
                        ChordCodec.writeChordName(secondaryState.symbol, secondaryState.symbolCode, false);
                        tertiaryState.scaleIntervalCode = ((ScaleModelCompact[]) progressionGenerator.settings)[1].intervalCode;
                        ChordFitter.getInstance().fit(tertiaryState.scaleIntervalCode, tertiaryState, suspendedMode, 0);
                        // Copied after the tertiary fit, so the tertiary chord ends on the
                        // secondary root whatever fit left there; normalizeFlags then runs on that
                        // root.
                        tertiaryState.tonalityIndex = secondaryState.tonalityIndex;
                        ChordCodec.normalizeFlags(tertiaryState.code, 0, tertiaryState, false);
                        ChordCodec.writeChordName(tertiaryState.symbol, tertiaryState.symbolCode, false);
                        if (model.unusedValue == 7) {
                            nextDegree = degree + 1;
                        }
                        else {
                            nextDegree = degree;
                            degree = IntervalTable.degrees[interval];
                        }
                        // The mode argument 2 identifies this build; the sixth build passes 3 and
                        // the ninth 4.
                        chordFitter.fitPassingChordPair(currentGrid, cursorState, secondaryState, tertiaryState, degree, chordMask, interval, symbolDifficulty, false, alterationMode == 1, 2, wrapRotation, targetRotation);
                    }
                    else {
                        if (model.unusedValue == 7) {
                            nextDegree = degree + 1;
                        }
                        else {
                            nextDegree = degree;
                            degree = IntervalTable.degrees[interval];
                        }
                        chordFitter.fitPassingChordPair(currentGrid, cursorState, null, null, degree, chordMask, interval, symbolDifficulty, false, alterationMode == 1, 2, wrapRotation, targetRotation);
                    }
                    degree = nextDegree;
                }
            }
            // Pairwise deduplication and filing, which expects ChordFitter to have appended cells
            // in pairs.
            layoutCellsPaired(HarmonyView.this, currentGrid);
        }
    };

    /**
     * Same shape as the suspended build, with the extra root one semitone up, spelling argument 2
     * and mode 3.
     */
    public final Task sixthBuilder = new Task() {
        @Override
        public void run() {
            pressedCell[0] = -1;
            ObjectPairHolder store = chartModel.cache;
            HarmonyGroup[] tables = (HarmonyGroup[]) store.h;
            int[] selection = (int[]) store.i;
            HarmonyGroup grid = tables[selection[0]];
            if (selection[1] >= grid.size || selection[1] == 0 && selection[0] == 0) {
                selection[0] = 0;
                selection[1] = 1;
            }
            if (listener != null && interactive) {
                final HarmonyChord b1 = (HarmonyChord) tables[selection[0]].elements[selection[1]];
                if (b1 != null) {
                    ((HarmonyFragment) listener).applyChord(displayOptions, b1, false);
                }
            }
            updateCellMetrics();
            recountRows();
            scrollToBounds(true);
            postInvalidateOnAnimation();
            ((HarmonyFragment) listener).hideProgress();
        }

        @Override
        public void execute(Task task) {
            cursorState.reset();
            secondaryState.reset();
            BravaRoGenerator progressionGenerator = BravaRoGenerator.getInstance();
            ChordFitter chordFitter = ChordFitter.getInstance();
            int symbolSet = displayOptions.getSymbolCode();
            int symbolDifficulty = displayOptions.getColorIndex();
            int alterationMode = displayOptions.getAccidental();
            final boolean enharmonic = displayOptions.isHighlighted() == 1;
            int suspendedMode = displayOptions.getSpecialChord();
            if (alterationMode == 0) {
                int degree = 0;
                for (int i = 0; i < 12; i++) {
                    ScaleState model = ScaleTables.state;
                    int[] notes = model.notes;
                    if (notes[i] == 0) {
                        continue;
                    }
                    int chordMask = notes[i];
                    if (chordMask == 0) {
                        continue;
                    }
                    int position = (byte) (model.step + i);
                    cursorState.tonalityIndex = (byte) position;
                    int wrapRotation;
                    if (position >= 12) {
                        position -= 12;
                        cursorState.tonalityIndex = (byte) position;
                        wrapRotation = 1;
                    }
                    else {
                        wrapRotation = 0;
                    }
                    // One above the root, wrapping and counting rotation like the suspended build.
                    int target = (byte) (cursorState.tonalityIndex + 1);
                    secondaryState.tonalityIndex = (byte) target;
                    int targetRotation;
                    if (target >= 12) {
                        target -= 12;
                        secondaryState.tonalityIndex = (byte) target;
                        targetRotation = wrapRotation + 1;
                    }
                    else {
                        targetRotation = wrapRotation;
                    }
                    secondaryState.symbol.reset();
                    int interval;
                    if (i == 0) {
                        byte tonality = cursorState.tonality = (byte) ChordNotes.chordTable[ChordNotes.rowIndex][model.step];
                        secondaryState.tonality = (byte) (enharmonic
                                ? ChordNotes.fingeringIndex(tonality, 2)
                                : ChordNotes.chordTable[ChordNotes.rowIndex][secondaryState.tonalityIndex]);
                        interval = 0;
                    }
                    else {
                        if (model.intervals[i] == -1) {
                            interval = IntervalTable.pickAlteration(i, model.keyMask);
                        }
                        else {
                            interval = model.intervals[i];
                        }
                        if (enharmonic) {
                            cursorState.tonality = (byte) ChordNotes.fingeringIndex(ChordNotes.chordTable[ChordNotes.rowIndex][model.step], interval);
                            secondaryState.tonality = (byte) ChordNotes.fingeringIndex(cursorState.tonality, 2);
                        }
                        else {
                            cursorState.tonality = (byte) ChordNotes.chordTable[ChordNotes.rowIndex][cursorState.tonalityIndex];
                            secondaryState.tonality = (byte) ChordNotes.chordTable[ChordNotes.rowIndex][secondaryState.tonalityIndex];
                        }
                    }
                    int nextDegree;
                    // No extra chord when the scale lacks slot (i + 7) mod 12.
                    if ((1 << (i + 7) % 12 & model.activeMask) == 0) {
                        if (model.unusedValue == 7) {
                            nextDegree = degree + 1;
                        }
                        else {
                            nextDegree = degree;
                            degree = IntervalTable.degrees[interval];
                        }
                        chordFitter.fitPassingChord(currentGrid, cursorState, null, degree, chordMask, symbolSet, interval, false, 3, wrapRotation, targetRotation);
                    }
                    else {
                        ScaleModelCompact[] settings = (ScaleModelCompact[]) progressionGenerator.settings;
                        ScaleModelCompact setting;
                        // Bit 8 picks settings[8], otherwise bit 6 picks settings[9]. Otherwise
                        // any bit of 0xe10 picks settings[8], and anything else settings[9]. The
                        // third test is the reverse of the suspended build's.
                        if ((chordMask & 0x100) != 0) {
                            setting = settings[8];
                        }
                        else if ((chordMask & 0x40) != 0) {
                            setting = settings[9];
                        }
                        else if ((chordMask & 0xe10) != 0) {
                            setting = settings[8];
                        }
                        else {
                            setting = settings[9];
                        }
                        secondaryState.scaleIntervalCode = setting.intervalCode;
                        Chord passingState;
                        // A failed fit passes null, unlike the strict path below, which uses the
                        // states whatever fit returns.
                        if (ChordFitter.getInstance().fit(secondaryState.scaleIntervalCode, secondaryState, suspendedMode, 0)) {
                            ChordCodec.normalizeFlags(secondaryState.code, 0, secondaryState, false);
                            ChordCodec.writeChordName(secondaryState.symbol, secondaryState.symbolCode, false);
                            passingState = secondaryState;
                        }
                        else {
                            passingState = null;
                        }
                        if (model.unusedValue == 7) {
                            nextDegree = degree + 1;
                        }
                        else {
                            nextDegree = degree;
                            degree = IntervalTable.degrees[interval];
                        }
                        chordFitter.fitPassingChord(currentGrid, cursorState, passingState, degree, chordMask, symbolSet, interval, false, 3, wrapRotation, targetRotation);
                    }
                    degree = nextDegree;
                }
            }
            else {
                tertiaryState.reset();
                int degree = 0;
                for (int i = 0; i < 12; i++) {
                    ScaleState model = ScaleTables.state;
                    int[] notes = model.notes;
                    if (notes[i] == 0) {
                        continue;
                    }
                    int chordMask = notes[i];
                    if (chordMask == 0) {
                        continue;
                    }
                    int position = (byte) (model.step + i);
                    cursorState.tonalityIndex = (byte) position;
                    int wrapRotation;
                    if (position >= 12) {
                        position -= 12;
                        cursorState.tonalityIndex = (byte) position;
                        wrapRotation = 1;
                    }
                    else {
                        wrapRotation = 0;
                    }
                    int target = (byte) (cursorState.tonalityIndex + 1);
                    secondaryState.tonalityIndex = (byte) target;
                    int targetRotation;
                    if (target >= 12) {
                        target -= 12;
                        secondaryState.tonalityIndex = (byte) target;
                        targetRotation = wrapRotation + 1;
                    }
                    else {
                        targetRotation = wrapRotation;
                    }
                    secondaryState.symbol.reset();
                    tertiaryState.symbol.reset();
                    int interval;
                    if (i == 0) {
                        byte tonality = cursorState.tonality = (byte) ChordNotes.chordTable[ChordNotes.rowIndex][model.step];
                        if (enharmonic) {
                            secondaryState.tonality = (byte) ChordNotes.fingeringIndex(tonality, 2);
                            tertiaryState.tonality = secondaryState.tonality;
                        }
                        else {
                            secondaryState.tonality = (byte) ChordNotes.chordTable[ChordNotes.rowIndex][secondaryState.tonalityIndex];
                            tertiaryState.tonality = secondaryState.tonality;
                        }
                        interval = 0;
                    }
                    else {
                        if (model.intervals[i] == -1) {
                            interval = IntervalTable.pickAlteration(i, model.keyMask);
                        }
                        else {
                            interval = model.intervals[i];
                        }
                        if (enharmonic) {
                            cursorState.tonality = (byte) ChordNotes.fingeringIndex(ChordNotes.chordTable[ChordNotes.rowIndex][model.step], interval);
                            secondaryState.tonality = (byte) ChordNotes.fingeringIndex(cursorState.tonality, 2);
                            tertiaryState.tonality = secondaryState.tonality;
                        }
                        else {
                            cursorState.tonality = (byte) ChordNotes.chordTable[ChordNotes.rowIndex][cursorState.tonalityIndex];
                            secondaryState.tonality = (byte) ChordNotes.chordTable[ChordNotes.rowIndex][secondaryState.tonalityIndex];
                            tertiaryState.tonality = secondaryState.tonality;
                        }
                    }
                    int nextDegree;
                    if ((1 << (i + 7) % 12 & model.activeMask) == 0) {
                        if (model.unusedValue == 7) {
                            nextDegree = degree + 1;
                        }
                        else {
                            nextDegree = degree;
                            degree = IntervalTable.degrees[interval];
                        }
                        chordFitter.fitPassingChordPair(currentGrid, cursorState, null, null, degree, chordMask, interval, symbolDifficulty, false, alterationMode == 1, 3, wrapRotation, targetRotation);
                    }
                    else {
                        // Strict path uses settings[8] and settings[9] and ignores the fit
                        // results, copying the root into the tertiary state after its fit.
                        secondaryState.scaleIntervalCode = ((ScaleModelCompact[]) progressionGenerator.settings)[8].intervalCode;
                        ChordFitter.getInstance().fit(secondaryState.scaleIntervalCode, secondaryState, suspendedMode, 0);
                        ChordCodec.normalizeFlags(secondaryState.code, 0, secondaryState, false);
                        ChordCodec.writeChordName(secondaryState.symbol, secondaryState.symbolCode, false);
                        tertiaryState.scaleIntervalCode = ((ScaleModelCompact[]) progressionGenerator.settings)[9].intervalCode;
                        ChordFitter.getInstance().fit(tertiaryState.scaleIntervalCode, tertiaryState, suspendedMode, 0);
                        tertiaryState.tonalityIndex = secondaryState.tonalityIndex;
                        ChordCodec.normalizeFlags(tertiaryState.code, 0, tertiaryState, false);
                        ChordCodec.writeChordName(tertiaryState.symbol, tertiaryState.symbolCode, false);
                        if (model.unusedValue == 7) {
                            nextDegree = degree + 1;
                        }
                        else {
                            nextDegree = degree;
                            degree = IntervalTable.degrees[interval];
                        }
                        chordFitter.fitPassingChordPair(currentGrid, cursorState, secondaryState, tertiaryState, degree, chordMask, interval, symbolDifficulty, false, alterationMode == 1, 3, wrapRotation, targetRotation);
                    }
                    degree = nextDegree;
                }
            }
            layoutCellsPaired(HarmonyView.this, currentGrid);
        }
    };

    /**
     * Same shape as the suspended build, with the extra root 11 semitones up, spelling argument
     * 22, mode 4 and only settings[2].
     */
    public final Task ninthBuilder = new Task() {
        @Override
        public void run() {
            pressedCell[0] = -1;
            ObjectPairHolder store = chartModel.cache;
            HarmonyGroup[] tables = (HarmonyGroup[]) store.h;
            int[] selection = (int[]) store.i;
            HarmonyGroup grid = tables[selection[0]];
            if (selection[1] >= grid.size || selection[1] == 0 && selection[0] == 0) {
                selection[0] = 0;
                selection[1] = 1;
            }
            if (listener != null && interactive) {
                final HarmonyChord b1 = (HarmonyChord) tables[selection[0]].elements[selection[1]];
                if (b1 != null) {
                    ((HarmonyFragment) listener).applyChord(displayOptions, b1, false);
                }
            }
            updateCellMetrics();
            recountRows();
            scrollToBounds(true);
            postInvalidateOnAnimation();
            ((HarmonyFragment) listener).hideProgress();
        }

        @Override
        public void execute(Task task) {
            cursorState.reset();
            secondaryState.reset();
            BravaRoGenerator progressionGenerator = BravaRoGenerator.getInstance();
            ChordFitter chordFitter = ChordFitter.getInstance();
            int symbolSet = displayOptions.getSymbolCode();
            int symbolDifficulty = displayOptions.getColorIndex();
            int alterationMode = displayOptions.getAccidental();
            final boolean enharmonic = displayOptions.isHighlighted() == 1;
            int suspendedMode = displayOptions.getSpecialChord();
            if (alterationMode == 0) {
                int degree = 0;
                for (int i = 0; i < 12; i++) {
                    ScaleState model = ScaleTables.state;
                    int[] notes = model.notes;
                    if (notes[i] == 0) {
                        continue;
                    }
                    int chordMask = notes[i];
                    if (chordMask == 0) {
                        continue;
                    }
                    int position = (byte) (model.step + i);
                    cursorState.tonalityIndex = (byte) position;
                    int wrapRotation;
                    if (position >= 12) {
                        position -= 12;
                        cursorState.tonalityIndex = (byte) position;
                        wrapRotation = 1;
                    }
                    else {
                        wrapRotation = 0;
                    }
                    // 11 above the root, which reduces to one below it after wrapping, with
                    // targetRotation counting the wrap.
                    int target = (byte) (cursorState.tonalityIndex + 11);
                    secondaryState.tonalityIndex = (byte) target;
                    int targetRotation;
                    if (target >= 12) {
                        target -= 12;
                        secondaryState.tonalityIndex = (byte) target;
                        targetRotation = wrapRotation + 1;
                    }
                    else {
                        targetRotation = wrapRotation;
                    }
                    secondaryState.symbol.reset();
                    int interval;
                    if (i == 0) {
                        byte tonality = cursorState.tonality = (byte) ChordNotes.chordTable[ChordNotes.rowIndex][model.step];
                        secondaryState.tonality = (byte) (enharmonic
                                ? ChordNotes.fingeringIndex(tonality, 22)
                                : ChordNotes.chordTable[ChordNotes.rowIndex][secondaryState.tonalityIndex]);
                        interval = 0;
                    }
                    else {
                        if (model.intervals[i] == -1) {
                            interval = IntervalTable.pickAlteration(i, model.keyMask);
                        }
                        else {
                            interval = model.intervals[i];
                        }
                        if (enharmonic) {
                            cursorState.tonality = (byte) ChordNotes.fingeringIndex(ChordNotes.chordTable[ChordNotes.rowIndex][model.step], interval);
                            secondaryState.tonality = (byte) ChordNotes.fingeringIndex(cursorState.tonality, 22);
                        }
                        else {
                            cursorState.tonality = (byte) ChordNotes.chordTable[ChordNotes.rowIndex][cursorState.tonalityIndex];
                            secondaryState.tonality = (byte) ChordNotes.chordTable[ChordNotes.rowIndex][secondaryState.tonalityIndex];
                        }
                    }
                    int activeMask = model.activeMask;
                    // Mask 585 is shifted to start at slot (i + 11) mod 12 and tested against the
                    // 24-bit repeated active mask, as in the suspended build.
                    int leadingMask = 585 << (i + 11) % 12;
                    int nextDegree;
                    Chord passingState;
                    // With all those notes present there is no extra chord; otherwise one is
                    // fitted from settings[2].
                    if (((activeMask | activeMask << 12) & leadingMask) == leadingMask) {
                        passingState = null;
                    }
                    else {
                        secondaryState.scaleIntervalCode = ((ScaleModelCompact[]) progressionGenerator.settings)[2].intervalCode;
                        if (ChordFitter.getInstance().fit(secondaryState.scaleIntervalCode, secondaryState, suspendedMode, 0)) {
                            ChordCodec.normalizeFlags(secondaryState.code, 0, secondaryState, false);
                            ChordCodec.writeChordName(secondaryState.symbol, secondaryState.symbolCode, false);
                            passingState = secondaryState;
                        }
                        else {
                            passingState = null;
                        }
                    }
                    if (model.unusedValue == 7) {
                        nextDegree = degree + 1;
                    }
                    else {
                        nextDegree = degree;
                        degree = IntervalTable.degrees[interval];
                    }
                    chordFitter.fitPassingChord(currentGrid, cursorState, passingState, degree, chordMask, symbolSet, interval, false, 4, wrapRotation, targetRotation);
                    degree = nextDegree;
                }
            }
            else {
                tertiaryState.reset();
                int degree = 0;
                for (int i = 0; i < 12; i++) {
                    ScaleState model = ScaleTables.state;
                    int[] notes = model.notes;
                    if (notes[i] == 0) {
                        continue;
                    }
                    int chordMask = notes[i];
                    if (chordMask == 0) {
                        continue;
                    }
                    int position = (byte) (model.step + i);
                    cursorState.tonalityIndex = (byte) position;
                    int wrapRotation;
                    if (position >= 12) {
                        position -= 12;
                        cursorState.tonalityIndex = (byte) position;
                        wrapRotation = 1;
                    }
                    else {
                        wrapRotation = 0;
                    }
                    int target = (byte) (cursorState.tonalityIndex + 11);
                    secondaryState.tonalityIndex = (byte) target;
                    int targetRotation;
                    if (target >= 12) {
                        target -= 12;
                        secondaryState.tonalityIndex = (byte) target;
                        targetRotation = wrapRotation + 1;
                    }
                    else {
                        targetRotation = wrapRotation;
                    }
                    secondaryState.symbol.reset();
                    tertiaryState.symbol.reset();
                    int interval;
                    if (i == 0) {
                        byte tonality = cursorState.tonality = (byte) ChordNotes.chordTable[ChordNotes.rowIndex][model.step];
                        if (enharmonic) {
                            secondaryState.tonality = (byte) ChordNotes.fingeringIndex(tonality, 22);
                            tertiaryState.tonality = secondaryState.tonality;
                        }
                        else {
                            secondaryState.tonality = (byte) ChordNotes.chordTable[ChordNotes.rowIndex][secondaryState.tonalityIndex];
                            tertiaryState.tonality = secondaryState.tonality;
                        }
                        interval = 0;
                    }
                    else {
                        if (model.intervals[i] == -1) {
                            interval = IntervalTable.pickAlteration(i, model.keyMask);
                        }
                        else {
                            interval = model.intervals[i];
                        }
                        if (enharmonic) {
                            cursorState.tonality = (byte) ChordNotes.fingeringIndex(ChordNotes.chordTable[ChordNotes.rowIndex][model.step], interval);
                            secondaryState.tonality = (byte) ChordNotes.fingeringIndex(cursorState.tonality, 22);
                            tertiaryState.tonality = secondaryState.tonality;
                        }
                        else {
                            cursorState.tonality = (byte) ChordNotes.chordTable[ChordNotes.rowIndex][cursorState.tonalityIndex];
                            secondaryState.tonality = (byte) ChordNotes.chordTable[ChordNotes.rowIndex][secondaryState.tonalityIndex];
                            tertiaryState.tonality = secondaryState.tonality;
                        }
                    }
                    int activeMask = model.activeMask;
                    int leadingMask = 585 << (i + 11) % 12;
                    int nextDegree;
                    if (((activeMask | activeMask << 12) & leadingMask) == leadingMask) {
                        if (model.unusedValue == 7) {
                            nextDegree = degree + 1;
                        }
                        else {
                            nextDegree = degree;
                            degree = IntervalTable.degrees[interval];
                        }
                        chordFitter.fitPassingChordPair(currentGrid, cursorState, null, null, degree, chordMask, interval, symbolDifficulty, false, alterationMode == 1, 4, wrapRotation, targetRotation);
                    }
                    else {
                        secondaryState.scaleIntervalCode = ((ScaleModelCompact[]) progressionGenerator.settings)[2].intervalCode;
                        ChordFitter.getInstance().fit(secondaryState.scaleIntervalCode, secondaryState, suspendedMode, 0);
                        ChordCodec.normalizeFlags(secondaryState.code, 0, secondaryState, false);
                        ChordCodec.writeChordName(secondaryState.symbol, secondaryState.symbolCode, false);
                        if (model.unusedValue == 7) {
                            nextDegree = degree + 1;
                        }
                        else {
                            nextDegree = degree;
                            degree = IntervalTable.degrees[interval];
                        }
                        // Strict path passes secondaryState as both extra chords; no tertiary fit
                        // happens here.
                        chordFitter.fitPassingChordPair(currentGrid, cursorState, secondaryState, secondaryState, degree, chordMask, interval, symbolDifficulty, false, alterationMode == 1, 4, wrapRotation, targetRotation);
                    }
                    degree = nextDegree;
                }
            }
            layoutCellsPaired(HarmonyView.this, currentGrid);
        }
    };

    /**
     * Finishes builds that add single cells. It removes duplicates from currentGrid by compareCode
     * unless the style is locked, measures each surviving label, and files it into chartModel's
     * group for its gradeGroup. It then raises view.columnCount to the largest visible group.
     * Filing appends, so updateChart must have cleared the groups first.
     */
    public static void layoutCells(HarmonyView view, HarmonyGroup rootGroup) {
        HarmonyChord b1, b2;
        if (view.displayOptions.isLocked() == 0) {
            for (int i = 0; i < rootGroup.size; i++) {
                b1 = (HarmonyChord) rootGroup.elements[i];
                if (b1.removed) {
                    continue;
                }
                // Compares with every later cell. Example: cells A, B and C share a code, with
                // weights 2, 2 and 1. A meets B (not lower) and removes B, then meets C (lower),
                // so A is removed and C survives.
                for (int j = i + 1; j < rootGroup.size; j++) {
                    b2 = (HarmonyChord) rootGroup.elements[j];
                    if (b1.compareCode == b2.compareCode) {
                        // A strictly lower difficulty wins; on a tie the earlier cell stays.
                        if (b2.symbolDifficulty < b1.symbolDifficulty) {
                            b1.removed = true;
                            if (b1.tonalityIndex == b2.tonalityIndex) {
                                b2.highlight |= b1.highlight;
                            }
                            // b1 is gone, so the remaining later cells are compared when their own
                            // turn comes.
                            break;
                        }
                        else {
                            b2.removed = true;
                            if (b1.tonalityIndex == b2.tonalityIndex) {
                                b1.highlight |= b2.highlight;
                            }
                        }
                    }
                }
            }
        }
        for (int i = 0; i < rootGroup.size; i++) {
            b1 = (HarmonyChord) rootGroup.elements[i];
            if (b1.removed) {
                continue;
            }
            // Width at textPaint's current size. updateChart resets that size, so draw's shrink
            // rule works from full-size widths.
            b1.text.index = (int) view.textPaint.measureText(b1.text.chars, 0, b1.text.length);
            ((HarmonyGroup[]) view.chartModel.cache.h)[b1.gradeGroup].add(b1);
        }
        final int accents = view.displayOptions.getAccent();
        final int mode = view.displayOptions.getLevel();
        for (int i = 0; i < 7; i++) {
            int grade = modeOrders[mode][i];
            if ((1 << grade & accents) == 0) {
                continue;
            }
            int groupSize = ((HarmonyGroup[]) view.chartModel.cache.h)[grade].size;
            if (groupSize > view.columnCount) {
                view.columnCount = groupSize;
            }
        }
    }

    /**
     * Layout for builds whose cells arrive in pairs (main, extra) at even and odd indices;
     * rootGroup.size must be even.
     */
    public static void layoutCellsPaired(HarmonyView view, HarmonyGroup rootGroup) {
        final int accents = view.displayOptions.getAccent();
        final int mode = view.displayOptions.getLevel();
        HarmonyChord b1, b2;
        if (view.displayOptions.isLocked() == 0) {
            // Pairs compare their first cells as layoutCells does, and a loss removes both cells
            // of a pair.
            for (int i = 0; i < rootGroup.size; i += 2) {
                b1 = (HarmonyChord) rootGroup.elements[i];
                b2 = (HarmonyChord) rootGroup.elements[i + 1];
                if (b1.removed) {
                    continue;
                }
                for (int j = i + 2; j < rootGroup.size; j += 2) {
                    HarmonyChord e1 = (HarmonyChord) rootGroup.elements[j];
                    HarmonyChord e2 = (HarmonyChord) rootGroup.elements[j + 1];
                    if (b1.compareCode == e1.compareCode) {
                        if (e1.symbolDifficulty < b1.symbolDifficulty) {
                            b1.removed = true;
                            b2.removed = true;
                            if (b1.tonalityIndex == e1.tonalityIndex) {
                                e1.highlight |= b1.highlight;
                                e2.highlight |= b2.highlight;
                            }
                            break;
                        }
                        else {
                            e1.removed = true;
                            e2.removed = true;
                            if (b1.tonalityIndex == e1.tonalityIndex) {
                                b1.highlight |= e1.highlight;
                                b2.highlight |= e2.highlight;
                            }
                        }
                    }
                    else if (!b2.removed && b2.compareCode == e2.compareCode) {
                        // When the first cells differ, matching second cells drop only the later
                        // one; the earlier pair keeps its second cell.
                        e2.removed = true;
                        if (b2.tonalityIndex == e2.tonalityIndex) {
                            b2.highlight |= e2.highlight;
                        }
                    }
                }
            }
        }
        // A pair is filed only if its first cell survived.
        for (int i = 0; i < rootGroup.size; i += 2) {
            b1 = (HarmonyChord) rootGroup.elements[i];
            b2 = (HarmonyChord) rootGroup.elements[i + 1];
            if (b1.removed) {
                continue;
            }
            b1.text.index = (int) view.textPaint.measureText(b1.text.chars, 0, b1.text.length);
            b2.text.index = (int) view.textPaint.measureText(b2.text.chars, 0, b2.text.length);
            // The second cell is added before the first, and only if it was not removed.
            if (!b2.removed) {
                ((HarmonyGroup[]) view.chartModel.cache.h)[b2.gradeGroup].add(b2);
            }
            ((HarmonyGroup[]) view.chartModel.cache.h)[b1.gradeGroup].add(b1);
        }
        for (int i = 0; i < 7; i++) {
            int grade = modeOrders[mode][i];
            if ((1 << grade & accents) == 0) {
                continue;
            }
            int groupSize = ((HarmonyGroup[]) view.chartModel.cache.h)[grade].size;
            if (groupSize > view.columnCount) {
                view.columnCount = groupSize;
            }
        }
    }

    /**
     * Starts a rebuild for the given style. A call within 100 ms of the last accepted one only
     * stores the style and flag and is not queued. The chart keeps its current cells until a later
     * call gets through.
     */
    public void updateChart(HarmonyStyle displayOptions, boolean interactive) {
        this.displayOptions = displayOptions;
        this.interactive = interactive;
        int group = displayOptions.getGroup();
        long currentTimeMillis = System.currentTimeMillis();
        boolean shouldRun;
        // Example: last run at 1000 ms means a call at 1080 is dropped and one at 1101 runs.
        if (currentTimeMillis - 100 > throttle.lastRunTime) {
            throttle.lastRunTime = currentTimeMillis;
            shouldRun = true;
        }
        else {
            shouldRun = false;
        }
        if (shouldRun) {
            ObjectPairHolder store = this.chartModel.cache;
            // Empties the seven grade groups by size; the layout helpers append to them
            // afterwards.
            for (int i = 0; i < 7; i++) {
                ((HarmonyGroup[]) store.h)[i].size = 0;
            }
            HarmonyFragment fragment = (HarmonyFragment) listener;
            // Progress appears only if it is still pending after 128 ms; each builder's run hides
            // it.
            fragment.progressBar.postDelayed(fragment.showProgressTask, 128L);
            // Starts at 1 so the layout helpers can raise it to the largest group.
            columnCount = 1;
            currentGrid = new HarmonyGroup();
            // draw changes textPaint's size when shrinking labels. Resetting it here keeps the
            // builds' width measurements at full size.
            textPaint.setTextSize(textSize);
            TaskPool pool;
            Task builder;
            // The group value picks the builder: 0 triad, 1 extension, 2 seventh, 3 inversion, 4
            // suspended, 5 sixth, 6 ninth.
            if (group == 0) {
                pool = AppConfig.getInstance().taskRunner;
                builder = triadBuilder;
            }
            else if (group == 1) {
                pool = AppConfig.getInstance().taskRunner;
                builder = extensionBuilder;
            }
            else if (group == 2) {
                pool = AppConfig.getInstance().taskRunner;
                builder = seventhBuilder;
            }
            else if (group == 3) {
                pool = AppConfig.getInstance().taskRunner;
                builder = inversionBuilder;
            }
            else if (group == 4) {
                pool = AppConfig.getInstance().taskRunner;
                builder = suspendedBuilder;
            }
            else if (group == 5) {
                pool = AppConfig.getInstance().taskRunner;
                builder = sixthBuilder;
            }
            else {
                // Any other group value submits nothing.
                if (group != 6) {
                    return;
                }
                pool = AppConfig.getInstance().taskRunner;
                builder = ninthBuilder;
            }
            // All builders go to the same task runner, with the flag passed as true.
            pool.submitOrPost(builder, true);
        }
    }

    /**
     * Caps columnCount at getSymbolDifficulty() and derives cell sizes. Example: width 1080,
     * itemHeight 120 and 6 columns give cellWidth 160. With itemInset 8 and textPadding 12,
     * maxTextWidth = 160 - 16 - 12 = 132.
     */
    public void updateCellMetrics() {
        int groupsize = displayOptions.getSymbolDifficulty();
        if (columnCount > groupsize) {
            columnCount = groupsize;
        }
        cellWidth = (float) (width - itemHeight) / columnCount;
        maxTextWidth = cellWidth - (itemInset << 1) - textPadding;
    }

    /**
     * The return value is not used: onTouchEvent ignores the detector's result and always returns
     * true.
     */
    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    /**
     * Starts a fling unless the content is already at an edge and moving further into it. The
     * OverScroller is bounded to 0..contentExtent - height, and computeScroll applies its frames.
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        int maxBounds = (int) (contentExtent - height);
        boolean fling;
        // A positive velocityY means the finger moves down, which scrolls toward the top. At
        // scrollY 0 that is refused, as is a negative velocity at the bottom bound.
        if (scrollY <= 0 && !(velocityY < 0f) || scrollY >= maxBounds && !(velocityY > 0f)) {
            fling = false;
        }
        else {
            fling = true;
        }
        if (fling) {
            // The velocity is negated because the scroll offset grows opposite to finger motion.
            scroller.fling(0, scrollY, 0, (int) -velocityY, 0, 0, 0, maxBounds);
            postInvalidateOnAnimation();
        }
        return fling;
    }

    /**
     * Never called, since long press is disabled in the constructor.
     */
    @Override
    public void onLongPress(MotionEvent e) {
    }

    /**
     * A drag moves scrollY by distanceY and clamps it to 0..contentExtent - height. Returns false
     * when the content fits or the drag pushes past an edge already reached.
     */
    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // Any drag cancels the press highlight.
        pressedCell[0] = -1;
        if (contentExtent <= height) {
            return false;
        }
        int maxBounds = (int) (contentExtent - height);
        if (distanceY > 0f) {
            if (scrollY >= maxBounds) {
                return false;
            }
        }
        else {
            if (scrollY <= 0) {
                return false;
            }
        }
        // Example: scrollY 480, distanceY 40 and a bound of 500 give 520, clamped to 500.
        scrollY = (int) (scrollY + distanceY);
        if (scrollY < 0) {
            scrollY = 0;
        }
        else {
            if (scrollY > maxBounds) {
                scrollY = maxBounds;
            }
        }
        scrollTo(0, scrollY);
        return true;
    }

    /**
     * Fires when a finger rests briefly. It highlights the cell under it, or clears the highlight
     * when hitTest finds no cell.
     */
    @Override
    public void onShowPress(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        hitTest(pressedCell, x, y);
        postInvalidateOnAnimation();
    }

    /**
     * Commits a tap: stores the hit grade and index as the selection in chartModel's cache and
     * sends the chord to the fragment with true. A miss only clears the press highlight.
     */
    @Override
    public boolean onSingleTapUp(MotionEvent event) {
        pressedCell[0] = -1;
        hitTest(hitResult, event.getX(), event.getY());
        if (hitResult[0] < 0) {
            postInvalidateOnAnimation();
            return false;
        }
        else {
            ObjectPairHolder store = chartModel.cache;
            HarmonyGroup rootGroup = ((HarmonyGroup[]) store.h)[hitResult[0]];
            final HarmonyChord b1 = (HarmonyChord) rootGroup.elements[hitResult[1]];
            // A null slot returns before the selection is changed.
            if (b1 == null) {
                return false;
            }
            ((int[]) store.i)[0] = hitResult[0];
            ((int[]) store.i)[1] = hitResult[1];
            if (listener != null) {
                ((HarmonyFragment) listener).applyChord(displayOptions, b1, true);
            }
            postInvalidateOnAnimation();
            return true;
        }
    }

    /**
     * A width change alters cellWidth and so the rows, so metrics, rows and the scroll clamp are
     * redone; the clamp is applied at once, without animation.
     */
    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        width = w;
        height = h;
        updateCellMetrics();
        recountRows();
        scrollToBounds(false);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector is fed first, so tap and scroll callbacks run before the press highlight is
        // cleared below.
        gestureDetector.onTouchEvent(event);
        int action = event.getActionMasked();
        // ACTION_DOWN stops a running fling so the finger catches the content.
        if (action == 0) {
            if (!scroller.isFinished()) {
                scroller.abortAnimation();
            }
        }
        // DOWN, UP, CANCEL, POINTER_DOWN and POINTER_UP clear the press highlight; onShowPress
        // sets it again for a resting finger.
        if (action == 0 || action == 1 || action == 3 || action == 5 || action == 6) {
            pressedCell[0] = -1;
            postInvalidateOnAnimation();
        }
        // Always consumes the event so the view keeps receiving the rest of the gesture.
        return true;
    }

    /**
     * Counts rows the way draw lays them out: ceil(size / columnCount) per visible grade and one
     * row for an empty grade. Example: sizes 3, 9 and 0 with 7 columns give 1 + 2 + 1 = 4 rows.
     */
    public void recountRows() {
        rowCount = 0;
        for (int i = 0; i < 7; i++) {
            int grade = modeOrders[displayOptions.getLevel()][i];
            if ((displayOptions.getAccent() & (1 << grade)) == 0) {
                continue;
            }
            int groupSize = ((HarmonyGroup[]) chartModel.cache.h)[grade].size;
            if (groupSize == 0) {
                rowCount++;
            }
            else {
                int rowSize = groupSize / columnCount;
                if ((float) groupSize / columnCount > rowSize) {
                    rowSize++;
                }
                rowCount += rowSize;
            }
        }
        // contentExtent adds the bottom padding and is the value that bounds scrolling.
        contentHeight = itemHeight * rowCount;
        contentExtent = contentHeight + Math.max(minExtraSpace, extraScrollSpace);
    }

    /**
     * Updates the padding without recounting rows, then animates back if the new bound is below
     * scrollY.
     */
    public void setExtraScrollSpace(int extraScrollSpace) {
        this.extraScrollSpace = extraScrollSpace;
        contentExtent = contentHeight + Math.max(minExtraSpace, extraScrollSpace);
        scrollToBounds(true);
    }

    public void setHarmonyViewListener(HarmonyViewListener listener) {
        this.listener = listener;
    }

    /**
     * Colour set for one tonal function. The fill, dot and stroke paints come from StrokePaints,
     * built with the edit-mode stroke width; this class adds a bold, centred title paint at chord
     * text size and a border paint.
     */
    public static final class ChordPalette extends StrokePaints {

        public TextPaint titlePaint;
        public Paint borderPaint;

        /**
         * The argument order must match the constructor's calls: fill, dot, stroke, title, border.
         */
        public void setColors(int fillColor, int dotColor, int strokeColor, int titleColor, int borderColor) {
            fillPaint.setColor(fillColor);
            dotPaint.setColor(dotColor);
            strokePaint.setColor(strokeColor);
            titlePaint.setColor(titleColor);
            titlePaint.setTextAlign(Paint.Align.CENTER);
            borderPaint.setColor(borderColor);
        }

        public ChordPalette(int textSize, int editModeStrokeWidth) {
            super(editModeStrokeWidth);
            titlePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
            titlePaint.setFakeBoldText(true);
            titlePaint.setTextSize(textSize);
            borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        }

    }

}
