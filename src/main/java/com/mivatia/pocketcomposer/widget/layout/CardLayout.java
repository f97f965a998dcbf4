/*
 * A linear layout whose only drawing is a rounded-rect shadow card filling the whole view, painted
 * beneath its children. The constructor builds the card from styled attributes, onLayout resizes
 * it to the view, and onDraw paints it.
 */
package com.mivatia.pocketcomposer.widget.layout;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.util.AttributeSet;

import app.attrs.AttrIds;
import shadow.RoundRectShadowDrawable;

public class CardLayout extends SimpleLinearLayout {
  public RoundRectShadowDrawable cardDrawable;

  public CardLayout(Context context, AttributeSet attrs) {
    super(context, attrs, 0);
    setWillNotDraw(false);

    final TypedArray a = context.obtainStyledAttributes(attrs, AttrIds.CARD_LAYOUT, 0, 0);

    final int radius = a.getDimensionPixelSize(5, 0);
    final int offsetX = a.getInteger(3, 0);
    final int offsetY = a.getInteger(4, 0);
    final int outset = a.getDimensionPixelSize(1, 0);

    // Attribute 1 goes in as the first argument and the radius as the second; the color is then
    // applied with alpha 255.
    cardDrawable = new RoundRectShadowDrawable(outset, radius, offsetX, offsetY, false);
    cardDrawable.setColor(a.getColor(0, 0), 255);
    a.getBoolean(2, true);
    a.recycle();
  }

  @Override
  public boolean performClick() {
    // Click handling is delegated to the superclass so click listeners run.
    return super.performClick();
  }

  @Override
  public void onDraw(Canvas canvas) {
    cardDrawable.draw(canvas);
  }

  @Override
  public void onLayout(boolean changed, int left, int top, int right, int bottom) {
    // Bounds are local, from the origin to the view's size, and are set before the children are
    // laid out.
    cardDrawable.setBounds(0, 0, right - left, bottom - top);
    super.onLayout(changed, left, top, right, bottom);
  }
}
