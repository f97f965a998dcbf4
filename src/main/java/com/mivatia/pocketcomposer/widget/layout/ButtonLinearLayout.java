/*
 * A linear layout that paints its own pressable button face from styled attributes: a filled or
 * stroked shape, an optional outer shadow, a highlight ripple that grows from the touch point, and
 * a gradient gloss. The constructor builds only the parts whose attributes are set, onLayout fits
 * them to the padded area, and onDraw paints them on every frame. Touch and generic motion events
 * record the pointer. dispatchSetPressed then uses that point to seed the ripple's morph states
 * and starts touchAnimator, and computeScroll ticks the animator and requests frames while it
 * runs. The animator's two values drive the highlight alpha and a brief scale pulse. State colors
 * that change mid-animation are deferred through colorDirty to the animator's finish callbacks.
 */
package com.mivatia.pocketcomposer.widget.layout;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;

import app.animation2.DualAnimator;
import app.animation2.LinearInterpolator2;
import app.attrs.AttrIds;
import app.drawing.HighlightPaints;
import app.drawing.TintedPaint;
import graphics.morph.MorphShape;
import graphics.morph.SingleMorphShape;
import graphics.morph.ThreeStateMorphShape;
import shadow.CircleShadowDrawable;
import shadow.RoundRectShadowDrawable;
import shadow.ShadowDrawable;

/**
 * Light-weight button that procedurally paints background and shadow
 *
 */
public final class ButtonLinearLayout extends SimpleLinearLayout implements DualAnimator.DualAnimatorListener {

  /**
   * Two-part animator: value fades the highlight in, and secondValue drives the ripple morph and
   * the scale pulse; this view is its listener, so its finish callbacks land here.
   */
  public DualAnimator touchAnimator;

  /**
   * Gloss painted over the face, created only when attribute 17 is true; onLayout fills in its
   * bounds, gradients and highlightRadius.
   */
  public HighlightPaints shadowDrawable;

  /**
   * Cached background paint
   */
  public TintedPaint backgroundPaint;
  /**
   * Outline paint, created only when a stroke color list is given; updateColors re-resolves its
   * tint against the drawable state.
   */
  public TintedPaint strokePaint;

  /**
   * Full highlight color; onDraw scales only its alpha byte by the press progress, and a value of
   * zero means no highlight paint or ripple is built.
   */
  public int highlightColor;
  public Paint highlightPaint;
  /**
   * Shape of the button face, and the reference for ripple bounds and for clamping the touch
   * point; it is null when neither background nor stroke colors are set.
   */
  public SingleMorphShape rippleShape;
  /**
   * Highlight shape that morphs through up to three states on press; it is non-null only when
   * rippleShape is too, and dispatchSetPressed relies on that.
   */
  public ThreeStateMorphShape rippleEffect;
  /**
   * Outer shadow; when present, the measured size grows by its diameter and its bounds reach past
   * the padded area by its radius.
   */
  public ShadowDrawable borderDrawable;

  /**
   * Caller-defined value, -1 until setValue is called.
   */
  public int value = -1;
  public boolean selectable;
  /**
   * Last pointer position in view coordinates.
   */
  public final float[] touchPoint = new float[2];
  public boolean fillOnRelease = false;
  /**
   * Set when the drawable state changes mid-animation, so the new colors are applied once the
   * animator reports a finish.
   */
  public boolean colorDirty = false;

  public ButtonLinearLayout(Context context, AttributeSet attrs) {
    super(context, attrs, 0);
    setWillNotDraw(false);

    // Attributes are read by index into AttrIds.BUTTON_LINEAR_LAYOUT, and a missing one falls back
    // to the default given in each call.
    final TypedArray a = context.obtainStyledAttributes(attrs, AttrIds.BUTTON_LINEAR_LAYOUT, 0, 0);

    // Initial colors are resolved against the state at construction; later changes arrive through
    // drawableStateChanged.
    final int[] drawableState = getDrawableState();

    final int animDuration = a.getInt(15, 200);
    final int animSecondDuration = a.getInt(16, 200);

    selectable = a.getBoolean(7, false);
    fillOnRelease = a.getBoolean(4, false);
    final LinearInterpolator2 touchInterpolator = new LinearInterpolator2();
    touchAnimator = new DualAnimator(touchInterpolator, animDuration, animSecondDuration,
                                     animDuration, animSecondDuration);
    touchAnimator.listener = this;
    final ColorStateList backgroundList = a.getColorStateList(0);
    final ColorStateList strokeList = a.getColorStateList(3);
    if (backgroundList != null) {
      backgroundPaint = new TintedPaint(Paint.ANTI_ALIAS_FLAG);
      backgroundPaint.tint = backgroundList;
      backgroundPaint.setColor(backgroundList.getColorForState(drawableState, 0));
    }

    if (strokeList != null) {
      int strokeWidth = a.getDimensionPixelSize(14, 1);
      strokePaint = new TintedPaint(Paint.ANTI_ALIAS_FLAG);
      strokePaint.setStyle(Paint.Style.STROKE);
      strokePaint.setStrokeWidth(strokeWidth);
      strokePaint.setStrokeCap(Paint.Cap.ROUND);
      strokePaint.setStrokeJoin(Paint.Join.ROUND);
      strokePaint.tint = strokeList;
      strokePaint.setColor(strokeList.getColorForState(drawableState, 0));
    }

    // With neither color list, none of the shapes, shadows or highlight exist, so the view paints
    // nothing of its own and a press only runs the animator.
    if (backgroundList != null || strokeList != null) {
      final int shapeType = a.getInt(2, 256);
      final boolean filled = a.getBoolean(18, true);
      rippleShape = new SingleMorphShape(shapeType, filled);
      float radiusX = a.getDimensionPixelSize(5, 0);
      float radiusY = a.getDimensionPixelSize(6, 0);
      rippleShape.radiusX = radiusX;
      rippleShape.radiusY = radiusY;

      int horizontalInset = a.getDimensionPixelSize(1, 0);
      rippleShape.horizontalInset = horizontalInset;
      rippleShape.verticalInset = horizontalInset;

      final boolean drawShadow = a.getBoolean(17, false);
      if (drawShadow) {
        final int shadowColor = a.getColor(9, 0);
        final int glowColor = a.getColor(10, 0);
        shadowDrawable = new HighlightPaints(shadowColor, glowColor, radiusX, radiusY, filled);
      }

      final int shadowRadius = a.getDimensionPixelSize(13, 0);
      if (shadowRadius > 0) {
        final int shadowOffsetX = a.getInteger(11, 0);
        final int shadowOffsetY = a.getInteger(12, 0);
        // Shape type 256 gets a rounded-rect shadow that uses the face's horizontal corner radius,
        // truncated to int; every other type gets a circular shadow.
        borderDrawable = shapeType == 256
                         ? new RoundRectShadowDrawable((int) rippleShape.radiusX, shadowRadius,
                                                       shadowOffsetX, shadowOffsetY, false)
                         : new CircleShadowDrawable(shadowRadius, shadowOffsetX, shadowOffsetY,
                                                    0.5f, false);
      }

      highlightColor = a.getColor(8, 0);
      if (highlightColor != 0) {
        highlightPaint = new TintedPaint(Paint.ANTI_ALIAS_FLAG);
        highlightPaint.setColor(highlightColor);
        highlightPaint.setColorFilter(
            new PorterDuffColorFilter(highlightColor, PorterDuff.Mode.MULTIPLY));

        rippleEffect = new ThreeStateMorphShape(shapeType, filled);
        rippleEffect.horizontalInset = horizontalInset;
        rippleEffect.verticalInset = horizontalInset;
        rippleEffect.radiusX = radiusX;
        rippleEffect.radiusY = radiusY;
      }
    }

    a.recycle();
  }

  /**
   * Re-resolves both tint lists against the current drawable state; a state with no matching entry
   * yields color 0.
   */
  public final void updateColors() {
    final int[] drawableState = getDrawableState();

    if (backgroundPaint != null) {
      backgroundPaint.setColor(backgroundPaint.tint.getColorForState(drawableState, 0));
    }

    if (strokePaint != null) {
      strokePaint.setColor(strokePaint.tint.getColorForState(drawableState, 0));
    }
  }

  @Override
  public void onAttachedToWindow() {
    super.onAttachedToWindow();
    // Both animator halves are reset so a reattached view starts at rest rather than mid-press.
    touchAnimator.reset();
    touchAnimator.resetSecond();
  }

  @Override
  public void onFinish() {
    // Applies colors deferred by drawableStateChanged, then collapses the ripple's bounds to zero
    // size at the origin while keeping its radii and shape.
    if (colorDirty) {
      updateColors();
    }

    if (rippleEffect != null) {
      rippleEffect.setBoundsWithRadius(0, 0, 0, 0, rippleEffect.radiusX, rippleEffect.radiusY,
                                       rippleEffect.shape);
    }
  }

  @Override
  public void onFinishSecondForward() {
  }

  @Override
  public void onFinishForward() {
    // The forward finish also applies deferred colors but leaves the ripple bounds unchanged.
    if (colorDirty) {
      updateColors();
    }
  }

  @Override
  public void onFinishBackward() {
  }

  @Override
  public void onDraw(Canvas canvas) {

    final float progress = touchAnimator.value;
    final float deflation = touchAnimator.secondValue;
    final float inverse = 1f - deflation;
    // The pulse peaks midway and returns to 1 at both ends: deflation 0.5 gives 0.25 × 0.25 + 1 =
    // 1.0625, while deflation 0 or 1 gives exactly 1.
    final float scale = (inverse * inverse * deflation * deflation + 1f) * 1f;
    setScaleX(scale);
    setScaleY(scale);

    // Layers are painted back to front: outer shadow, face, highlight, then gloss.
    if (borderDrawable != null) {
      borderDrawable.draw(canvas);
    }

    if (rippleShape != null) {
      rippleShape.drawShape(canvas, backgroundPaint, strokePaint);
    }

    if (rippleEffect != null) {
      // Only the alpha byte is scaled, so highlight alpha 128 at progress 0.5 gives 64 with RGB
      // unchanged; the cast truncates.
      final int alpha = (int) (progress * (highlightColor >>> 24));
      highlightPaint.setColor(alpha << 24 | (highlightColor & 0x00FFFFFF));
      rippleEffect.drawMorph(canvas, highlightPaint, deflation);
    }

    // The gloss uses the gradient paints and highlightRadius computed in onLayout, so it depends
    // on a layout pass having run first.
    if (shadowDrawable != null) {
      // left and right are passed swapped here
      canvas.drawRoundRect(shadowDrawable.right, shadowDrawable.top, shadowDrawable.left,
                           shadowDrawable.bottom, shadowDrawable.radiusX, shadowDrawable.radiusX,
                           shadowDrawable.linearPaint);
      canvas.drawRoundRect(shadowDrawable.left, shadowDrawable.top, shadowDrawable.right,
                           shadowDrawable.bottom, shadowDrawable.radiusX, shadowDrawable.radiusY,
                           shadowDrawable.radialPaint);
      // This is a square of side 2 × highlightRadius in the top-right corner; for example,
      // highlightRadius 30 gives a 60-pixel square with corner radius 30, which draws as a circle.
      final int cornerSize = shadowDrawable.highlightRadius << 1;
      final float cornerRadius = shadowDrawable.highlightRadius;
      canvas.drawRoundRect(shadowDrawable.right - cornerSize, shadowDrawable.top,
                           shadowDrawable.right, shadowDrawable.top + cornerSize,
                           cornerRadius, cornerRadius, shadowDrawable.cornerPaint);
    }
  }

  public int getValue() {
    return value;
  }

  @Override
  public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);

    // Room for the outer shadow: radius 8 adds 16 to both width and height after the children are
    // measured.
    final int shadowDiameter = borderDrawable != null
                               ? borderDrawable.radius * 2
                               : 0;

    if (shadowDiameter > 0) {
      setMeasuredDimension(getMeasuredWidth() + shadowDiameter,
                           getMeasuredHeight() + shadowDiameter);
    }
  }

  @Override
  public void onLayout(boolean changed, int left, int top, int right, int bottom) {
    super.onLayout(changed, left, top, right, bottom);

    final int width = right - left;
    final int height = bottom - top;

    if (rippleShape != null) {
      // The face covers the padded area in local coordinates, and dispatchSetPressed clamps
      // touches against these bounds.
      rippleShape.setBounds(paddingLeft, paddingTop, width - paddingRight, height - paddingBottom);

      if (shadowDrawable != null) {
        final int shadowLeft = paddingLeft;
        final int shadowTop = paddingTop;
        final int shadowRight = width - paddingRight;
        final int shadowBottom = height - paddingBottom;
        shadowDrawable.left = shadowLeft;
        shadowDrawable.top = shadowTop;
        shadowDrawable.right = shadowRight;
        shadowDrawable.bottom = shadowBottom;
        // The gloss shares the face bounds, and gradientRadius comes from MorphShape.computeRadius
        // for those bounds and the fill mode.
        shadowDrawable.gradientRadius = (int) ((int) MorphShape.computeRadius(
            shadowDrawable.filled, shadowLeft, shadowTop, shadowRight, shadowBottom) * 1.0F);
        // A radial gradient centered on the top-right corner runs secondary, then primary, then
        // transparent out to gradientRadius.
        shadowDrawable.radialPaint.setShader(
            new RadialGradient(shadowRight, shadowTop, shadowDrawable.gradientRadius,
                               new int[]{shadowDrawable.secondaryColor, shadowDrawable.primaryColor, 0},
                               new float[]{0.0F, 0.5F, 1.0F}, Shader.TileMode.CLAMP));
        // A linear gradient runs primary, then secondary, then transparent along the top-left to
        // bottom-right diagonal.
        shadowDrawable.linearPaint.setShader(
            new LinearGradient(shadowLeft, shadowTop, shadowRight, shadowBottom,
                               new int[]{shadowDrawable.primaryColor, shadowDrawable.secondaryColor, 0},
                               new float[]{0.0F, 0.5F, 1.0F}, Shader.TileMode.CLAMP));
        // Three quarters of the gradient radius, so 40 gives 30; onDraw sizes the corner highlight
        // from it.
        shadowDrawable.highlightRadius = (int) (shadowDrawable.gradientRadius * 0.75F);
      }
    }

    if (borderDrawable != null) {
      final int borderOffset = borderDrawable.radius;
      // Extends by the shadow radius on each side, using the space onMeasure added.
      borderDrawable.setBounds(paddingLeft - borderOffset, paddingTop - borderOffset,
                               width - paddingRight + borderOffset,
                               height - paddingBottom + borderOffset);
    }
  }

  @Override
  public void computeScroll() {
    // Each frame advances the animator, and more frames are requested only while tick() returns
    // true.
    if (touchAnimator.tick()) {
      postInvalidateOnAnimation();
    }
  }

  @Override
  public void drawableStateChanged() {
    super.drawableStateChanged();

    // The animation counts as running once progress is above zero and not yet finished; the color
    // change then waits for a finish callback, otherwise it applies now and clears any pending
    // flag.
    final boolean isAnimating = touchAnimator.progress > 0 && !touchAnimator.isFinished();

    if (isAnimating) {
      colorDirty = true;
    } else {
      colorDirty = false;
      updateColors();
    }
  }

  @Override
  public void dispatchSetSelected(boolean selected) {

    // A non-selectable button keeps the selected state from reaching its children.
    if (selectable) {
      super.dispatchSetSelected(selected);
    }
  }

  @Override public boolean onGenericMotionEvent(MotionEvent event) {
    touchPoint[0] = event.getX();
    touchPoint[1] = event.getY();

    return super.onGenericMotionEvent(event);
  }

  @Override public boolean onTouchEvent(MotionEvent event) {
    // Recorded before super because the superclass's press handling calls dispatchSetPressed,
    // which reads touchPoint.
    touchPoint[0] = event.getX();
    touchPoint[1] = event.getY();

    return super.onTouchEvent(event);
  }

  @Override public void dispatchSetPressed(boolean pressed) {
    // Both animator values restart from zero on every press and release, so highlight alpha and
    // scale snap back before the new run.
    touchAnimator.value = touchAnimator.secondValue = 0;
    super.dispatchSetPressed(pressed);

    if (pressed) {
      if (rippleEffect != null) {
        rippleEffect.copyState(4, 3);
        rippleEffect.stopIndex = 0;
        // The touch point is clamped to the face; rippleShape is non-null here because
        // rippleEffect only exists alongside it.
        rippleShape.constrainPoint(touchPoint);
        // Shape type 512: the ripple starts as a point at the touch, and state 0 takes the face
        // itself.
        if (rippleShape.shape == 512) {
          rippleEffect.setBounds(touchPoint[0], touchPoint[1],
                                 touchPoint[0], touchPoint[1], 512);
          rippleEffect.setState(0, rippleShape);
        } else {
          // Other shapes morph from a point, to a square touching the nearest edge, to a band
          // across the face, to the face itself.
          rippleEffect.setBounds(touchPoint[0], touchPoint[1],
                                 touchPoint[0], touchPoint[1], 512);

          float x = rippleShape.centerX();
          float y = rippleShape.centerY();

          // Example: with a face at (0,0)-(100,40) and a touch at (30,10), the center is (50,20),
          // so radiusX is 30, radiusY is 10, radius is 10, and state 0 is (20,0)-(40,20).
          float radiusX = touchPoint[0] > x ? rippleShape.right - touchPoint[0] : touchPoint[0] - rippleShape.left;
          float radiusY = touchPoint[1] > y ? rippleShape.bottom - touchPoint[1] : touchPoint[1] - rippleShape.top;
          float radius = Math.min(radiusX, radiusY);
          rippleEffect.setStateBounds(0, touchPoint[0] - radius,
                                      touchPoint[1] - radius,
                                      touchPoint[0] + radius,
                                      touchPoint[1] + radius, 512);

          float width = rippleShape.right - rippleShape.left;
          float height = rippleShape.bottom - rippleShape.top;
          // The band spans the short side, is centered on the touch and is clipped to the face; in
          // the same example, width 100 > height 40 gives (10,0)-(50,40) with corner radii 50.
          if (width > height) {
            rippleEffect.setStateBoundsWithRadius(1,
                                                  Math.max(rippleShape.left,
                                                           touchPoint[0] - height * 0.5f),
                                                  rippleShape.top,
                                                  Math.min(rippleShape.right,
                                                           touchPoint[0] + height * 0.5f),
                                                  rippleShape.bottom, width * 0.5f, width * 0.5f,
                                                  256);
          } else {
            rippleEffect.setStateBoundsWithRadius(1,
                                                  rippleShape.left,
                                                  Math.max(touchPoint[1] - width * 0.5f,
                                                           rippleShape.top),
                                                  rippleShape.right,
                                                  Math.min(rippleShape.bottom,
                                                           touchPoint[1] + width * 0.5f),
                                                  height * 0.5f, height * 0.5f,
                                                  256);
          }

          // The final state copies the face, and only this branch writes the 0.35 and 0.65 stops.
          rippleEffect.setState(2, rippleShape);
          rippleEffect.stops[0] = 0.35f;
          rippleEffect.stops[1] = 0.65f;
        }
      }

      // A press plays the first half forward and restarts the second half running forward, so
      // alpha and morph advance together.
      touchAnimator.playForward(false);
      touchAnimator.resetSecond();
      touchAnimator.secondActive = true;
      touchAnimator.secondForward = true;
    } else {
      // A release passes fillOnRelease to restoreOrFinish, and the ripple states stay as the press
      // set them.
      touchAnimator.restoreOrFinish(fillOnRelease, false);
    }

    // Redraws so the reset values and new ripple show at once; later frames come from
    // computeScroll.
    invalidate();
  }

  public void setValue(int v) {
    value = v;
  }
}
