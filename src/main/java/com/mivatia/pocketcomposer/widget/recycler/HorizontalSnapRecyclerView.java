/*
 * Snaps the item nearest the middle of a RecyclerView to the center, scales items down by their
 * distance from the middle, and reports taps and settled positions to an OnSnapListener. The inner
 * SnapLayoutManager holds a weak back-reference to the view. It uses that reference to give each
 * added child the shared click listener, and after each layout it recomputes the center child and
 * dispatches a snap change. Scrolling rescales children and sets scrolledSinceIdle. When scrolling
 * goes idle, the view scrolls by the remaining center offset and reports the center position.
 * PinnedPosition holds the last reported position, so onItemSnapped fires only when that position
 * changes.
 */
package com.mivatia.pocketcomposer.widget.recycler;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import com.mivatia.pcomposer.R;

import java.lang.ref.WeakReference;
import java.util.Objects;

import app.attrs.AttrIds;

import app.chart2.ChartSnapAdapter;

import app.harmony.PaintFactory;

import app.notes.NoteNames;


public class HorizontalSnapRecyclerView extends RecyclerView {

    // Quintic ease-out
    public static final Interpolator SNAP_INTERPOLATOR = input -> {
        input -=1.0f;
        return input*input*input*input*input + 1.0f;
    };

    /**
     * Set by onScrolled and cleared on idle, so the corrective snap runs only after the list has
     * actually moved.
     */
    public boolean scrolledSinceIdle = false;
    /**
     * True from a tap until the next drag or the next dispatched snap, and passed to onItemSnapped
     * as byClick.
     */
    public boolean selectedByClick = false;
    public View centerView;
    /**
     * Signed, rounded pixel distance from the center child's middle to the layout's middle. Zero
     * means the child is already centered.
     */
    public int centerOffset;
    /**
     * Scale last applied to centerView, which SnapIndicatorDecoration uses to fit its outline to
     * the shrunken child.
     */
    public float centerScale;
    public SnapLayoutManager snapLayoutManager;
    public OnSnapListener listener;
    public boolean showPosition = true;
    /**
     * pinning.position is the last position reported to the listener, and it is compared against
     * to detect a change.
     */
    public PinnedPosition pinning = new PinnedPosition();
    public WeakReference<ChartSnapAdapter> pinningRef;

    /**
     * A tap scrolls the tapped item to the middle and reports it at once. Because pinning is
     * updated here, dispatchSnapChange sees no change when the scroll settles on that item and
     * does not call onItemSnapped for it.
     */
    public OnClickListener itemClickListener = view -> {
        final int position = snapLayoutManager.getPosition(view);
        final int offset = computeCenterOffset(HorizontalSnapRecyclerView.this, view);
        smoothScrollBy(offset, 0);
        selectedByClick = true;
        if (listener != null) {
            // The changed flag is computed before the next line overwrites pinning.position.
            // Pinning is only updated when a listener is set.
            listener.onItemSelected(view, position, pinning.position != position);
            pinning.position = position;
            if (pinningRef != null) {
                ChartSnapAdapter adapter = pinningRef.get();
                if (adapter != null && adapter.chordAt(position) != null) {
                    Objects.requireNonNull(pinning);
                }
            }
        }
    };

    public HorizontalSnapRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        final TypedArray theme = getContext().obtainStyledAttributes(attrs, AttrIds.HORIZONTAL_SNAP_RECYCLER_VIEW, 0, 0);
        // Attribute index 1 decides whether the outline and label decoration is installed. Index 0
        // picks the orientation and defaults to horizontal.
        final boolean showSnapIndicator = theme.getBoolean(1, true);
        final int orientation = theme.getInt(0, RecyclerView.HORIZONTAL);
        theme.recycle();

        // Both decorations give the first and last items the same edge padding; only
        // SnapIndicatorDecoration also draws.
        if (showSnapIndicator) {
            addItemDecoration(new SnapIndicatorDecoration(context, attrs));
        } else {
            addItemDecoration(new EdgeSpacingDecoration());
        }

        // setLayoutManager is overridden to keep the first manager it accepts, so this
        // SnapLayoutManager stays in place.
        setLayoutManager(orientation == RecyclerView.HORIZONTAL ?
                new SnapLayoutManager(context, RecyclerView.HORIZONTAL, false) :
                new SnapLayoutManager(context, RecyclerView.VERTICAL, false));

        getMinFlingVelocity();
        getMaxFlingVelocity();

        // An enclosing context that implements OnSnapListener becomes the default listener;
        // setListener can replace it.
        if (context instanceof OnSnapListener) {
            listener = (OnSnapListener) context;
        }

        new Scroller(context, SNAP_INTERPOLATOR);
    }

    @Override
    public void onScrollStateChanged(int state) {
        // A drag clears the tap flag, so a snap that follows a drag is reported with byClick
        // false.
        if (state == RecyclerView.SCROLL_STATE_DRAGGING) {
            selectedByClick = false;
        }
        if (state == RecyclerView.SCROLL_STATE_IDLE) {
            // The corrective smoothScrollBy moves the list again, so it ends in another idle
            // state. On that pass findCenterView finds an offset of 0 and no further scroll is
            // started.
            if (scrolledSinceIdle) {
                scrolledSinceIdle = false;
                findCenterView();
                if (centerView != null && centerOffset != 0) {
                    smoothScrollBy(centerOffset, 0);
                }
            }
            // Runs on every idle. Right after a correction starts, centerView is already the child
            // being centered, so that child's position is what gets reported.
            dispatchSnapChange();
        }
    }

    @Override
    public void smoothScrollToPosition(int targetPosition) {
        final int count = snapLayoutManager.getItemCount();
        // Out-of-range targets, negative or at least the item count, fall back to position 0.
        if (targetPosition < 0 || targetPosition >= count) {
            targetPosition = 0;
        }
        // The same snapScroller instance is reused, with a new target set on each call.
        snapScroller.setTargetPosition(targetPosition);
        snapLayoutManager.startSmoothScroll(snapScroller);
    }

    // Scales children by their distance from the middle and remembers the closest one
    public final void findCenterView() {
        centerOffset = 0;
        centerView = null;
        final int count = snapLayoutManager.getChildCount();

        if (count == 0) {
            return;
        }

        // Half the layout width, for example 540 for 1080 pixels, is the middle that children are
        // measured against.
        final int parentMid = snapLayoutManager.getWidth() >> 1;
        int minDistFromCenter = Integer.MAX_VALUE;
        int distFromCenter;

        for (int i = 0; i < count; i++) {
            final View child = snapLayoutManager.getChildAt(i);
            if (child == null) {
                continue;
            }

            final float childMid = child.getLeft() + (child.getWidth() * 0.5f);
            final float delta = childMid - parentMid;
            final float absDelta = delta < 0 ? -delta : delta;
            // Equals 1 for a centered child and 0 at a distance of parentMid, and it goes negative
            // beyond that.
            final float normalizedDelta = 1.0f - (absDelta / parentMid);
            // Simplifies to 0.9 + 0.1 * n: a centered child gets 1.0, a child 270 pixels off with
            // parentMid 540 gets 0.95, and one at the edge gets 0.9.
            final float scale = normalizedDelta + (1.0f - normalizedDelta) * 0.9f;
            child.setScaleX(scale);
            child.setScaleY(scale);

            distFromCenter = (int) absDelta;
            // The strict comparison means that on a tie the earlier child in layout order wins.
            if (distFromCenter < minDistFromCenter) {
                minDistFromCenter = distFromCenter;
                centerScale = scale;
                // Adds 0.5 and truncates toward zero, so 140.6 becomes 141 while -140.6 becomes
                // -140.
                centerOffset = (int) (0.5f + delta);
                centerView = child;
            }
        }
    }

    /**
     * Once the target view has been laid out, replaces the scroller's default landing with a
     * scroll that puts the target's middle at the layout's middle.
     */
    public RecyclerView.SmoothScroller snapScroller = new LinearSmoothScroller(getContext()) {

        @Override
        public void onTargetFound(View targetView, RecyclerView.State state, RecyclerView.SmoothScroller.Action action) {
            final int offset = computeCenterOffset(HorizontalSnapRecyclerView.this, targetView);
            // The duration comes from the deceleration time for the offset distance. When that
            // time is 0, the action is left as it was.
            final int time = calculateTimeForDeceleration(Math.abs(offset));
            if (time > 0) {
                action.update(offset, 0, time, mDecelerateInterpolator);
            }
        }

        @Override
        public float calculateSpeedPerPixel(DisplayMetrics metrics) {
            // Gives 100 ms per inch of screen, so at 480 dpi each pixel takes about 0.21 ms.
            return 100.0f / metrics.densityDpi;
        }
    };

    @Override
    public void onScrolled(int dx, int dy) {
        // Each scroll step marks movement and rescales children, which keeps centerView current
        // for the decoration and for the idle snap.
        scrolledSinceIdle = true;
        findCenterView();
    }

    /**
     * Reports centerView only when its adapter position differs from pinning.position, then clears
     * the tap flag and pins the new position. It is called after every completed layout and on
     * every idle.
     */
    public void dispatchSnapChange() {
        if (listener != null && centerView != null) {
            final int position = snapLayoutManager.getPosition(centerView);
            if (pinning.position != position) {
                listener.onItemSnapped(centerView, position, selectedByClick);
                selectedByClick = false;
                pinning.position = position;
                if (pinningRef != null) {
                    ChartSnapAdapter adapter = pinningRef.get();
                    if (adapter != null && adapter.chordAt(position) != null) {
                        Objects.requireNonNull(pinning);
                    }
                }
            }
        }
    }

    public void setPinning(ChartSnapAdapter adapter) {
        // The weak reference can later return null, and both readers check for that before using
        // the adapter.
        this.pinningRef = new WeakReference<>(adapter);
    }

    @Override
    public void setLayoutManager(RecyclerView.LayoutManager layout) {
        // Once a manager is set, later calls are ignored, including calls with null. A manager
        // that is not a SnapLayoutManager fails the cast with ClassCastException.
        if (snapLayoutManager == null) {
            snapLayoutManager = (SnapLayoutManager) layout;
            if (snapLayoutManager != null) {
                // The back-reference lets the manager attach click listeners and trigger center
                // and snap updates.
                snapLayoutManager.recyclerRef = new WeakReference<>(this);
            }
            super.setLayoutManager(layout);
        }
    }

    public void setListener(OnSnapListener listener) {
        this.listener = listener;
    }

    /**
     * Replaces the position tracker, so the given PinnedPosition decides what counts as a changed
     * position.
     */
    public void setPinning(PinnedPosition pinnedPosition) {
        this.pinning = pinnedPosition;
    }

    /**
     * onItemSelected fires on every tap that has a listener, with whether the position changed.
     * onItemSnapped fires only when a settled center differs from the pinned position.
     */
    public interface OnSnapListener {
        void onItemSelected(View view, int position, boolean changed);
        void onItemSnapped(View view, int position, boolean byClick);
    }

    /**
     * Pads the first item's left and the last item's right by half the free width so either can
     * reach the middle: width 1080 with a 200-pixel item gives 440. An item wider than the list
     * gets 0.
     */
    public static class EdgeSpacingDecoration extends RecyclerView.ItemDecoration {

        @Override
        public void getItemOffsets(Rect outRect,
                      View view,
                      RecyclerView parent,
                      RecyclerView.State state) {
            final int width = parent.getWidth();

            if (parent.getChildAdapterPosition(view) == 0) {
                int diff = width - view.getWidth();
                diff >>= 1;
                outRect.set(diff <= 0 ? 0 : diff, 0, 0, 0);
            }

            final int itemCount = parent.getAdapter().getItemCount();
            // With a single item only the left padding is applied, because of the itemCount > 1
            // check.
            if (parent.getChildAdapterPosition(view) == itemCount - 1 && itemCount > 1) {
                int diff = width - view.getWidth();
                diff >>= 1;
                outRect.set(0, 0, diff <= 0 ? 0 : diff, 0);
            }
        }
    }

    public static class SnapLayoutManager extends LinearLayoutManager {

        public WeakReference<HorizontalSnapRecyclerView> recyclerRef;

        public SnapLayoutManager(Context context, int orientation, boolean reverse) {
            super(context, orientation, reverse);
        }

        /**
         * Both addView overloads give every added child the view's itemClickListener, replacing
         * any click listener already set on the item view.
         */
        @Override
        public void addView(View child) {
            super.addView(child, -1);
            final HorizontalSnapRecyclerView recycler = recyclerRef.get();
            if (recycler != null) {
                child.setOnClickListener(recycler.itemClickListener);
            }
        }

        @Override
        public void addView(View child, int index) {
            super.addView(child, index);
            final HorizontalSnapRecyclerView recycler = recyclerRef.get();
            if (recycler != null) {
                child.setOnClickListener(recycler.itemClickListener);
            }
        }

        @Override
        public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
            // An IndexOutOfBoundsException thrown during layout is printed and dropped. Whatever
            // the superclass laid out before the throw stays as it is.
            try {
                super.onLayoutChildren(recycler, state);
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onLayoutCompleted(RecyclerView.State state) {
            // Runs after each completed layout, which is how the first center item gets reported
            // without any scrolling.
            super.onLayoutCompleted(state);
            final HorizontalSnapRecyclerView recycler = recyclerRef.get();
            if (recycler != null) {
                recycler.findCenterView();
                recycler.dispatchSnapChange();
            }
        }
    }

    // Distance from the child's center to the middle of the layout
    public static int computeCenterOffset(HorizontalSnapRecyclerView recyclerView, View centerView) {
        // Positive means the child sits right of the middle: left 300, width 200 and getWidth() 1080 give
        // 100 + 300 - 540 = -140.
        float halfItemWidth = centerView.getWidth() * 0.5f;
        float offset = halfItemWidth + (centerView.getLeft() - recyclerView.snapLayoutManager.getWidth() * 0.5f);
        // Uses the same rounding as centerOffset in findCenterView, so a tap and an idle snap move
        // the same child by equal amounts.
        return (int) (0.5f + offset);
    }

    /**
     * Draws a rounded outline around the center child at its current scale, plus a pill label
     * "position/count" centered on the outline's bottom edge. It also supplies the same edge
     * padding as EdgeSpacingDecoration.
     */
    public static class SnapIndicatorDecoration extends RecyclerView.ItemDecoration {

        public final RectF boundsRect = new RectF();

        public Paint selectionPaint;
        public int selectionCornerRadius;

        public Paint labelBackgroundPaint, labelTextPaint;
        public int labelTextHeight, labelTextPadding, labelCornerRadius;

        public StringBuilder labelBuilder;
        /**
         * Caches the values the label was last built from, so the text is rebuilt only when one of
         * them changes. Both start at 0, so a first frame with position 0 and a count of 0 leaves
         * the label empty.
         */
        public int lastPosition, lastItemCount;

        public SnapIndicatorDecoration(Context context, AttributeSet attrs) {
            final Resources res = context.getResources();
            final TypedArray theme = context.obtainStyledAttributes(attrs, AttrIds.SNAP_INDICATOR, 0, 0);

            selectionPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            selectionPaint.setColor(theme.getColor(2, Color.LTGRAY));
            selectionPaint.setStyle(Paint.Style.STROKE);
            selectionPaint.setStrokeWidth(res.getDimensionPixelSize(R.dimen.snap_decorator_selected_stroke_width));

            selectionCornerRadius = res.getDimensionPixelSize(R.dimen.snap_decorator_selected_corner_radius);

            labelBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

            labelTextPaint = PaintFactory.createPaint(
                    theme, 0, Color.LTGRAY, labelBackgroundPaint, 1);
            labelTextPaint.setTextAlign(Paint.Align.CENTER);
            labelTextPaint.setFakeBoldText(true);
            labelTextPaint.setColor(theme.getColor(1, Color.BLACK));
            labelTextPaint.setTextSize(res.getDimensionPixelSize(R.dimen.snap_decorator_selected_position_text_size));

            labelTextPadding = res.getDimensionPixelSize(R.dimen.snap_decorator_selected_position_text_padding);

            final float descent = labelTextPaint.descent();
            // Ascent is negative, so an ascent of -30 and a descent of 8 give a height of 22.
            labelTextHeight = (int) -(labelTextPaint.ascent() + descent);

            labelCornerRadius = res.getDimensionPixelSize(R.dimen.snap_decorator_selected_rect_corner_radius);

            theme.recycle();
        }

        @Override
        public void onDraw(
                Canvas canvas,
                RecyclerView parent,
                RecyclerView.State state
        ) {
            final HorizontalSnapRecyclerView recyclerView = (HorizontalSnapRecyclerView) parent;

            // With no center child the outline is skipped, and boundsRect keeps the previous
            // frame's values for the label below.
            if (recyclerView.centerView != null) {
                final View centerChild = recyclerView.centerView;
                final int w = centerChild.getWidth();
                final int h = recyclerView.centerView.getHeight();

                // Scales the rectangle about the child's center: left 300, width 200 and scale
                // 0.95 give left 305 and right 495.
                boundsRect.left = centerChild.getLeft() + (w * 0.5f) - (w * 0.5f * recyclerView.centerScale);
                boundsRect.top = centerChild.getTop() + (h * 0.5f) - (h * 0.5f * recyclerView.centerScale);
                boundsRect.right = boundsRect.left + (w * recyclerView.centerScale);
                boundsRect.bottom = boundsRect.top + (h * recyclerView.centerScale);

                canvas.drawRoundRect(boundsRect, selectionCornerRadius, selectionCornerRadius, selectionPaint);
            }

            if (recyclerView.showPosition) {
                // The label shows a 1-based position, and with no center child it uses position 0
                // and so shows 1.
                final int position = recyclerView.centerView == null ? 0 : recyclerView.snapLayoutManager.getPosition(recyclerView.centerView);
                final int count = recyclerView.snapLayoutManager.getItemCount();

                if (labelBuilder == null) {
                    labelBuilder = new StringBuilder();
                }

                if (lastPosition != position || lastItemCount != count) {
                    lastPosition = position;
                    lastItemCount = count;
                    labelBuilder.delete(0, labelBuilder.length());
                    // Each formatted result is copied out of NoteNames.chars before the next
                    // format call.
                    NoteNames.format(lastPosition + 1, true);
                    labelBuilder.append(NoteNames.chars, 0, NoteNames.length);
                    labelBuilder.append('/');
                    NoteNames.format(lastItemCount, true);
                    labelBuilder.append(NoteNames.chars, 0, NoteNames.length);
                }

                final float outlineLeft = boundsRect.left, outlineTop = boundsRect.top;
                final float outlineRight = boundsRect.right, outlineBottom = boundsRect.bottom;
                final float textOriginX = (boundsRect.right + boundsRect.left) * 0.5f;
                // The baseline sits half the text height below the outline's bottom, which centers
                // the ascent-to-descent box on that edge: with 22 high text, baseline = bottom +
                // 11 and the box middle = bottom + 11 - 11 = bottom.
                final float textOriginY = boundsRect.bottom + (labelTextHeight * 0.5f);
                final float textWidth = labelTextPaint.measureText(labelBuilder, 0, labelBuilder.length());
                boundsRect.left = textOriginX - (textWidth * 0.5f + labelTextPadding);
                // The top is computed from the old bottom before the next lines grow the bottom,
                // so the pill stays centered on the outline's bottom edge with padding on every
                // side.
                boundsRect.top = boundsRect.bottom - (labelTextHeight * 0.5f + labelTextPadding);
                boundsRect.right = textOriginX + (textWidth * 0.5f + labelTextPadding);
                boundsRect.bottom += labelTextHeight * 0.5f + labelTextPadding;
                canvas.drawRoundRect(boundsRect, labelCornerRadius, labelCornerRadius, labelBackgroundPaint);
                // Restores the outline rectangle, which a later frame with no center child still
                // reads.
                boundsRect.set(outlineLeft, outlineTop, outlineRight, outlineBottom);

                canvas.drawText(labelBuilder, 0, labelBuilder.length(), textOriginX, textOriginY, labelTextPaint);
            }
        }

        @Override
        public void getItemOffsets(
                Rect outRect,
                View view,
                RecyclerView parent,
                RecyclerView.State state
        ) {
            // Same edge padding as EdgeSpacingDecoration: half the free width before the first
            // item and after the last.
            final int width = parent.getWidth();

            if (parent.getChildAdapterPosition(view) == 0) {
                int diff = width - view.getWidth();
                diff >>= 1;
                outRect.set(diff <= 0 ? 0 : diff, 0, 0, 0);
            }

            final int itemCount = parent.getAdapter().getItemCount();
            if (parent.getChildAdapterPosition(view) == itemCount - 1 && itemCount > 1) {
                int diff = width - view.getWidth();
                diff >>= 1;
                outRect.set(0, 0, diff <= 0 ? 0 : diff, 0);
            }
        }
    }
}
