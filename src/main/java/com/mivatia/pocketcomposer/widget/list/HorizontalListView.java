/*
 * Lays out, draws and scrolls a single horizontal row of adapter items, and turns touches on it
 * into drags, flings and item clicks. onMeasure records the paddings and calls computeContentSize,
 * which measures each item's text, sub text and icon into a minimum width and a layout width.
 * onLayout then runs layoutItems, which places the text, sub text, icon and tab bar vertically and
 * calls updateItemSizes to apply the width mode, text anchors and ellipsizing. onDraw and
 * pressItem walk the items in the same order, starting at paddingStart + startPadding and adding
 * layoutWidth plus itemSpacing per item, so drawn and hit-tested positions agree outside width
 * animations. scrollX is shared by touch dragging, the fling scroller in computeScroll and
 * selectItem.
 */
package com.mivatia.pocketcomposer.widget.list;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;

import listmodel.ListItem;
import math.MathUtils;
import listmodel.ScrollListener;

/**
 * Horizontal, scrollable row of adapter items. Items of state 4 take no space and are never
 * measured, drawn or hit. Widths, scroll offset and start padding are all in content pixels.
 */
public class HorizontalListView extends ListViewBase {
  /**
   * Sum of the per-item base widths found by computeContentSize (the fixed itemWidth or the
   * minimum width); used by the -5 and default content lengths and by the -1/-2 scale factor.
   */
  public int itemSizeSum;
  // Right and bottom padding, stored by onMeasure.
  public int lastMeasuredSize;
  /**
   * Bottom padding, stored by onMeasure; layoutItems measures the bottom of the free space from
   * it.
   */
  public int contentStartOffset;
  /**
   * Separator widths between visible items, one per gap: 3 items with a 4 px separator give 8.
   */
  public int dividerTotal;
  /**
   * Widest base width among visible items; -4 sizes every item to it and -2 compares its even
   * share against it.
   */
  public int maxItemSize;
  /**
   * Narrowest base width among visible items, starting at Integer.MAX_VALUE; -3 sizes every item
   * to it.
   */
  public int minItemSize;
  /**
   * Total content width including left and right padding; computeContentSize sets it from natural
   * widths, updateItemSizes again from final widths, and it is compared with contentWidth to
   * decide whether the row can scroll.
   */
  public int contentLength;
  /**
   * Items counted by computeContentSize: those of state other than 4 before the first null item.
   */
  public int visibleCount;
  /**
   * Leftmost and rightmost pointer x at the last handled move or pointer change; their midpoint is
   * the previous drag position.
   */
  public float touchMinX = 0.0F;
  public float touchMaxX = 0.0F;
  /**
   * Pointer span at the gesture start or the last pointer change; a drag starts once the current
   * midpoint is more than the touch slop away from this midpoint.
   */
  public float downMinX = 0.0F;
  public float downMaxX = 0.0F;
  /**
   * Horizontal scroll in content pixels; dragging clamps it to 0 through contentLength -
   * contentWidth and each change is passed on to scrollTo.
   */
  public int scrollX = 0;

  /**
   * Brings the item at pos into view: it sums layoutWidth plus itemSpacing over the visible items
   * before pos to find its start, stores start and end in touch.x and touch.y, and lets selectItem
   * scroll to them. Negative pos does nothing, and when all content fits the row just returns to
   * scroll 0. Example: padding 10, start padding 0, widths 80 and 100, spacing 4, pos 2 give x =
   * 10 + 84 + 104 = 198.
   */
  @Override
  public void onPositionChanged(int pos) {
    if (pos < 0) return;
    if (this.contentLength <= this.contentWidth) {
      this.scrollTo(0, 0);
      return;
    }
    final ItemTouch touch = touchedItem;
    int x = paddingStart + startPadding;

    // The loop leaves touch.index at pos, or at the first null item if one comes earlier.
    for (touch.index = 0; touch.index < pos; ++touch.index) {
      ListItem item = adapter.getItem(touch.index);
      if (item == null) break;
      if (item.state != 4) x += item.layoutWidth + itemSpacing;
    }

    touch.item = adapter.getItem(pos);
    if (touch.item != null) {
      touch.x = x;
      touch.y = x + touch.item.layoutWidth;
    }
    getId();
    selectItem(touchedItem);
    
    postInvalidateOnAnimation();
  }
  
  /**
   * Sets every vertical coordinate onDraw reads (icon center, main and sub baselines, sub text and
   * tab bar rects, morphShape bounds), then applies widths and any pending position. Locals x and
   * b hold the top and bottom of the space still free: x starts at paddingEnd, which onMeasure
   * fills with the top padding, and b at the height minus the bottom padding. y is the top of the
   * text block.
   */
  @Override
  public void layoutItems() {
    ListStyle style = this.style;
    int x, y, b;
    x = this.paddingEnd;
    b = this.viewHeight - this.contentStartOffset;
    
    if (style.showTabs) {
      // The tab bar is pinned to the bottom, lifted by the shape's vertical inset, and b then
      // moves up past it and its gap so text stays clear of it.
      style.bottomBarRect.top = b - style.morphShape.verticalInset - style.bottomBarHeight;
      style.bottomBarRect.bottom = style.bottomBarRect.top + style.bottomBarHeight;
      b -= style.bottomBarHeight + style.bottomBarGap;
    }
    
    // icon position 0 puts the icon above the text
    if (style.drawSelection && style.iconPosition == 0) {
      // The icon is placed from the top margin, and the text block starts below the icon and its
      // bottom margin.
      style.iconCenterY = x + style.iconTopMargin + style.iconRadius;
      y = style.iconCenterY + style.iconRadius + style.iconBottomMargin;
    } else {
      y = x;
    }
    
    if (style.secondaryText) {
      int subTextHeight = style.subTopPad + style.subHeight + style.subBottomPad;
      // Layout 2 stacks the sub text at the top of the free space and moves x below it; layout 3
      // reserves its height at the bottom by lowering b.
      if (style.subTextLayout == 2) {
        style.subTextRect.top = style.textGap + y;
        style.subBaseline = (int) (style.subTextRect.top + style.subHeight + style.subTopPad);
        style.subTextRect.bottom = style.subBaseline + style.subBottomPad;
        x = (int) style.subTextRect.bottom;
      } else if (style.subTextLayout == 3) {
        b = b - subTextHeight;
        style.subTextRect.top = style.textGap + b;
        style.subBaseline = style.subHeight + b + style.subTopPad;
        style.subTextRect.bottom = style.subBaseline + style.subBottomPad;
        x = y;
      }
    }
    
    if (style.drawSelection) {
      // Icon position 3 sits at the bottom above its margin; other non-zero positions are
      // centered, and because + binds before >>, x + b >> 1 is the midpoint of x and b. The text
      // top y then becomes x.
      if (style.iconPosition == 3) {
        style.iconCenterY = b - style.iconBottomMargin - style.iconRadius;
        y = x;
      } else if (style.iconPosition != 0) {
        style.iconCenterY = x + b >> 1;
        y = x;
      }
    }
    
    if (style.secondaryText) {
      if (style.subTextLayout == 0) {
        // sub text above the main text
        if (style.textVAlign == 0) {
          // Top aligned: sub text first, below the gap, then the main text below the sub rect.
          style.subTextRect.top = y + style.subTopPad + style.textGap;
          style.subBaseline = (int) (style.subTextRect.top + style.subHeight);
          style.subTextRect.bottom = style.subBaseline + style.subBottomPad;
          int mainTextBase = (int) (style.subTextRect.bottom + style.mainTopPad + style.mainHeight);
          style.mainBaseline = mainTextBase + style.mainBaselineOffset;
        } else if (style.textVAlign == 1) {
          // Centered: the main baseline is the midpoint of y and b pushed down by half the stacked
          // heights, and the sub text is then stacked above that baseline.
          style.mainBaseline = (int) (
            (style.subTopPad + style.subBottomPad + style.mainHeight + style.mainTopPad) * 0.5f
            + (y + b) * 0.5f
          ) + style.mainBaselineOffset;
          int subTextBase = style.mainBaseline - (
            style.mainHeight + style.mainTopPad + style.subBottomPad + style.textGap
          ) - style.subTopPad;
          style.subTextRect.top = subTextBase - style.subHeight;
          style.subBaseline = (int) (style.subTextRect.top + style.subTopPad + style.subHeight);
          style.subTextRect.bottom = style.subBaseline + style.subBottomPad;
        }
        else {
          // Bottom aligned: the main baseline sits above its bottom pad and the sub text is
          // stacked above the main text.
          style.mainBaseline = b - style.mainBottomPad + style.mainBaselineOffset;
          int subTextBase = style.mainBaseline - (
            style.mainHeight + style.mainTopPad + style.subBottomPad + style.textGap
          );
          style.subTextRect.top = subTextBase - style.subTopPad - style.subHeight;
          style.subBaseline = (int) (style.subTextRect.top + style.subTopPad + style.subHeight);
          style.subTextRect.bottom = style.subBaseline + style.subBottomPad;
        }
      } else if (style.subTextLayout == 1) {
        // sub text below the main text
        if (style.textVAlign == 0) {
          // Top aligned: main text first, then the sub text below its baseline, gap and bottom
          // pad.
          style.mainBaseline = y + style.mainHeight + style.mainTopPad + style.mainBaselineOffset;
          style.subTextRect.top = style.mainBaseline + style.textGap + style.mainBottomPad;
          style.subBaseline = (int) (style.subTextRect.top + style.subHeight + style.subTopPad);
          style.subTextRect.bottom = style.subBaseline + style.subBottomPad;
        } else {
          int mainTextBase;
          if (style.textVAlign == 1) {
            // Centered: the sub baseline is the midpoint of y and b pushed down by half the
            // stacked heights, and the main text sits above the sub rect.
            style.subBaseline = (int) (
              (style.mainHeight + style.mainBottomPad + style.subTopPad + style.subHeight) * 0.5f
              + (y + b) * 0.5f
            ) + style.textGap;
            style.subTextRect.top = style.subBaseline - style.subTopPad - style.subHeight;
            style.subTextRect.bottom = style.subBaseline + style.subBottomPad;
            mainTextBase = (int) (style.subTextRect.top - style.mainBottomPad);
          } else {
            // Bottom aligned: the sub rect reaches down to b and the main text sits above it.
            style.subBaseline = b - style.subBottomPad + style.textGap;
            style.subTextRect.top = style.subBaseline - style.subTopPad - style.subHeight;
            style.subTextRect.bottom = b;
            mainTextBase = (int) (style.subTextRect.top - style.mainBottomPad);
          }
          style.mainBaseline = mainTextBase + style.mainBaselineOffset;
        }
      }
    }
    
    // Main text alone (layouts 2 and 3 placed their sub text already, or there is none): centered
    // on (x + b) / 2 plus mainCenterOffset, at the bottom for align 2, otherwise at the top.
    if (
      style.subTextLayout == 2
      || style.subTextLayout == 3
      || !style.secondaryText
    ) {
      int mainTextBase;
      if (style.textVAlign == 1) {
        int mainTextCH = x + b >> 1;
        mainTextBase = mainTextCH + style.mainCenterOffset;
      } else if (style.textVAlign == 2) {
        mainTextBase = b - style.mainBottomPad;
      } else {
        mainTextBase = style.mainTopPad + x + style.mainHeight;
      }
      style.mainBaseline = mainTextBase + style.mainBaselineOffset;
    }

    // The shape spans the final free space vertically; onDraw supplies the horizontal edges per
    // item.
    if (style.morphShape != null) style.morphShape.setBounds(0.0F, x, 0.0F, b);
    // updateItemSizes reads contentLength, itemSizeSum, dividerTotal and the min and max widths
    // from computeContentSize, so layout must follow onMeasure.
    updateItemSizes();
    // A pending position is applied once and then cleared to -1, which onPositionChanged ignores.
    onPositionChanged(currentPosition);
    currentPosition = -1;
  }
  
  /**
   * Measures each visible item and returns the row's natural width. It sets each item's textWidth,
   * subTextWidth, minWidth, layoutWidth and width, and collects visibleCount, itemSizeSum,
   * dividerTotal and the min and max base width. The base width is itemWidth when that is zero or
   * more, else minWidth: text or sub text width plus padding, widened for an icon and raised to
   * minItemWidth.
   */
  @Override
  public int computeContentSize() {
    int size = adapter.getCount();
    minItemSize = Integer.MAX_VALUE;
    maxItemSize = 0;
    itemSizeSum = 0;
    dividerTotal = 0;
    visibleCount = 0;
    // Starts from the left plus right padding.
    contentLength = paddingStart + lastMeasuredSize;
    
    // A null item stops the scan. Counting runs from the first item, like layout and drawing, so
    // every item they use is measured.
    for (int i = 0; i < size; ++i) {
      ListItem item = adapter.getItem(i);
      if (item == null) break;
      if (item.state == 4) continue;
      ListStyle style = this.style;
      // Paints, alignment and options come from the column chosen by the item's state.
      ListStyle.ColumnPaints paints = style.columns[item.state];
      item.textWidth = (int) paints.textPaint.measureText(item.text.chars, 0, item.text.length);
      int textSize = item.textWidth + style.mainPadStart + style.mainPadEnd;
      // Sub text counts only when its column shows it and has a paint; the wider of text and sub
      // text sets the width.
      if (style.columns[item.state].showSecondary && style.columns[item.state].secondaryPaint != null) {
        item.subTextWidth = (int) style.columns[item.state].secondaryPaint.measureText(
          item.subText.chars, 0, item.subText.length
        );
        int subTextSize = item.subTextWidth + style.subPadStart + style.subPadEnd +
          style.subTextInset;
        if (subTextSize > textSize) textSize = subTextSize;
      }
      item.minWidth = textSize;
      // A fixed itemWidth of zero or more sets minWidth, layoutWidth and width alike and skips the
      // icon and min/max rules.
      if (style.itemWidth >= 0) {
        item.minWidth = style.itemWidth;
        item.layoutWidth = style.itemWidth;
        textSize = item.layoutWidth;
        item.width = item.layoutWidth;
      } else {
        int totalSize;
        // Icons stacked with the text (0 and 3) only require the text to be at least iconRadius
        // plus margin and gap wide; beside the text (1 and 2) a full diameter plus margin and gap
        // is added.
        if (style.drawSelection && item.icon != null && style.columns[item.state].selectionPaint != null) {
          if (style.iconPosition == 0) {
            totalSize = style.iconRadius + style.iconEdgeMargin + style.iconGap;
            if (totalSize > textSize) {
              textSize = totalSize;
            }
            item.minWidth = textSize;
          } else if (style.iconPosition != 3) {
            totalSize = (style.iconRadius << 1) + style.iconEdgeMargin + style.iconGap;
            item.minWidth = textSize + totalSize;
          } else {
            totalSize = style.iconRadius + style.iconEdgeMargin + style.iconGap;
            if (totalSize > textSize) {
              textSize = totalSize;
            }
            item.minWidth = textSize;
          }
        }
        if (style.minItemWidth >= 0 && style.minItemWidth > item.minWidth) {
          item.minWidth = style.minItemWidth;
        }
        // A negative maxItemWidth means no cap. Example: minWidth 120 with maxItemWidth 100 gives
        // layoutWidth 100, while textSize and the totals keep 120.
        item.layoutWidth = (
          style.maxItemWidth < 0 || style.maxItemWidth >= item.minWidth
        ) ? item.minWidth : style.maxItemWidth;
        item.width = item.layoutWidth;
        textSize = item.minWidth;
      }
      if (minItemSize > textSize) minItemSize = textSize;
      if (maxItemSize < textSize) maxItemSize = textSize;
      ++visibleCount;
      dividerTotal += separatorWidth;
      itemSizeSum += textSize;
    }
    
    // Removes the separator counted after the last item, leaving one per gap.
    dividerTotal -= separatorWidth;
    
    // -3 sizes every item like the narrowest one, -4 like the widest one
    if (style.itemWidth == -5) {
      contentLength += itemSizeSum + dividerTotal;
    } else if (style.itemWidth == -3) {
      contentLength += (visibleCount * minItemSize) + dividerTotal;
    } else if (style.itemWidth == -4) {
      contentLength += (visibleCount * maxItemSize) + dividerTotal;
    } else {
      contentLength += itemSizeSum + dividerTotal;
    }
    
    return contentLength;
  }
  
  /**
   * Applies the item width mode to every item, places its text, sub text and icon
   * and updates the content length and start padding.
   */
  public final void updateItemSizes() {
    // Items start with the plain separator; only the overflowing -1/-2 case scales it.
    itemSpacing = separatorWidth;
    
    int adjustedItemWidth = -1;
    float adjustedScaleFactor = 1f;
    
    // -1 and -2 stretch or shrink the items to the view width
    if (style.itemWidth == -2 || style.itemWidth == -1) {
      // Content wider than the view: widths and spacing scale by free width over natural width.
      // Example: contentWidth 300, padding 20, dividers 20, sizes 360 give 280 / 380, about 0.74,
      // so a 4 px separator becomes 2.
      if (contentLength > contentWidth) {
        adjustedScaleFactor = (float) (contentWidth - (paddingStart + lastMeasuredSize)) / (dividerTotal + itemSizeSum);
        itemSpacing = (int) (separatorWidth * adjustedScaleFactor);
      } else if (style.itemWidth == -2) {
        adjustedItemWidth = (int) ((float) (
          contentWidth - (paddingStart + lastMeasuredSize) - dividerTotal
        ) / visibleCount);
        if (adjustedItemWidth <= maxItemSize) {
          adjustedScaleFactor = (float) (
            contentWidth - (paddingStart + lastMeasuredSize) - dividerTotal
          ) / itemSizeSum;
          adjustedItemWidth = -1;
        }
      }
    }
    
    // contentLength is rebuilt from the final widths so scrolling and start padding match what is
    // drawn.
    contentLength = paddingStart + lastMeasuredSize;
    
    for (int i = 0, z = adapter.getCount(); i < z; ++i) {
      ListItem item = adapter.getItem(i);
      if (item == null) break;
      if (item.state == 4) continue;
      
      // width keeps the layoutWidth from before this pass; onDraw animates between it and the new
      // layoutWidth while scrollPhysics runs.
      final int adjSize = item.layoutWidth;
      item.width = adjSize;
      // view types 1 and 3 never get narrower than their minimum width
      boolean keepMinWidth = item.state == 1 || item.state == 3;
      ListStyle.ColumnPaints paints = style.columns[item.state];

      // adjustedItemWidth is set only by the even share of -2; otherwise the mode picks each
      // width.
      if (adjustedItemWidth <= -1) {
        // For states 1 and 3 this check comes before the mode, restoring minWidth when the
        // previous width fell below it.
        if (keepMinWidth && adjSize < item.minWidth) {
          item.layoutWidth = item.minWidth;
          item.width = item.minWidth;
        } else if (style.itemWidth == -5) {
          if (style.minItemWidth > 0 && adjSize < style.minItemWidth) {
            item.layoutWidth = style.minItemWidth;
          }
          if (style.maxItemWidth > 0 && item.layoutWidth > style.maxItemWidth) {
            item.layoutWidth = style.maxItemWidth;
          }
        } else if (style.itemWidth == -2 || style.itemWidth == -1) {
          item.layoutWidth = (int) (item.minWidth * adjustedScaleFactor);
        } else if (style.itemWidth == -3) {
          item.layoutWidth = minItemSize;
        } else if (style.itemWidth == -4) {
          item.layoutWidth = maxItemSize;
        } else {
          item.layoutWidth = style.itemWidth;
        }
      } else {
        item.layoutWidth = adjustedItemWidth;
        item.width = adjustedItemWidth;
      }

      int iconSpace;
      // Horizontal anchors inside the item follow the paint alignment: left anchors add padding,
      // right anchors count back from layoutWidth, center uses half of it. subRectX is the left
      // edge of the sub text background, and an icon beside the text shifts the anchors on its
      // side.
      if (style.drawSelection && item.icon != null && paints.selectionPaint != null) {
        if (paints.align == Paint.Align.LEFT) {
          int iconOffset;
          if (style.iconPosition == 1) {
            iconOffset = style.iconRadius + style.iconEdgeMargin + style.iconGap;
          } else {
            iconOffset = 0;
          }
          item.textX = style.mainPadStart + iconOffset;
          item.subTextX = iconOffset + style.subPadStart + style.subTextInset;
          item.subRectX = item.subTextX - style.subPadStart;
        } else if (paints.align != Paint.Align.CENTER) {
          int iconOffset;
          if (style.iconPosition == 2) {
            iconOffset = (style.iconRadius << 1) + style.iconEdgeMargin + style.iconGap;
          } else {
            iconOffset = 0;
          }
          item.textX = item.layoutWidth - style.mainPadEnd - iconOffset;
          item.subTextX = item.layoutWidth - style.subPadEnd - iconOffset - style.subTextInset;
          item.subRectX = item.subTextX - item.subTextWidth - style.subPadStart;
        } else {
          int center = item.layoutWidth >> 1;
          item.textX = center;
          item.subTextX = center;
          item.subRectX = center - (item.subTextWidth >> 1) - style.subPadStart;
        }
        // iconX is the icon center within the item; iconSpace is the width the icon takes from the
        // text, zero when it is stacked.
        if (style.iconPosition == 1) {
          item.iconX = style.iconEdgeMargin + style.iconRadius;
          iconSpace = item.iconX + style.iconGap;
        } else if (style.iconPosition == 2) {
          item.iconX = item.layoutWidth - style.iconGap - style.iconRadius;
          iconSpace = style.iconRadius + style.iconEdgeMargin + style.iconGap;
        } else {
          item.iconX = item.layoutWidth >> 1;
          iconSpace = 0;
        }
      } else {
        if (paints.align == Paint.Align.LEFT) {
          item.textX = style.mainPadStart;
          item.subTextX = style.subTextInset + style.subPadStart;
          item.subRectX = item.subTextX - style.subPadStart;
        } else {
          int subAnchor;
          int subShift;
          if (paints.align == Paint.Align.CENTER) {
            subAnchor = item.layoutWidth >> 1;
            item.textX = subAnchor;
            item.subTextX = subAnchor;
            subShift = item.subTextWidth >> 1;
          } else {
            item.textX = item.layoutWidth - style.mainPadEnd;
            subAnchor = item.layoutWidth - style.subPadEnd - style.subTextInset;
            item.subTextX = subAnchor;
            subShift = item.subTextWidth;
          }
          item.subRectX = subAnchor - subShift - style.subPadStart;
        }
        iconSpace = 0;
      }

      // Text wider than the space left after icon and padding is ellipsized and flagged truncated,
      // which makes onDraw draw visibleChars instead of chars.
      int textSpace = item.layoutWidth - iconSpace - style.mainPadStart - style.mainPadEnd;
      if (item.textWidth > textSpace) {
        item.text.truncated = true;
        style.ellipsize(textSpace, item.text, item.textWidth);
      } else {
        item.text.truncated = false;
      }
      if (style.secondaryText && style.columns[item.state].secondaryPaint != null) {
        if (item.subText != null) {
          int subTextSpace = item.layoutWidth - iconSpace - style.subPadEnd
            - style.subPadStart - style.subTextInset;
          if (item.subTextWidth > subTextSpace) {
            item.subText.truncated = true;
            style.ellipsize(subTextSpace, item.subText, item.subTextWidth);
          } else {
            item.subText.truncated = false;
          }
        }
      }
      
      contentLength += item.layoutWidth + itemSpacing;
    }
    
    // Drops the spacing added after the last item.
    contentLength -= itemSpacing;
    // When everything fits, scroll resets and itemsPerPage sets the start padding; - binds before
    // >>, so contentWidth 400 and contentLength 300 give 100 for 2 and 50 for centering. Zero, or
    // overflowing content, starts at 0.
    if (contentWidth >= contentLength) {
      scrollX = 0;
      // 2 moves the items to the end, any other non-zero value centers them
      if (itemsPerPage == 2) {
        startPadding = contentWidth - contentLength;
        return;
      }
      if (itemsPerPage != 0) {
        startPadding = contentWidth - contentLength >> 1;
        return;
      }
    }
    startPadding = 0;
  }

  public HorizontalListView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }
  
  public HorizontalListView(
    Context context,
    AttributeSet attrs,
    int defStyleAttr
  ) {
    super(context, attrs, defStyleAttr);
    drawHelper = new NoOpDrawHelper();
  }

  /**
   * Draws the items left to right at content x positions, skipping any that lie fully outside
   * scrollX through scrollX + contentWidth while still advancing x. Per item it draws an optional
   * press scale, background and stroke shape, overlay, icon circle and bitmap, text, sub text with
   * background, and tab bar.
   */
  @Override
  public void onDraw(Canvas canvas) {
    if (adapter == null) return;
    
    final int minVisibleX = scrollX;
    final int maxVisibleX = contentWidth + scrollX;
    float x = paddingStart + startPadding;
    final int count = adapter.getCount();
    ListItem item = null;
    
    // Ticks the animations first so this frame uses their current values.
    scrollPhysics.tick();
    edgeEffect.tick();

    for (int i = 0; i < count; ++i) {
      item = adapter.getItem(i);
      if (item == null) break;
      if (item.state == 4) continue;
      
      ListStyle.ColumnPaints paints = style.columns[item.state];
      float animSize;
      // While scrollPhysics runs, an item whose width differs from its layoutWidth is drawn at a
      // width from MathUtils.interpolate; otherwise at layoutWidth.
      if (scrollPhysics.running) {
        int adjustedWidth = item.layoutWidth;
        int adjustment = adjustedWidth - item.width;
        if (adjustment != 0) {
          animSize = MathUtils.interpolate(1.0f, scrollPhysics.value, adjustment, adjustedWidth);
        } else {
          animSize = item.layoutWidth;
        }
      } else {
        animSize = item.layoutWidth;
      }
      
      float nextX = x + animSize;
      
      // Off-screen items are skipped but still advance x, so later items keep their positions.
      if (nextX < minVisibleX || x > maxVisibleX) {
        x = nextX + itemSpacing;
        continue;
      }
      
      // The pressed item shrinks about its center as edgeEffect.progress rises, to 95% at progress
      // 1; the restore at the end uses the same test, so save and restore stay paired.
      if (
        selectedIndex == i
        && showSelectionScale
      ) {
        canvas.save();
        float s = 1f - (edgeEffect.progress * 0.05f);
        int pX = (int) (x + ((int) animSize >> 1));
        // The vertical pivot is the middle of the content height below the shape's top, or the
        // middle of the view without a shape.
        int pY = style.morphShape != null ? 
          (int) style.morphShape.top + (style.contentHeight >> 1) : (this.viewHeight >> 1);
        canvas.translate(pX, pY);
        canvas.scale(s, s);
        canvas.translate(-pX, -pY);
      }
      
      if (style.drawBackground || style.drawStroke) {
        if (style.morphShape != null) {
          style.morphShape.setBoundsAndShape(
            x, style.morphShape.top, nextX,
            style.morphShape.bottom, paints.padding, paints.padding,
            style.morphShape.shape
          );
          // Bit 0x20 of the flags enables the background paint and 0x10 the stroke paint.
          style.morphShape.drawShape(
            canvas, (item.flags & 0x20) != 0 ? paints.backgroundPaint : null,
            (item.flags & 0x10) != 0 ? paints.strokePaint : null
          );
        }
      }

      if (
        (style.drawOverlay && selectedIndex == i)
        && paints.overlayPaint != null
      ) {
        // Keeps the overlay color's RGB and scales its alpha by edgeEffect.progress: alpha 128 at
        // progress 0.5 gives 64.
        paints.overlayPaint.setColor(
          ((int) ((paints.overlayColor >>> 24) * edgeEffect.progress) << 24)
          | (paints.overlayColor & 0xFFFFFF)
        );
        style.morphShape.drawShape(canvas, paints.overlayPaint, null);
      }
      if (style.drawSelection) {
        if (paints.selectionBorderPaint != null) {
          canvas.drawCircle(
            x + item.iconX, style.iconCenterY,
            style.iconRadius, paints.selectionBorderPaint
          );
        }
        if (item.icon != null) {
          // Centers the bitmap of size iconSize on the icon center.
          int bX = (int) (x + item.iconX);
          int bY = style.iconCenterY;
          bX -= style.iconSize >> 1;
          bY -= style.iconSize >> 1;
          if (item.icon.bitmap != null) canvas.drawBitmap(
            item.icon.bitmap, (float) bX, (float) bY, paints.selectionPaint
          );
        }
      }

      if (item.text.truncated) {
        // textX is an anchor whose meaning depends on the paint's alignment, matching how
        // updateItemSizes placed it.
        canvas.drawText(
          item.text.visibleChars, 0, item.text.visibleLength,
          x + item.textX, style.mainBaseline, paints.textPaint
        );
      } else {
        canvas.drawText(
          item.text.chars, 0, item.text.length,
          x + item.textX, style.mainBaseline, paints.textPaint
        );
      }
      
      if (
        style.secondaryText && paints.secondaryPaint != null
        && item.subText != null && item.subText.length > 0
      ) {
        if (paints.secondaryBackground != null) {
          // Only the horizontal edges are set here; layoutItems set the rect's top and bottom.
          style.subTextRect.left = x + item.subRectX;
          style.subTextRect.right = style.subTextRect.left + item.subTextWidth
            + style.subPadEnd + style.subPadStart;
          canvas.drawRoundRect(
            style.subTextRect,
            style.subTextRadius,
            style.subTextRadius,
            paints.secondaryBackground
          );
        }
        if (item.subText.truncated) {
          canvas.drawText(
            item.subText.visibleChars, 0, item.subText.visibleLength,
            x + item.subTextX, style.subBaseline, paints.secondaryPaint
          );
        } else {
          canvas.drawText(
            item.subText.chars, 0, item.subText.length,
            x + item.subTextX, style.subBaseline, paints.secondaryPaint
          );
        }
      }
      
      if (style.showTabs && paints.tabPaint != null) {
        // The tab bar spans the item minus its inset on each side.
        style.bottomBarRect.left = x + style.bottomBarInset;
        style.bottomBarRect.right = nextX - style.bottomBarInset;
        
        canvas.drawRoundRect(
          style.bottomBarRect, style.bottomBarRadius, style.bottomBarRadius,
          paints.tabPaint
        );
      }
      
      if (
        selectedIndex == i
        && showSelectionScale
      ) canvas.restore();
      x = nextX + itemSpacing;
    }
  }
  
  /**
   * Records the paddings, measures the natural width through computeContentSize and builds the
   * height from text, sub text, tab bar and icon parts. paddingEnd receives the top padding and
   * contentStartOffset the bottom one, which is how layoutItems reads them. Without an adapter the
   * view measures 0 by 0.
   */
  @Override
  public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    if (adapter == null) {
      setMeasuredDimension(0, 0);
      return;
    }
    paddingStart = getPaddingLeft();
    paddingEnd = getPaddingTop();
    lastMeasuredSize = getPaddingRight();
    contentStartOffset = getPaddingBottom();
    
    final int specWidth = View.MeasureSpec.getSize(widthMeasureSpec);
    final int specMode = View.MeasureSpec.getMode(widthMeasureSpec);
    
    int width = computeContentSize();
    
    // EXACTLY takes the given width; otherwise the natural width, at least the suggested minimum
    // and capped by AT_MOST, is used, and isLayoutPending is true only in that case.
    if (specMode == View.MeasureSpec.EXACTLY) {
      width = specWidth;
      isLayoutPending = false;
    } else {
      isLayoutPending = true;
      int adjustedWidth = width;
      int minimumWidth = getSuggestedMinimumWidth();
      adjustedWidth = Math.max(adjustedWidth, minimumWidth);
      
      if (specMode == View.MeasureSpec.AT_MOST) {
        adjustedWidth = Math.min(specWidth, adjustedWidth);
      }
      width = adjustedWidth;
    }
    style.contentHeight = style.mainHeight + style.mainTopPad + style.mainBottomPad;
    if (style.secondaryText) {
      style.contentHeight += style.subTopPad + style.subHeight + style.subBottomPad;
    }
    
    if (style.showTabs) {
      style.contentHeight += style.bottomBarHeight + style.bottomBarGap;
    }
    
    if (style.drawSelection) {
      // positions 0 and 3 stack the icon with the text, 1 and 2 put it beside the text
      if (
        style.iconPosition == 0
        || style.iconPosition == 3
      ) {
        // Stacked icons add their diameter and margins; icons beside the text only raise the
        // height to fit them.
        style.contentHeight += (style.iconRadius << 1) + style.iconTopMargin + style.iconBottomMargin;
      } else if (style.iconPosition == 1) {
        style.contentHeight = Math.max(
          (style.iconRadius << 1) + style.iconTopMargin + style.iconBottomMargin,
          style.contentHeight
        );
      } else if (style.iconPosition == 2) {
        style.contentHeight = Math.max(
          (style.iconRadius << 1) + style.iconTopMargin + style.iconBottomMargin,
          style.contentHeight
        );
      }
    }
    style.contentHeight = Math.max(style.contentHeight, style.minContentHeight);
    
    // The measured height adds the top and bottom padding to the content height.
    setMeasuredDimension(
      width,
      style.contentHeight + paddingEnd + contentStartOffset
    );
  }
  
  /**
   * Drags scrollX by the midpoint of all pointers' x span, flings on release, and treats a touch
   * that never passes the touch slop as a click. isLongPressActive is the click candidate flag:
   * set on down, cleared by a drag, a second pointer or a drag release. Every event returns true.
   */
  @Override @SuppressLint("ClickableViewAccessibility")
  public boolean onTouchEvent(MotionEvent event) {
    final int action = event.getActionMasked();
    
    if (velocityTracker == null) {
      velocityTracker = VelocityTracker.obtain();
    }
    velocityTracker.addMovement(event);
    
    boolean pointerUp = action == MotionEvent.ACTION_POINTER_UP;
    
    // A lifting pointer is left out of the span so the remaining pointers set it.
    final int skipIndex = pointerUp ? event.getActionIndex() : -1;
    final int count = event.getPointerCount();
    
    // Min starts at contentWidth and max at 0, so the first pointer replaces both.
    float touchMinX = contentWidth;
    float touchMaxX = 0f;
    
    for (int i = 0; i < count; ++i) {
      if (skipIndex == i) continue;
      float x = event.getX(i);
      if (x < touchMinX) touchMinX = x;
      if (x > touchMaxX) touchMaxX = x;
    }
    
    switch (action) {
      case MotionEvent.ACTION_DOWN: {
        // Down stores the span as both the previous and the start position.
        this.touchMinX = this.downMinX = touchMinX;
        this.touchMaxX = this.downMaxX = touchMaxX;
        activePointerId = event.getPointerId(0);
        // A running fling is stopped and the parent asked not to intercept.
        if ((touchDown = !scroller.isFinished())) requestParentNoIntercept();
        if (!scroller.isFinished()) {
          scroller.abortAnimation();
        }
        touchDown = false;
        isLongPressActive = true;
        float x = event.getX();
        // The touched item becomes selectedIndex and starts the press scale; a long press is
        // scheduled only when hapticEnabled.
        pressItem(touchedItem, x);
        if (touchedItem.item != null) {
          setPressed(touchedItem);
          selectedIndex = touchedItem.index;
          showSelectionScale = true;
          edgeEffect.playForward(false);
          if (hapticEnabled) {
            lastTouchX = x;
            postDelayed(longPressRunnable, longPressTimeout);
            longPressPending = true;
          }
        }
        break;
      }
      case MotionEvent.ACTION_POINTER_UP: {
        // Re-baselining on a pointer change keeps the midpoint from jumping and so keeps the
        // content still.
        this.touchMinX = this.downMinX = touchMinX;
        this.touchMaxX = this.downMaxX = touchMaxX;
        int up = event.getActionIndex();
        int id = event.getPointerId(up);
        
        // If the lifted pointer was the active one, the other of the first two pointers becomes
        // active.
        if (id == activePointerId) {
          final int newPointerIndex = up == 0 ? 1 : 0;
          activePointerId = event.getPointerId(newPointerIndex);
        }
        
        velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
        
        final float velX = velocityTracker.getXVelocity(
          event.getPointerId(skipIndex)
        );
        
        // If any remaining pointer moves against the lifted one, the tracker is cleared, so
        // opposed fingers add no fling speed.
        for (int i = 0; i < count; ++i) {
          if (i == skipIndex) continue;
          
          final float vj = velocityTracker.getXVelocity(
            event.getPointerId(i)
          );
          if (velX * vj < 0f) {
            velocityTracker.clear();
            break;
          }
        }
        break;
      }
      case MotionEvent.ACTION_UP: {
        if (touchDown) {
          final VelocityTracker velocityTracker = this.velocityTracker;
          final int pointerId = event.getPointerId(0);
          velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
          
          final int x = (int) velocityTracker.getXVelocity(pointerId);
          
          if (Math.abs(x) > minFlingVelocity) {
            // Velocity is negated because moving the finger right lowers scrollX. The fling runs
            // only if not already at the edge it heads toward: at scrollX 0, a finger moving right
            // gives negative initialVelocity and no fling.
            final int initialVelocity = -x;
            final int maxScroll = contentLength - contentWidth;
            boolean fling = (
              (scrollX > 0 || initialVelocity > 0)
              && (scrollX < maxScroll || initialVelocity < 0)
            );
            
            if (fling) {
              scroller.fling(
                scrollX, 0, initialVelocity, 0, 0, maxScroll, 0, 0
              );
              postInvalidateOnAnimation();
            }
          }
          
          isLongPressActive = false;
        }
        // Still a click candidate: the release point is hit-tested as a click.
        if (isLongPressActive) {
          isLongPressActive = false;
          final int up = event.getActionIndex();
          float x = event.getX(up);
          // clicks are throttled to one per second when enabled
          if (isSpringEffect) {
            long eventTime = event.getEventTime();
            if (
              (eventTime - 1000L) > pendingTime
            ) {
              pendingTime = eventTime;
              onItemClicked(x);
            }
          } else {
            onItemClicked(x);
          }
        }
      }
      // Reached by cancel and, with no break before it, by every ACTION_UP.
      case MotionEvent.ACTION_CANCEL: {
        resetTouchState();
        break;
      }
      case MotionEvent.ACTION_MOVE: {
        // mu is the previous midpoint, mc the current one and x their difference: a finger moving
        // left from 100 to 90 gives x = 10, raising scrollX by 10.
        final float mu = (this.touchMinX + this.touchMaxX) * 0.5f;
        final float mdx = (this.downMinX + this.downMaxX) * 0.5f;
        final float mc = (touchMinX + touchMaxX) * 0.5f;
        final float x = mu - mc;
        
        int distance = (int) (mc - mdx);
        // Movement is measured from the start midpoint and squared against touchSlopSquared; past
        // it the gesture becomes a drag and the press, click and long press end.
        if (
          (!touchDown)
          && (distance * distance) > touchSlopSquared
        ) {
          touchDown = true;
          showSelectionScale = false;
          isLongPressActive = false;
          edgeEffect.finishOrRestart(false);
          requestParentNoIntercept();
          if (longPressPending) {
            cancelPendingLongPress();
          }
        }
        if (touchDown) {
          this.touchMinX = touchMinX;
          this.touchMaxX = touchMaxX;
          
          // The scroll moves only if it can go further that way, and the result is clamped to 0
          // through maxScroll.
          if (contentLength > contentWidth) {
            final int maxScroll = contentLength - contentWidth;
            
            boolean canScroll = x > 0 ? scrollX < maxScroll : scrollX > 0;
            
            if (canScroll) {
              int resolvedX = (int) (scrollX + x);
              if (resolvedX < 0) resolvedX = 0;
              else if (resolvedX > maxScroll) resolvedX = maxScroll;
              scrollX = resolvedX;
              scrollTo(resolvedX, 0);
            }
          }
          requestParentNoIntercept();
        }
        break;
      }
      // A second pointer re-baselines the span and ends click and long press handling.
      case MotionEvent.ACTION_POINTER_DOWN: {
        this.touchMinX = this.downMinX = touchMinX;
        this.touchMaxX = this.downMaxX = touchMaxX;
        requestParentNoIntercept();
        isLongPressActive = false;
        postInvalidateOnAnimation();
        if (longPressPending) {
          cancelPendingLongPress();
        }
        return true;
      }
      default:
        return true;
    }
    postInvalidateOnAnimation();
    return true;
  }

  /**
   * Hit-tests a view x: adding scrollX converts it to content x, then the items are walked with
   * touch.x and touch.y as each item's start and end. Both edges count, so with zero spacing the
   * earlier item wins a shared edge. State 2 items are passed over; no hit leaves index -1 and
   * item null.
   */
  @Override
  public void pressItem(ItemTouch touch, float x) {
    x += scrollX;
    touch.x = paddingStart + startPadding;
    final int count = adapter.getCount();
    for (touch.index = 0; touch.index < count; ++touch.index) {
      ListItem item = adapter.getItem(touch.index);
      if (item == null) break;
      if (item.state != 4) {
        touch.y = touch.x + item.layoutWidth;
        if (x >= (float) touch.x && x <= (float) touch.y) {
          // view type 2 cannot be pressed
          if (item.state != 2) {
            touch.item = item;
            return;
          }
        }
        touch.x = touch.y + itemSpacing;
      }
    }
    touch.index = -1;
    touch.item = null;
  }

  /**
   * Advances the physics, edge effect and fling each frame, syncs scrollX from the scroller and
   * keeps invalidating while any of them still moves.
   */
  @Override
  public void computeScroll() {
    boolean invalidate = false;
    
    invalidate |= scrollPhysics.tick();
    invalidate |= edgeEffect.tick();
    
    if (scroller.computeScrollOffset()) {
      scrollTo((scrollX = scroller.getCurrX()), 0);
      invalidate = true;
    }
    
    if (invalidate) postInvalidateOnAnimation();
  }

  /**
   * Scrolls so the span touch.x to touch.y is inside the window between the paddings, clamping the
   * target to 0 through contentLength - contentWidth. Example: scroll 50, paddingStart 10 and
   * touch.x 30 give start 60 and delta -30, ending at scroll 20.
   */
  @Override
  public void selectItem(ItemTouch touch) {
    int scroll = scrollX;
    int start = scroll + paddingStart;
    int end = scroll + contentWidth - lastMeasuredSize;
    int delta = 0;
    
    if (touch.x < start) {
      delta = touch.x - start;
      int maxScroll = contentLength - contentWidth;
      
      if (scroll + delta < 0) {
        delta += 0 - (scroll + delta);
      } else if ((scroll + delta) > maxScroll) {
        delta -= (scroll + delta) - maxScroll;
      }
      scroller.startScroll(scroll, 0, delta, 0);
    } 
    else if (touch.y > end) {
      delta = touch.y - end;
      int maxScroll = contentLength - contentWidth;
      
      if (scroll + delta < 0) {
        delta += 0 - (scroll + delta);
      } else if ((scroll + delta) > maxScroll) {
        delta -= (scroll + delta) - maxScroll;
      }
      scroller.startScroll(scroll, 0, delta, 0);
      scroller.startScroll(scrollX, 0, delta, 0);
    }
  }

  @Override
  public void setPressed(ItemTouch touch) {}
  
  /**
   * Handles a click at a view x: hit-tests it, scrolls the item into view and reports it to
   * listViewListener. Flags in the low two bits only report onItemSelected. Items of state 1 go to
   * state 0 and report onItemClick under multi selection or flags 0xc; others report
   * onItemSelected. Items of other states clear the other selections in single selection, go to
   * state 1 unless isReversed, report onItemSelected and notify the scroll listener.
   */
  public void onItemClicked(float x) {
    if (listViewListener == null) return;
    
    pressItem(touchedItem, x);
    if (touchedItem.item == null) {
      return;
    }
    selectItem(touchedItem);
    boolean cond = false;
    if ((touchedItem.item.flags & 3) != 0) {
      listViewListener.onItemSelected(this, adapter, touchedItem.item, touchedItem.index);
      return;
    }
    if (touchedItem.item.state == 1) {
      if (!multiSelection && (touchedItem.item.flags & 0xc) == 0) {
        listViewListener.onItemSelected(this, adapter, touchedItem.item, touchedItem.index);
      } else {
        touchedItem.item.state = 0;
        adapter.notifyItemChanged(touchedItem.index);
        listViewListener.onItemClick(this, adapter, touchedItem.item, touchedItem.index);
        cond = true;
      }
    } else {
      if (!multiSelection) {
        adapter.clearSelection(touchedItem.index);
      }
      if (!isReversed) {
        touchedItem.item.state = 1;
        adapter.notifyItemChanged(touchedItem.index);
      }
      listViewListener.onItemSelected(this, adapter, touchedItem.item, touchedItem.index);
      
      if (scrollListener != null) {
        ScrollListener sl = scrollListener.get();
        if (sl != null) {
          sl.onListChanged(this);
        }
      }
      cond = true;
    }
    // A state change alters widths and paints, so sizes are recomputed; the old widths kept in
    // width let onDraw animate toward the new ones while scrollPhysics runs.
    if (cond) {
      updateItemSizes();
      scrollPhysics.reset();
    }
    postInvalidateOnAnimation();
  }

  /**
   * Stores the view's width and height from the layout bounds and lays the items out; nothing
   * happens without an adapter.
   */
  @Override
  public void onLayout(boolean changed, int start, int top, int end, int bottom) {
    if (adapter == null) return;
    contentWidth = end - start;
    viewHeight = bottom - top;
    layoutItems();
  }
}
