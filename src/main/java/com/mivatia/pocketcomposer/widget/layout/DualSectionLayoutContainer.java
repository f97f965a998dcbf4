/*
 * Hosts one content view plus up to two BottomSectionLayout sheets and moves those sheets
 * vertically between their section offsets, counted from the container's bottom edge. onMeasure
 * fills contentView and the two sections slots, so it must run before onLayout, which reads them.
 * onLayout places each sheet at a section and reports that section to a weakly held
 * SheetStateListener. On a down event, onInterceptTouchEvent picks the touched sheet into
 * activeTouchState, and ViewDragHelper drags it through SectionDragCallback. Nested scrolls from a
 * sheet's scrolling child move the sheet by the scroll delta, and when the scroll stops the sheet
 * slides to its nearest section. Every slide goes through settleSectionAt, and computeScroll
 * advances it frame by frame.
 */
package com.mivatia.pocketcomposer.widget.layout;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Insets;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;

import androidx.core.view.NestedScrollingParent2;
import androidx.core.view.NestedScrollingParent3;
import androidx.core.view.ViewCompat;

import app.animation2.SimpleAnimator;
import app.attrs.AttrIds;
import app.sheet.SheetStateListener;
import app.sheet.WindowInsetsListener;

import com.mivatia.pocketcomposer.AppConfig;

import androidx.customview.widget.ViewDragHelper;

import java.lang.ref.WeakReference;

/**
 * A Dual section layout for the {@link BottomSectionLayout}.
 * Bottom sheet section layout can have two bottom sheets, {@link #primaryIndex} is the index of the primary layout.
 * This class is the container for a content view and the bottom sheets.
 */
public class DualSectionLayoutContainer extends ViewGroup implements NestedScrollingParent2, NestedScrollingParent3 {
    /**
     * Touch and nested-scroll bookkeeping for one sheet slot; the constructor allocates one per
     * slot of sections, and activeTouchState points at the slot being touched.
     */
    public static final class SectionTouchState
    {
        /**
         * Sheet in this slot: onMeasure sets it, onViewRemoved clears it, and it is null while the
         * slot is empty.
         */
        public BottomSectionLayout section;
        /**
         * Weak reference to the sheet's first direct child whose SectionLayoutParams.expandable is
         * true; onLayout replaces it on every pass, and it may wrap null.
         */
        public WeakReference<View> nestedScrollingChild;
        /**
         * Set on ACTION_DOWN when the touch point also falls inside this slot's scrolling child.
         */
        public boolean touchingScrollingChild;
        /**
         * Must already be true for onStartNestedScroll to accept a scroll; cleared when the child
         * leaves no unconsumed dy or when the nested scroll stops.
         */
        public boolean nestedScrolled;
        /**
         * dy from the latest onNestedPreScroll; its sign picks the direction in onNestedScroll and
         * its size is the step the sheet moves.
         */
        public int lastNestedScrollDy;

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("struct{");
            sb.append("bottomLayout=");
            sb.append(section);
            sb.append(", nestedScrollingChildRef=");
            sb.append(nestedScrollingChild);
            sb.append(", touchingScrollingChild=");
            sb.append(touchingScrollingChild);
            sb.append(", lastNestedScrollDy=");
            sb.append(lastNestedScrollDy);
            sb.append(", nestedScrolled=");
            sb.append(nestedScrolled);
            sb.append('}');
            return sb.toString();
        }
    }
    /**
     * Records which sheet ViewDragHelper is sliding; settleSectionAt sets it and computeScroll
     * clears it once settling ends.
     */
    public static final class SettleState
    {
        public View settlingView;
    }
    /**
     * sectionIndex -1 marks the content view, and 0 or 1 names the sections slot a sheet goes
     * into; primary marks the sheet whose slot becomes primaryIndex.
     */
    public static class DualSectionLayoutParams extends MarginLayoutParams
    {
        public int sectionIndex;
        public boolean primary;
        public DualSectionLayoutParams(int width, int height) {
            super(width, height);
        }

        public DualSectionLayoutParams(Context context, AttributeSet attributeSet) {
            super(context, attributeSet);

            TypedArray array = context.obtainStyledAttributes(attributeSet, AttrIds.layoutParamsAttrs);
            // Defaults to -1, so an inflated child with no section attribute is measured and laid
            // out as the content view.
            sectionIndex = array.getInt(2, -1);
            primary = array.getBoolean(0, false);
            array.recycle();
        }

        /**
         * sectionIndex keeps Java's default 0 in this constructor and the two below, so a child
         * given these params is measured as the sheet in slot 0.
         */
        public DualSectionLayoutParams(ViewGroup.LayoutParams layoutParams) {
            super(layoutParams);
        }

        public DualSectionLayoutParams(ViewGroup.MarginLayoutParams layoutParams) {
            super(layoutParams);
        }

        public DualSectionLayoutParams(DualSectionLayoutParams p) {
            // The cast selects the MarginLayoutParams constructor so the margins are copied along
            // with the two custom fields.
            super((ViewGroup.MarginLayoutParams) p);
            this.sectionIndex = p.sectionIndex;
            this.primary = p.primary;
        }
    }
    /**
     * Written as 0 when settleSectionAt starts no slide, 1 while a nested scroll moves the sheet,
     * and 2 while settling or after a nested scroll hits a clamp.
     */
    public int scrollState;
    public ViewDragHelper dragHelper;
    /**
     * Set in onLayout; sheet tops are computed as containerHeight minus an offset, so an offset of
     * 0 puts the sheet's top at the bottom edge.
     */
    public int containerHeight;
    public int containerWidth;
    public final Rect tempRect;

    /**
     * Two slots indexed by sectionIndex; touch hit-testing and layout both visit slot 1 before
     * slot 0.
     */
    public final SectionTouchState[] sections;

    /**
     * While true, a move past touch slop or a child's disallow request cancels the pending snap;
     * cancelSnap and a release near the bottom clear it.
     */
    public boolean draggable;
    /**
     * Last value a child passed to requestDisallowInterceptTouchEvent; a horizontal move forwards
     * it to the parent as true once, then clears it.
     */
    public boolean disallowInterceptRequested;
    /**
     * Down position; moves are measured against it, so the deltas in the touch handlers are total
     * displacement since the down event, not per event.
     */
    public int lastTouchX;
    public int lastTouchY;
    /**
     * True when a down in the peek strip grabbed the primary sheet although no sheet was hit; it
     * also stops child disallow requests from reaching the parent.
     */
    public boolean draggingPrimary;
    public boolean bottomTapEnabled;
    /**
     * Height of the bottom strip that bottomTapEnabled makes grabbable; on release, a primary
     * sheet showing this much or less slides fully off screen.
     */
    public int peekHeight;
    /**
     * Visible height that snapRunnable settles the primary sheet to.
     */
    public int snapOffset;
    /**
     * The child whose sectionIndex is -1, assigned in onMeasure; onLayout dereferences it, so one
     * such child must exist.
     */
    public ViewGroup contentView;
    public WeakReference<SheetStateListener> offsetListener;
    /**
     * Slot chosen on ACTION_DOWN, reset to null at each down; onStartNestedScroll refuses a scroll
     * while it is null.
     */
    public SectionTouchState activeTouchState;
    public boolean touchHitSection;
    /**
     * While true, requestLayout does nothing; requestLayoutUnlocked clears it.
     */
    public boolean layoutDisabled;
    /**
     * onMeasure applies these insets to children only when they are non-null and this view fits
     * system windows.
     */
    public WindowInsets windowInsets;
    /**
     * Slot of the sheet flagged primary, refreshed in onLayout; it is 0 until a flagged sheet is
     * laid out.
     */
    public int primaryIndex;

    public final SettleState settleState;

    /**
     * Does nothing if the primary sheet already shows at least peekHeight; otherwise it settles
     * the sheet to show snapOffset pixels. Example: containerHeight 2000, peekHeight 120, top 1950
     * gives 50 visible, so with snapOffset 80 the sheet slides to top 1920.
     */
    public final Runnable snapRunnable;
    /**
     * Set during onLayout so that requestLayout calls triggered by laying out or offsetting the
     * sheets are dropped instead of queuing another pass.
     */
    public boolean inLayout;
    /**
     * True after construction, attach and detach; the next onLayout then places sheets at their
     * initial section instead of keeping their current top.
     */
    public boolean initialLayoutPending;
    public DualSectionLayoutContainer(Context context, AttributeSet attributeSet) {
        super(context, attributeSet, 0);

        this.scrollState = 0;
        this.initialLayoutPending = true;
        this.tempRect = new Rect();
        this.sections = new SectionTouchState[2];
        this.draggable = false;
        this.disallowInterceptRequested = false;
        this.draggingPrimary = false;
        this.bottomTapEnabled = false;
        this.settleState = new SettleState();
        this.snapRunnable = new Runnable() {
            @Override
            public void run() {
                DualSectionLayoutContainer handler = DualSectionLayoutContainer.this;
                BottomSectionLayout sl = handler.sections[handler.primaryIndex].section;
                if (handler.containerHeight - sl.getTop() >= handler.peekHeight){
                    return;
                }
                handler.settleSectionAt(sl, handler.containerHeight - handler.snapOffset);
            }
        };
        // A hosting context that implements the listener is registered automatically, but only
        // weakly.
        if (context instanceof SheetStateListener)
        {
            setOnOffsetListener((SheetStateListener) context);
        }
        new SimpleAnimator(null, 200, 240);

        TypedArray array = getContext().obtainStyledAttributes(attributeSet, AttrIds.containerAttrs, 0, 0);

        peekHeight = array.getDimensionPixelSize(0, 0);
        snapOffset = array.getDimensionPixelSize(1, 0);

        layoutDisabled = array.getBoolean(2, false);

        array.recycle();
        
        DualSectionLayoutContainer dualSectionLayoutContainer = DualSectionLayoutContainer.this;
        SectionDragCallback dragCallback = new SectionDragCallback(dualSectionLayoutContainer);
        // The callback drives sheet drags; the minimum fling velocity is 400 scaled by screen
        // density, in pixels per second.
        ViewDragHelper drawerHelper = ViewDragHelper.create(dualSectionLayoutContainer, dragCallback);

        dragHelper = drawerHelper;
        drawerHelper.setMinVelocity(AppConfig.getInstance().density * 400.0F);
        dragHelper.setEdgeTrackingEnabled(ViewDragHelper.EDGE_BOTTOM);
        // Both slots are allocated up front, so sections[i] is never null and only its section
        // field can be.
        sections[0] = new SectionTouchState();
        sections[1] = new SectionTouchState();

        // The field is still unset at this point, so with fitsSystemWindows this asks the
        // framework for an insets pass.
        WindowInsets windowInsets = this.windowInsets;
        if (windowInsets == null)
        {
            if (ViewCompat.getFitsSystemWindows(this))
            {
                ViewCompat.requestApplyInsets(this);
            }
        }

        if (ViewCompat.getFitsSystemWindows(this))
        {
            setOnApplyWindowInsetsListener(new WindowInsetsListener(this));
            int sdkVersion = Build.VERSION.SDK_INT;

            if ( sdkVersion >= 30)
            {
                // insets only arrive later through the listener
                if (this.windowInsets != null)
                {
                    this.windowInsets.getInsetsIgnoringVisibility(WindowInsets.Type.systemBars());
                }
            }
            else {
                // Below API 30 these flags let the content lay out behind the system bars, so the
                // insets must be applied as margins in onMeasure.
                setSystemUiVisibility(SYSTEM_UI_FLAG_LAYOUT_STABLE | SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            }
        }
    }

    /**
     * Maps the view's local bounds through MatrixHelper.getDescendantMatrix into this container's
     * coordinates, so translations and scaling of ancestors count. Each edge is rounded by adding
     * 0.5 and truncating (10.4 becomes 10, 10.6 becomes 11), and Rect.contains excludes the right
     * and bottom edges. tempRect and the thread-local Matrix and RectF are reused, so each call
     * overwrites the previous result.
     */
    public boolean isPointInView(View view, int x, int y)
    {
        Rect temp = this.tempRect;
        temp.set(0, 0, view.getWidth(), view.getHeight());
        ThreadLocal<Matrix> matrixCache = MatrixHelper.matrixCache;
        Matrix matrix = matrixCache.get();
        // A fresh Matrix starts as identity, so only a reused one needs reset before the
        // descendant transform is written into it.
        if (matrix == null) {
            matrix = new Matrix();
            matrixCache.set(matrix);
        } else {
            matrix.reset();
        }
        MatrixHelper.getDescendantMatrix(this, view, matrix);
        ThreadLocal<RectF> rectCache = MatrixHelper.rectCache;
        RectF rect = rectCache.get();
        if (rect == null) {
            rect = new RectF();
            rectCache.set(rect);
        }
        // map the view bounds into this container's coordinates
        rect.set(temp);
        matrix.mapRect(rect);
        temp.set((int) (rect.left + 0.5F), (int) (rect.top + 0.5F), (int) (rect.right + 0.5F), (int) (rect.bottom + 0.5F));
        return temp.contains(x, y);
    }

    /**
     * offset is the target top in container coordinates; left stays unchanged, so the slide is
     * vertical only. smoothSlideViewTo returns false when no motion is needed, which leaves no
     * settling view and scrollState 0; otherwise computeScroll, triggered by the invalidate,
     * carries the slide.
     */
    public void settleSectionAt(final BottomSectionLayout section, final int offset)
    {
        DualSectionLayoutContainer dualSectionLayoutContainer = DualSectionLayoutContainer.this;
        if (dualSectionLayoutContainer.dragHelper.smoothSlideViewTo(section, section.getLeft(), offset)) {
            dualSectionLayoutContainer.scrollState = 2;
            final SettleState settleState = dualSectionLayoutContainer.settleState;
            settleState.settlingView = section;
            dualSectionLayoutContainer.postInvalidateOnAnimation();
            return;
        }
        dualSectionLayoutContainer.scrollState = 0;
    }

    /**
     * Slides a sheet to a section, clamping indexes above sectionCount to the top section's
     * offset; the target top is containerHeight minus that offset. Example: containerHeight 1800
     * with a top offset of 1200 settles the sheet at top 600. If a layout is pending on an
     * attached sheet, the slide is posted so it uses the dimensions from that layout.
     */
    public final void snapSectionTo(final BottomSectionLayout section, final int sectionIndex)
    {
        if (isLayoutRequested()) {
            final View root = section;
            if (ViewCompat.isAttachedToWindow(root)) {
                // The pending layout runs before the post and reports the sheet's current section
                // to the listener: it must report the target, not the section being left (a 0
                // there reads as the mixer closed while this opens it).
                section.setSection(Math.min(sectionIndex, section.sectionCount));
                root.post(new Runnable() {
                    @Override
                    public void run() {

                        // Offsets are read inside the posted runnable so they come from the
                        // completed layout rather than the stale one.
                        int i = sectionIndex;
                        int j;
                        int k = section.sectionCount;
                        if (i > k)
                        {
                            j = section.getSectionOffset(k);

                        }
                        else {
                            j = section.getSectionOffset(i);
                        }

                        settleSectionAt(section, containerHeight - j);
                        notifySectionState(section, j, false);
                    }
                });
                return;
            }
        }

        int offset;
        int i = section.sectionCount;
        if (sectionIndex > i) {

            offset = section.getSectionOffset(i);
        }
        else {
            // lastSection only records non-zero sections, so it keeps the last open section after
            // the sheet closes to section 0.
            section.currentSection = sectionIndex;
            if (sectionIndex != 0) {
                section.lastSection = sectionIndex;
            }
            // Reads the offset array directly; the branch above keeps sectionIndex at or below
            // sectionCount.
            offset = section.sectionOffsets.data[sectionIndex];
        }

        settleSectionAt(section, containerHeight - offset);

        notifySectionState(section, offset, false);

    }

    /**
     * Does nothing without a sheet, a listener, or a live listener. The collapse check comes
     * first, so when collapsedSection equals sectionCount only onCollapsed fires; onStateChanged
     * always follows with the offset i and the flag.
     */
    public void notifySectionState(BottomSectionLayout section,int i,boolean flag)
    {
        WeakReference<SheetStateListener> offsetListenerPtr = offsetListener;
        if (section == null || offsetListenerPtr == null) {
            return;
        }
        SheetStateListener stateListener = offsetListenerPtr.get();
        if (stateListener == null)
        {
            return;
        }
        if (section.currentSection == section.collapsedSection)
        {
            stateListener.onCollapsed(section);
        }
        else if(section.currentSection == section.sectionCount) {
            stateListener.onExpanded(section);
        }
        stateListener.onStateChanged(section.currentSection, section, i, flag);
    }

    /**
     * Searches only the direct children and returns the first one flagged expandable, or null for
     * a non-ViewGroup. Each child's params are cast to SectionLayoutParams, so every child of a
     * sheet must carry that type.
     */
    public View findScrollingChild(View parent)
    {
        if (parent instanceof ViewGroup)
        {
            ViewGroup parentGroup = (ViewGroup) parent;
            int childCount = parentGroup.getChildCount();
            for (int i = 0; i < childCount; i++)
            {
                View child = parentGroup.getChildAt(i);

                BottomSectionLayout.SectionLayoutParams layoutParams = (BottomSectionLayout.SectionLayoutParams) child.getLayoutParams();
                if (layoutParams.expandable)
                {
                    return child;
                }
            }
        }
        return null;
    }

    @Override
    public boolean checkLayoutParams(LayoutParams layoutParams)
    {
        // Rejecting other params makes addView convert them through
        // generateLayoutParams(LayoutParams).
        return layoutParams instanceof DualSectionLayoutParams && super.checkLayoutParams(layoutParams);
    }

    @Override
    public void computeScroll()
    {
        ViewDragHelper helper = dragHelper;
        // continueSettling(true) advances the slide one frame and returns true while it is still
        // moving; the redraw this requests calls back here for the next frame.
        if (helper.continueSettling(true)) {
            postInvalidateOnAnimation();
        }
        else {
            final SettleState settleState = this.settleState;
            if (settleState.settlingView != null)
            {
                settleState.settlingView = null;
            }
        }
    }

    /**
     * consumed is left untouched, so the child scrolls first; this only records dy for
     * onNestedScroll.
     */
    @Override
    public void onNestedPreScroll(View target, int dx, int dy, int[] consumed, int type)
    {
        SectionTouchState state = activeTouchState;
        if (!(state.nestedScrolled)) {
            return;
        }

        state.lastNestedScrollDy = dy;
    }

    /**
     * No-op: with NestedScrollingParent3, ViewCompat dispatches to the overload that takes a
     * consumed array.
     */
    @Override
    public void onNestedScroll(View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int type)
    {

    }

    /**
     * dyUnconsumed decides the clamp, and lastNestedScrollDy sets the direction and the step size.
     * Upward (lastDy above 0): minTop is the top at which the whole sheet is visible. Example:
     * containerHeight 2000 and height 1500 give minTop 500, so top 520 with dyUnconsumed 30
     * projects to 490 and the sheet snaps 20 up to 500. Downward moves happen only when the child
     * can no longer scroll up, and they clamp at containerHeight, which hides the sheet.
     */
    @Override
    public void onNestedScroll(final View target, final int dxConsumed, final int dyConsumed, final int dxUnconsumed, final int dyUnconsumed, final int type, final int[] consumed)
    {
        SectionTouchState s = activeTouchState;
        if (!(s.nestedScrolled)) {
            return;
        }
        // Once the child absorbs the whole scroll, the flag drops so later events of this scroll
        // leave the sheet alone; this event is still applied.
        if (dyUnconsumed == 0) {
            s.nestedScrolled = false;
        }
        final int sectionTop = activeTouchState.section.getTop();
        final int top = sectionTop - dyUnconsumed;
        SectionTouchState touchState = activeTouchState;
        int lastDy = touchState.lastNestedScrollDy;
        if (lastDy > 0) {
            final int minTop = containerHeight - touchState.section.getHeight();
            if (top <= minTop) {
                activeTouchState.section.offsetTopAndBottom(minTop - sectionTop);
                scrollState = 2;
                return;
            }
            touchState = activeTouchState;
            touchState.section.offsetTopAndBottom(-touchState.lastNestedScrollDy);
        }
        else {
            if (lastDy >= 0 || target.canScrollVertically(-1)) {
                return;
            }
            if (top >= containerHeight) {
                activeTouchState.section.offsetTopAndBottom(containerHeight - sectionTop);
                scrollState = 2;
                return;
            }
            touchState = activeTouchState;
            touchState.section.offsetTopAndBottom(-touchState.lastNestedScrollDy);
        }
        scrollState = 1;
    }

    /**
     * Older NestedScrollingParent entry point; it applies the same movement rules as the overload
     * above.
     */
    @Override
    public void onNestedScroll(final View target, final int dxConsumed, final int dyConsumed, final int dxUnconsumed, final int dyUnconsumed)
    {
        SectionTouchState s = activeTouchState;
        if (!(s.nestedScrolled)) {
            return;
        }
        if (dyUnconsumed == 0) {
            s.nestedScrolled = false;
        }
        final int sectionTop = activeTouchState.section.getTop();
        final int top = sectionTop - dyUnconsumed;
        SectionTouchState touchState = activeTouchState;
        int lastDy = touchState.lastNestedScrollDy;
        if (lastDy > 0) {
            final int minTop = containerHeight - touchState.section.getHeight();
            if (top <= minTop) {
                activeTouchState.section.offsetTopAndBottom(minTop - sectionTop);
                scrollState = 2;
                return;
            }
            touchState = activeTouchState;
            touchState.section.offsetTopAndBottom(-touchState.lastNestedScrollDy);
        }
        else {
            if (lastDy >= 0 || target.canScrollVertically(-1)) {
                return;
            }
            if (top >= containerHeight) {
                activeTouchState.section.offsetTopAndBottom(containerHeight - sectionTop);
                scrollState = 2;
                return;
            }
            touchState = activeTouchState;
            touchState.section.offsetTopAndBottom(-touchState.lastNestedScrollDy);
        }
        scrollState = 1;
    }

    /**
     * scrollState becomes 2 for every stop, but only a stop from the active sheet's own scrolling
     * child triggers a settle. Visible height is containerHeight minus top, and findNearestSection
     * maps it to an offset. Example: containerHeight 2000 and top 1300 show 700; if 400 is the
     * nearest offset, the sheet slides to top 1600.
     */
    @Override
    public void onStopNestedScroll(View target, int type) {
        scrollState = 2;
        SectionTouchState state = activeTouchState;
        WeakReference<View> nestedScrollingChild = state.nestedScrollingChild;
        if (nestedScrollingChild != null && target == nestedScrollingChild.get() && activeTouchState.nestedScrolled) {
            activeTouchState.nestedScrolled = false;
            settleSectionAt(activeTouchState.section, (int) (containerHeight - activeTouchState.section.findNearestSection(containerHeight - activeTouchState.section.getTop())));
        }
    }

    @Override
    public void onNestedScrollAccepted(View child, View target, int axes, int type)
    {
        
    }

    /**
     * Accepts only a scroll started by the active sheet's own scrolling child, with nestedScrolled
     * already set. Bit 2 of axes is the vertical axis, so a horizontal-only scroll is refused and
     * also clears nestedScrolled.
     */
    @Override
    public boolean onStartNestedScroll(View child, View target, int axes, int type)
    {
        SectionTouchState state = activeTouchState;
        if (state == null) {
            return false;
        }
        WeakReference<View> scrollingChildPtr = state.nestedScrollingChild;
        if (scrollingChildPtr != null && target == scrollingChildPtr.get() && activeTouchState.nestedScrolled)  {
            activeTouchState.lastNestedScrollDy = 0;

            int flag = 0;

            if ((2 & axes) != 0)
            {
                flag = 1;
            }
            activeTouchState.nestedScrolled = flag != 0;
            return flag != 0;
        }
        return false;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Re-attaching lays sheets out again at their initial sections.
        this.initialLayoutPending = true;
    }

    @Override
    public void onDetachedFromWindow() {
        if (!this.layoutDisabled) {
            super.onDetachedFromWindow();
        }
        this.initialLayoutPending = true;
    }

    public void onStateChanged(int state) {

    }

    /**
     * The content view goes at its top-left margins at its measured size. Slots are visited 1 then
     * 0, so if both sheets are flagged primary, slot 0 ends up as primaryIndex. The first pass
     * after a reset puts each sheet at initialSection (0 if -1). Later passes keep the sheet's
     * current top and section so layout does not undo a drag. offsetToSection then moves the sheet
     * against containerHeight.
     */
    @Override
    @SuppressLint("DrawAllocation")
    public void onLayout(boolean changed, int l, int t, int r, int b)
    {
        inLayout = true;
        containerHeight = b - t;
        containerWidth = r - l;
        // contentView is set only by onMeasure, and its params must be DualSectionLayoutParams.
        ViewGroup.LayoutParams lp = this.contentView.getLayoutParams();

        // layout content view
        DualSectionLayoutParams layoutParams = (DualSectionLayoutParams) lp;
        ViewGroup contentView = this.contentView;
        contentView.layout(layoutParams.leftMargin, layoutParams.topMargin, layoutParams.leftMargin + contentView.getMeasuredWidth(), layoutParams.topMargin + contentView.getMeasuredHeight());
        for (int j = 1; j >= 0; j--) {
            SectionTouchState section = sections[j];
            ViewGroup bottomSheetLayout = section.section;
            if (bottomSheetLayout != null) {
                ViewGroup.LayoutParams bottomSheetLayoutParams2 = bottomSheetLayout.getLayoutParams();

                // layout bottom sheets
                DualSectionLayoutParams params = (DualSectionLayoutParams) bottomSheetLayoutParams2;
                if (params.primary) {
                    primaryIndex = j;
                }
                int width = section.section.getMeasuredWidth();
                int height = section.section.getMeasuredHeight();
                // Refreshed on every pass because the sheet's children can change between layouts.
                section.nestedScrollingChild = new WeakReference<View>(findScrollingChild(section.section));
                int targetSection;
                if (initialLayoutPending) {
                    BottomSectionLayout sectionLayout3 = section.section;
                    targetSection = sectionLayout3.initialSection;
                    if (targetSection == -1) {
                        targetSection = 0;
                    }

                    int leftMargin = params.leftMargin;
                    int topMargin = params.topMargin;
                    sectionLayout3.layout(leftMargin, topMargin, leftMargin + width, topMargin + height);
                }
                else {
                    BottomSectionLayout sectionLayout2 = section.section;
                    int i3 = sectionLayout2.currentSection;
                    if (i3 == -1) {
                        i3 = sectionLayout2.initialSection;
                    }
                    targetSection = i3;
                    sectionLayout2.layout(params.leftMargin, sectionLayout2.getTop(), params.leftMargin + width, section.section.getTop() + height);
                }

                section.section.offsetToSection(targetSection, containerHeight);
                BottomSectionLayout bottomSheet = section.section;

                // Reports the offset stored for currentSection as it stands after offsetToSection.
                notifySectionState(bottomSheet, bottomSheet.sectionOffsets.data[bottomSheet.currentSection], false);
            }
        }
        inLayout = false;
        initialLayoutPending = false;
    }

    @Override
    @SuppressLint("WrongConstant")
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // Example: containerHeight 2000 and a top at 1850 leave 150 pixels visible, more than the
        // 120 snap threshold used elsewhere.
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // Both dimensions must be EXACTLY at runtime. In the layout editor, an UNSPECIFIED
        // dimension falls back to 300 pixels and AT_MOST keeps its size (Integer.MIN_VALUE is
        // AT_MOST's value and 0 is UNSPECIFIED's).
        if (widthMode != MeasureSpec.EXACTLY || heightMode != MeasureSpec.EXACTLY) {
            if (!isInEditMode()) {
                throw new IllegalArgumentException("DualSectionLayoutContainer must be measured with MeasureSpec.EXACTLY.");
            }
            if (widthMode != MeasureSpec.AT_MOST && widthMode == MeasureSpec.UNSPECIFIED) {
                widthSize = 300;
            }
            if (heightMode != Integer.MIN_VALUE && heightMode == 0) {
                heightSize = 300;
            }
        }
        setMeasuredDimension(widthSize, heightSize);

        boolean applyWindowInsets = false;
        WindowInsets windowInsets2 = this.windowInsets;
        if (windowInsets2 != null) {
            if (ViewCompat.getFitsSystemWindows(this)) {
                applyWindowInsets = true;
            }
        }
        int childCount = getChildCount();
        // More than three children throws; fewer are accepted, but a content view must still be
        // among them for onLayout.
        if (childCount > 3)
        {
            throw new IllegalArgumentException("DualSectionLayoutContainer is allowed to have only 3 children; A content view and two BottomSectionLayout");
        }

        for(int i=0;i<childCount;i++)
        {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE)
            {
                continue;
            }

            LayoutParams layoutParams = child.getLayoutParams();

            // apply window insets to the child
            final DualSectionLayoutParams lp = (DualSectionLayoutParams) layoutParams;
            // A child that fits system windows receives the insets itself. Any other child has its
            // margins overwritten with the system bar insets on every measure, replacing its
            // margins from XML; for example a 63-pixel status bar becomes a topMargin of 63.
            if (applyWindowInsets) {
                if (ViewCompat.getFitsSystemWindows(child)) {
                    child.dispatchApplyWindowInsets(this.windowInsets);
                } else {
                    if (Build.VERSION.SDK_INT >= 30) {
                        Insets insets = this.windowInsets.getInsets(WindowInsets.Type.systemBars());
                        lp.leftMargin = insets.left;
                        lp.topMargin = insets.top;
                        lp.rightMargin = insets.right;
                        lp.bottomMargin = insets.bottom;
                    }
                    else {
                        lp.leftMargin = this.windowInsets.getSystemWindowInsetLeft();
                        lp.topMargin = this.windowInsets.getSystemWindowInsetTop();
                        lp.rightMargin = this.windowInsets.getSystemWindowInsetRight();
                        lp.bottomMargin = this.windowInsets.getSystemWindowInsetBottom();
                    }
                }
            }

            if (lp.sectionIndex == -1)
            {
                ViewGroup contentView = (ViewGroup) child;
                int horizontalMargins = lp.leftMargin + lp.rightMargin;
                int verticalMargins = lp.topMargin + lp.bottomMargin;
                // 1073741824 is MeasureSpec.EXACTLY, so the content view fills the container less
                // its margins; 1080 wide with 20-pixel side margins gives 1040.
                int widthSpec = View.MeasureSpec.makeMeasureSpec(widthSize - horizontalMargins, 1073741824);
                int heightSpec = View.MeasureSpec.makeMeasureSpec(heightSize - verticalMargins, 1073741824);

                child.measure(widthSpec,heightSpec);
                this.contentView = contentView;
            }
            else
            {
                // Sheets are measured with the standard child specs so their own width and height
                // apply. sectionIndex must be 0 or 1, and the child must be a BottomSectionLayout.
                child.measure(getChildMeasureSpec(widthMeasureSpec, lp.leftMargin + lp.rightMargin, lp.width), getChildMeasureSpec(heightMeasureSpec, lp.topMargin + lp.bottomMargin, lp.height));
                sections[lp.sectionIndex].section = (BottomSectionLayout)child;
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event)
    {
        // Masked actions used here: 0 down, 1 up, 2 move, 3 cancel.
        int action = event.getActionMasked();
        if (action == 0)
        {
            activeTouchState = null;
            draggingPrimary = false;
            touchHitSection = false;
            disallowInterceptRequested = false;
            lastTouchX = (int) event.getX();
            lastTouchY = (int) event.getY();
            for (int i = 1; i >= 0; i--) {
                SectionTouchState sectionState = sections[i];
                // The first hit wins, so where both sheets cover the point, slot 1 gets the touch.
                if (sectionState.section != null && isPointInView(sectionState.section, lastTouchX, lastTouchY)) {
                    touchHitSection = true;
                    activeTouchState = sectionState;
                    View nestedScrollingChild = null;
                    WeakReference<View> weakReference = sectionState.nestedScrollingChild;
                    if (weakReference != null) {
                        nestedScrollingChild = weakReference.get();
                    }
                    if (nestedScrollingChild != null && isPointInView(nestedScrollingChild, lastTouchX, lastTouchY)) {
                        sectionState.touchingScrollingChild = true;
                    }
                    break;
                }
            }
            // With no sheet hit, a down inside the bottom peek strip grabs a primary sheet that
            // sits at section 0. Example: containerHeight 2000 and peekHeight 120 accept y of 1880
            // or more.
            if (!touchHitSection && bottomTapEnabled && sections[primaryIndex].section != null
                    && sections[primaryIndex].section.currentSection == 0) {
                if (lastTouchY >= containerHeight - peekHeight) {
                    activeTouchState = sections[primaryIndex];
                    draggingPrimary = true;
                }
            }
        }
        else if (action == 1 || action == 3)
        {
            BottomSectionLayout bs = sections[primaryIndex].section;
            // On release, a primary sheet showing peekHeight or less slides fully below the bottom
            // edge, and its pending snap is dropped.
            if (bs != null && containerHeight - bs.getTop() <= peekHeight) {
                settleSectionAt(bs, containerHeight);
                draggable = false;
                bs.removeCallbacks(snapRunnable);
            }
        }
        // ViewDragHelper sees the stream only once something was grabbed on the down event.
        if ((touchHitSection || draggingPrimary) && dragHelper.shouldInterceptTouchEvent(event)) {
            return true;
        }

        if (action == 2)
        {
            int i = (int) event.getX();
            int j = (int) event.getY();

            int k = lastTouchY - j;
            if (k < 0) {
                k *= -1;
            }
            int l = lastTouchX - i;
            if (l < 0) {
                l *= -1;
            }

            SectionTouchState currentTouchState = activeTouchState;
            if (currentTouchState != null)
            {
                WeakReference<View> weakReference = currentTouchState.nestedScrollingChild;
                final View scrollingChild = weakReference.get();
                // A move over the active sheet's scrolling child is left to that child.
                if (scrollingChild != null && isPointInView(scrollingChild, i, j)) {
                    return false;
                }
            }
            // Mostly horizontal motion gives up the drag and forwards a child's earlier disallow
            // request to the parent.
            if (k < l)
            {
                draggingPrimary = false;
                draggable = false;
                if (disallowInterceptRequested)
                {
                    disallowInterceptRequested = false;
                    super.requestDisallowInterceptTouchEvent(true);
                }
                return false;
            }

            boolean state = k > l;

            if (draggable)
            {
                ViewDragHelper dragHelperPtr = dragHelper;
                if (dragHelperPtr.checkTouchSlop(ViewDragHelper.DIRECTION_ALL)) {
                    cancelSnap(sections[primaryIndex].section);
                }
            }

            // Intercepts only vertical-dominant motion past the touch slop while the primary sheet
            // is grabbed from the peek strip; sheet hits were already handled by ViewDragHelper
            // above.
            if (!state || k <= dragHelper.getTouchSlop() || !draggingPrimary) {
                return false;
            }
            else {
                return true;
            }
        }
        return false;
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent event)
    {
        // Every event goes to ViewDragHelper before the checks below, so its tracking stays
        // complete.
        dragHelper.processTouchEvent(event);
        int action = event.getActionMasked();
        if (action == 2)
        {
            int i = (int) event.getX();
            int j = (int) event.getY();

            int k = lastTouchY - j;
            if (k < 0) {
                k *= -1;
            }
            int l = lastTouchX - i;
            if (l < 0) {
                l *= -1;
            }
            if (k < l)
            {
                draggingPrimary = false;
                if (disallowInterceptRequested)
                {
                    disallowInterceptRequested = false;
                    super.requestDisallowInterceptTouchEvent(true);
                }
                return false;
            }

            SectionTouchState state =  activeTouchState;
            if (state != null)
            {
                // Capturing on each vertical move hands the active sheet to ViewDragHelper under
                // the event's pointer.
                dragHelper.captureChildView(state.section, event.getPointerId(event.getActionIndex()));
            }
            if (this.draggable) {
                ViewDragHelper dragHelperPtr = this.dragHelper;
                if (dragHelperPtr.checkTouchSlop(ViewDragHelper.DIRECTION_ALL)) {
                    cancelSnap(sections[primaryIndex].section);
                }
            }
        }
        if (action == 1 || action == 3)
        {
            BottomSectionLayout bs = sections[primaryIndex].section;
            if (bs != null)
            {
                SectionTouchState state =  activeTouchState;
                // Unlike the intercept path, this release rule applies only when the active sheet
                // is the primary one.
                if (state != null && bs == state.section && containerHeight - bs.getTop() <= peekHeight) {
                    settleSectionAt(bs, containerHeight);
                    draggable = false;
                    bs.removeCallbacks(snapRunnable);
                }
            }
        }
        // Returning true keeps the rest of the gesture coming here while a sheet is grabbed.
        if (!touchHitSection && !draggingPrimary)
        {
            return false;
        }else{
            return true;
        }
    }

    @Override
    public void requestDisallowInterceptTouchEvent(boolean disallowIntercept)
    {
        // The request is always recorded, but it reaches the parent only when the primary sheet
        // was not grabbed from the peek strip, so a child cannot take that drag away.
        disallowInterceptRequested = disallowIntercept;
        if (!draggingPrimary)
        {
            super.requestDisallowInterceptTouchEvent(disallowIntercept);
            if (draggable)
            {
                cancelSnap(sections[primaryIndex].section);
            }
        }
    }

    @Override
    public void requestLayout()
    {
        // Requests are dropped while layout is disabled and during onLayout itself.
        if (!layoutDisabled)
        {
            if (!inLayout)
            {
                super.requestLayout();

            }
        }
    }

    @Override
    public LayoutParams generateDefaultLayoutParams() {
        // Both sizes MATCH_PARENT; sectionIndex defaults to 0, so such a child is treated as slot
        // 0's sheet.
        return new DualSectionLayoutParams(-1, -1);
    }

    /**
     * snapRunnable is removed from the given view's queue, so this must be the view the runnable
     * was posted on.
     */
    public void cancelSnap(View view) {
        draggable = false;
        view.removeCallbacks(snapRunnable);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attributeSet) {
        return new DualSectionLayoutParams(getContext(), attributeSet);
    }

    @Override
    public LayoutParams generateLayoutParams(LayoutParams layoutParams) {
        // The most specific copy constructor is chosen so margins and the custom fields survive
        // the conversion.
        LayoutParams generated;
        if(layoutParams instanceof DualSectionLayoutParams)
        {
            generated = new DualSectionLayoutParams((DualSectionLayoutParams) layoutParams);
        }
        else {
            if (layoutParams instanceof ViewGroup.MarginLayoutParams)
            {
                generated = new DualSectionLayoutParams((ViewGroup.MarginLayoutParams) layoutParams);
            }
            else {
                generated = new DualSectionLayoutParams(layoutParams);
            }
        }
        return generated;
    }

    public void setOnOffsetListener(SheetStateListener sheetStateListener) {
        // Held weakly, so the caller must keep its own reference; a new call replaces the previous
        // listener.
        this.offsetListener = new WeakReference<>(sheetStateListener);
    }

    public void onSectionsReset() {

    }

    /**
     * A removed sheet leaves its slot (onMeasure fills slots only from the sheets present), so
     * touches and layouts no longer reach the sheet of a screen that was left.
     */
    @Override
    public void onViewRemoved(View child) {
        super.onViewRemoved(child);
        // Compared by identity; both slots are checked.
        for (SectionTouchState state : sections) {
            if (state.section == child) state.section = null;
        }
    }

    /**
     * Clears layoutDisabled for good and calls super directly, so this request also skips the
     * inLayout check.
     */
    public void requestLayoutUnlocked() {
        this.layoutDisabled = false;
        super.requestLayout();
    }
}
