/*
 * Lays out a single child inside a drawn panel: a filled rectangle, rounded when the corner radius
 * is positive, with an optional curved triangle pointer on its top or bottom edge. onMeasure must
 * run before onLayout, because it checks the child count and caches the padding that onLayout
 * reads. onLayout sets the panel bounds in the shared PanelDrawState, reserving triangleHeight on
 * the pointer side and, when shadows are enabled, twice the corner radius as an inset on every
 * side. It then places the child by its PanelLayoutParams gravity and margins. onDraw paints from
 * those same bounds and that paint, and the setters only write PanelDrawState fields without
 * requesting layout or invalidating.
 */
package com.mivatia.pocketcomposer.widget.layout.popup;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import com.mivatia.pcomposer.R;
import com.mivatia.pocketcomposer.AppConfig;

import app.attrs.AttrIds;
import androidx.core.view.ViewCompat;
import panel.PanelDrawState;

public class PopupPanelLayout extends ViewGroup {
    /**
     * Copies of the view padding, refreshed on every onMeasure and read by onLayout and the child
     * measure specs.
     */
    public int paddingLeft;
    public int paddingTop;
    public int paddingRight;
    public int paddingBottom;
    /**
     * Full width from the last onLayout; horizontal placement measures its insets against it.
     */
    public int panelWidth;
    public AppConfig appConfig;
    public PanelDrawState panelDrawState;
    public int triangleWidth;
    public int triangleHeight;
    /**
     * When false, shadowSize is 0 in both measure and layout, so no inset is reserved.
     */
    public boolean shadowEnabled;

    public PopupPanelLayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet, 0);
        // ViewGroup skips onDraw by default; without this the panel and pointer would never be
        // painted.
        setWillNotDraw(false);

        appConfig = AppConfig.getInstance();

        TypedArray a = context.obtainStyledAttributes(attributeSet, AttrIds.popupPanelLayout, R.attr.popupPanelLayoutStyle, 0);
        // The dimension at index 1 and the color at index 0 go into the shared draw state that
        // both layout and onDraw read.
        panelDrawState = new PanelDrawState(a.getDimensionPixelSize(1, 0), a.getColor(0, 0));
        triangleWidth = a.getDimensionPixelSize(3, 0);
        triangleHeight = a.getDimensionPixelSize(2, 0);
        // Pointer size is 24 by 12 density-independent units, rounded to the nearest pixel by
        // adding 0.5 before truncating; at density 2 that gives 48 by 24 px, and at density 3 it
        // gives 72 by 36.
        panelDrawState.triangleWidth = ((int) (24.0f * appConfig.density + 0.5f));
        panelDrawState.triangleHeight = ((int) (12.0f * appConfig.density + 0.5f));
        shadowEnabled = a.getBoolean(4, true);
        // Every attribute must be read before the TypedArray is returned for reuse.
        a.recycle();
    }

    @Override // android.view.ViewGroup
    public LayoutParams generateLayoutParams(AttributeSet attributeSet) {
        // Inflated children get PanelLayoutParams, so their gravity attribute is read from XML.
        return new PanelLayoutParams(getContext(), attributeSet);
    }

    @Override // android.view.View
    public void onDraw(Canvas canvas) {
        int lineDy;
        PanelDrawState panelDrawState = this.panelDrawState;
        int right = panelDrawState.right;
        int left = panelDrawState.left;
        int bottom = panelDrawState.bottom;
        int top = panelDrawState.top;
        // Body height; the pointer's closing edge runs half of it into the body.
        int height = bottom - top;
        int halfWidth = panelDrawState.triangleWidth >> 1;
        // The pointer center is the body's midpoint shifted by triangleDx, measured from left,
        // which onLayout sets to 0 in each of its branches; width 300 with dx -40 gives 110.
        int centerX = (int) (((right - left) >> 1) + panelDrawState.triangleDx);
        RectF rectF = panelDrawState.rect;
        rectF.left = left;
        rectF.top = top;
        rectF.right = right;
        rectF.bottom = bottom;
        int cornerRadius = panelDrawState.cornerRadius;
        // A positive radius draws corners with equal x and y radii; zero or less draws square
        // corners.
        if (cornerRadius > 0) {
            float radius = cornerRadius;
            canvas.drawRoundRect(rectF, radius, radius, panelDrawState.paint);
        } else {
            canvas.drawRect(rectF, panelDrawState.paint);
        }
        // Rewinding clears the previous frame's pointer while keeping the path's allocated
        // storage.
        panelDrawState.path.rewind();
        if (panelDrawState.triangleVisible) {
            // With triangleWidth 48: halfWidth is 24, quarterWidth 12 and eighthWidth 6, so the
            // first curve's controls sit 18 px, three quarters of halfWidth, right of the start.
            int quarterWidth = halfWidth >> 1;
            int eighthWidth = halfWidth >> 2;
            // the triangle points down from the bottom edge or up from the top edge
            if (panelDrawState.triangleLocation == 2) {
                // The first relative curve runs from the left base corner to the tip at (centerX,
                // bottom + triangleHeight), and the second returns to the right base corner at
                // centerX + halfWidth.
                panelDrawState.path.moveTo(centerX - halfWidth, panelDrawState.bottom);
                Path path = panelDrawState.path;
                float controlX = quarterWidth + eighthWidth;
                float dy = panelDrawState.triangleHeight;
                path.rCubicTo(controlX, 0.0f, controlX, dy, halfWidth, dy);
                Path path2 = panelDrawState.path;
                float backDy = -panelDrawState.triangleHeight;
                // The second curve's controls stay eighthWidth from the tip horizontally, which
                // keeps the tip rounded and the right flank steep.
                path2.rCubicTo(eighthWidth, 0.0f, eighthWidth, backDy, halfWidth, backDy);
                // The closing edge rises into the body by half its height.
                lineDy = -(height >> 1);
            } else {
                // This mirrors the bottom branch: the tip sits triangleHeight above top, and the
                // closing edge goes down into the body.
                panelDrawState.path.moveTo(centerX - halfWidth, panelDrawState.top);
                Path path3 = panelDrawState.path;
                float controlX = quarterWidth + eighthWidth;
                float dy = -panelDrawState.triangleHeight;
                path3.rCubicTo(controlX, 0.0f, controlX, dy, halfWidth, dy);
                Path path4 = panelDrawState.path;
                float eighth = eighthWidth;
                float backDy = panelDrawState.triangleHeight;
                path4.rCubicTo(eighth, 0.0f, eighth, backDy, halfWidth, backDy);
                lineDy = height >> 1;
            }
            // Closing the shape inside the body, over area the rectangle already covers, joins the
            // pointer to the panel without a visible seam.
            panelDrawState.path.rLineTo(0.0f, lineDy);
            panelDrawState.path.rLineTo(-panelDrawState.triangleWidth, 0.0f);
            panelDrawState.path.close();
            // The pointer uses the same paint as the body.
            canvas.drawPath(panelDrawState.path, panelDrawState.paint);
        }
    }

    @Override // android.view.ViewGroup
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int bottomInset;
        int childTop;
        int childLeft;
        int childRight;
        int width = right - left;
        panelWidth = width;
        int height = bottom - top;
        int shadowSize = 0;
        // Example: corner radius 4 gives an 8 px inset on each side.
        if (shadowEnabled) {
            shadowSize = panelDrawState.cornerRadius * 2;
        }
        PanelDrawState panelDrawState = this.panelDrawState;
        if (panelDrawState.triangleVisible) {
            // Location 1 puts the pointer above, so the body starts triangleHeight down and the
            // child moves down by the same amount. With height 200, padding 10, shadow 8 and
            // triangleHeight 24, childTop is 42, bottomInset is 182 and the bounds are (0, 24,
            // width, 200).
            if (panelDrawState.triangleLocation == 1) {
                childTop = this.paddingTop + shadowSize + panelDrawState.triangleHeight;
                bottomInset = height - this.paddingBottom - shadowSize;
                panelDrawState.setBounds(0, panelDrawState.triangleHeight, width, height);
            } else {
                childTop = this.paddingTop + shadowSize;
                bottomInset = height - this.paddingBottom - shadowSize;
                panelDrawState.setBounds(0, 0, width, height - panelDrawState.triangleHeight);
                bottomInset -= panelDrawState.triangleHeight;
            }
        } else {
            childTop = this.paddingTop + shadowSize;
            bottomInset = height - this.paddingBottom - shadowSize;
            panelDrawState.setBounds(0, 0, width, height);
        }
        int leftInset = this.paddingLeft + shadowSize;
        int rightInset = this.paddingRight + shadowSize;
        // A child is required here; onMeasure throws when there is none.
        View childAt = getChildAt(0);
        if (childAt.getVisibility() != GONE) {
            PanelLayoutParams layoutParams = (PanelLayoutParams) childAt.getLayoutParams();
            int measuredWidth = childAt.getMeasuredWidth();
            int measuredHeight = childAt.getMeasuredHeight();
            int gravity = layoutParams.gravity;
            // -1 means unset and falls back to 51, which is Gravity.TOP | Gravity.LEFT.
            if (gravity == -1) {
                gravity = 51;
            }
            // maxRight and minLeft bound the child within the insets and margins; the final left
            // and right edges are clamped to them.
            int maxRight = (this.panelWidth - rightInset) - ((ViewGroup.MarginLayoutParams) layoutParams).rightMargin;
            int minLeft = leftInset + ((ViewGroup.MarginLayoutParams) layoutParams).leftMargin;
            // Only the horizontal part is resolved against the value from ViewCompat.getLayoutDirection(this). The
            // vertical mask (112) reads the raw gravity, because resolution leaves the vertical
            // bits unchanged.
            int absoluteGravity = Gravity.getAbsoluteGravity(gravity, ViewCompat.getLayoutDirection(this));
            int verticalGravity = gravity & 112;
            int horizontalGravity = absoluteGravity & 7;
            // CENTER_HORIZONTAL (1) centers the child in the space between the insets, then shifts
            // it by leftMargin - rightMargin; panelWidth 300, insets 18, width 200 and no margins
            // give 18 + (64 >> 1) = 50 to 250.
            if (horizontalGravity == 1) {
                childLeft = leftInset + ((this.panelWidth - rightInset - leftInset - measuredWidth) >> 1) + ((ViewGroup.MarginLayoutParams) layoutParams).leftMargin - ((ViewGroup.MarginLayoutParams) layoutParams).rightMargin;
                childRight = measuredWidth + childLeft;
            } else if (horizontalGravity != 5) {
                childRight = measuredWidth + minLeft;
                childLeft = minLeft;
            } else {
                childLeft = maxRight - measuredWidth;
                childRight = maxRight;
            }
            // CENTER_VERTICAL (16) centers the child between childTop and bottomInset, BOTTOM (80)
            // rests it on bottomInset less bottomMargin, and any other value keeps childTop plus
            // topMargin.
            if (verticalGravity == 16) {
                childTop += ((bottomInset - childTop - measuredHeight) >> 1) + ((ViewGroup.MarginLayoutParams) layoutParams).topMargin - ((ViewGroup.MarginLayoutParams) layoutParams).bottomMargin;
            } else if (verticalGravity == 80) {
                childTop = (bottomInset - measuredHeight) - ((ViewGroup.MarginLayoutParams) layoutParams).bottomMargin;
            } else {
                childTop += ((ViewGroup.MarginLayoutParams) layoutParams).topMargin;
            }
            // Clamping moves only the overflowing edge, so a child wider than the room is laid out
            // narrower than measured, while its height stays measuredHeight.
            if (childLeft < minLeft) {
                childLeft = minLeft;
            }
            if (childRight > maxRight) {
                childRight = maxRight;
            }
            childAt.layout(childLeft, childTop, childRight, childTop + measuredHeight);
        }
    }

    public int getPosition() {
        return panelDrawState.position;
    }

    public int getTriangleLocation() {
        return panelDrawState.triangleLocation;
    }

    @Override // android.view.View
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int shadowSize;
        int triangleSize;
        int childWidthSpec;
        int childCount = getChildCount();
        // Two or more children throw.
        if (childCount > 1) {
            throw new IllegalArgumentException("PanelLayout only support a child");
        }
        // 1073741824 is MeasureSpec.EXACTLY; notExact is true if either dimension is not exact.
        boolean notExact = View.MeasureSpec.getMode(widthMeasureSpec) != 1073741824 || View.MeasureSpec.getMode(heightMeasureSpec) != 1073741824;
        if (shadowEnabled) {
            shadowSize = panelDrawState.cornerRadius * 2;
        } else {
            shadowSize = 0;
        }
        PanelDrawState panelDrawState = this.panelDrawState;
        if (panelDrawState.triangleVisible) {
            triangleSize = panelDrawState.triangleHeight;
        } else {
            triangleSize = 0;
        }
        // The pointer adds only to height, never to width.
        int extraHeight = shadowSize + triangleSize;
        // Padding is cached here for onLayout and for the child specs below.
        this.paddingLeft = getPaddingLeft();
        this.paddingTop = getPaddingTop();
        this.paddingRight = getPaddingRight();
        this.paddingBottom = getPaddingBottom();
        View childAt = getChildAt(0);
        // No child also throws, so onLayout can rely on getChildAt(0) being non-null.
        if (childAt == null) {
            throw new IllegalArgumentException("PanelLayout only support a child and cannot be null");
        } else if (childAt.getVisibility() != GONE) {
            PanelLayoutParams layoutParams = (PanelLayoutParams) childAt.getLayoutParams();
            // When the parent spec is not exact, MATCH_PARENT (-1) becomes an EXACTLY spec of the
            // remaining size, so the child fills the limit instead of wrapping. Any other case
            // goes through getChildMeasureSpec, with padding, margins and shadow counted as used
            // space.
            if (!notExact || ((ViewGroup.MarginLayoutParams) layoutParams).width != -1) {
                childWidthSpec = getChildMeasureSpec(widthMeasureSpec, this.paddingLeft + this.paddingRight + ((ViewGroup.MarginLayoutParams) layoutParams).leftMargin + ((ViewGroup.MarginLayoutParams) layoutParams).rightMargin + shadowSize, ((ViewGroup.MarginLayoutParams) layoutParams).width);
            } else {
                // AT_MOST 400 with padding 10 on each side and shadow 8 gives EXACTLY 372;
                // Math.max keeps the size at 0 when the insets exceed the available width.
                childWidthSpec = View.MeasureSpec.makeMeasureSpec(Math.max(0, View.MeasureSpec.getSize(widthMeasureSpec) - this.paddingLeft - this.paddingRight - shadowSize - ((ViewGroup.MarginLayoutParams) layoutParams).leftMargin - ((ViewGroup.MarginLayoutParams) layoutParams).rightMargin), 1073741824);
            }
            if (!notExact || ((ViewGroup.MarginLayoutParams) layoutParams).height != -1) {
                childAt.measure(childWidthSpec, getChildMeasureSpec(heightMeasureSpec, this.paddingTop + this.paddingBottom + shadowSize + triangleSize + ((ViewGroup.MarginLayoutParams) layoutParams).topMargin + ((ViewGroup.MarginLayoutParams) layoutParams).bottomMargin, ((ViewGroup.MarginLayoutParams) layoutParams).height));
            } else {
                childAt.measure(childWidthSpec, View.MeasureSpec.makeMeasureSpec(Math.max(0, View.MeasureSpec.getSize(heightMeasureSpec) - this.paddingTop - this.paddingBottom - shadowSize - triangleSize - ((ViewGroup.MarginLayoutParams) layoutParams).topMargin - ((ViewGroup.MarginLayoutParams) layoutParams).bottomMargin), 1073741824));
            }
            // The wanted size is the child plus its margins and insets; padding is added in
            // setMeasuredDimension.
            int measuredWidth = childAt.getMeasuredWidth() + ((ViewGroup.MarginLayoutParams) layoutParams).leftMargin + ((ViewGroup.MarginLayoutParams) layoutParams).rightMargin + shadowSize;
            int measuredHeight = childAt.getMeasuredHeight() + ((ViewGroup.MarginLayoutParams) layoutParams).topMargin + ((ViewGroup.MarginLayoutParams) layoutParams).bottomMargin + extraHeight;
            // The child's measured state is passed on, so too-small flags reach the parent; the
            // height state is shifted by 16, MEASURED_HEIGHT_STATE_SHIFT.
            setMeasuredDimension(ViewGroup.resolveSizeAndState(Math.max(this.paddingLeft + this.paddingRight + measuredWidth, getSuggestedMinimumWidth()), widthMeasureSpec, childAt.getMeasuredState()), ViewGroup.resolveSizeAndState(Math.max(this.paddingTop + this.paddingBottom + measuredHeight, getSuggestedMinimumHeight()), heightMeasureSpec, childAt.getMeasuredState() << 16));
        } else {
            // With the child GONE, the panel takes only padding, shadow and pointer space.
            setMeasuredDimension(ViewGroup.resolveSizeAndState(Math.max(this.paddingLeft + this.paddingRight + shadowSize, getSuggestedMinimumWidth()), widthMeasureSpec, 0), ViewGroup.resolveSizeAndState(Math.max(this.paddingTop + this.paddingBottom + extraHeight, getSuggestedMinimumHeight()), heightMeasureSpec, 0));
        }
    }

    @Override // android.view.ViewGroup
    public boolean checkLayoutParams(LayoutParams layoutParams) {
        // Params of other types are replaced through generateLayoutParams when the child is added.
        return layoutParams instanceof PanelLayoutParams;
    }

    @Override // android.view.ViewGroup
    public LayoutParams generateLayoutParams(LayoutParams layoutParams) {
        // Only PanelLayoutParams keep their gravity; margin and plain params are converted with
        // gravity -1, which onLayout reads as top-left.
        if (layoutParams instanceof PanelLayoutParams) {
            return new PanelLayoutParams((PanelLayoutParams) layoutParams);
        }
        if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
            return new PanelLayoutParams((ViewGroup.MarginLayoutParams) layoutParams);
        }
        return new PanelLayoutParams(layoutParams);
    }

    public void setPosition(int position) {
        panelDrawState.position = position;
    }

    public void setTriangleDx(float dx) {
        // The offset of the pointer from the body's horizontal center, read by onDraw.
        panelDrawState.triangleDx = dx;
    }

    public void setTriangleLocation(int location) {
        // Values 1 and 2 put the pointer above and below the body.
        panelDrawState.triangleLocation = location;
    }

    public void setTriangleVisible(boolean visible) {
        // Changes the space that measure and layout reserve, so a new layout pass is needed before
        // it shows correctly.
        panelDrawState.triangleVisible = visible;
    }

    @Override // android.view.ViewGroup, android.view.View
    public boolean shouldDelayChildPressedState() {
        // Children show their pressed state at once instead of after the tap timeout.
        return false;
    }

    /**
     * Margin params plus a gravity, where -1 means unset.
     */
    public static class PanelLayoutParams extends MarginLayoutParams {
        public int gravity;
        
        public PanelLayoutParams(Context context, AttributeSet attributeSet) {
            super(context, attributeSet);
            gravity = -1;
            TypedArray a = context.obtainStyledAttributes(attributeSet, AttrIds.popupPanelLayoutParams);
            // Attribute index 0, defaulting to -1 when absent.
            gravity = a.getInt(0, -1);
            a.recycle();
        }

        public PanelLayoutParams(MarginLayoutParams marginLayoutParams) {
            super(marginLayoutParams);
            gravity = -1;
        }

        public PanelLayoutParams(PanelLayoutParams source) {
            super((MarginLayoutParams) source);
            gravity = -1;
            // The copy constructor is the only one that keeps the source's gravity.
            gravity = source.gravity;
        }

        public PanelLayoutParams(LayoutParams layoutParams) {
            super(layoutParams);
            gravity = -1;
        }
    }
}
