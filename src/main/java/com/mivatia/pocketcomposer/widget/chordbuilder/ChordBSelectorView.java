/*
 * A grid picker that lays text labels out in rows of up to four cells, highlights the selected
 * cell, and on touch release writes the choice back into a ChordBView and closes its popup.
 * onMeasure caches padding and derives the width from the widest label and the item count,
 * onLayout splits that width into equal cells, and onDraw and onTouchEvent map indexes to cells
 * with the same column order, mirrored for right-to-left. labels, itemCount and rowCount are read
 * from fields, and measureMaxTextWidth has to run again once labels is filled, because the
 * constructor finds it null and leaves the widest width at 0.
 */
package com.mivatia.pocketcomposer.widget.chordbuilder;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.mivatia.pcomposer.R;

import app.attrs.AttrIds;

public final class ChordBSelectorView extends View
{
    public static interface OnSelectListener {}
    
    public int itemCount, rowCount = 0;
    public int rowHeight;
    public int textBaselineOffset;
    public Paint textPaint;
    public Paint selectionPaint;
    public String[] labels;
    public int selectedIndex, previousIndex;
    public OnSelectListener onSelectListener;
    
    public int contentHeight, contentLeft, contentRight;
    public int horizontalPadding, verticalPadding;
    public int paddingTop, paddingBottom, paddingLeft, paddingRight;
    public int itemWidth, cornerRadius;
    public int maxTextWidth, textHorizontalPadding;
    public int viewWidth;
    public int layoutDirection;
    /**
     * Static, so each construction overwrites it with 48 dp in pixels; onMeasure uses it as the
     * smallest cell width.
     */
    public static int minItemWidth;

    public final RectF selectionRect = new RectF();
    public final int unselectedTextColor;
    public final int selectedTextColor;

    public ChordBSelectorView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        Resources res = getResources();
        TypedArray typearr = context.obtainStyledAttributes(attrs, AttrIds.chordBSelector,
                R.attr.chordBSelectorStyle, 0);
        minItemWidth = (int)(48*res.getDisplayMetrics().density);
        verticalPadding = res.getDimensionPixelSize(R.dimen.chord_builder_selector_vertical_padding);
        horizontalPadding = res.getDimensionPixelSize(
                R.dimen.chord_builder_selector_horizontal_padding);
        int paddingVertical = res.getDimensionPixelSize(
                R.dimen.chord_builder_selector_text_vertical_padding);
        textHorizontalPadding = res.getDimensionPixelSize(
                R.dimen.chord_builder_selector_text_horizontal_padding);
        cornerRadius = res.getDimensionPixelSize(R.dimen.chord_builder_selector_corner_radius);
        int textSize = res.getDimensionPixelSize(R.dimen.chord_builder_selector_text_size);

        // Set up text paint
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setFakeBoldText(true);
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(textSize);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setStyle(Paint.Style.FILL);
        unselectedTextColor  = typearr.getColor(0, Color.GRAY);
        selectedTextColor    = typearr.getColor(1, Color.GRAY);

        // Measure the widest label
        measureMaxTextWidth();
        // Calculate height and text position
        float adv = -textPaint.ascent();
        float dsc = textPaint.descent();
        // Row height is the text's ascent-to-descent span plus padding on both sides, and the
        // baseline offset moves the baseline down from the row center so the glyphs sit centered.
        // For example ascent -30 and descent 8 give an offset of 11, so the text spans from 19
        // above to 19 below the center.
        rowHeight = (int)(adv+dsc) + paddingVertical*2;
        textBaselineOffset = (int) -((dsc-adv)*0.5F);

        // Set up selection paint
        selectionPaint = new Paint();
        selectionPaint.setAntiAlias(true);
        selectionPaint.setColor(typearr.getColor(2, Color.GRAY));
        selectionPaint.setStyle(Paint.Style.FILL);
        typearr.recycle();
    }

    /**
     * Takes the widest label, rounded to the nearest pixel, plus text padding on both sides; only
     * the first itemCount labels are measured, so labels must hold at least that many.
     */
    public void measureMaxTextWidth() {
        if (labels == null) {
            return;
        }
        maxTextWidth = 0;
        for (int i = 0; i < itemCount; i++) {
            int textWidth = (int) (textPaint.measureText(labels[i]) + 0.5f);
            int width = textWidth + textHorizontalPadding * 2;
            if (width > maxTextWidth) {
                maxTextWidth = width;
            }
        }
    }

    // Draws only the labels, skipping the default view drawing
    @Override
    public void draw(Canvas canvas)
    {
        onDraw(canvas);
    }

    /**
     * Cell width comes from the cached measured width, not the layout bounds, split over at most
     * four columns. For example a width of 400 with 20 of inset on each side and 3 items gives
     * cells of 120.
     */
    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        super.onLayout(changed, left, top, right, bottom);
        contentLeft = paddingLeft + horizontalPadding;
        contentRight = paddingRight + horizontalPadding;

        int columnCount = Math.min(itemCount, 4);
        itemWidth = (viewWidth-(contentLeft+contentRight))/columnCount;
    }

    /**
     * The measure specs are not consulted: width is padding plus one widest-label cell per column
     * (at most four), and height is rowCount rows plus vertical padding, each raised to the
     * suggested minimum. The padding and layout direction cached here are what onLayout, onDraw
     * and onTouchEvent read.
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        layoutDirection = getLayoutDirection();
        paddingLeft = getPaddingLeft();
        paddingRight = getPaddingRight();
        paddingTop = getPaddingTop();
        paddingBottom = getPaddingBottom();

        if(maxTextWidth < minItemWidth)
            maxTextWidth = minItemWidth;

        viewWidth =
                    paddingLeft + paddingRight + horizontalPadding*2
                    + (itemCount < 4? maxTextWidth * itemCount : maxTextWidth*4);
        viewWidth = Math.max(viewWidth, getSuggestedMinimumWidth());
        contentHeight = rowHeight * rowCount + verticalPadding * 2;
        int height = Math.max(paddingTop + paddingBottom + contentHeight, getSuggestedMinimumHeight());
        setMeasuredDimension(viewWidth, height);
    }

    @Override
    public void onDraw(Canvas canvas)
    {
        float x, pivotRowTop;
        int i, column, positionInRow;
        int columnOffset, positionFinish;
        pivotRowTop = paddingTop + verticalPadding + rowHeight*0.5f;
        // Left-to-right fills columns from 0 and wraps at 4; right-to-left starts at the last used
        // column and counts down, wrapping at -1. With 6 items right-to-left, items 0 to 3 land in
        // columns 3, 2, 1, 0 and items 4 and 5 in columns 3 and 2 of the next row.
        if(layoutDirection == View.LAYOUT_DIRECTION_LTR) {
            positionInRow = 0;
            columnOffset = 1;
            positionFinish = 4;
        }
        else {
            positionInRow = itemCount >= 4? 3 : itemCount - 1;
            columnOffset = -1;
            positionFinish = -1;
        }
        // The draw of the labels depends on the layout direction.
        for(column = positionInRow, i = 0; i < itemCount; i++) {
            x = column*itemWidth + contentLeft + itemWidth*0.5f;
            // The selected cell's background is drawn before its label so the text stays on top;
            // color and bold are set for every item because one paint is shared across the loop.
            if(selectedIndex == i) {
                selectionRect.left   = x - itemWidth*0.5f;
                selectionRect.top    = pivotRowTop - rowHeight*0.5f;
                selectionRect.right  = x + itemWidth*0.5f;
                selectionRect.bottom = pivotRowTop + rowHeight*0.5f;
                textPaint.setColor(selectedTextColor);
                textPaint.setFakeBoldText(true);
                canvas.drawRoundRect(selectionRect, cornerRadius, cornerRadius, selectionPaint);
            }
            else {
                textPaint.setColor(unselectedTextColor);
                textPaint.setFakeBoldText(false);
            }
            canvas.drawText(labels[i], x, pivotRowTop + textBaselineOffset, textPaint);
            column += columnOffset;
            if (column == positionFinish) {
                pivotRowTop += rowHeight;
                column = positionInRow;
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        float vx = event.getX();
        float vy = event.getY();
        int row = -1, column = -1;
        int final_index = -1;
        // Presses outside the content box are not handled and go back to the parent; a release
        // anywhere still ends the gesture.
        int action = event.getActionMasked();
        boolean release = action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL;
        int columnStart = contentLeft, columnEnd = viewWidth - contentRight;
        if (!release && ((vy < paddingTop) || (vy > paddingTop + contentHeight)
                || (vx < columnStart) || (vx > columnEnd))) {
            return false;
        }
        int columns = 4;
        // The column mirrors the one used in onDraw, so a touch maps to the item drawn there; the
        // index is column plus row times four, and anything at or past itemCount becomes -1. For
        // example left-to-right with contentLeft 20 and cells of 120, x 270 falls in column 2.
        if(layoutDirection == View.LAYOUT_DIRECTION_LTR)
            column = (int) (vx - columnStart) / itemWidth;
        else
            column = (itemCount >= 4? 3 : itemCount - 1) - (int) (vx - columnStart) / itemWidth;
        row = (int) (vy - paddingTop - verticalPadding) / rowHeight;
        final_index = column + row * columns;
        if (final_index < -1 || final_index >= itemCount) {
            final_index = -1;
        }

        boolean handled = false;
        // A press on an item, or any release, counts as handled; moves and other actions return
        // false.
        if(final_index > -1 || release) {
            switch(event.getActionMasked()) {
            // Down only records the old and new index and redraws; nothing is reported until the
            // gesture ends.
            case MotionEvent.ACTION_DOWN:
                previousIndex = selectedIndex;
                selectedIndex = final_index;
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The release uses the index chosen on down, not the release position, and the
                // cast requires the listener to be a ChordBView. When the index changed, it is
                // stored in the listener's variant array for the popup's cell, and that cell's
                // position is selected and, if valid, tapped; the popup is dismissed either way.
                if(onSelectListener == null) return false;
                boolean hasChanged = previousIndex != selectedIndex;
                final ChordBView listener = (ChordBView) onSelectListener;
                if(hasChanged) {
                    // selectedVariants
                    final int[] sv = listener.selectedVariants;
                    // cellElements
                    final int[] ce = listener.cellElements;
                    final int popupIndex = listener.popupIndex;
                    final int previousVariant = sv[ce[popupIndex]];
                    sv[ce[popupIndex]] = selectedIndex;
                    final int position = listener.elementAt(popupIndex);
                    listener.selection.select(position);
                    if(position > -1) {
                        listener.selection.tap(listener.tapListener, position, false);
                    }
                }
                listener.popup.dismiss();
                break;
            default:
                return false;
            }
            handled = true;
        }
        return handled;
    }
    
    public void setOnSelectListener(OnSelectListener listener) {
        onSelectListener = listener;
    }
}
