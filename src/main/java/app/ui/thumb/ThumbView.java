/*
 * Draws a pressable thumb with up to three layers: an optional shadow, a shape filled and stroked
 * with state-dependent colors, and a press highlight that grows from the touch point, driven by a
 * two-phase DualAnimator. The constructor reads styled attributes to build the paints and shapes,
 * and onLayout sizes them. Touch, generic-motion and key events record the press origin in
 * touchPoint, which dispatchSetPressed then uses to set up the highlight's morph states and start
 * the animator. computeScroll ticks the animator, draw reads its two progress values, and tint
 * updates are deferred while a press animation runs. An integer value is also held and reported to
 * a listener.
 */
package app.ui.thumb;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.util.Locale;

import app.animation2.DualAnimator;
import app.animation2.LinearInterpolator2;
import app.attrs.AttrIds;
import app.drawing.TintedPaint;
import graphics.morph.SingleMorphShape;
import graphics.morph.ThreeStateMorphShape;
import shadow.CircleShadowDrawable;
import shadow.RoundRectShadowDrawable;
import shadow.ShadowDrawable;

public class ThumbView extends View implements DualAnimator.DualAnimatorListener {

    public static interface ValueChangeListener {
        void onValueChanged (ThumbView view, int value);
    }

    /**
     * Last pointer position in view coordinates as {x, y}, read by dispatchSetPressed as the
     * origin of the press highlight.
     */
    public final float[] touchPoint = new float[2];

    public int value = 0, lastValue = 0;
    public SingleMorphShape customBackground;

    public DualAnimator springController;
    /**
     * pendingRefresh is set when the drawable state changed while the animator was mid-run, so the
     * finish callbacks apply the tints later.
     */
    public boolean fixedSize = false, pendingRefresh = false;

    public ThreeStateMorphShape shadowBackground;
    public Paint ripplePaint;
    public TintedPaint fillPaint;
    public TintedPaint strokePaint;
    public ShadowDrawable rippleEffect;
    public int rippleColor;

    public int width, height;
    public int downX, downY, touchSlop;
    public int pressedDuration;

    public ValueChangeListener valueListener;
    /**
     * Static, so it is shared by every ThumbView and used only as a fallback when an instance has
     * no listener of its own.
     */
    public static ValueChangeListener globalValueListener;

    public SingleMorphShape getCustomBackground() {
        return customBackground;
    }

    /**
     * Returns 0 when no background shape was built, i.e. when neither a fill nor a stroke color
     * was given.
     */
    public int getInset() {
        return customBackground != null ? customBackground.horizontalInset : 0;
    }

    public int getValue() {
        return value;
    }

    public ThumbView(Context context, AttributeSet attrs) {
        this(context, attrs, 0, 0);
    }

    public ThumbView (Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr);

        // The drawable state at construction selects the starting colors from each ColorStateList.
        final int[] state = getDrawableState();

        final TypedArray a = context.obtainStyledAttributes(attrs, AttrIds.thumbView, defStyleAttr, defStyleRes);

        // Both durations default to 240 when unset, and the same pair is passed for the animator's
        // first and second phases.
        final int pressDuration = a.getInt(12, 240);
        final int releaseDuration = a.getInt(13, 240);
        fixedSize = a.getBoolean(4, false);

        final LinearInterpolator2 interpolator = new LinearInterpolator2();
        (springController = new DualAnimator(interpolator, pressDuration, releaseDuration, pressDuration, releaseDuration)).listener = this;

        ColorStateList fill = a.getColorStateList(0);
        ColorStateList stroke = a.getColorStateList(3);

        // The ColorStateList is kept as the paint's tint so updateTints can resolve a new color
        // for each state.
        if (fill != null) {
            (fillPaint = new TintedPaint(Paint.ANTI_ALIAS_FLAG)).tint = fill;
            fillPaint.setColor(fill.getColorForState(state, 0));
        }

        if (stroke != null) {
            final int strokeWidth = a.getDimensionPixelSize(11, 1);
            (strokePaint = new TintedPaint(Paint.ANTI_ALIAS_FLAG)).setStyle(Paint.Style.STROKE);
            strokePaint.setStrokeWidth(strokeWidth); strokePaint.setStrokeCap(Paint.Cap.ROUND); strokePaint.setStrokeJoin(Paint.Join.ROUND);
            strokePaint.tint = stroke; strokePaint.setColor(stroke.getColorForState(state, 0));
        }

        // Shapes are built only when at least one paint exists, so a null customBackground means
        // nothing but onDraw is drawn.
        if (fill != null || stroke != null) {
            // The type defaults to 256; when it is 256 the shadow is a RoundRectShadowDrawable,
            // otherwise a CircleShadowDrawable.
            final int type = a.getInt(2, 256);
            final boolean fitPadding = a.getBoolean(14, true);
            customBackground = new SingleMorphShape(type, fitPadding);

            final float radiusX = a.getDimensionPixelSize(5, 0);
            final float radiusY = a.getDimensionPixelSize(6, 0);
            customBackground.radiusX = radiusX; customBackground.radiusY = radiusY;

            // One inset dimension is applied to both axes of the shape.
            final int insetHV = a.getDimensionPixelSize(1, 0);
            customBackground.horizontalInset = insetHV; customBackground.verticalInset = insetHV;

            // The initial value is assigned directly, without notifying any listener, and is only
            // read when a fill or stroke exists.
            value = a.getInt(15, value);

            final int shadowRadius = a.getDimensionPixelSize(10, 0);

            // A shadow is created only for a positive radius; its offsets are read as plain
            // integers, not as dimensions.
            if (shadowRadius > 0) {
                final int offsetX = a.getInteger(8, 0);
                final int offsetY = a.getInteger(9, 0);

                rippleEffect = type == 256 ? new RoundRectShadowDrawable((int) customBackground.radiusX, shadowRadius, offsetX, offsetY, false) : new CircleShadowDrawable(shadowRadius, offsetX, offsetY, 0.5f, false);
            }

            rippleColor = a.getColor(7, 0);

            // A ripple color of 0 disables the highlight entirely; ripplePaint and
            // shadowBackground are created together, which draw relies on when it uses
            // ripplePaint.
            if (rippleColor != 0) {
                (ripplePaint = new TintedPaint(Paint.ANTI_ALIAS_FLAG)).setColor(rippleColor);
                ripplePaint.setColorFilter(new PorterDuffColorFilter(rippleColor, PorterDuff.Mode.SRC_IN));
                // The highlight shape copies the type, padding fit, inset and radii of the
                // background.
                shadowBackground = new ThreeStateMorphShape(type, fitPadding);
                shadowBackground.horizontalInset = insetHV; shadowBackground.verticalInset = insetHV;
                shadowBackground.radiusX = radiusX; shadowBackground.radiusY = radiusY;
            }
        }

        a.recycle();
    }

    /**
     * After the animation ends, any deferred tints are applied and the highlight collapses to
     * empty bounds at the origin, keeping its radii and shape.
     */
    @Override
    public void onFinish () {
        if (pendingRefresh) refreshTints();
        if (shadowBackground != null) shadowBackground.setBoundsWithRadius(0, 0, 0, 0, shadowBackground.radiusX, shadowBackground.radiusY, shadowBackground.shape);
    }
    @Override public void onFinishForward () {
        if (pendingRefresh) refreshTints();
    }
    @Override public void onFinishBackward () { }
    @Override public void onFinishSecondForward () { }

    /**
     * Sets the shared fallback listener for all instances, not this view's valueListener.
     */
    public static void setValueChangeListener (ValueChangeListener listener) {
        globalValueListener = listener;
    }

    // Override {

        @Override
        public void dispatchSetPressed (boolean pressed) {
            final DualAnimator springController = this.springController;

            // With both progress values at zero, draw paints the highlight fully transparent until
            // the animator advances.
            springController.progress = 0;
            springController.secondProgress = 0;
            super.dispatchSetPressed(pressed);

            if (pressed) {
                if (shadowBackground != null) {
                    final float[] touchPoint = this.touchPoint;
                    final ThreeStateMorphShape shadowBackground = this.shadowBackground;
                    final SingleMorphShape customBackground = this.customBackground;

                    shadowBackground.copyState(4, 3);

                    shadowBackground.stopIndex = 0;
                    // The touch point is handed to the background's constrainPoint before it
                    // becomes the highlight origin.
                    this.customBackground.constrainPoint(touchPoint);

                    // For shape 512 the highlight starts as a zero-size box at the touch point,
                    // and its first state is taken directly from the background.
                    if (customBackground.shape == 512) {
                        shadowBackground.setBounds(touchPoint[0], touchPoint[1], touchPoint[0], touchPoint[1], 512);
                        shadowBackground.setState(0, customBackground);
                    } else {
                        // Otherwise the highlight morphs from the touch point through a square,
                        // then a band, to the full background shape.
                        shadowBackground.setBounds(touchPoint[0], touchPoint[1], touchPoint[0], touchPoint[1], 512);

                        final float centerX = customBackground.centerX();
                        final float centerY = customBackground.centerY();

                        // The half-size is the distance to the nearer horizontal edge or the
                        // nearer vertical edge, whichever is smaller. For a background of 0..200
                        // by 0..100 touched at (150, 30): 200-150 = 50 and 30-0 = 30, so the
                        // square spans 120..180 by 0..60.
                        final float boundX = Math.min(touchPoint[0] > centerX ? customBackground.right - touchPoint[0] : touchPoint[0] - customBackground.left, touchPoint[1] > centerY ? customBackground.bottom - touchPoint[1] : touchPoint[1] - customBackground.top);

                        shadowBackground.setStateBounds(0, touchPoint[0] - boundX, touchPoint[1] - boundX, touchPoint[0] + boundX, touchPoint[1] + boundX, 512);

                        final float width = (customBackground.right - customBackground.left), height = (customBackground.bottom - customBackground.top);

                        // The band spans the short side and is as long as that side, centered on
                        // the touch and clamped to the shape. For 200 by 100 touched at x = 150,
                        // size is 50 and the band runs from 100 to 200.
                        if (width > height) {
                            final float size = height * 0.5f;
                            shadowBackground.setStateBoundsWithRadius(1, Math.max(customBackground.left, touchPoint[0] - size), customBackground.top, Math.min(customBackground.right, touchPoint[0] + size), customBackground.bottom, width * 0.5f, width * 0.5f, 256);
                        } else {
                            final float size = width * 0.5f;
                            shadowBackground.setStateBoundsWithRadius(1, customBackground.left, Math.max(touchPoint[1] - size, customBackground.top), customBackground.right, Math.min(customBackground.bottom, touchPoint[1] + size), height * 0.5f, height * 0.5f, 256);
                        }

                        shadowBackground.setState(2, this.customBackground);

                        // Stops are set only on this path; the 512 path leaves them as they were.
                        final float[] stops = shadowBackground.stops;
                        stops[0] = 0.35f; stops[1] = 0.65f;
                    }
                }

                // A press restarts the animator and marks it running forward; computeScroll then
                // advances it frame by frame.
                springController.reset();
                springController.running = true;
                springController.forward = true;
            } else {
                springController.restoreOrFinish(fixedSize, false);
            }

            // Invalidating triggers draw, and with it computeScroll, which keeps the animation
            // going.
            invalidate();
        }

        @Override
        public void drawableStateChanged () {
            super.drawableStateChanged();

            // Tints apply at once when the animator shows no progress or has finished; otherwise
            // the refresh is deferred to onFinish or onFinishForward.
            if (springController.progress <= 0 || springController.isFinished()) {
                pendingRefresh = false;
                refreshTints();
            } else {
                pendingRefresh = true;
            }
        }

        public void refreshTints () {
            updateTints(getDrawableState());
        }

        /**
         * Each paint exists only if its color attribute was set, hence the null checks; states
         * with no matching color resolve to 0.
         */
        public void updateTints (int[] state) {
            if (fillPaint != null) {
                fillPaint.setColor(fillPaint.tint.getColorForState(state, 0));
            }

            if (strokePaint != null) {
                strokePaint.setColor(strokePaint.tint.getColorForState(state, 0));
            }
        }

        @Override
        public void onAttachedToWindow() {
            super.onAttachedToWindow();
            springController.reset();
        }

        /**
         * Invoked for visibility changes of this view or any ancestor, and resets the animator
         * each time.
         */
        @Override
        public void onVisibilityChanged (View changedView, int visibility) {
            final DualAnimator animator = this.springController;

            if (animator != null) {
                animator.reset();
            }
        }

        @Override
        public boolean onGenericMotionEvent(MotionEvent event) {
            touchPoint[0] = event.getX();
            touchPoint[1] = event.getY();
            return super.onGenericMotionEvent(event);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // The position is stored before super runs, because the press that super triggers
            // reads touchPoint in dispatchSetPressed.
            touchPoint[0] = event.getX();
            touchPoint[1] = event.getY();
            return super.onTouchEvent(event);
        }

        @SuppressLint({"MissingSuperCall", "WrongCall"})
        @Override
        public void draw (Canvas canvas) {
            // super.draw is not called, so the View's own background and foreground are skipped;
            // layers paint in order shadow, shape, highlight, then onDraw on top.
            if (rippleEffect != null) {
                rippleEffect.draw(canvas);
            }

            if (customBackground != null) {
                customBackground.drawShape(canvas, fillPaint, strokePaint);
            }

            final DualAnimator springController = this.springController;
            final float progress = springController.progress;
            final float shapeProgress = springController.secondProgress;

            if (shadowBackground != null) {
                final int color = rippleColor;
                // The highlight's alpha scales with progress while RGB is kept: 0x80FFFFFF at
                // progress 0.5 gives alpha 0x40, i.e. 0x40FFFFFF.
                ripplePaint.setColor(((int) ((color >>> 24) * progress)) << 24 | (color & 0xFFFFFF));
                shadowBackground.drawMorph(canvas, ripplePaint, shapeProgress);
            }

            onDraw(canvas);
        }

        @Override
        public void onLayout (boolean changed, int left, int top, int right, int bottom) {
            width = (right - left);
            height = (bottom - top);
            // The shadow covers the view and the shape is inset by its radius. The press highlight
            // takes its bounds from the shape when a press starts.
            if (customBackground != null) {
                // With no shadow the padding is 0 and the shape fills the view; a 100 by 60 view
                // with shadow radius 8 gives a shape of 8,8 to 92,52.
                final int backgroundPadding = rippleEffect != null ? rippleEffect.radius : 0;
                if (rippleEffect != null) rippleEffect.setBounds(0, 0, width, height);
                customBackground.setBounds(backgroundPadding, backgroundPadding, width - backgroundPadding, height - backgroundPadding);
            }
        }

        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {
            // Only the first, non-repeated activation key press moves the origin to the shape
            // center, before super starts the press.
            if ((keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_SPACE || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER) && event.getRepeatCount() == 0 && customBackground != null) {
                touchPoint[0] = customBackground.centerX();
                touchPoint[1] = customBackground.centerY();
            }
            return super.onKeyDown(keyCode, event);
        }

        @Override
        public void computeScroll () {
            // tick returns true while frames remain, so each posted frame calls back here until
            // the animation settles.
            if (springController.tick()) {
                postInvalidateOnAnimation();
            }
        }

    // }

    public static boolean checkGravity (int layoutDirection, int gravity) {
        // Codes 2, 4 and 7 are true; 3, 6 and unknown codes are false; 1 is true only in RTL; 5 is
        // true when the default locale's direction equals layoutDirection.
        boolean rightToLeftLayout = layoutDirection == LAYOUT_DIRECTION_RTL;

        switch (gravity) {
            case 1:
                return rightToLeftLayout;
            case 2:
                return true;
            case 3:
                return false;
            case 4:
                return true;
            case 5:
                return TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == layoutDirection;
            case 6:
                return false;
            case 7:
                return true;
        }

        return false;
    }

    public void setValue(int value) {
        // Setting the current value again does nothing and fires no callback.
        if (this.value != value) {
            ValueChangeListener listener = this.valueListener;

            this.value = value;

            // The instance listener takes priority, then the global one; with neither, the value
            // is still stored.
            if (listener == null && (listener = globalValueListener) == null) {
                return;
            }

            // The listener that was found is cached on this view, so a later change to
            // globalValueListener no longer reaches this instance.
            this.valueListener = listener;

            listener.onValueChanged(this, value);
        }
    }

}
