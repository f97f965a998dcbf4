/*
 * Wraps an EdgeShadowDrawable as a thin view whose radius, colours and sides come from styled
 * attributes. Measuring makes it radius-thick along one axis and spec-sized along the other;
 * layout gives the drawable the view's bounds, and drawing delegates to it.
 */
package com.mivatia.pocketcomposer.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import app.attrs.AttrIds;

import shadow.EdgeShadowDrawable;

public class SeparatorShadow extends View {
	public EdgeShadowDrawable shadow;
	public boolean useShadowHeight;

	public SeparatorShadow(Context context, AttributeSet attrs) {
		super(context, attrs);

		TypedArray ta = getContext().obtainStyledAttributes(attrs, AttrIds.separatorShadow, 0, 0);
		int backgroundColor = ta.getColor(0, 0x00000000);
		boolean opaqueBackground = backgroundColor != 0;

		// Both branches build the same drawable; only a non-zero background colour is also applied
		// to it.
		if(opaqueBackground) {
			int radius = ta.getDimensionPixelSize(4, 0);
			int startColor = ta.getColor(1, 0x00000000);
			int endColor = ta.getColor(2, 0x00000000);

			shadow = new EdgeShadowDrawable(radius, startColor, endColor, true);
			int sides = ta.getInt(3, 16);
			// Sides values 16 or 4, including the default, give a horizontal strip; any other
			// value gives a vertical one.
			useShadowHeight = sides == 16 || sides == 4;
			shadow.sides = sides;
			shadow.setColor(backgroundColor, 0xff);
		}
		else {
			int radius = ta.getDimensionPixelSize(4, 0);
			int startColor = ta.getColor(1, 0x00000000);
			int endColor = ta.getColor(2, 0x00000000);
			shadow = new EdgeShadowDrawable(radius, startColor, endColor, true);
			int sides = ta.getInt(3, 16);
			useShadowHeight = sides == 16 || sides == 4;
			shadow.sides = sides;
		}

		ta.recycle();
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width;
		int height;

		// The thickness is the shadow radius; the other axis takes the spec size whatever its
		// mode.
		if(useShadowHeight) {
			width = MeasureSpec.getSize(widthMeasureSpec);
			height = shadow.radius;
		}
		else {
			width = shadow.radius;
			height = MeasureSpec.getSize(heightMeasureSpec);
		}

		setMeasuredDimension(width, height);
	}

	@Override
	public void onLayout(boolean changed, int left, int top, int right, int bottom) {
		// Bounds start at 0,0 because the canvas in onDraw is already in view-local coordinates.
		shadow.setBounds(0, 0, right-left, bottom-top);
	}

	@Override
	public void onDraw(Canvas canvas) {
		shadow.draw(canvas);
	}
}
