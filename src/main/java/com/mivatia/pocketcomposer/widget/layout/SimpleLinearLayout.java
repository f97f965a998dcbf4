/*
 * Measures and positions children in one row or column, picked by orientation: 0 is horizontal and
 * any other value is treated as vertical. onMeasure caches the padding, sums flowed children along
 * the main axis, and takes the largest cross-axis size and the largest overlay. onLayout reuses
 * that cached padding and the measured sizes. It keeps two cursors that start at the padded edges
 * and move inward as children are placed at either end. Overlays are sized and placed inside the
 * padded bounds without moving the cursors. onLayout therefore relies on onMeasure having run
 * first.
 */
package com.mivatia.pocketcomposer.widget.layout;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import app.attrs.AttrIds;
import androidx.core.view.ViewCompat;

/**
 * A lightweight linear layout. Children may take a fraction of the available size and
 * may be marked as overlays, which are placed without taking part in the linear flow.
 */
public class SimpleLinearLayout extends ViewGroup {


    // ---------------------------- Simple Layout Param ----------------------------

    public static class SimpleLayoutParams extends ViewGroup.MarginLayoutParams {

        /**
         * -1 means unset; onLayout replaces it with START in a row or START|TOP in a column,
         * resolved against layout direction.
         */
        public int gravity = -1;
        /**
         * When true the child is measured and placed inside the padded bounds but adds nothing to
         * the flowed total and moves no cursor.
         */
        public boolean overlay = false;

        /**
         * A value above 0 makes the child's width a fraction of the available width. onMeasure
         * takes it from the spec size, and onLayout takes it from the width minus padding: 0.5
         * with width 400 and padding 20+20 lays out at 180.
         */
        public float weightWidth = 0;
        public float weightHeight = 0;

        /**
         * Attribute indices follow the order of AttrIds.simpleLinearLayoutParams: index 3 feeds
         * weightWidth and index 2 feeds weightHeight. Missing attributes keep the unset defaults.
         */
        public SimpleLayoutParams(Context context, AttributeSet attrs) {
            super(context, attrs);
            TypedArray a = context.obtainStyledAttributes(attrs, AttrIds.simpleLinearLayoutParams);
            gravity = a.getInt(0, -1);
            overlay = a.getBoolean(1, false);
            weightWidth = a.getFloat(3, 0f);
            weightHeight = a.getFloat(2, 0f);
            a.recycle();
        }

        /**
         * Only the base width and height are copied, so gravity stays -1, overlay false and both
         * weights 0.
         */
        public SimpleLayoutParams(ViewGroup.LayoutParams lp) {
            super(lp);
        }

        /**
         * Margins are kept, while gravity, overlay and weights take their defaults.
         */
        public SimpleLayoutParams(ViewGroup.MarginLayoutParams lp) {
            super(lp);
        }

        /**
         * Copies every extra field so a conversion through generateLayoutParams keeps gravity,
         * overlay and weights.
         */
        public SimpleLayoutParams(SimpleLayoutParams lp) {
            super(lp);
            this.gravity = lp.gravity;
            this.overlay = lp.overlay;
            this.weightWidth = lp.weightWidth;
            this.weightHeight = lp.weightHeight;
        }

    }


    // ---------------------------- Main Start ----------------------------

    public boolean inLayout;
    /**
     * Read by both onMeasure and onLayout; generateDefaultLayoutParams returns null for any value
     * other than HORIZONTAL or VERTICAL.
     */
    public int orientation;
    /**
     * Cached by onMeasure from getPadding* and reused by onLayout, so a padding change shows only
     * after the next measure pass.
     */
    public int paddingLeft;
    public int paddingTop;
    public int paddingRight;
    public int paddingBottom;


    /**
     * orientation falls back to 0, a row, when the attribute is absent.
     */
    public SimpleLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, AttrIds.simpleLinearLayout);
        orientation = a.getInt(0, 0);
        a.recycle();
    }

    public SimpleLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, AttrIds.simpleLinearLayout);
        orientation = a.getInt(0, 0);
        a.recycle();
    }

    /**
     * Any other params type fails this check, so ViewGroup converts it through
     * generateLayoutParams(LayoutParams) when the child is added.
     */
    @Override
    public boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return (p instanceof SimpleLayoutParams);
    }

    /**
     * Weighted sizes are recomputed here from the padded size, and all other sizes come from the
     * last measure pass; children are placed in child order, skipping GONE ones.
     */
    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        inLayout = true;
        final int width, height;
        final int paddingLeft, paddingTop, paddingRight, paddingBottom;
        if (this.orientation == LinearLayout.HORIZONTAL) {

            width = r - l;
            height = b - t;
            paddingLeft = this.paddingLeft;
            paddingTop = this.paddingTop;
            paddingRight = this.paddingRight;
            paddingBottom = this.paddingBottom;

            // Flowed LEFT children advance left and flowed RIGHT children pull right inward, so
            // start-side and end-side children stack toward the middle.
            int left = paddingLeft;
            int right = width - paddingRight;
            int count = getChildCount();
            int layoutDirection = ViewCompat.getLayoutDirection(this);
            int gravity;
            int top;

            for (int i = 0; i < count; i++) {
                final View child = getChildAt(i);
                if (child.getVisibility() == GONE) continue;

                final SimpleLayoutParams lp = (SimpleLayoutParams) child.getLayoutParams();
                int childWidth, childHeight;

                if (lp.weightWidth > 0) {
                    // Example: weightWidth 0.25 with width 500 and padding 10+10 gives (int)(0.25
                    // * 480) = 120.
                    childWidth = (int)(lp.weightWidth * (width - (paddingLeft + paddingRight)));
                } else {
                    childWidth = child.getMeasuredWidth();
                }

                if (lp.weightHeight > 0) {
                    childHeight = (int)(lp.weightHeight * (height - (paddingTop + paddingBottom)));
                } else {
                    childHeight = child.getMeasuredHeight();
                }

                gravity = lp.gravity;
                if (gravity == -1) {
                    gravity = Gravity.START;
                }

                // START and END become LEFT or RIGHT here, so with the default START a
                // right-to-left layout stacks flowed children from the right.
                gravity = Gravity.getAbsoluteGravity(gravity, layoutDirection);
                switch (gravity & Gravity.VERTICAL_GRAVITY_MASK) {
                    case Gravity.CENTER_VERTICAL:
                        // Centers within the padded, margin-adjusted height: height 100, no
                        // padding or margins, childHeight 40 gives 50 - 20 = 30.
                        top = ((height - paddingBottom - lp.bottomMargin + paddingTop + lp.topMargin) >> 1) - (childHeight >> 1);
                        break;
                    case Gravity.BOTTOM:
                        top = (height - paddingBottom) - lp.bottomMargin - childHeight;
                        break;
                    case Gravity.TOP:
                    default:
                        // Also taken when the gravity has no vertical bits, which is the case for
                        // the START default.
                        top = paddingTop + lp.topMargin;
                        break;
                }

                int childLeft;
                int childRight;
                if (lp.overlay) {
                    // Overlays are placed within the padded bounds and do not advance the flow
                    switch (gravity & Gravity.HORIZONTAL_GRAVITY_MASK) {
                        case Gravity.RIGHT:
                            childRight = width - paddingRight - lp.rightMargin;
                            // Math.max keeps the left edge inside the padded area, narrowing the
                            // child instead of letting it cross the left padding.
                            childLeft = Math.max(childRight - childWidth, (paddingLeft + lp.leftMargin));
                            break;
                        case Gravity.LEFT:
                            childLeft = paddingLeft + lp.leftMargin;
                            childRight = Math.min((childLeft + childWidth), (width - paddingRight - lp.rightMargin));
                            break;
                        default:
                            // Taken for CENTER_HORIZONTAL and for a gravity with no horizontal
                            // bits; centers within the padded, margin-adjusted width.
                            childLeft = ((width - paddingRight - lp.rightMargin + paddingLeft + lp.leftMargin) >> 1) - (childWidth >> 1);
                            childRight = childLeft + childWidth;
                            break;
                    }
                } else {
                    switch (gravity & Gravity.HORIZONTAL_GRAVITY_MASK) {
                        case Gravity.CENTER_HORIZONTAL:
                            // Centers in the full width, ignoring padding, then clamps each edge
                            // to the current cursors without moving either cursor.
                            childLeft = (width >> 1) - (childWidth >> 1);
                            childRight = childLeft + childWidth;

                            if ((childLeft - lp.leftMargin) < left) {
                                childLeft = left + lp.leftMargin;
                            }
                            if ((childRight + lp.rightMargin) > right) {
                                childRight = right - lp.rightMargin;
                            }
                            break;
                        case Gravity.RIGHT:
                            childRight = right - lp.rightMargin;
                            // Example: right 300, rightMargin 10, width 100, leftMargin 5 gives
                            // childRight 290, childLeft 190, and the right cursor becomes 185.
                            childLeft = Math.max(childRight - childWidth, (left + lp.leftMargin));
                            right = childLeft - lp.leftMargin;
                            break;
                        case Gravity.LEFT:
                        default:
                            childLeft = left + lp.leftMargin;
                            // Math.min narrows the child to fit before the right cursor, and the
                            // left cursor then moves past the child and its right margin.
                            childRight = Math.min((childLeft + childWidth), (right - lp.rightMargin));
                            left = childRight + lp.rightMargin;
                    }
                }

                // The height is never clamped to the padded area, so a measured or weighted height
                // larger than the space is laid out in full.
                child.layout(childLeft, top, childRight, (top + childHeight));
            }

        } else {

            width = r - l;
            height = b - t;
            paddingLeft = this.paddingLeft;
            paddingTop = this.paddingTop;
            paddingRight = this.paddingRight;
            paddingBottom = this.paddingBottom;

            // top and bottom are the column's cursors. Flowed BOTTOM children stack upward from
            // bottom, and all other flowed children stack downward from top.
            int top = paddingTop;
            int bottom = height - paddingBottom;
            int count = getChildCount();
            int layoutDirection = ViewCompat.getLayoutDirection(this);
            int gravity;
            int left;

            for (int i = 0; i < count; i++) {
                final View child = getChildAt(i);
                if (child.getVisibility() == GONE) continue;

                int childWidth;
                int childHeight;

                // left and right are reset for each child and never advanced, so horizontal
                // placement in a column is independent per child.
                left = paddingLeft;
                int right = width - paddingRight;
                final SimpleLayoutParams lp = (SimpleLayoutParams) child.getLayoutParams();
                if (lp.weightWidth > 0) {
                    childWidth = (int)(lp.weightWidth * (width - (paddingLeft + paddingRight)));
                } else {
                    childWidth = child.getMeasuredWidth();
                }

                if (lp.weightHeight > 0) {
                    childHeight = (int)(lp.weightHeight * (height - (paddingTop + paddingBottom)));
                } else {
                    childHeight = child.getMeasuredHeight();
                }

                gravity = lp.gravity;
                if (gravity == -1) {
                    // With no gravity set, a child in a column goes to the top cursor and to the
                    // start side, LEFT in left-to-right layouts.
                    gravity = Gravity.START | Gravity.TOP;
                }

                gravity = Gravity.getAbsoluteGravity(gravity, layoutDirection);
                int childTop;
                int childBottom;
                if (lp.overlay) {
                    // Overlays are placed within the padded bounds and do not advance the flow
                    switch (gravity & Gravity.VERTICAL_GRAVITY_MASK) {
                        case Gravity.BOTTOM:
                            childBottom = height - paddingBottom - lp.bottomMargin;
                            childTop = Math.max(childBottom - childHeight, paddingTop + lp.topMargin);
                            break;
                        case Gravity.TOP:
                            childTop = paddingTop + lp.topMargin;
                            childBottom = Math.min(childTop + childHeight, (height - paddingBottom - lp.bottomMargin));
                            break;
                        default:
                            childTop = ((height - paddingBottom - lp.bottomMargin + paddingTop + lp.topMargin) >> 1) - (childHeight >> 1);
                            childBottom = childTop + childHeight;
                            break;
                    }
                } else {
                    switch (gravity & Gravity.VERTICAL_GRAVITY_MASK) {
                        case Gravity.BOTTOM:
                            childBottom = bottom - lp.bottomMargin;
                            // The bottom cursor moves past this child's top margin. The next BOTTOM
                            // child's bottom margin is measured from there.
                            childTop = Math.max(childBottom - childHeight, top + lp.topMargin);
                            bottom = childTop - lp.topMargin;
                            break;
                        case Gravity.TOP:
                        default:
                            // Also taken for CENTER_VERTICAL and for no vertical bits, so such a
                            // flowed child is placed at the top cursor like TOP. Example: top 10,
                            // topMargin 4, height 50, bottomMargin 6 gives 14..64 and moves top to
                            // 70.
                            childTop = top + lp.topMargin;
                            childBottom = Math.min(childTop + childHeight, (bottom - lp.bottomMargin));
                            top = childBottom + lp.bottomMargin;
                            break;
                    }
                }

                switch (gravity & Gravity.HORIZONTAL_GRAVITY_MASK) {
                    case Gravity.CENTER_HORIZONTAL:
                        // Centers in the full width and clamps to the padded bounds, the same as
                        // for a row but against fixed bounds instead of cursors.
                        int childLeft = (width >> 1) - (childWidth >> 1);
                        int childRight = childLeft + childWidth;

                        if ((childLeft - lp.leftMargin) < left) {
                            childLeft = left + lp.leftMargin;
                        }
                        if ((childRight + lp.rightMargin) > right) {
                            childRight = right - lp.rightMargin;
                        }
                        child.layout(childLeft, childTop, childRight, childBottom);
                        break;
                    case Gravity.RIGHT:
                        // Aligns to the right padding, and Math.max narrows the child if it would
                        // cross the left padding.
                        childRight = width - paddingRight - lp.rightMargin;
                        childLeft = Math.max(childRight - childWidth, (left + lp.leftMargin));
                        child.layout(childLeft, childTop, childRight, childBottom);
                        break;
                    case Gravity.LEFT:
                    default:
                        // Math.min narrows the child so its right edge plus margin stays within
                        // the right padding.
                        childLeft = paddingLeft + lp.leftMargin;
                        childRight = Math.min((childLeft + childWidth), (right - lp.rightMargin));
                        child.layout(childLeft, childTop, childRight, childBottom);
                        break;
                }

            }

        }
        inLayout = false;
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        // Layout inflation goes through here, so XML children get SimpleLayoutParams with the
        // custom attributes read.
        return createLayoutParams(attrs);
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams lp) {
        // Picks the most specific copy constructor so margins and any SimpleLayoutParams fields
        // carry over.
        if (lp instanceof SimpleLayoutParams) {
            return new SimpleLayoutParams((SimpleLayoutParams) lp);
        } else if (lp instanceof ViewGroup.MarginLayoutParams) {
            return new SimpleLayoutParams((ViewGroup.MarginLayoutParams) lp);
        } else {
            return new SimpleLayoutParams(lp);
        }
    }

    @Override
    public LinearLayout.LayoutParams generateDefaultLayoutParams() {
        // These LinearLayout params fail checkLayoutParams, so ViewGroup converts them to
        // SimpleLayoutParams through the MarginLayoutParams branch, keeping their size and
        // margins.
        if (orientation == LinearLayout.HORIZONTAL) {
            return new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        } else if (orientation == LinearLayout.VERTICAL) {
            return new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        }
        return null;
    }

    @Override
    public boolean shouldDelayChildPressedState() {
        // Returning false lets children show the pressed state at once on touch instead of after a
        // short delay.
        return false;
    }

    public SimpleLayoutParams createLayoutParams(AttributeSet attrs) {
        return new SimpleLayoutParams(getContext(), attrs);
    }

    // Layout requests made by children while this layout is positioning them are ignored
    @Override
    public void requestLayout() {
        if (!inLayout) {
            super.requestLayout();
        }
    }

    public int getOrientation() {
        return orientation;
    }

    public void setOrientation(int orientation) {
        // Only stores the value; nothing is re-measured until another call requests layout.
        this.orientation = orientation;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Cached for onLayout, which reads these fields instead of calling getPadding*.
        paddingLeft = getPaddingLeft();
        paddingTop = getPaddingTop();
        paddingRight = getPaddingRight();
        paddingBottom = getPaddingBottom();

        if (this.orientation == LinearLayout.HORIZONTAL) {

            int widthMode = MeasureSpec.getMode(widthMeasureSpec);
            int widthSize = MeasureSpec.getSize(widthMeasureSpec);
            int heightMode = MeasureSpec.getMode(heightMeasureSpec);
            int heightSize = MeasureSpec.getSize(heightMeasureSpec);
            int count = getChildCount();

            int totalWidth = paddingLeft + paddingRight;
            int maxOverlayWidth = 0;
            int maxHeight = 0;

            for (int i = 0; i < count; i++) {
                final View child = getChildAt(i);
                if (child.getVisibility() == GONE) continue;

                final SimpleLayoutParams lp = (SimpleLayoutParams) child.getLayoutParams();
                int childWidthSpec;
                int childHeightSpec;

                // When the parent is not EXACTLY, a MATCH_PARENT child is forced to the full spec
                // size as EXACTLY; this branch takes precedence over any weight.
                if (widthMode != MeasureSpec.EXACTLY && lp.width == LayoutParams.MATCH_PARENT) {
                    childWidthSpec = MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY);
                } else if (lp.weightWidth > 0) {
                    // The weighted size is taken from the spec size, padding included, and keeps
                    // the parent's mode: 0.5 of an AT_MOST 400 spec gives AT_MOST 200.
                    childWidthSpec = MeasureSpec.makeMeasureSpec((int)(lp.weightWidth * widthSize), widthMode);
                } else {
                    // Passing the parent spec through lets measureChildWithMargins derive the
                    // child spec from the child's own width.
                    childWidthSpec = widthMeasureSpec;
                }

                if (heightMode != MeasureSpec.EXACTLY && lp.height == LayoutParams.MATCH_PARENT) {
                    childHeightSpec = MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY);
                } else if (lp.weightHeight > 0) {
                    childHeightSpec = MeasureSpec.makeMeasureSpec((int)(lp.weightHeight * heightSize), heightMode);
                } else {
                    childHeightSpec = heightMeasureSpec;
                }

                // widthUsed is 0, so each child is offered the full width minus padding and its
                // own margins, regardless of the widths of earlier siblings.
                measureChildWithMargins(child, childWidthSpec, 0, childHeightSpec, 0);

                if (lp.overlay) {
                    final int width = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
                    maxOverlayWidth = Math.max(maxOverlayWidth, width);
                } else {
                    // Only flowed children add to the row's width; overlays count only through
                    // maxOverlayWidth.
                    totalWidth += child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
                }
                // Every child, overlay or not, counts toward the height, which includes padding
                // and margins.
                final int height = paddingTop + paddingBottom + child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
                maxHeight = Math.max(maxHeight, height);
            }

            maxHeight = Math.max(maxHeight, getSuggestedMinimumHeight());
            totalWidth = Math.max(totalWidth, getSuggestedMinimumWidth());
            // AT_MOST shrinks to the tallest child without exceeding the limit, UNSPECIFIED takes
            // the tallest child, and EXACTLY keeps the spec size.
            if (heightMode == MeasureSpec.AT_MOST) {
                heightSize = Math.min(heightSize, maxHeight);
            } else if (heightMode != MeasureSpec.EXACTLY) {
                heightSize = maxHeight;
            }
            if (widthMode == MeasureSpec.AT_MOST) {
                // Example: padding 10+10, flowed widths 100 and 150 and an overlay of 300 give
                // totalWidth 270, raised to 300; an AT_MOST 500 spec then yields 300. Under
                // UNSPECIFIED the overlay width is not considered.
                totalWidth = Math.max(totalWidth, maxOverlayWidth);
                widthSize = Math.min(widthSize, totalWidth);
            } else if (widthMode != MeasureSpec.EXACTLY) {
                widthSize = totalWidth;
            }
            setMeasuredDimension(widthSize, heightSize);

        } else {

            int widthSize = MeasureSpec.getSize(widthMeasureSpec);
            int widthMode = MeasureSpec.getMode(widthMeasureSpec);
            int heightSize = MeasureSpec.getSize(heightMeasureSpec);
            int heightMode = MeasureSpec.getMode(heightMeasureSpec);
            int count = getChildCount();

            int totalHeight = paddingTop + paddingBottom;
            int maxOverlayHeight = 0;
            int maxWidth = 0;

            for (int i = 0; i < count; i++) {
                final View child = getChildAt(i);
                if (child.getVisibility() == GONE) continue;

                final SimpleLayoutParams lp = (SimpleLayoutParams) child.getLayoutParams();
                int childWidthSpec;
                int childHeightSpec;

                // Same spec rules as in a row; a MATCH_PARENT child takes precedence over its
                // weight.
                if (widthMode != MeasureSpec.EXACTLY && lp.width == LayoutParams.MATCH_PARENT) {
                    childWidthSpec = MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY);
                } else if (lp.weightWidth > 0) {
                    childWidthSpec = MeasureSpec.makeMeasureSpec((int)(lp.weightWidth * widthSize), widthMode);
                } else {
                    childWidthSpec = widthMeasureSpec;
                }

                if (heightMode != MeasureSpec.EXACTLY && lp.height == LayoutParams.MATCH_PARENT) {
                    childHeightSpec = MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY);
                } else if (lp.weightHeight > 0) {
                    // Example: weightHeight 0.3 with an EXACTLY 1000 spec asks for EXACTLY 300,
                    // from which measureChildWithMargins then removes padding, margins and the
                    // height already used.
                    childHeightSpec = MeasureSpec.makeMeasureSpec((int)(lp.weightHeight * heightSize), heightMode);
                } else {
                    childHeightSpec = heightMeasureSpec;
                }

                // heightUsed is the running height of the children so far, without padding, so
                // later flowed children are measured in less space than earlier ones. Overlays
                // never reduce it.
                measureChildWithMargins(child, childWidthSpec, 0, childHeightSpec, totalHeight - paddingTop - paddingBottom);

                if (lp.overlay) {
                    final int height = child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
                    maxOverlayHeight = Math.max(maxOverlayHeight, height);
                } else {
                    totalHeight += child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
                }

                // Every child, overlay or not, counts toward the width, which includes padding and
                // margins.
                final int width = paddingLeft + paddingRight + child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
                maxWidth = Math.max(maxWidth, width);
            }

            maxWidth = Math.max(maxWidth, getSuggestedMinimumWidth());
            totalHeight = Math.max(totalHeight, getSuggestedMinimumHeight());
            if (heightMode == MeasureSpec.AT_MOST) {
                // An overlay taller than the flowed total raises the wanted height only under
                // AT_MOST: flowed 270 including padding and an overlay of 300 give 300, capped by
                // the spec size.
                totalHeight = Math.max(totalHeight, maxOverlayHeight);
                heightSize = Math.min(heightSize, totalHeight);
            } else if (heightMode != MeasureSpec.EXACTLY) {
                heightSize = totalHeight;
            }
            if (widthMode == MeasureSpec.AT_MOST) {
                // Shrinks to the widest child without exceeding the limit; UNSPECIFIED takes the
                // widest child, and EXACTLY keeps the spec size.
                widthSize = Math.min(widthSize, maxWidth);
            } else if (widthMode != MeasureSpec.EXACTLY) {
                widthSize = maxWidth;
            }
            setMeasuredDimension(widthSize, heightSize);

        }
    }

}
