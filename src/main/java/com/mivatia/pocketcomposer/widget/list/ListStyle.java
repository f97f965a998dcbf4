/*
 * Turns a list widget's styled attribute array into layout numbers, text metrics and up to four
 * sets of column paints. The constructor first reads the style-wide flags and sizes. It then
 * builds each enabled ColumnPaints, which reads those flags back from this object, so those reads
 * must stay ahead of column construction. Text heights and the ellipsis width come from the first
 * column's text paint. ellipsize later uses the same paint to cut a string so that it fits a pixel
 * width with a trailing ellipsis.
 */
package com.mivatia.pocketcomposer.widget.list;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.text.TextPaint;
import android.text.TextUtils;
import com.mivatia.pcomposer.R;
import graphics.morph.MorphShape;
import graphics.morph.SingleMorphShape;
import text.buffer.EllipsisTextBuffer;

public class ListStyle {
	public int mainBaseline;
	public int subBaseline;
	public int contentHeight;
	public int iconCenterY;
	/**
	 * This stays 0 unless drawStroke is set, and every column's stroke paint takes its width from
	 * it.
	 */
	public float strokeWidth = 0.0F;
	/**
	 * There is one slot per column, and a slot stays null when that column's enable flag is false,
	 * so callers must check each entry.
	 */
	public ListStyle.ColumnPaints[] columns = new ListStyle.ColumnPaints[4];
	public int textAlign;
	public int textVAlign;
	public int mainPadEnd;
	public int mainPadStart;
	public int mainTopPad;
	public int mainBottomPad;
	public int mainBaselineOffset;
	public int textSize;
	public boolean drawBackground;
	public boolean drawStroke;
	public boolean drawSelection;
	public int iconGap;
	public int iconEdgeMargin;
	public int iconTopMargin;
	public int iconBottomMargin;
	public int iconSize;
	public int iconRadius;
	public int iconPosition;
	public boolean secondaryText;
	public int itemWidth;
	public int minItemWidth;
	public int maxItemWidth;
	public int minContentHeight;
	public RectF subTextRect;
	public int textGap;
	public int subBottomPad;
	public int subPadEnd;
	public int subTopPad;
	public int subTextRadius;
	public int subTextInset;
	public int subPadStart;
	public int secondaryTextSize;
	public int subTextLayout;
	public boolean showTabs;
	public int bottomBarHeight;
	public int bottomBarGap;
	public int bottomBarInset;
	public int bottomBarRadius;
	public RectF bottomBarRect;
	public SingleMorphShape morphShape;
	public boolean drawOverlay;
	public int columnPadding;
	public int mainHeight;
	public int mainCenterOffset;
	/**
	 * This is the pixel width of "..." in the main text paint, rounded to a whole pixel. ellipsize
	 * adds it to each measured prefix when deciding how much text fits.
	 */
	public final int ellipsisWidth;
	public int subHeight;
	/**
	 * Every height and width measurement uses this paint. It is the first column's text paint, or
	 * a paint built only for measuring when column 0 is disabled.
	 */
	private final TextPaint measurePaint;

	/**
	 * Each value is read from a at a fixed position, with the default given in the call. Groups of
	 * fields are read only when their feature flag is on, so with a flag off those fields keep 0
	 * or null.
	 */
	public ListStyle(Context context, TypedArray a) {
		Resources r = context.getResources();
		this.textAlign = a.getInt(50, 1);
		this.textVAlign = a.getInt(55, 1);
		this.mainPadEnd = a.getDimensionPixelSize(112, 0);
		this.mainPadStart = a.getDimensionPixelSize(113, 0);
		this.mainTopPad = a.getDimensionPixelSize(114, 0);
		this.mainBottomPad = a.getDimensionPixelSize(111, 0);
		this.mainBaselineOffset = a.getDimensionPixelSize(110, 0);
		this.textSize = a.getDimensionPixelSize(115, 0);
		this.drawBackground = a.getBoolean(36, false);
		this.drawStroke = a.getBoolean(102, false);
		if(this.drawStroke) {
			strokeWidth = a.getDimensionPixelSize(103, 0);
		}

		this.drawSelection = a.getBoolean(48, false);
		// Icon geometry is read only for styles that draw a selection; otherwise all icon fields
		// stay 0.
		if(this.drawSelection) {
			this.iconGap = a.getDimensionPixelSize(42, 0);
			this.iconEdgeMargin = a.getDimensionPixelSize(43, 0);
			this.iconTopMargin = a.getDimensionPixelSize(44, 0);
			this.iconBottomMargin = a.getDimensionPixelSize(41, 0);
			this.iconSize = a.getDimensionPixelSize(47, 0);
			this.iconRadius = a.getDimensionPixelSize(46, 0);
			this.iconPosition = a.getInt(45, 2);
		}

		this.secondaryText = a.getBoolean(68, false);
		// getLayoutDimension also accepts layout size constants, so these widths can hold negative
		// codes rather than pixel sizes.
		this.itemWidth = a.getLayoutDimension(56, -5);
		this.minItemWidth = a.getLayoutDimension(54, -8);
		this.maxItemWidth = a.getLayoutDimension(52, -8);
		this.minContentHeight = a.getDimensionPixelSize(53, 0);
		if(this.secondaryText) {
			// subTextRect stays null unless secondaryText is set, so drawing code has to check
			// the flag first.
			this.subTextRect = new RectF();
			this.textGap = a.getDimensionPixelSize(57, 0);
			this.subBottomPad = a.getDimensionPixelSize(61, 0);
			this.subPadEnd = a.getDimensionPixelSize(62, 0);
			this.subTopPad = a.getDimensionPixelSize(64, 0);
			this.subTextRadius = a.getDimensionPixelSize(65, 0);
			this.subTextInset = a.getDimensionPixelSize(66, 0);
			this.subPadStart = a.getDimensionPixelSize(63, 0);
			this.secondaryTextSize = a.getDimensionPixelSize(67, 0);
			this.subTextLayout = a.getInt(60, -1);
		}

		this.showTabs = a.getBoolean(108, false);
		if(this.showTabs) {
			// When the attribute is absent, tab bar sizes fall back to the app's dimension
			// resources rather than 0. bottomBarRect is allocated only on this path.
			this.bottomBarHeight = a.getDimensionPixelSize(105, r.getDimensionPixelSize(R.dimen.list_view_tab_height));
			this.bottomBarGap = a.getDimensionPixelSize(107, r.getDimensionPixelSize(R.dimen.list_view_tab_padding));
			this.bottomBarInset = a.getDimensionPixelSize(106, r.getDimensionPixelSize(R.dimen.list_view_tab_horizontal_padding));
			this.bottomBarRadius = a.getDimensionPixelSize(104, r.getDimensionPixelSize(R.dimen.list_view_tab_corner_radius));
			this.bottomBarRect = new RectF();
		}

		// The shape, drawOverlay and columnPadding are read only when a background or stroke is
		// drawn. Otherwise drawOverlay stays false and columnPadding stays 0, and that 0 then
		// becomes every column's default padding.
		if(this.drawBackground || this.drawStroke) {
			int shadow_alpha = a.getInt(2, 256);
			boolean shadow = a.getBoolean(118, true);
			this.morphShape = new SingleMorphShape(shadow_alpha, shadow);
			int strokeSize = a.getDimensionPixelSize(1, 0);
			int offset = a.getDimensionPixelSize(3, 0);
			MorphShape shape = this.morphShape;
			shape.horizontalInset = strokeSize;
			shape.verticalInset = offset;
			this.drawOverlay = a.getBoolean(37, false);
			this.columnPadding = a.getDimensionPixelSize(5, 0);
		}

		// Each column is built unless its own flag turns it off, and the flag defaults to on.
		// These calls must follow all the reads above, because ColumnPaints reads textSize,
		// textAlign, secondaryText, the draw flags, strokeWidth and columnPadding from this
		// object.
		if(a.getBoolean(83, true)) {
			this.columns[0] = new ListStyle.ColumnPaints(this, a, 0);
		}

		if(a.getBoolean(98, true)) {
			this.columns[1] = new ListStyle.ColumnPaints(this, a, 1);
		}

		if(a.getBoolean(32, true)) {
			this.columns[2] = new ListStyle.ColumnPaints(this, a, 2);
		}

		if(a.getBoolean(17, true)) {
			this.columns[3] = new ListStyle.ColumnPaints(this, a, 3);
		}

		// text heights are taken from the first column's paints
		ListStyle.ColumnPaints first = this.columns[0] != null ? this.columns[0] : new ListStyle.ColumnPaints(this, a, 0);
		// When column 0 is disabled, the paints built just for measuring are not stored in
		// columns.
		this.measurePaint = first.textPaint;
		float descent = this.measurePaint.descent();
		// ascent() is negative and descent() positive. Example: ascent -28 and descent 7 give
		// mainHeight 21.
		this.mainHeight = (int) -(this.measurePaint.ascent() + descent);
		// This is half the main text height, rounded down: a height of 21 gives 10.
		this.mainCenterOffset = this.mainHeight >> 1;
		// Adding 0.5 before the int cast rounds the measured width, so 17.6 becomes 18 and 17.4
		// becomes 17.
		this.ellipsisWidth = (int)Math.abs(this.measurePaint.measureText("...") + 0.5);
		if(this.secondaryText) {
			TextPaint secondaryMetrics = first.secondaryPaint;
			// The first column's secondaryPaint is null when that column has no secondary color.
			// In that case a plain anti-aliased paint at secondaryTextSize is measured instead.
			if(secondaryMetrics == null) {
				secondaryMetrics = new TextPaint(1);
				secondaryMetrics.setTextSize((float)this.secondaryTextSize);
			}
			float secondaryDescent = secondaryMetrics.descent();
			this.subHeight = (int) -(secondaryMetrics.ascent() + secondaryDescent);
		}
		// After recycling, the caller must not read the array again, and no further ColumnPaints
		// can be built from it.
		a.recycle();
	}

	/**
	 * The caller passes src's full measured width. When that width exceeds maxwidth, src gets the
	 * longest prefix whose width plus ellipsisWidth stays below maxwidth, followed by the
	 * ellipsis. src is left unchanged when it is empty, when the average character width rounds to
	 * 0, or when maxwidth holds fewer than three average characters.
	 */
	public void ellipsize(int maxwidth, EllipsisTextBuffer src, int width) {
		int pos = src.length;
		if(pos == 0)
			return;

		// Text that already fits is snapshotted as it is, with no ellipsis.
		if(width <= maxwidth) {
			src.snapshot();
			return;
		}

		// start a few characters before the position estimated from the average character width
		int avg = width / pos;
		// avg is 0 when width is smaller than the character count, and the division below would
		// then throw.
		if(avg == 0)
			return;

		// Example: a width of 300 over 30 characters gives avg 10. With maxwidth 120 the search
		// starts at ind 12 - 3 = 9, so the first prefix measured has 10 characters.
		int ind = maxwidth / avg;
		ind -= 3;
		if(ind < 0)
			return;

		int _textWidth = 0;
		for (; ind < pos; ind++) {
			// This measures the first ind + 1 characters. It stops at the first count whose width
			// plus the ellipsis reaches maxwidth, and the starting point itself is re-checked below.
			_textWidth = (int) Math.abs(measurePaint.measureText(src.chars, 0, ind + 1) + 0.5);
			if (_textWidth + ellipsisWidth >= maxwidth)
				break;
		}
		// The forward search stops at the first prefix of ind + 1 characters that is too wide.
		// This loop then shortens the prefix until, with the ellipsis, it is narrower than
		// maxwidth. Example with maxwidth 120 and ellipsisWidth 18: if 12 characters measure 105,
		// the search stops at ind 11. If 11 characters measure 96, then 96 + 18 = 114 is below
		// 120, so 11 characters are kept. If the search never breaks, ind equals the full length
		// here.
		while (ind > 0 && (int) Math.abs(measurePaint.measureText(src.chars, 0, ind) + 0.5) + ellipsisWidth >= maxwidth)
			ind--;
		// TextUtils.substring reads src as a CharSequence and returns its first ind characters as
		// a new String.
		String text = TextUtils.substring(src, 0, ind);
		src.appendEllipsized(text, true);
	}


	/**
	 * Holds the paints for one column. Columns 0, 1 and 2 each read their own set of attribute
	 * positions, and any other column number uses the last set. The four branches run the same
	 * steps and differ only in the positions they read.
	 */
	public static class ColumnPaints {
		public TextPaint textPaint;
		/**
		 * The column's main and secondary text paints share this alignment.
		 */
		public Paint.Align align;
		/**
		 * This is read only when the style has secondary text, with a default of true; otherwise
		 * it stays false.
		 */
		public boolean showSecondary;
		public TextPaint secondaryPaint;
		public Paint secondaryBackground;
		public Paint strokePaint;
		/**
		 * It stays 0 whenever no background paint is made.
		 */
		public int backgroundColor;
		public Paint backgroundPaint;
		/**
		 * The overlay paint applies this color only through its OVERLAY color filter, not as its
		 * paint color.
		 */
		public int overlayColor;
		public Paint overlayPaint;
		public Paint selectionPaint;
		public Paint selectionBorderPaint;
		public Paint tabPaint;
		/**
		 * This falls back to the style's columnPadding, which is 0 unless a background or stroke
		 * is drawn.
		 */
		public int padding;

		public ColumnPaints(ListStyle mStyle, TypedArray a, int column) {
			switch(column) {
			case 0:
				this.textPaint = new TextPaint(1);
				this.textPaint.setTextSize((float)mStyle.textSize);
				this.textPaint.setFakeBoldText(a.getBoolean(86, false));
				this.textPaint.setColor(a.getColor(85, 0));

				// The default of -1 inherits the style's textAlign. The values 0, 1 and 2 map to
				// LEFT, CENTER and RIGHT.
				switch(a.getInt(77, -1)) {
				case -1:
					switch(mStyle.textAlign) {
					case 0:
						this.align = Paint.Align.LEFT;
						break;
					case 1:
						this.align = Paint.Align.CENTER;
						break;
					case 2:
						this.align = Paint.Align.RIGHT;
					}
					break;
				case 0:
					this.align = Paint.Align.LEFT;
					break;
				case 1:
					this.align = Paint.Align.CENTER;
					break;
				case 2:
					this.align = Paint.Align.RIGHT;
				}

				this.textPaint.setTextAlign(this.align);
				int color;
				// Each feature paint below is made only when the style turns that feature on and
				// the column's color is nonzero. Otherwise the field stays null, so a color of 0
				// switches that paint off for this column.
				if(mStyle.secondaryText) {
					this.showSecondary = a.getBoolean(81, true);
					color = a.getColor(78, 0);
					if(color != 0) {
						this.secondaryPaint = new TextPaint(1);
						this.secondaryPaint.setTextSize((float)mStyle.secondaryTextSize);
						this.secondaryPaint.setFakeBoldText(a.getBoolean(80, false));
						this.secondaryPaint.setColor(color);
						// Secondary text follows the main text's alignment.
						this.secondaryPaint.setTextAlign(this.align);
					}

					color = a.getColor(79, 0);
					if(color != 0) {
						this.secondaryBackground = new Paint(1);
						this.secondaryBackground.setColor(color);
					}
				}

				if(mStyle.drawStroke) {
					color = a.getColor(82, 0);
					if(color != 0) {
						this.strokePaint = new Paint(1);
						this.strokePaint.setStyle(Paint.Style.STROKE);
						this.strokePaint.setStrokeWidth(mStyle.strokeWidth);
						this.strokePaint.setStrokeCap(Paint.Cap.ROUND);
						this.strokePaint.setStrokeJoin(Paint.Join.ROUND);
						this.strokePaint.setColor(color);
					}
				}

				if(mStyle.drawBackground) {
					color = a.getColor(73, 0);
					if(color != 0) {
						this.backgroundPaint = new Paint(1);
						this.backgroundColor = color;
						this.backgroundPaint.setColor(color);
					}

					// An overlay needs both drawBackground and drawOverlay to be on.
					if(mStyle.drawOverlay) {
						color = a.getColor(74, 0);
						if(color != 0) {
							this.overlayPaint = new Paint(1);
							this.overlayColor = color;
							// The filter blends overlayColor with whatever this paint draws, while
							// the paint's own color stays at its default.
							this.overlayPaint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.OVERLAY));
						}
					}
				}

				if(mStyle.drawSelection) {
					color = a.getColor(76, 0);
					// A color of -1 gives a plain paint with no filter and the default color. Any
					// other nonzero color tints drawing with SRC_IN, which keeps the source's
					// alpha and replaces its color.
					if(color == -1) {
						this.selectionPaint = new Paint(1);
					} else if(color != 0) {
						this.selectionPaint = new Paint(1);
						this.selectionPaint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
						this.selectionPaint.setColor(color);
					}

					color = a.getColor(75, 0);
					if(color != 0) {
						this.selectionBorderPaint = new Paint(1);
						this.selectionBorderPaint.setColor(color);
					}
				}

				if(mStyle.showTabs) {
					color = a.getColor(84, 0);
					if(color != 0) {
						this.tabPaint = new Paint(1);
						this.tabPaint.setColor(color);
					}
				}

				this.padding = a.getDimensionPixelSize(72, mStyle.columnPadding);
				break;
			// Column 1 repeats column 0's steps using its own attribute positions.
			case 1:
				this.textPaint = new TextPaint(1);
				this.textPaint.setTextSize((float)mStyle.textSize);
				this.textPaint.setFakeBoldText(a.getBoolean(101, false));
				this.textPaint.setColor(a.getColor(100, 0));

				switch(a.getInt(92, -1)) {
				case -1:
					switch(mStyle.textAlign) {
					case 0:
						this.align = Paint.Align.LEFT;
						break;
					case 1:
						this.align = Paint.Align.CENTER;
						break;
					case 2:
						this.align = Paint.Align.RIGHT;
					}
					break;
				case 0:
					this.align = Paint.Align.LEFT;
					break;
				case 1:
					this.align = Paint.Align.CENTER;
					break;
				case 2:
					this.align = Paint.Align.RIGHT;
				}

				this.textPaint.setTextAlign(this.align);
				if(mStyle.secondaryText) {
					this.showSecondary = a.getBoolean(96, true);
					color = a.getColor(93, 0);
					if(color != 0) {
						this.secondaryPaint = new TextPaint(1);
						this.secondaryPaint.setTextSize((float)mStyle.secondaryTextSize);
						this.secondaryPaint.setFakeBoldText(a.getBoolean(95, false));
						this.secondaryPaint.setColor(color);
						this.secondaryPaint.setTextAlign(this.align);
					}

					color = a.getColor(94, 0);
					if(color != 0) {
						this.secondaryBackground = new Paint(1);
						this.secondaryBackground.setColor(color);
					}
				}

				if(mStyle.drawStroke) {
					color = a.getColor(97, 0);
					if(color != 0) {
						this.strokePaint = new Paint(1);
						this.strokePaint.setStyle(Paint.Style.STROKE);
						this.strokePaint.setStrokeWidth(mStyle.strokeWidth);
						this.strokePaint.setStrokeCap(Paint.Cap.ROUND);
						this.strokePaint.setStrokeJoin(Paint.Join.ROUND);
						this.strokePaint.setColor(color);
					}
				}

				if(mStyle.drawBackground) {
					color = a.getColor(88, 0);
					if(color != 0) {
						this.backgroundPaint = new Paint(1);
						this.backgroundColor = color;
						this.backgroundPaint.setColor(color);
					}

					if(mStyle.drawOverlay) {
						color = a.getColor(89, 0);
						if(color != 0) {
							this.overlayPaint = new Paint(1);
							this.overlayColor = color;
							this.overlayPaint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.OVERLAY));
						}
					}
				}

				if(mStyle.drawSelection) {
					color = a.getColor(91, 0);
					if(color == -1) {
						this.selectionPaint = new Paint(1);
					} else if(color != 0) {
						this.selectionPaint = new Paint(1);
						this.selectionPaint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
						this.selectionPaint.setColor(color);
					}

					color = a.getColor(90, 0);
					if(color != 0) {
						this.selectionBorderPaint = new Paint(1);
						this.selectionBorderPaint.setColor(color);
					}
				}

				if(mStyle.showTabs) {
					color = a.getColor(99, 0);
					if(color != 0) {
						this.tabPaint = new Paint(1);
						this.tabPaint.setColor(color);
					}
				}

				this.padding = a.getDimensionPixelSize(87, mStyle.columnPadding);
				break;
			// Column 2 runs the same steps using its own positions.
			case 2:
				this.textPaint = new TextPaint(1);
				this.textPaint.setTextSize((float)mStyle.textSize);
				this.textPaint.setFakeBoldText(a.getBoolean(35, false));
				this.textPaint.setColor(a.getColor(34, 0));

				switch(a.getInt(26, -1)) {
				case -1:
					switch(mStyle.textAlign) {
					case 0:
						this.align = Paint.Align.LEFT;
						break;
					case 1:
						this.align = Paint.Align.CENTER;
						break;
					case 2:
						this.align = Paint.Align.RIGHT;
					}
					break;
				case 0:
					this.align = Paint.Align.LEFT;
					break;
				case 1:
					this.align = Paint.Align.CENTER;
					break;
				case 2:
					this.align = Paint.Align.RIGHT;
				}

				this.textPaint.setTextAlign(this.align);
				if(mStyle.secondaryText) {
					this.showSecondary = a.getBoolean(30, true);
					color = a.getColor(27, 0);
					if(color != 0) {
						this.secondaryPaint = new TextPaint(1);
						this.secondaryPaint.setTextSize((float)mStyle.secondaryTextSize);
						this.secondaryPaint.setFakeBoldText(a.getBoolean(29, false));
						this.secondaryPaint.setColor(color);
						this.secondaryPaint.setTextAlign(this.align);
					}

					color = a.getColor(28, 0);
					if(color != 0) {
						this.secondaryBackground = new Paint(1);
						this.secondaryBackground.setColor(color);
					}
				}

				if(mStyle.drawStroke) {
					color = a.getColor(31, 0);
					if(color != 0) {
						this.strokePaint = new Paint(1);
						this.strokePaint.setStyle(Paint.Style.STROKE);
						this.strokePaint.setStrokeWidth(mStyle.strokeWidth);
						this.strokePaint.setStrokeCap(Paint.Cap.ROUND);
						this.strokePaint.setStrokeJoin(Paint.Join.ROUND);
						this.strokePaint.setColor(color);
					}
				}

				if(mStyle.drawBackground) {
					color = a.getColor(22, 0);
					if(color != 0) {
						this.backgroundPaint = new Paint(1);
						this.backgroundColor = color;
						this.backgroundPaint.setColor(color);
					}

					if(mStyle.drawOverlay) {
						color = a.getColor(23, 0);
						if(color != 0) {
							this.overlayPaint = new Paint(1);
							this.overlayColor = color;
							this.overlayPaint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.OVERLAY));
						}
					}
				}

				if(mStyle.drawSelection) {
					color = a.getColor(25, 0);
					if(color == -1) {
						this.selectionPaint = new Paint(1);
					} else if(color != 0) {
						this.selectionPaint = new Paint(1);
						this.selectionPaint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
						this.selectionPaint.setColor(color);
					}

					color = a.getColor(24, 0);
					if(color != 0) {
						this.selectionBorderPaint = new Paint(1);
						this.selectionBorderPaint.setColor(color);
					}
				}

				if(mStyle.showTabs) {
					color = a.getColor(33, 0);
					if(color != 0) {
						this.tabPaint = new Paint(1);
						this.tabPaint.setColor(color);
					}
				}

				this.padding = a.getDimensionPixelSize(21, mStyle.columnPadding);
				break;
			// Column 3, and any column number other than 0, 1 or 2, reads this last set of
			// positions.
			default:
				this.textPaint = new TextPaint(1);
				this.textPaint.setTextSize((float)mStyle.textSize);
				this.textPaint.setFakeBoldText(a.getBoolean(20, false));
				this.textPaint.setColor(a.getColor(19, 0));

				switch(a.getInt(11, -1)) {
				case -1:
					switch(mStyle.textAlign) {
					case 0:
						this.align = Paint.Align.LEFT;
						break;
					case 1:
						this.align = Paint.Align.CENTER;
						break;
					case 2:
						this.align = Paint.Align.RIGHT;
					}
					break;
				case 0:
					this.align = Paint.Align.LEFT;
					break;
				case 1:
					this.align = Paint.Align.CENTER;
					break;
				case 2:
					this.align = Paint.Align.RIGHT;
				}

				this.textPaint.setTextAlign(this.align);
				if(mStyle.secondaryText) {
					this.showSecondary = a.getBoolean(15, true);
					color = a.getColor(12, 0);
					if(color != 0) {
						this.secondaryPaint = new TextPaint(1);
						this.secondaryPaint.setTextSize((float)mStyle.secondaryTextSize);
						this.secondaryPaint.setFakeBoldText(a.getBoolean(14, false));
						this.secondaryPaint.setColor(color);
						this.secondaryPaint.setTextAlign(this.align);
					}

					color = a.getColor(13, 0);
					if(color != 0) {
						this.secondaryBackground = new Paint(1);
						this.secondaryBackground.setColor(color);
					}
				}

				if(mStyle.drawStroke) {
					color = a.getColor(16, 0);
					if(color != 0) {
						this.strokePaint = new Paint(1);
						this.strokePaint.setStyle(Paint.Style.STROKE);
						this.strokePaint.setStrokeWidth(mStyle.strokeWidth);
						this.strokePaint.setStrokeCap(Paint.Cap.ROUND);
						this.strokePaint.setStrokeJoin(Paint.Join.ROUND);
						this.strokePaint.setColor(color);
					}
				}

				if(mStyle.drawBackground) {
					color = a.getColor(7, 0);
					if(color != 0) {
						this.backgroundPaint = new Paint(1);
						this.backgroundColor = color;
						this.backgroundPaint.setColor(color);
					}

					if(mStyle.drawOverlay) {
						color = a.getColor(8, 0);
						if(color != 0) {
							this.overlayPaint = new Paint(1);
							this.overlayColor = color;
							this.overlayPaint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.OVERLAY));
						}
					}
				}

				if(mStyle.drawSelection) {
					color = a.getColor(10, 0);
					if(color == -1) {
						this.selectionPaint = new Paint(1);
					} else if(color != 0) {
						this.selectionPaint = new Paint(1);
						this.selectionPaint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
						this.selectionPaint.setColor(color);
					}

					color = a.getColor(9, 0);
					if(color != 0) {
						this.selectionBorderPaint = new Paint(1);
						this.selectionBorderPaint.setColor(color);
					}
				}

				if(mStyle.showTabs) {
					color = a.getColor(18, 0);
					if(color != 0) {
						this.tabPaint = new Paint(1);
						this.tabPaint.setColor(color);
					}
				}

				this.padding = a.getDimensionPixelSize(6, mStyle.columnPadding);
			}

		}
	}
}
