/*
 * Draws seven rounded colour swatches in a row from the themes array, and lets the user scroll
 * them sideways or tap one to report its index to a listener. onMeasure derives the content width
 * from column width and gap, and onLayout records the view size. onTouchEvent and computeScroll
 * share the drag mode, pressed column and scroller. A tap plays a scale-up press animation on the
 * touched swatch. A horizontal move past the touch slop turns the gesture into a scroll that drops
 * the press, and lifting during a scroll starts a fling that computeScroll advances frame by
 * frame.
 */
package com.mivatia.pocketcomposer.widget.drummachine;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.OverScroller;

import com.mivatia.pcomposer.R;

import app.animation2.SimpleAnimator;

import app.drawing.StrokePaints;

import app.ui.AndroidUtils;

public final class BuilderThemeView extends View {

    /**
     * Reads sizes from dimension resources and squares the touch slop once, so onTouchEvent can
     * compare squared distances without a square root.
     */
    public BuilderThemeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Resources resources = context.getResources();
        columnWidth = resources.getDimensionPixelSize(R.dimen.timeline_theme_column_size);
        columnInset = resources.getDimensionPixelSize(R.dimen.timeline_theme_column_size);
        columnGap = resources.getDimensionPixelSize(R.dimen.timeline_theme_column_gap);
        cornerRadius = resources.getDimensionPixelSize(R.dimen.timeline_theme_corner_radius);

        ViewConfiguration vc = ViewConfiguration.get(context);
        final int slop = vc.getScaledTouchSlop();
        touchSlopSquared = slop * slop;
        maxFlingVelocity = vc.getScaledMaximumFlingVelocity();

        scroller = new OverScroller(context);
        pressAnimator = new SimpleAnimator(null, 120, 120);
    }

    /**
     * Fill paints for the swatches; onDraw reads entries 0 to 6 whenever the array is non-null, so
     * it needs at least seven entries.
     */
    public StrokePaints[] themes;

    public int paddingTop, paddingBottom;

    public final RectF columnRect = new RectF();

    /**
     * columnWidth plus columnGap is the horizontal stride shared by onDraw, columnAt and
     * onMeasure, while columnInset shrinks each drawn rectangle on every side.
     */
    public int columnGap, columnWidth, columnInset;

    public int viewWidth, viewHeight, contentWidth, contentLeft, paddingRight;

    public int cornerRadius;

    public int touchSlopSquared;

    /**
     * Index of the swatch under the finger, or -1 when none is pressed; onDraw scales only this
     * column.
     */
    public int pressedColumn = -1;

    public float lastTouchX;

    /**
     * NONE means no scroll has started yet, SCROLL means the finger moved past the slop, and FLING
     * means the scroller is animating after release.
     */
    static final int
            DRAG_NONE = 0,
            DRAG_SCROLL = 1,
            DRAG_FLING = 2;

    public int dragMode = DRAG_NONE;

    /**
     * True from ACTION_DOWN until a scroll starts or the gesture ends; ACTION_UP selects a column
     * only while it is still true, so a scroll never counts as a tap.
     */
    public boolean dragging;

    public OverScroller scroller;

    public int activePointerId = -1;

    public VelocityTracker velocityTracker;
    public float maxFlingVelocity;
    public SimpleAnimator pressAnimator;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean invalidate = false;
        int action = event.getActionMasked();

        // Each gesture starts from a clean state, which also releases any velocity tracker left
        // over from the previous gesture.
        if (action == MotionEvent.ACTION_DOWN) {
            resetTouchState();
        }

        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);

        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                // A touch during a fling halts the scroll, so the press sees the columns at rest.
                if (dragMode == DRAG_FLING) {
                    scroller.abortAnimation();
                    dragMode = DRAG_NONE;
                }
                final float x = event.getX();
                activePointerId = event.getPointerId(0);
                lastTouchX = x;
                // x is in view coordinates and adding scrollX maps it to content coordinates; a
                // touch at 40 with scroll 100 tests content position 140.
                if ((pressedColumn = columnAt(x + getScrollX())) > -1) {
                    invalidate = true;
                    pressAnimator.playForward(true);
                }
                dragging = true;
            }
            break;
            case MotionEvent.ACTION_MOVE: {
                final int pointerIndex = event.findPointerIndex(activePointerId);
                if (pointerIndex == -1) {
                    break;
                }
                final float x = event.getX(pointerIndex);
                // Distance since the last handled event, truncated to whole pixels.
                final int dx = (int) (x - lastTouchX);

                if (dragMode != DRAG_SCROLL) {
                    // The squared distance is compared with the squared slop; with a slop of 8
                    // (64), a dx of 9 (81) starts scrolling.
                    if (dx * dx > touchSlopSquared) {
                        dragMode = DRAG_SCROLL;

                        ViewParent parent = getParent();
                        if (parent != null) {
                            // From here on the parent stops intercepting, so a scrolling container
                            // around this view cannot take over the drag.
                            parent.requestDisallowInterceptTouchEvent(true);
                        }
                    }
                }
                // Once scrolling, the press is dropped and lastTouchX moves on every event, so dx
                // becomes the delta per event.
                if (dragMode == DRAG_SCROLL) {
                    dragging = false;
                    pressedColumn = -1;
                    pressAnimator.finishOrRestart(false);
                    lastTouchX = x;

                    int lastScrollX = getScrollX();
                    // The largest scroll offset; when the content fits inside the view this is
                    // zero or negative.
                    int maxTranslateX = contentWidth - viewWidth;

                    boolean stillScrolling;
                    boolean scrollingRight = dx > 0;

                    // At an edge and moving further out, the scroll stops and the mode drops to
                    // NONE, so the next move must pass the slop again before it scrolls.
                    if ((lastScrollX <= 0 && scrollingRight)
                            || (lastScrollX >= maxTranslateX && !scrollingRight)) {
                        stillScrolling = false;
                    } else {
                        stillScrolling = true;

                        if (dx != 0) {
                            // Moving the finger right lowers scrollX; a scroll of 50 with dx 20
                            // goes to 30, kept within 0..maxTranslateX.
                            final int targetTranslateX = AndroidUtils.clamp(lastScrollX - dx, 0, maxTranslateX);
                            scrollTo(targetTranslateX, 0);
                        }
                    }
                    if (!stillScrolling) {
                        dragMode = DRAG_NONE;
                        invalidate = true;
                    }
                }
            }
            break;
            // When the tracked finger lifts, tracking moves to pointer index 1 if the lifted one
            // was index 0, otherwise to index 0, and lastTouchX resets so the next dx does not
            // jump.
            case MotionEvent.ACTION_POINTER_UP:
                final int pointerId, pointerIndex;
                pointerIndex = event.getActionIndex();
                pointerId = event.getPointerId(pointerIndex);
                if (activePointerId == pointerId) {
                    int newIndex = (pointerIndex == 0) ? 1 : 0;
                    activePointerId = event.getPointerId(newIndex);
                    lastTouchX = event.getX(newIndex);
                }
                break;
            case MotionEvent.ACTION_CANCEL: {
                if (dragMode == DRAG_SCROLL) {
                    dragMode = DRAG_NONE;
                }
                if (dragging) {
                    dragging = false;
                    pressedColumn = -1;
                    invalidate = true;
                }
                resetTouchState();
            }
            break;
            case MotionEvent.ACTION_UP: {
                if (dragMode == DRAG_SCROLL) {
                    // Velocity is measured in pixels per second and capped at the maximum fling
                    // velocity; it is negated because a rightward finger motion lowers scrollX.
                    velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                    int initialVelocityX = (int) velocityTracker.getXVelocity(activePointerId);

                    dragMode = DRAG_FLING;
                    int maxTranslateX = contentWidth - viewWidth;

                    // The fling is bounded to the same 0..maxTranslateX range as dragging, with no
                    // vertical travel.
                    scroller.fling(getScrollX(), 0, -initialVelocityX, 0,
                            0, maxTranslateX, 0, 0);
                    invalidate = true;

                } else {
                    // A release without scrolling acts as a tap on the column under the finger, in
                    // content coordinates.
                    final float x = event.getX() + getScrollX();
                    final int column = columnAt(x);
                    if (dragging) {
                        if (column > -1 && listener != null) {
                            listener.onColumnSelected(column);
                        }
                        invalidate = true;
                    }
                }
                resetTouchState();
            }
            break;
        }
        if (invalidate) invalidate();
        return true;
    }

    /**
     * Clears the active pointer, finishes the press animation and recycles the tracker;
     * onTouchEvent obtains a new tracker on the next event.
     */
    public void resetTouchState() {
        activePointerId = -1;
        pressAnimator.finishOrRestart(true);
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }

    /**
     * Divides the offset from contentLeft by the column stride, or returns -1 outside the padding;
     * with contentLeft 10, width 40 and gap 8, x 110 gives 100 / 48 = 2. A point in a gap counts
     * as the column to its left.
     */
    public int columnAt(float x) {
        if (x < contentLeft
                || x > (contentWidth - paddingRight)) {
            return -1;
        }
        int column = (int) ((x - contentLeft) / (columnWidth + columnGap));
        return column;
    }

    @Override
    public void computeScroll() {
        // While the press animation runs, only redraw; otherwise advance a running fling.
        if (!pressAnimator.tick()) {
            // Returning without invalidate ends the redraw loop once neither the press animation
            // nor a fling has work left.
            if (dragMode != DRAG_FLING || !scroller.computeScrollOffset()) {
                return;
            }
            scrollTo(scroller.getCurrX(), 0);
        }
        invalidate();
    }

    @SuppressLint({"MissingSuperCall", "WrongCall"})
    @Override
    public void draw(Canvas canvas) {
        // Only onDraw runs, so View's own background and foreground drawing are skipped.
        onDraw(canvas);
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (themes == null) return;
        final RectF rect = columnRect;

        final float cornerXY = cornerRadius;
        final float pressedAnimFraction = pressAnimator.value;
        // At an animator value of 1, the pressed swatch is drawn at 1.14 times its size.
        final float fraction = (pressedAnimFraction * 0.14f);
        final float fractionScale = 1f + fraction;

        float left = contentLeft;
        // Every swatch shares the same top and bottom, inset from the vertical padding.
        rect.top = paddingTop + columnInset;
        rect.bottom = (viewHeight - paddingBottom) - columnInset;

        // The count is fixed at seven, matching the width computed in onMeasure.
        for (int i = 0, l = 7; i < l; i++) {
            int right = (int) (left + columnWidth);

            rect.left = left + columnInset;
            rect.right = right - columnInset;
            boolean isPressed = pressedColumn == i;
            if (isPressed) {
                canvas.save();
                float cx = left + columnWidth / 2f;
                float cy = viewHeight * .5f;
                // Scaling is centred on the column's middle and the view's vertical middle, so the
                // swatch grows in place.
                canvas.translate(cx, cy);
                canvas.scale(fractionScale, fractionScale);
                canvas.translate(-cx, -cy);
            }
            canvas.drawRoundRect(rect, cornerXY, cornerXY, themes[i].fillPaint);

            // The next swatch begins one stride later, the same stride columnAt divides by.
            left = right + columnGap;

            if (isPressed) {
                // Restoring after the draw keeps the scale from reaching the following swatches.
                canvas.restore();
            }
        }
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Stored for the scroll bounds in onTouchEvent and for the vertical insets in onDraw.
        viewWidth = getWidth();
        viewHeight = getHeight();
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        paddingRight = getPaddingRight();
        contentLeft = 0 + getPaddingLeft();
        paddingTop = 0 + getPaddingTop();
        paddingBottom = 0 + getPaddingBottom();

        final int ww = MeasureSpec.getSize(widthMeasureSpec);

        // Width of seven strides; a width of 40 with a gap of 8 gives 336, plus the side padding.
        final int wch = (columnWidth + columnGap) * 7;
        contentWidth = contentLeft + paddingRight + wch;
        int width = Math.min(ww, contentWidth);
        int finalVerticalOffset = paddingTop + columnWidth + paddingBottom;
        int height = finalVerticalOffset;

        // The measured width is the content width, or less when the parent offers less, and the
        // rest scrolls. The height uses columnWidth, so a swatch is as tall as it is wide plus
        // padding.
        setMeasuredDimension(width, height);
    }

    public OnColumnSelectedListener listener;

    public void setListener(OnColumnSelectedListener listener) {
        this.listener = listener;
    }

    public interface OnColumnSelectedListener {
        void onColumnSelected(int column);
    }
}
