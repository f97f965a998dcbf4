/*
 * Measures and lays out a bottom-sheet style container whose children fall into two groups.
 * Children whose layout params carry a section index are measured and stored as the
 * BottomSectionLayouts in the inherited sections array. All other children are sorted by type into
 * the navigator, panel coordinator, toolbar and content fields. onMeasure must run before
 * onLayout, because it fills those fields and writes window-inset margins into child params that
 * both passes read. onLayout places content, toolbar and navigator by orientation, returns each
 * section to its current or initial stop, then sets the panel coordinator's vertical translation
 * from the top of sections[0], which onStateChanged repeats later.
 */
package com.mivatia.pocketcomposer.widget.layout;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Insets;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.LinearLayout;

import app.attrs.AttrIds;

import androidx.core.view.ViewCompat;

import java.lang.ref.WeakReference;

/**
 * DualSectionLayoutContainerWithPanels hosts a NavigatorLayout, primary and secondary BottomSectionLayouts, a
 * PanelCoordinatorLayout that follows the primary section, an optional ToolbarLayout and a content view.
 **/

public class DualSectionLayoutContainerWithPanels extends DualSectionLayoutContainer {

    /**
     * Called at the very end of onLayout, after every child including the navigator has been
     * placed and initialLayoutPending has been cleared.
     */
    public static interface LayoutListener {
        void onLayoutFinished();
    }

    /**
     * Set through setLayoutListener; when null, onLayout simply skips the callback.
     */
    public LayoutListener   layoutListener;
    /**
     * These four fields are filled during onMeasure from visible children whose sectionIndex is
     * -1, and the last matching child of each type wins. navigator and content are dereferenced
     * without checks in both passes, while panelCoordinator and toolbar are optional.
     */
    public NavigatorLayout  navigator;
    public PanelCoordinatorLayout panelCoordinator;
    public ToolbarLayout    toolbar;
    public View             content;
    /**
     * Any value other than LinearLayout.HORIZONTAL takes the else branches of onMeasure and
     * onLayout.
     */
    public int              orientation;
    /**
     * Cached in onLayout so onStateChanged can recompute the panel translation without reading the
     * measurement again.
     */
    public int              panelHeight;

    // Child positions at which section views are added.
    public final int[]      sectionIds = { 4, 5 };

    public DualSectionLayoutContainerWithPanels(Context context, AttributeSet attrs) {
        super(context, attrs);

        final TypedArray a = context.obtainStyledAttributes(attrs, AttrIds.dualSectionLayoutContainerWithPanels);

        // Attribute 0 of the styleable selects the orientation; when it is unset the layout is
        // horizontal.
        orientation = a.getInt(0, LinearLayout.HORIZONTAL);
        context.getResources();
        a.recycle();
    }

    /**
     * Outside edit mode both specs must be EXACTLY. The container always takes the full given
     * size, measures section children itself, captures the other children into their typed fields,
     * and then measures navigator, panel coordinator, content and toolbar in that order.
     */
    @SuppressLint("WrongConstant")
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // In the editor preview the check is relaxed: AT_MOST keeps the given size and only
        // UNSPECIFIED falls back to 300 pixels on that axis.
        if (widthMode != MeasureSpec.EXACTLY || heightMode != MeasureSpec.EXACTLY) {
            if (!isInEditMode()) {
                throw new IllegalArgumentException("SectionLayout must be measured with MeasureSpec.EXACTLY.");
            }

            switch (widthMode) {
                case MeasureSpec.AT_MOST:
                case MeasureSpec.EXACTLY:
                    break;
                case MeasureSpec.UNSPECIFIED:
                    // Set your own default width here. This is for the benefit of the
                    // IDE preview to give some sort of preview if you were to set
                    // unspecified.
                    widthSize = 300;
                    break;
            }
            switch (heightMode) {
                case MeasureSpec.AT_MOST:
                case MeasureSpec.EXACTLY:
                    break;
                case MeasureSpec.UNSPECIFIED:
                    // Set your own default height here. This is for the benefit of the
                    // IDE preview to give some sort of preview if you were to set
                    // unspecified.
                    heightSize = 300;
                    break;
            }
        }

        // The measured size is the spec size itself, so nothing measured below can change this
        // container's own size.
        setMeasuredDimension(widthSize, heightSize);

        // Insets are applied to the children only when this layout fits system windows.
        final boolean applyInsets = windowInsets != null && ViewCompat.getFitsSystemWindows(this);

        final int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = getChildAt(i);

            // GONE children are skipped entirely: they get no insets, are not captured into a
            // field and are not measured.
            if (child.getVisibility() == GONE) {
                continue;
            }

            // Every visible child must carry DualSectionLayoutParams; any other params type fails
            // this cast with a ClassCastException.
            final DualSectionLayoutParams lp = (DualSectionLayoutParams) child.getLayoutParams();

            if (applyInsets && ViewCompat.getFitsSystemWindows(child)) {
                // The child fits system windows, so it handles the insets itself.
                child.dispatchApplyWindowInsets(windowInsets);
            } else if (applyInsets) {
                // The child does not fit system windows: keep it out of the system bars by its margins.
                if (Build.VERSION.SDK_INT >= 30) {
                    // On API 30 and later the system bar sizes come from the typed Insets API;
                    // older releases read the per-edge system window insets instead.
                    Insets mainBars = windowInsets.getInsets(WindowInsets.Type.systemBars());
                    // The margins are overwritten, not added to, so any XML margins on such a
                    // child are replaced by the bar sizes every time measure runs with insets.
                    lp.leftMargin = mainBars.left;
                    lp.topMargin = mainBars.top;
                    lp.rightMargin = mainBars.right;
                    lp.bottomMargin = mainBars.bottom;
                } else {
                    lp.leftMargin = windowInsets.getSystemWindowInsetLeft();
                    lp.topMargin = windowInsets.getSystemWindowInsetTop();
                    lp.rightMargin = windowInsets.getSystemWindowInsetRight();
                    lp.bottomMargin = windowInsets.getSystemWindowInsetBottom();
                }
            }

            // A sectionIndex of -1 marks a non-section child; it is only captured here and is
            // measured afterwards by its type.
            if (lp.sectionIndex == -1) {
                if (child instanceof PanelCoordinatorLayout) panelCoordinator = (PanelCoordinatorLayout) child;
                else if (child instanceof NavigatorLayout)    navigator = (NavigatorLayout) child;
                else if (child instanceof ToolbarLayout)      toolbar = (ToolbarLayout) child;
                else                                          content = child;
            } else {
                // Section children get the usual child spec of parent spec minus margins,
                // honouring lp.width and lp.height. For example, an EXACTLY 1080 width with 16 and
                // 16 margins and MATCH_PARENT gives EXACTLY 1048.
                final int widthSpec = ViewGroup.getChildMeasureSpec(
                        widthMeasureSpec, lp.leftMargin + lp.rightMargin, lp.width);
                final int heightSpec = ViewGroup.getChildMeasureSpec(
                        heightMeasureSpec, lp.topMargin + lp.bottomMargin, lp.height);

                // The measured child is then stored at sections[lp.sectionIndex], so sectionIndex
                // must be a valid index there (layout reads 0 and 1) and the child must be a
                // BottomSectionLayout.
                child.measure(widthSpec, heightSpec);

                // Add this child view into the section bound to its container's index
                sections[lp.sectionIndex].section = (BottomSectionLayout) child;
            }
        }

        // Both branches measure the same way. Navigator and panel coordinator get the full specs,
        // content gets exactly the container size minus its own margins, and the toolbar is
        // limited to the content width. For example, 1080 by 1920 with a content top margin of 24
        // and no other margins gives content EXACTLY 1080 by 1896.
        if (orientation == LinearLayout.HORIZONTAL) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = MeasureSpec.getSize(heightMeasureSpec);

            measureChildWithMargins(navigator, widthMeasureSpec, 0, heightMeasureSpec, 0);
            if (panelCoordinator != null)
                measureChildWithMargins(panelCoordinator, widthMeasureSpec, 0, heightMeasureSpec, 0);

            final DualSectionLayoutParams contentParams = (DualSectionLayoutParams) content.getLayoutParams();
            int contentWidthMeasureSpec = MeasureSpec.makeMeasureSpec(
                    width - contentParams.leftMargin - contentParams.rightMargin, MeasureSpec.EXACTLY);
            int contentHeightMeasureSpec = MeasureSpec.makeMeasureSpec(
                    height - contentParams.topMargin - contentParams.bottomMargin, MeasureSpec.EXACTLY);
            content.measure(contentWidthMeasureSpec, contentHeightMeasureSpec);

            // measureChildWithMargins also takes off the toolbar's own margins, so its available
            // width is the content width minus those margins.
            if (toolbar != null)
                measureChildWithMargins(toolbar, contentWidthMeasureSpec, 0, heightMeasureSpec, 0);
        } else {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = MeasureSpec.getSize(heightMeasureSpec);

            measureChildWithMargins(navigator, widthMeasureSpec, 0, heightMeasureSpec, 0);
            if (panelCoordinator != null)
                measureChildWithMargins(panelCoordinator, widthMeasureSpec, 0, heightMeasureSpec, 0);

            final DualSectionLayoutParams contentParams = (DualSectionLayoutParams) content.getLayoutParams();
            int contentWidthMeasureSpec = MeasureSpec.makeMeasureSpec(
                    width - contentParams.leftMargin - contentParams.rightMargin, MeasureSpec.EXACTLY);
            int contentHeightMeasureSpec = MeasureSpec.makeMeasureSpec(
                    height - contentParams.topMargin - contentParams.bottomMargin, MeasureSpec.EXACTLY);
            content.measure(contentWidthMeasureSpec, contentHeightMeasureSpec);

            if (toolbar != null)
                measureChildWithMargins(toolbar, contentWidthMeasureSpec, 0, heightMeasureSpec, 0);
        }
    }

    @Override
    @SuppressLint("DrawAllocation")
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        // inLayout stays true through the section placement and notifications below and is cleared
        // only after the navigator is placed.
        inLayout = true;

        if (orientation == LinearLayout.HORIZONTAL) {
            // containerWidth and containerHeight are cached here; offsetToSection and the panel
            // coordinator's right-edge clamp read them.
            containerHeight = b - t;
            containerWidth  = r - l;

            final DualSectionLayoutParams navigatorParams = (DualSectionLayoutParams) navigator.getLayoutParams();
            // navigatorWidth is the sum of the navigator's horizontal margins, not its measured
            // width. Content and toolbar are shifted right by that amount, so margins of 72 and 0
            // put content's left edge at 72 plus its own left margin.
            int navigatorWidth = navigatorParams.leftMargin + navigatorParams.rightMargin;

            final DualSectionLayoutParams contentParams = (DualSectionLayoutParams) content.getLayoutParams();
            content.layout(contentParams.leftMargin + navigatorWidth, contentParams.topMargin,
                           containerWidth - contentParams.rightMargin, containerHeight - contentParams.bottomMargin);

            if (toolbar != null) {
                final DualSectionLayoutParams toolbarParams = (DualSectionLayoutParams) toolbar.getLayoutParams();
                // The toolbar's right edge is its measured width past clampLeft, capped at the
                // container width minus its right margin. With clampLeft 72, measured width 1200,
                // container 1080 and right margin 0, the right edge is 1080.
                final int clampRight = containerWidth - toolbarParams.rightMargin;
                final int clampLeft  = toolbarParams.leftMargin + navigatorWidth;
                final int right      = toolbar.getMeasuredWidth() + clampLeft;

                toolbar.layout(navigatorWidth + toolbarParams.leftMargin, toolbarParams.topMargin,
                        right <= clampRight ? right : clampRight, toolbarParams.topMargin + toolbar.getMeasuredHeight());
            }

            // Layout each contained section.
            for (int i = 1; i >= 0; i--) {
                // Sections are visited from index 1 down to 0, so if both are marked primary,
                // index 0 sets primaryIndex last. A slot that has no section is skipped.
                SectionTouchState sectionState = sections[i];
                ViewGroup section = sectionState.section;
                if (section == null) continue;

                final DualSectionLayoutParams lp = (DualSectionLayoutParams) section.getLayoutParams();
                if (lp.primary) primaryIndex = i;

                final int width = sectionState.section.getMeasuredWidth();
                final int height = sectionState.section.getMeasuredHeight();

                int offsetTarget;     // section to offset the sheet to
                // The scrolling child is looked up again on every layout and held only weakly, so
                // the touch state does not keep that view alive.
                sectionState.nestedScrollingChild = new WeakReference<View>(findScrollingChild(sectionState.section));

                // On the first layout a section starts at initialSection, or at stop 0 when that
                // is -1, with its top at its top margin. Later layouts use currentSection, falling
                // back to initialSection when it is -1, and keep the section's existing top until
                // offsetToSection moves it.
                if (initialLayoutPending) {
                    offsetTarget = (offsetTarget = sectionState.section.initialSection) == -1 ? 0 : offsetTarget;

                    // On the first layout, place the sheet at its margins
                    sectionState.section.layout(lp.leftMargin, lp.topMargin, width + lp.leftMargin, height + lp.topMargin);
                } else {
                    offsetTarget = (offsetTarget = sectionState.section.currentSection) == -1 ? sectionState.section.initialSection : offsetTarget;
                    sectionState.section.layout(lp.leftMargin, sectionState.section.getTop(), lp.leftMargin + width, sectionState.section.getTop() + height);
                }

                // After the move, currentSection is used as an index into sectionOffsets.data, so
                // it must not be -1 by the time notifySectionState is called.
                sectionState.section.offsetToSection(offsetTarget, containerHeight);
                notifySectionState(sectionState.section, sectionState.section.sectionOffsets.data[sectionState.section.currentSection], false);
            }

            // PanelCoordinator always sits next to the primary section.
            if (panelCoordinator != null) {
                // Cached here so onStateChanged can reuse it.
                panelHeight = panelCoordinator.getMeasuredHeight();

                final DualSectionLayoutParams pcLayoutParams = (DualSectionLayoutParams) panelCoordinator.getLayoutParams();
                // The right edge is capped at the container width minus the right margin. With
                // left margin 0, measured width 1200 and container 1080, the right edge is 1080.
                int pcRight = pcLayoutParams.leftMargin + panelCoordinator.getMeasuredWidth();

                panelCoordinator.layout(pcLayoutParams.leftMargin, pcLayoutParams.topMargin,
                                        pcRight <= containerWidth - pcLayoutParams.rightMargin ? pcRight : containerWidth - pcLayoutParams.rightMargin,
                                        pcLayoutParams.topMargin + panelHeight);
                // The translation makes the panel's bottom overlap section 0 by collapsedHeight.
                // With section top 1500, panel height 400 and collapsedHeight 100, translationY is
                // 1200, so the panel spans 1200 to 1600 plus its top margin.
                panelCoordinator.setTranslationY(sections[0].section.getTop() - panelHeight +
                                                 panelCoordinator.collapsedHeight);
            }

            // Layout the navigator.
            navigator.layout(navigatorParams.leftMargin, navigatorParams.topMargin,
                             navigator.getMeasuredWidth() + navigatorParams.leftMargin, containerHeight - navigatorParams.bottomMargin);
        } else {
            // In vertical mode only containerHeight is updated; the width is kept locally as
            // layoutWidth.
            containerHeight = b - t;
            final int layoutWidth = r - l;

            final DualSectionLayoutParams navigatorParams = (DualSectionLayoutParams) navigator.getLayoutParams();
            // clampTop subtracts only the navigator's two vertical margins, not its height. With
            // height 1920 and navigator margins 0 and 56, clampTop is 1864, and content ends there
            // minus its own bottom margin.
            final int clampTop = containerHeight - navigatorParams.bottomMargin - navigatorParams.topMargin;

            final DualSectionLayoutParams contentParams = (DualSectionLayoutParams) content.getLayoutParams();
            content.layout(contentParams.leftMargin, contentParams.topMargin,
                    contentParams.leftMargin + content.getMeasuredWidth(), clampTop - contentParams.bottomMargin);

            if (toolbar != null) {
                final DualSectionLayoutParams toolbarParams = (DualSectionLayoutParams) toolbar.getLayoutParams();
                // Unlike the horizontal branch, the toolbar is not shifted by any navigator
                // margins here.
                final int clampRight = layoutWidth - toolbarParams.rightMargin;
                final int clampLeft  = toolbarParams.leftMargin;
                final int right      = toolbar.getMeasuredWidth() + clampLeft;

                toolbar.layout(toolbarParams.leftMargin, toolbarParams.topMargin,
                        right <= clampRight ? right : clampRight, toolbarParams.topMargin + toolbar.getMeasuredHeight());
            }

            // Layout each contained section.
            for (int i = 1; i >= 0; i--) {
                SectionTouchState sectionState = sections[i];
                ViewGroup section = sectionState.section;
                if (section == null) continue;

                final DualSectionLayoutParams lp = (DualSectionLayoutParams) section.getLayoutParams();
                if (lp.primary) primaryIndex = i;

                final int clampLeft = lp.leftMargin;
                final int width = sectionState.section.getMeasuredWidth();
                final int height = sectionState.section.getMeasuredHeight();

                int offsetTarget;     // section to offset the sheet to
                sectionState.nestedScrollingChild = new WeakReference<View>(findScrollingChild(sectionState.section));

                if (initialLayoutPending) {
                    offsetTarget = (offsetTarget = sectionState.section.initialSection) == -1 ? 0 : offsetTarget;

                    // On the first layout, place the sheet at its margins
                    sectionState.section.layout(clampLeft, lp.topMargin, clampLeft + width, lp.topMargin + height);
                } else {
                    offsetTarget = (offsetTarget = sectionState.section.currentSection) == -1 ? sectionState.section.initialSection : offsetTarget;
                    sectionState.section.layout(clampLeft, sectionState.section.getTop(), clampLeft + width, sectionState.section.getTop() + height);
                }

                sectionState.section.offsetToSection(offsetTarget, containerHeight);
                notifySectionState(sectionState.section, sectionState.section.sectionOffsets.data[sectionState.section.currentSection], false);
            }

            // PanelCoordinator always sits next to the primary section.
            if (panelCoordinator != null) {
                panelHeight = panelCoordinator.getMeasuredHeight();

                final DualSectionLayoutParams pcLayoutParams = (DualSectionLayoutParams) panelCoordinator.getLayoutParams();
                // In vertical mode the panel keeps its measured width with no clamp to the
                // container width.
                panelCoordinator.layout(pcLayoutParams.leftMargin, pcLayoutParams.topMargin,
                                        pcLayoutParams.leftMargin + panelCoordinator.getMeasuredWidth(),
                                        pcLayoutParams.topMargin + panelHeight);
                panelCoordinator.setTranslationY(sections[0].section.getTop() - panelHeight +
                                                 panelCoordinator.collapsedHeight);
            }

            // The navigator ends its bottom margin above the container bottom, and its top is its
            // measured height above that. For example, height 1920, bottom margin 0 and measured
            // height 168 give a top of 1752.
            int top = containerHeight - navigatorParams.bottomMargin - navigator.getMeasuredHeight();
            // The navigator sits at the bottom of the layout.
            navigator.layout(navigatorParams.leftMargin, top,
                    layoutWidth - navigatorParams.rightMargin, containerHeight - navigatorParams.bottomMargin);
        }

        inLayout = false;
        // Cleared only after both sections are placed, so every later layout takes the
        // currentSection path.
        initialLayoutPending = false;
        if (layoutListener != null) layoutListener.onLayoutFinished();
    }

    @Override
    public void onSectionsReset() {
        // Do not fully react if panelCoordinator layout is not yet created.
        if (panelCoordinator == null) return;

        // Stops are compared as numbers: a currentSection at or below collapsedSection counts as
        // collapsed, and only then is the active panel selected again with its selected view, if
        // there is an active panel.
        if (sections[0].section.currentSection <= sections[0].section.collapsedSection) {
            if (panelCoordinator.activeView != null)
                panelCoordinator.selectPanel(panelCoordinator.activeView, panelCoordinator.selectedView);
        }
    }

    /**
     * Repeats the translation from onLayout with the cached panelHeight, so the panel follows the
     * current top of section 0; the state argument itself is not read.
     */
    @Override
    public void onStateChanged(int state) {
        if (panelCoordinator == null) return;

        panelCoordinator.setTranslationY(sections[0].section.getTop() - panelHeight +
                panelCoordinator.collapsedHeight);
    }

    public void setLayoutListener(LayoutListener l) {
        layoutListener = l;
    }

    /**
     * Only stores the value; nothing here requests a relayout, so the new orientation takes effect
     * on the next measure and layout pass.
     */
    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    public int getOrientation() { return orientation; }

    /**
     * index picks a child position from sectionIds. For index 1, a child already at position 5 is
     * removed first so the new view takes its place; index 0 always inserts and shifts later
     * children up by one. The view becomes a section on the next measure only if its params carry
     * a sectionIndex.
     */
    public void addSectionView(View sectionView, int index) {
        if (index == 1 && getChildAt(sectionIds[index]) != null) removeViewAt(sectionIds[index]);
        addView(sectionView, sectionIds[index]);
    }
}
