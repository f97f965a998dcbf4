/*
 * Abstract base View for horizontal lists that holds the adapter, the ListStyle, two animators,
 * the fling limits, and the touch and long-press state that subclasses drive. The constructor
 * reads the listView attributes, can build a grouped or simple adapter from string array
 * resources, and takes touch slop and fling velocities from ViewConfiguration. Subclasses supply
 * pressing, selection, content sizing, item layout and position callbacks, while the base methods
 * update the adapter and current position, then request layout or a redraw. Long presses run
 * through one shared runnable that reads the reusable touchedItem record.
 */
package com.mivatia.pocketcomposer.widget.list;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.OverScroller;

import com.mivatia.pocketcomposer.AppConfig;

import app.animation2.FloatAnimator;
import app.animation2.SimpleAnimator;
import app.attrs.AttrIds;
import listmodel.DrawHelper;
import listmodel.GroupedListAdapter;
import listmodel.ListAdapter;
import listmodel.ListItem;
import listmodel.SimpleListAdapter;
import listmodel.ScrollListener;

import java.lang.ref.WeakReference;

/* Helper class for horizontal list views */
public abstract class ListViewBase extends View {
    /**
     * Read once per class from the system default, not per context.
     */
    public static final int longPressTimeout;
    /**
     * Created once in the constructor and reused for every long press; cancelPendingLongPress
     * removes it from the view's queue.
     */
    public Runnable longPressRunnable;
    public ListStyle style;
    public ListAdapter adapter;
    public int selectedIndex;
    public int activePointerId;
    public int currentPosition;
    public int minFlingVelocity;
    public int maxFlingVelocity;
    /**
     * Squared so touch distances can be compared without a square root; a slop of 16 px is stored
     * as 256.
     */
    public int touchSlopSquared;
    /**
     * Zero means the list has not been sized yet, so setCurrentPosition requests layout instead of
     * laying out items.
     */
    public int contentWidth;
    public int viewHeight;
    public float lastTouchX;
    public boolean longPressPending;
    public boolean touchDown;
    public boolean isLongPressActive;
    public boolean isLayoutPending;
    public boolean isSpringEffect;
    public FloatAnimator scrollPhysics;
    public SimpleAnimator edgeEffect;
    public VelocityTracker velocityTracker;
    public OverScroller scroller;
    /**
     * Held weakly, so once the listener is collected setSelectedPosition skips the callback.
     */
    public WeakReference<ScrollListener> scrollListener;
    public boolean showSelectionScale;
    public boolean hapticEnabled;
    public DrawHelper drawHelper;

    public int startPadding;
    public int itemSpacing;
    public int separatorWidth;
    public int itemsPerPage;
    public int paddingStart;
    public int paddingTop;
    public int paddingEnd;
    public int paddingBottom;

    public boolean hasDividers;
    public boolean multiSelection; // support multi-select
    public boolean isGrouped; // items are shown by a grouped adapter
    public boolean isReversed;

    /**
     * A single touch record reused across touches; the long-press runnable reads it and passes it
     * on, so it holds the latest touch.
     */
    public final ItemTouch touchedItem = new ItemTouch();
    public static class ItemTouch
    {
        public int x, y;
        public int index;
        public ListItem item;
    }

    public ViewParent parentViewGroup; // cache view group for event requests
    public long pendingTime = 0;
    public ListViewListener listViewListener;

    static {
        longPressTimeout = ViewConfiguration.getLongPressTimeout();
    }

    public ListViewBase(Context context, AttributeSet attributeSet, int style) {
        super(context, attributeSet, style);
        touchDown = false;
        showSelectionScale = false;
        selectedIndex = 0;
        activePointerId = -1;
        parentViewGroup = null;
        pendingTime = 0;
        longPressRunnable = new Runnable() {
            @Override
            public void run() {
                // Without an adapter, nothing is pressed or reported.
                if (ListViewBase.this.adapter == null) {
                    return;
                }
                ListViewBase view = ListViewBase.this;
                view.isLongPressActive = false;
                // pressItem gets the touch record and the last x. If the record holds no item
                // afterward, the run ends with no feedback, selection or callbacks, and
                // longPressPending stays set.
                view.pressItem(view.touchedItem, view.lastTouchX);
                if (view.touchedItem.item == null) {
                    return;
                }
                // Haptic feedback comes before selection and the callbacks.
                view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                view.selectItem(view.touchedItem);
                ListItem item = view.touchedItem.item;
                int index = view.touchedItem.index;
                // The adapter hears about the long press before the listener does, and also
                // without one.
                view.adapter.onItemLongPressed(item, index);
                if (view.listViewListener != null) {
                    view.listViewListener.onItemLongPress(view, view.adapter, view.touchedItem.item, view.touchedItem.index);
                }
                // Cleared only after a long press that found an item.
                view.longPressPending = false;
                view.postInvalidateOnAnimation();
            }
        };
        TypedArray typedArray = context.obtainStyledAttributes(attributeSet, AttrIds.listView, style, 0);
        Resources resources = context.getResources();
        // With animations disabled, both animators get duration 1 so they finish almost at once;
        // otherwise their durations come from attributes 117 and 116, defaulting to 160 and 80.
        if (AppConfig.getInstance().animationsEnabled) {
            int scrollDuration = typedArray.getInt(117, 160);
            int edgeDuration = typedArray.getInt(116, 80);
            scrollPhysics = new FloatAnimator(scrollDuration);
            edgeEffect = new SimpleAnimator(null, edgeDuration, edgeDuration);
        } else {
            scrollPhysics = new FloatAnimator(1);
            edgeEffect = new SimpleAnimator(null, 1, 1);
        }
        FloatAnimator animator = scrollPhysics;
        // Starts settled at its end value, so the first draw does not animate.
        animator.value = 1.0f;
        animator.progress = 1.0f;
        itemsPerPage = typedArray.getInt(38, 1);
        hasDividers = typedArray.getBoolean(4, false);
        multiSelection = typedArray.getBoolean(71, false);
        isReversed = typedArray.getBoolean(0, false);
        isGrouped = typedArray.getBoolean(49, false);
        separatorWidth = typedArray.getDimensionPixelSize(51, 0);
        isSpringEffect = typedArray.getBoolean(69, false);
        hapticEnabled = typedArray.getBoolean(70, false);
        // This only turns haptic feedback on; a false attribute leaves the View's own setting
        // unchanged.
        if (hapticEnabled) {
            setHapticFeedbackEnabled(true);
        }
        String[] stringArray = null;
        String[] strings2 = null;
        String[] strings3 = null;
        int titles = typedArray.getResourceId(109, 0);
        // The subtitle and third arrays are read only when a title array is given.
        if (titles != 0) {
            strings2 = resources.getStringArray(titles);
            int subtitles = typedArray.getResourceId(58, 0);
            if (subtitles != 0) {
                strings3 = resources.getStringArray(subtitles);
            }
            int subsubtitles = typedArray.getResourceId(40, 0);
            if (subsubtitles != 0) {
                stringArray = resources.getStringArray(subsubtitles);
            }
        }
        this.style = new ListStyle(context, typedArray);
        // The grouped adapter takes only titles and subtitles, while the simple adapter also takes
        // the third array; either one is linked back to this view.
        if (titles != 0) {
            adapter = isGrouped ? new GroupedListAdapter(context, strings2, strings3) : new SimpleListAdapter(context, strings2, strings3, stringArray);
            adapter.listView = this;
        }
        scroller = new OverScroller(context);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        int touchSlop = configuration.getScaledTouchSlop();
        touchSlopSquared = touchSlop * touchSlop;
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
    }

    public ListViewBase(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    @Override // android.view.View
    public void onVisibilityChanged(View view, int i) {
        FloatAnimator animator = scrollPhysics;
        if (animator != null) {
            // Any visibility change, of this view or of an ancestor, returns both animators to
            // their start.
            animator.reset();
        }
        SimpleAnimator effect = edgeEffect;
        if (effect != null) {
            effect.progress = 0.0f;
            effect.value = 0.0f;
        }
    }

    /* Set the adapter for the list view */
    public void setAdapter(ListAdapter listAdapter) {
        // Requires a non-null adapter; it is linked back to this view, and the list jumps to
        // position 0.
        adapter = listAdapter;
        adapter.listView = this;
        setCurrentPosition(0);
    }

    /* Clears prior selection */
    public void clearSelection() {
        ListAdapter listAdapter = adapter;
        if (listAdapter == null) {
            return;
        }
        // -1 selects nothing; the call is a no-op without an adapter.
        listAdapter.select(-1);
        postInvalidateOnAnimation();
    }

    @Override // android.view.View
    public boolean awakenScrollBars() {
        return true;
    }

    /* Resets touch-related variables */
    public void resetTouchState() {
        VelocityTracker tracker = velocityTracker;
        // The tracker is recycled and dropped, so the next gesture starts with a new one.
        if (tracker != null) {
            tracker.recycle();
            velocityTracker = null;
        }
        touchDown = false;
        showSelectionScale = false;
        edgeEffect.finishOrRestart(hasDividers);
        isLongPressActive = false;
        activePointerId = -1;
        // Only a pending long press needs its runnable removed.
        if (longPressPending) {
            cancelPendingLongPress();
        }
    }

    public abstract void pressItem(ItemTouch itemTouch, float x);

    public abstract void selectItem(ItemTouch itemTouch);

    public abstract void layoutItems();

    /* Computes the content size of the list */
    public abstract int computeContentSize();

    /* Sets the position of the list view to position and layout the children next */
    public void setCurrentPosition(int position) {
        currentPosition = position;
        // Before the first sizing (contentWidth 0) or while layout is pending, a full layout pass
        // is requested. Otherwise the content size is recomputed first, then the items are placed.
        if (isLayoutPending || contentWidth == 0) {
            requestLayout();
        } else {
            computeContentSize();
            layoutItems();
        }
        postInvalidateOnAnimation();
    }

    /* Return adapter represents the data source for the list. */
    public ListAdapter getAdapter() {
        return adapter;
    }

    /* Cancels a pending long press */
    public void cancelPendingLongPress() {
        // removeCallbacks does nothing if the runnable is not queued.
        ListViewBase.this.removeCallbacks(longPressRunnable);
        longPressPending = false;
    }

    /* Requests parent to not intercept the touch event */
    public void requestParentNoIntercept() {
        // The parent is cached on first use, so this needs the view to have a parent.
        if (parentViewGroup == null) {
            parentViewGroup = getParent();
        }
        parentViewGroup.requestDisallowInterceptTouchEvent(true);
    }

    /* Called when the current position of the list view changes. Subclasses are expected to override this. */
    public abstract void onPositionChanged(int position);

    /* Sets selected item at <position>; if <notify> is set, the scroll listener is told and the adapter selects the item */
    public void setSelectedPosition(int position, boolean notify) {
        // No-op without an adapter.
        if (adapter != null) {
            if (notify) {
                // The scroll listener hears onSelect before the adapter selects the position.
                WeakReference<ScrollListener> reference = scrollListener;
                if (reference != null) {
                    ScrollListener listener = reference.get();
                    if (listener != null) {
                        listener.onSelect(ListViewBase.this);
                    }
                }
                adapter.select(position);
            }
            // updateItem with state 1, the position update and onPositionChanged run whether or
            // not notify is set.
            adapter.updateItem(position, 1);
            currentPosition = position;
            onPositionChanged(position);
            postInvalidateOnAnimation();
        }
    }

    public void scrollTo2(int position, int state) {
        // Requires an adapter; unlike setSelectedPosition, it neither calls onPositionChanged nor
        // redraws.
        adapter.updateItem(position, state);
        currentPosition = position;
    }

    /* Updates the item at <position> with <state> */
    public void scrollByDelta(int position, int state) {
        ListAdapter listAdapter = adapter;
        // Leaves currentPosition unchanged; a no-op without an adapter.
        if (listAdapter != null) {
            listAdapter.updateItem(position, state);
            postInvalidateOnAnimation();
        }
    }

    /* Called when attached to window */
    @Override // android.view.View
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    /* Requests layout for the list view */
    @Override // android.view.View
    public void requestLayout() {
        super.requestLayout();
    }

    /* Set the list draw helper */
    public void setDrawHelper(DrawHelper drawHelper) {
        this.drawHelper = drawHelper;
        postInvalidateOnAnimation();
    }

    /* Sets the listener to consume list items selection events */
    public void setListViewListener(ListViewListener p) {
        // Holds only one listener: a new call replaces the old one, and null stops the long-press
        // callback.
        listViewListener = p;
    }


    /* Sets multi selection mode */
    public void setMultiSelection(boolean multiSelection) {
        this.multiSelection = multiSelection;
    }

    public abstract void setPressed(ItemTouch itemTouch);

    /**
     * Interface to consume list view item related events
     */
    public interface ListViewListener {
        void onItemClick(ListViewBase listViewBase, ListAdapter listAdapter, ListItem listItem, int position);
        /* Called after long press performed on item <item> at <position> of adapter <adapter> */
        void onItemLongPress(ListViewBase listViewBase, ListAdapter listAdapter, ListItem listItem, int position);
        void onItemSelected(ListViewBase listViewBase, ListAdapter listAdapter, ListItem listItem, int position);
    }

}
