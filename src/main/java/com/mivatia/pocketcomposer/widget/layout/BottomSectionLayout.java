package com.mivatia.pocketcomposer.widget.layout;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import app.attrs.AttrIds;

import com.mivatia.pcomposer.R;

import shadow.EdgeShadowDrawable;

import text.buffer.IntList;

import androidx.core.view.ViewCompat;

// Lays out its children in rows that are grouped into sections; the layout can be moved
// between the offsets of these sections.
// Section: A section can consist of multiple rows and there can be multiple sections in a view.
// Row: A row is just like a line of text.
public class BottomSectionLayout extends ViewGroup {
    // SectionLayoutParams
    public static class SectionLayoutParams extends MarginLayoutParams {
        public int sectionIndex;
        public int gravity,flags;
        // should this section layout be expandable
        public boolean expandable;
        public int maxHeight;

        public SectionLayoutParams(Context c, AttributeSet attrs){
         super(c,attrs);
        // get the attributes of this object from the xml associated with it
         TypedArray a = c.obtainStyledAttributes(attrs, AttrIds.sectionLayoutParams);

         // attributes
         gravity = a.getInt(0,-1);
         // A value of 1 makes the child start a new row within its section.
         flags = a.getInt(2,0);
         sectionIndex = a.getInt(4,-1);
         expandable = a.getBoolean(3,false);
         // 0 means the child's height is not capped.
         maxHeight = a.getDimensionPixelSize(1,0);

         //clear
         a.recycle();
        }

        private SectionLayoutParams(int width, int height){
         super(width,height);
         gravity = -1;
         sectionIndex = -1;
        }

        private SectionLayoutParams(ViewGroup.LayoutParams source){
         super(source);
         gravity = -1;
         sectionIndex = -1;
        }

        private SectionLayoutParams(MarginLayoutParams source){
         super(source);
         gravity = -1;
         sectionIndex = -1;
        }

        private SectionLayoutParams(SectionLayoutParams source){
         super((MarginLayoutParams) source);
         sectionIndex = source.sectionIndex;
         gravity = source.gravity;
         flags = source.flags;
         expandable = source.expandable;
         maxHeight = source.maxHeight;
        }
    }

    private static final int NO_SECTION = -1;

    public final IntList sectionHeights;
    public IntList sectionOffsets;

    // paddings
    public int paddingLeft, paddingTop, paddingRight,handleTop;

    // view mode
    public int rowCount = 0;
    public int sectionCount = 0;
    public int collapsedSection = 0; // which section the layout should collapse to
    public int lastSection = 0; // last section other than the first one that was set

    public int currentSection = NO_SECTION; // index of current section in section holder

    // container description
    public int handleAreaHeight = 0;

    // indicates whether we're in middle of our own layout
    public boolean layoutInProgress = false;

    // handle - used for drawing section drag handle
    public final RectF handleRect = new RectF(); // rect around round corner handle
    public EdgeShadowDrawable background;
    public int initialSection = 0;
    public boolean hideable;
    public boolean showHandle;
    public int handleWidth;
    public int handleHeight;
    public int handlePaddingTop;
    public int handleRoundCorner;
    public Paint handlePaint;
    // config settings
    public int edgeOffset = 0; // top offset of the background and the handle

    public BottomSectionLayout(Context context,AttributeSet attributeSet) {
        super(context, attributeSet);

        // ViewGroup skips onDraw by default, and onDraw is needed for the background and handle.
        setWillNotDraw(false);

        // resources
        Resources r = context.getResources();

        // attributes
        final TypedArray a = context.obtainStyledAttributes(attributeSet, AttrIds.bottomSectionLayout, 0, 0);
        // whether the section layout can hide
        hideable = a.getBoolean(4, true);
        // when hideable is false, use this section
        collapsedSection = hideable ? 0 : a.getInt(6, 0);
        // which section to use when this layout initiates
        initialSection = a.getInt(5, 0);

        // Background
        int bgColor = a.getColor(0, 0);

        int bgRadius = a.getDimensionPixelSize(2, 0);
        int shadowRadius = a.getDimensionPixelSize(9, 0);
        int shadowColor = a.getInteger(7, 0);
        int shadowAlpha = a.getInteger(8, 0);

        background = new EdgeShadowDrawable(bgRadius, shadowRadius, shadowColor,
                shadowAlpha, true);
        background.sides = 4;
        background.flags = 16;
        background.setColor(bgColor, 0xFF);

        // handle
        showHandle = a.getBoolean(11, true);
        // Without the handle, handleAreaHeight and the handle sizes stay 0 and handlePaint stays
        // null. onDraw reads them only under showHandle.
        if (showHandle) {
            handleWidth = r.getDimensionPixelSize(R.dimen.handle_width);
            handleHeight = r.getDimensionPixelSize(R.dimen.handle_height);
            handlePaddingTop = r.getDimensionPixelSize(R.dimen.handle_padding_top);
            int handlePaddingBottom = r.getDimensionPixelSize(R.dimen.handle_padding_bottom);
            handleRoundCorner = r.getDimensionPixelSize(R.dimen.handle_round_corner);

            // Calculate total padding
            // shadow + handlePadding + handle + paddingBottom
            handleAreaHeight =  background.radius + handleHeight
                    + handlePaddingTop + handlePaddingBottom;

            // Handle
            handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            handlePaint.setColor(a.getColor(3, 0));
        }

        //config settings
        edgeOffset = a.getDimensionPixelSize(1, 0);

        a.recycle();

        // initialize section heights and offsets
        sectionOffsets = new IntList(8);
        sectionHeights = new IntList(8);
    }

    public void offsetToSection(int section,int offset){
        currentSection = section;
        // Section 0 is never stored in lastSection, so after a move to 0 it still holds the most
        // recent non-zero section.
        if(currentSection != 0){
            lastSection = section;
        }

        // Moves the view so that the top of the given section lands at parent y = offset; the new
        // top is offset - sectionOffsets[section]. Example: top 500, offset 200 and a section
        // offset of 300 give a shift of -600 and a new top of -100.
        this.offsetTopAndBottom(offset - sectionOffsets.data[section] - getTop());
    }

    /**
     * Besides reading the offset, this marks the section as current, just like setSection.
     */
    public int getSectionOffset(int section){
        currentSection = section;
        if(currentSection != 0){
            lastSection = section;
        }

        return sectionOffsets.data[section];
    }

    /**
     * Snaps a position to the nearest section boundary and returns that boundary's offset. It also
     * updates currentSection, and lastSection when the result isn't 0. An offset up to entry 0
     * snaps to section 0, and one at or past entry sectionCount snaps to sectionCount.
     */
    public int findNearestSection(int offset){
        // initialize the calculation pointers
        int previous = 0;
        int current = 0;
        int currentIndex = -1;
        int nextIndex = -1;

        // if the offset is above the highest section then it is just the highest section offset
        // also edgecase
        if(offset <= sectionOffsets.data[0]){
            previous = sectionOffsets.data[0];
            current = previous;
            currentIndex = 0;
            nextIndex = 0;

        }

        else if(offset < sectionOffsets.data[sectionCount]){
            int i = 1;
            while(i <= sectionOffsets.size){
                // offset found between the indices, so get the specific local section coordiantes
                if(offset >= sectionOffsets.data[i-1] && offset <= sectionOffsets.data[i]){
                    previous = sectionOffsets.data[i-1];
                    current = sectionOffsets.data[i];
                    currentIndex = i-1;
                    nextIndex = i;
                    break;
                }
                i++;
            }
        }
        else{
            // offset is at or past the last section, so it is the last section
            previous = sectionOffsets.data[sectionCount];
            current = previous;
            currentIndex = sectionCount;
            nextIndex = sectionCount;
        }

        // init distances
        int distPrevious = offset - previous;
        int distCurrent  = current - offset;

        // The comparison is strict, so at equal distance the later boundary wins. Example: with
        // offsets 0, 300, 600, offset 400 gives 300 and section 1, while 450 gives 600 and section
        // 2.
        if(distPrevious < distCurrent){
            currentSection = currentIndex;
            if(currentSection != 0)
                lastSection = currentIndex;

            return previous;
        }

        currentSection = nextIndex;
        if(currentSection != 0)
            lastSection = currentSection;

        return current;
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new BottomSectionLayout.SectionLayoutParams(getContext(), attrs);
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        layoutInProgress = true;

        final int parentLength = r - l;

        // Step by step description for laying out all the elements

        // 1. We first lay out the background rect, widened by the shadow radius on both sides
        final int bgRightByOffset = background.radius;
        final int bgLeftByOffset =  - background.radius;
        // The background extends background.radius past the left and right edges so the shadow
        // reaches beyond the view. It starts at edgeOffset and ends at the view height.
        background.setBounds(bgLeftByOffset, edgeOffset, parentLength + bgRightByOffset, b - t);

        // 2. Next we lay out the handle
        handleTop =  background.radius + handlePaddingTop + edgeOffset;

        // 3. Next we lay out the rows
        final int childCount = getChildCount();
        // This must match the starting height used in onMeasure, or the last row won't end at the
        // measured bottom.
        int curOffsetTop = background.radius + handleAreaHeight; // start from top

        // 4. Next is the offset within a row, which is affected by layoutDirection
        final int firstRowHeight = sectionHeights.data[0];
        int rowLeft = paddingLeft;
        int rowRight = parentLength - paddingRight;
        // Entry 0 is the fully open position, with the layout top at the target offset. It is
        // reset on every pass because the non-hideable step below replaces it, and it must return
        // to 0 after setHideable(true).
        sectionOffsets.set(0,0);
        sectionCount = 0;
        final int layoutDirection = ViewCompat.getLayoutDirection(this);
        int row = 0;
        int currentRowID = -1;
        for (int j = 0; j < childCount; j++) {
            final View child = getChildAt(j);
            if (child.getVisibility() == GONE) {
                continue;
            }
            final BottomSectionLayout.SectionLayoutParams lp =
                    (BottomSectionLayout.SectionLayoutParams) child.getLayoutParams();

            final int childWidth = child.getMeasuredWidth();
            final int childHeight = child.getMeasuredHeight();

            // set the initial row
            if(currentRowID == NO_SECTION){
                currentRowID = lp.sectionIndex;
                sectionCount = 1;
            }

            // get the gravity
            int gravity = lp.gravity;
            // -1 is the default when the gravity attribute is unset.
            if(gravity == -1){
                gravity = Gravity.TOP | Gravity.START;
            }
            // sets the absolute gravity
            final int absoluteGravity = Gravity.getAbsoluteGravity(gravity, layoutDirection);

            // get the vertical and horizontal gravity
            final int vertGravity = gravity & Gravity.VERTICAL_GRAVITY_MASK;
            // Only the horizontal part needs the layout direction; START and END resolve to LEFT
            // or RIGHT here.
            final int horGravity  = absoluteGravity & Gravity.HORIZONTAL_GRAVITY_MASK;


            // flags == 1 forces a new row even inside the same section.
            final boolean sameRowID = (currentRowID == lp.sectionIndex && lp.flags != 1);
            if(!sameRowID){
                row++;

                // set rowLeft to the root layout's padding left
                rowLeft = paddingLeft;

                // set rowRight to the width minus the root layout's padding right
                rowRight = parentLength - paddingRight;

                // move the cursor downward
                curOffsetTop += sectionHeights.data[row - 1];

                // if this row has a new row id then increase section count
                if(lp.flags != 1){
                    // Only a child that starts a new section records an offset, which is the top
                    // of that section's first row. Rows started by flags == 1 add height but
                    // create no section boundary.
                    sectionOffsets.set(sectionCount++, curOffsetTop);
                }
            }


            // X position
            int childLeft;
            int childRight;

            // Y position

            int childTop;
            final int childBottom;

            if (horGravity == Gravity.RIGHT) {
                childRight = rowRight - lp.rightMargin;
                // Right-aligned children stack leftward, with rowRight moving past each one. The
                // max shrinks a child rather than letting it cross space already taken on the
                // left.
                childLeft = Math.max(childRight - childWidth, rowLeft + lp.leftMargin);
                rowRight = childLeft - lp.leftMargin;
            } else if (horGravity == Gravity.CENTER_HORIZONTAL) {
                // Centered children are centered on the full parent width, not the space left in
                // the row, and take no row space. Clamping to the row edges can make them narrower
                // than measured.
                final int shiftedMid = (parentLength >> 1) ;
                final int halfOfChild = (childWidth >> 1);
                // Take Margin into consideration
                childLeft = shiftedMid - halfOfChild;
                childRight = shiftedMid + halfOfChild;
                if (childLeft - lp.leftMargin < rowLeft) {
                    childLeft = rowLeft + lp.leftMargin;
                }
                if (childRight + lp.rightMargin > rowRight) {
                    childRight = rowRight - lp.rightMargin;
                }
            } else { // LEFT
                childLeft =  rowLeft + lp.leftMargin;
                // Left-aligned children stack rightward. The min shrinks a child that would cross
                // space taken from the right.
                childRight = Math.min(childLeft + childWidth, rowRight - lp.rightMargin);
                rowLeft = childRight + lp.rightMargin;
            }

            if (vertGravity == Gravity.CENTER_VERTICAL) {
                // Example: a row height of 100, a child of 40 and no margin put the child 30 below
                // the row top.
                childTop = curOffsetTop + lp.topMargin +
                        (sectionHeights.data[row] >> 1) -
                        (childHeight >> 1);
            } else if (vertGravity == Gravity.BOTTOM) {
                // the child ends at the bottom of the current row
                childTop = curOffsetTop +
                        sectionHeights.data[row] - lp.bottomMargin - childHeight;
            } else {//TOP
                childTop = curOffsetTop + lp.topMargin;
            }
            childBottom = childTop + childHeight;

            child.layout(childLeft, childTop, childRight, childBottom);

            currentRowID = lp.sectionIndex;
        }

        // 7. end by setting the offset of the last section
        sectionOffsets.set(sectionCount,curOffsetTop + sectionHeights.data[row]);

        if(!hideable) {
            // When the layout cannot hide, section 0 maps to the collapsed section's position.
            // offsetToSection(0) and findNearestSection then treat that position as the lowest
            // stop.
            sectionOffsets.set(0,sectionOffsets.data[collapsedSection]);
        }

        // 8. Finish layout
        layoutInProgress = false;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // Gets the Padding values
        paddingLeft = getPaddingLeft();
        paddingTop = getPaddingTop();
        paddingRight = getPaddingRight();
        getPaddingBottom();

        // curOffsetTop accumulates the measured height: the handle area and the heights of
        // all rows
        int curOffsetTop = background.radius + handleAreaHeight;

        // 1. count section & rows
        rowCount = 0;
        final int childCount = getChildCount();
        int sectionRowNum = 0;
        int sectionID = -1;
        // count the sections and the rows within them
        for (int j = 0; j < childCount; j++) {
            final View child = getChildAt(j);
            if (child.getVisibility() == GONE) {
                continue;
            }

            // A new section is counted only when sectionIndex rises, so sections must appear in
            // ascending sectionIndex order among the children. Each new section also starts a row.
            final SectionLayoutParams lp = (SectionLayoutParams) child.getLayoutParams();

            // get this rows section
            int thisSectionID = lp.sectionIndex;


            // when the last section id is less than the current section id
            if (sectionID < thisSectionID) {
                // we're on the next section, increase section count and child section count
                sectionRowNum++;
                rowCount++;
                sectionID = thisSectionID;
            } else if (lp.flags == 1) {
                // a child flagged as a new row starts another row
                rowCount++;
            }
        }
        // Offsets need one slot per section plus the closing bottom offset written in onLayout;
        // heights need one slot per row.
        sectionOffsets.ensureCapacity(sectionRowNum+1);
        sectionHeights.ensureCapacity(rowCount);

        sectionOffsets.size = 0;
        sectionHeights.size = 0;

        // 2. After we've counted the rows
        // we can now measure them
        int heightSectionCursor = 0;
        int maxRowHeight = 0;
        sectionID = -1;
        for (int j = 0; j < childCount; j++) {
            final View child = getChildAt(j);
            if (child.getVisibility() == GONE) {
                continue;
            }

            final BottomSectionLayout.SectionLayoutParams lp =
                    (BottomSectionLayout.SectionLayoutParams) child.getLayoutParams();

            final int childWidthMeasureSpec = getChildMeasureSpec(widthMeasureSpec,
                    lp.leftMargin + lp.rightMargin, lp.width);
            final int verticalMargins = lp.topMargin + lp.bottomMargin;

            // maxHeight caps only explicit heights. MATCH_PARENT (-1) and WRAP_CONTENT (-2) are
            // below any positive cap and pass through unchanged. Example: maxHeight 200 with
            // height 300 measures at 200.
            child.measure(childWidthMeasureSpec,
                    getChildMeasureSpec(heightMeasureSpec, verticalMargins,
                            lp.maxHeight > 0 ? Math.min(lp.maxHeight, lp.height) : lp.height));

            // Row heights include the child's vertical margins, and onLayout positions children
            // within these heights.
            final int childMeasuredHeight = child.getMeasuredHeight() + lp.topMargin +
                    lp.bottomMargin;

            // In the same section the row keeps the tallest child height,
            // a new section or a child flagged as a new row starts the next row
            if (sectionID == -1) {
                sectionID = lp.sectionIndex;
            }
            // The first visible child lands here too, since sectionID was just set to its index;
            // it fills slot 0 starting from a maxRowHeight of 0.
            if (sectionID == lp.sectionIndex && lp.flags != 1) {
                if (childMeasuredHeight > maxRowHeight) {
                    maxRowHeight = childMeasuredHeight;
                }
                sectionHeights.set(heightSectionCursor,maxRowHeight);
            } else {
                heightSectionCursor++;
                sectionHeights.set(heightSectionCursor,childMeasuredHeight);

                maxRowHeight = childMeasuredHeight;
            }
            sectionID = lp.sectionIndex;

        }

        // 3. Calculate the total height.

        for (int i = 0; i < rowCount; i++) {
            curOffsetTop += sectionHeights.data[i];
        }

        // The height is background.radius + handleAreaHeight + every row height; padding is not
        // added. Example: radius 10, handle area 50 and rows of 120 and 80 give 260.
        setMeasuredDimension(widthMeasureSpec, curOffsetTop);
    }

    public boolean isAtLastSection(){
        // currentSection equals sectionCount when snapped to the closing boundary. The
        // sectionCount > 0 check keeps setSection(0) before any layout from counting as the last
        // section.
        return (currentSection >= sectionCount && sectionCount > 0);
    }

    /**
     * Whether the layout is beyond the provided section
     * @param section The section to check on
     * @return      Whether the current section is after the given section
     */
    public boolean isBeyondSection(int section){
        return (currentSection > section);
    }

    /**
     * super.draw is skipped, so View's own background, foreground and scrollbars are not drawn.
     * The shadow background and handle are painted first, then the children on top.
     */
    @Override
    @SuppressLint({"MissingSuperCall","WrongCall"})
    public void draw(Canvas canvas) {
        //do the onDraw itself
        onDraw(canvas);
        // then dispatch the draw call to children
        dispatchDraw(canvas);
    }

    @Override
    public void onDraw(Canvas canvas) {
        // first draws the background
        background.draw(canvas);

        // then draw the section handle if this holder should
        if(showHandle){

            // The top of the handle rect is always fixed
            handleRect.left = (getWidth() * 0.5f) - handleWidth * 0.5f;

            handleRect.top = handleTop;
            handleRect.right = handleRect.left + handleWidth;
            handleRect.bottom = handleRect.top + handleHeight;


            canvas.drawRoundRect(handleRect, handleRoundCorner, handleRoundCorner, handlePaint);
        }
    }

    @Override
    public boolean shouldDelayChildPressedState() {
        return false;
    }

    // consumes all touch events that reach this layout
    @Override
    public boolean onTouchEvent(MotionEvent ev) {

        return true;
    }

    @Override
    public boolean checkLayoutParams(ViewGroup.LayoutParams lp) {
        return lp instanceof BottomSectionLayout.SectionLayoutParams;
    }

    @Override
    public ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new BottomSectionLayout.SectionLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        if (p instanceof BottomSectionLayout.SectionLayoutParams)
            return new BottomSectionLayout.SectionLayoutParams((BottomSectionLayout.SectionLayoutParams)p);

        if (p instanceof MarginLayoutParams)
            return new BottomSectionLayout.SectionLayoutParams((MarginLayoutParams)p);

        return new BottomSectionLayout.SectionLayoutParams(p);
    }

    @Override
    public void requestLayout() {
        // While onLayout runs, requestLayout calls are dropped, so changes made inside the pass
        // don't schedule another pass.
        if (!layoutInProgress) {
            super.requestLayout();
        }
    }

    public int getSections(){
        return sectionCount;
    }

    public void setSection(int section) {
        this.currentSection = section;
        if(currentSection != 0){
            lastSection = section;
        }
    }

    public void setHideable(boolean canHide) {
        this.hideable = canHide;

        // request layout if we changed it
        requestLayout();
    }

    public void setInitialSection(int initialSection) {
        this.initialSection = initialSection;
    }
}
