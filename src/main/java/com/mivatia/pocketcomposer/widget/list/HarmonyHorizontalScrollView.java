/*
 * Draws a horizontal row of filter items from the adapter, placing them end to end from the start
 * padding with itemSpacing between them and painting only those that overlap the visible range.
 * Each item's look comes from the style's column paints chosen by its state. While the scroll
 * animator is in progress, an item's width is interpolated from its previous width toward its
 * laid-out width. The selected item can be scaled about its center and overlaid with a color whose
 * alpha follows the edge animator, and matching items get a small filled circle near their
 * top-right corner.
 */
package com.mivatia.pocketcomposer.widget.list;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import app.attrs.AttrIds;
import listmodel.ListAdapter;
import math.MathUtils;
import graphics.morph.SingleMorphShape;
import text.buffer.EllipsisTextBuffer;

public class HarmonyHorizontalScrollView extends HorizontalListView {
    public Paint activeCirclePaint;
    public int activeCircleRadius;
    public int activeCirclePadding;

    public HarmonyHorizontalScrollView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet, 0);
        Resources resources = context.getResources();
        TypedArray a = context.obtainStyledAttributes(attributeSet, AttrIds.harmonyHorizontalScrollView, 0, 0);
        // Flag 1 is Paint.ANTI_ALIAS_FLAG; the color comes from the style attribute at index 0.
        Paint paint = new Paint(1);
        activeCirclePaint = paint;
        activeCirclePaint.setColor(a.getColor(0, 0));
        activeCircleRadius = resources.getDimensionPixelSize(com.mivatia.pcomposer.R.dimen.harmony_horizontal_list_active_circle_radius);
        // The circle's center is inset by this amount from the item's right edge and from the top
        // of the view.
        activeCirclePadding = resources.getDimensionPixelSize(com.mivatia.pcomposer.R.dimen.harmony_horizontal_list_active_circle_padding);
        a.recycle();
    }

    @Override // android.view.View
    public void onDraw(Canvas canvas) {
        ListAdapter listAdapter = this.adapter;
        // Nothing is drawn without an adapter.
        if (listAdapter != null) {
            int scrollX = this.scrollX;
            // The right edge of the visible window in content coordinates: scrollX 100 with
            // contentWidth 300 gives a window from 100 to 400.
            int visibleRight = contentWidth + scrollX;
            float x = this.paddingStart + startPadding;
            int count = listAdapter.getCount();
            this.scrollPhysics.isInProgress();
            this.edgeEffect.isInProgress();
            for (int index = 0; index < count; index++) {
                FilterAdapter.FilterItem item = (FilterAdapter.FilterItem) this.adapter.getItem(index);
                // A null item ends the whole pass, so later items are not drawn.
                if (item == null) {
                    return;
                }
                // State 4 items are skipped without advancing x, so they take up no space.
                if (item.state != 4) {
                    // This outer save for the selected item is balanced by the restore after x
                    // advances.
                    if (this.selectedIndex == index) {
                        canvas.save();
                    }
                    // item.state indexes the column paints, so it must lie within the columns
                    // array.
                    ListStyle.ColumnPaints columnPaints = this.style.columns[item.state];
                    float width;
                    if (this.scrollPhysics.inProgress) {
                        int targetWidth = item.layoutWidth;
                        int delta = targetWidth - item.width;
                        // With no change from the previous width there is nothing to interpolate, so
                        // the final width is used directly.
                        width = delta != 0 ? MathUtils.interpolate(1.0f, this.scrollPhysics.value, delta, targetWidth) : (float) item.layoutWidth;
                    } else {
                        width = (float) item.layoutWidth;
                    }
                    float right = x + width;
                    // only items overlapping the visible range are drawn
                    if (!(right < ((float) scrollX)) && !(x > ((float) visibleRight))) {
                        if (this.selectedIndex == index && this.showSelectionScale) {
                            canvas.save();
                            // An edgeEffect.value of 1 shrinks the item to 95%, and 0 leaves it at
                            // full size.
                            float scale = 1.0f - (this.edgeEffect.value * 0.05f);
                            int pivotX = (int) ((((int) width) >> 1) + x);
                            ListStyle listStyle = this.style;
                            SingleMorphShape clipInfo = listStyle.morphShape;
                            int pivotY;
                            if (clipInfo != null) {
                                pivotY = (int) clipInfo.top + (listStyle.contentHeight >> 1);
                            } else {
                                pivotY = this.viewHeight >> 1;
                            }
                            // Translating, scaling and translating back scales about the pivot
                            // rather than about the canvas origin.
                            canvas.translate(pivotX, pivotY);
                            canvas.scale(scale, scale);
                            canvas.translate(-pivotX, -pivotY);
                        }
                        if (this.style.drawBackground || this.style.drawStroke) {
                            SingleMorphShape clipInfo = this.style.morphShape;
                            if (clipInfo != null) {
                                // The shape's left and right follow this item, while its top,
                                // bottom and outline stay as set on the style.
                                clipInfo.setBoundsAndShape(x, clipInfo.top, right, clipInfo.bottom, columnPaints.padding, columnPaints.padding, clipInfo.shape);
                                // Flag bit 32 enables the fill and bit 16 the stroke; a null paint
                                // skips that part.
                                this.style.morphShape.drawShape(canvas, (item.flags & 32) != 0 ? columnPaints.backgroundPaint : null, (item.flags & 16) != 0 ? columnPaints.strokePaint : null);
                            }
                        }
                        if (this.style.drawOverlay && this.selectedIndex == index && columnPaints.overlayPaint != null) {
                            int color = columnPaints.overlayColor;
                            // Keeps the RGB bits and scales the alpha by edgeEffect.value, so
                            // alpha 200 at 0.5 becomes 100.
                            columnPaints.overlayPaint.setColor((color & 0xffffff) | ((int) ((color >>> 24) * this.edgeEffect.value) << 24));
                            this.style.morphShape.drawShape(canvas, columnPaints.overlayPaint, null);
                        }
                        if (item.matches) {
                            float padding = (float) this.activeCirclePadding;
                            canvas.drawCircle(right - padding, padding, (float) this.activeCircleRadius, this.activeCirclePaint);
                        }
                        EllipsisTextBuffer text = item.text;
                        // A truncated buffer draws its shortened visible characters instead of the
                        // full text.
                        if (text.truncated) {
                            canvas.drawText(text.visibleChars, 0, text.visibleLength, x + item.textX, this.style.mainBaseline, columnPaints.textPaint);
                        } else {
                            canvas.drawText(text.chars, 0, text.length, x + item.textX, this.style.mainBaseline, columnPaints.textPaint);
                        }
                        if (this.selectedIndex == index && this.showSelectionScale) {
                            canvas.restore();
                        }
                    }
                    x = right + ((float) this.itemSpacing);
                    if (this.selectedIndex == index) {
                        canvas.restore();
                    }
                }
            }
        }
    }
}
