/*
 * Draws a fingering chart for a stringed instrument: a grid of five fret columns crossed by one
 * line per string, with a nut, inlay dots, a fret number, a difficulty bar, barre bars, and
 * per-string markers for muted, open and fretted notes. The chart data is copied into `chartState`
 * by `set`, and `chartState.capoOffset` is used everywhere as the string count. `onMeasure` caches
 * padding and proposes natural spacing. `onLayout` derives the real spacing, anchor coordinates
 * and the grid-local line buffers. `draw` reads all of these fields and `chartState`.
 * `handConfiguration` mirrors the chart horizontally, and `bassLocation` flips the string order
 * vertically.
 */
package com.mivatia.pocketcomposer.widget.instrument.stringed;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import app.attrs.AttrIds;
import app.chart.ChartT;
import app.chart.ChartTExtended;
import app.harmony.PaintFactory;
import app.notes.NoteNames;
import app.stroke.PaintUtil;
import tables.BitTables;
import app.ui.Interpolator2;

import java.util.Objects;

public class StringedChartView extends View {

	public final float stringWidth;
	public final float stringRadius;
	public final Paint stringPaint;
	public final Paint fretPaint;
	public final int nutWidth;
	public final int cornerRadius;
	public final Paint openStringPaint;
	public final Paint offStringPaint;
	public final Paint onStringPaint;
	public final Paint dotPaint;
	public final Paint difficultyBgPaint;
	public final Paint difficultyFillPaint;
	public final int difficultyBarHeight;
	public final int distanceNumberOffset;
	public final Paint distanceTextPaint;
	public final int distanceTextHeight;
	/**
	 * Assigned only the value 8 in the constructor, so the finger-number check in `draw` always
	 * passes.
	 */
	public final int fingerNumberMode;
	public final float textBaselineOffset;
	public final float dotSize;
	public final float dotHalfSize;
	public final int stringDotSize;
	public final int stringDotRadius;
	public final int trailingPadding;
	public final int fretNumberOffset;
	public final Paint fretNumberPaint;
	public final int fretNumberHeight;
	public final int fretDotRadius;
	public final int fretPadding;
	public final int stringPadding;
	public int offStringStrokeWidth;

	/**
	 * Despite the name, holds one horizontal segment per string (x from 0 to five fret spacings, y
	 * = string index times `stringSpacing`), four floats each, in grid-local coordinates.
	 */
	public float[] fretLinePoints;
	/**
	 * Holds six vertical segments at x = i * `fretSpacing` for i 0..5, spanning from the first to
	 * the last string, in grid-local coordinates that `draw` translates into place.
	 */
	public float[] stringLinePoints;

	/**
	 * X of the grid's first vertical line; with `handConfiguration` 0 the nut sits just left of
	 * it, otherwise the grid starts here and the nut sits at `endX`.
	 */
	public float nutX;
	public float endX;
	public float stringTopY;
	public float stringBottomY;
	public float fretNumberY;
	public float distanceTextY;
	public float fretSpacing;
	public float halfFretSpacing;
	public float stringSpacing;

	public Paint fretDotPaint;
	public Paint highlightedDotPaint;
	public Paint fingerTextPaint;

	/**
	 * 1 puts string 0 at the top with the fret-number row below the grid; any other value puts
	 * string 0 at the bottom with that row above.
	 */
	public int bassLocation = 1;
	/**
	 * 0 keeps the open-string markers on the left with frets counting rightward; any other value
	 * mirrors the layout, with markers on the right and frets counting leftward from `endX`.
	 */
	public int handConfiguration = 0;
	/**
	 * Bit set tested in `draw` at index `BitTables.stringOffsets[string] + fret`; a set bit
	 * switches a note to the highlighted paint.
	 */
	public long highlightMask;
	public boolean highlightEnabled = true;
	/**
	 * Fill fraction of the difficulty bar, from `fingerDistance` in `set`.
	 */
	public float difficultyRatio;
	/**
	 * Extra horizontal shift applied when every string is fretted, equal to roughly half the
	 * open-string marker's outer size.
	 */
	public int trailingOffset;
	public int paddingLeft;
	public int paddingTop;
	public int paddingRight;
	public int paddingBottom;
	public int chartHeight;
	public int openStringX;
	/**
	 * The view's own copy of the chart; `set` writes into it field by field.
	 */
	public ChartTExtended chartState = new ChartTExtended();
	/**
	 * Reused for every rectangle in `draw` so no object is allocated per frame; each use rewrites
	 * all four edges it needs.
	 */
	public final RectF scratchRect = new RectF();
	/**
	 * Forces `onLayout` to reallocate the line buffers on the next layout after attach.
	 */
	public boolean arraysDirty = true;
	/**
	 * Vertical inset of the double inlay dots from the outer strings, recomputed in `onMeasure`,
	 * `onLayout` and `set`.
	 */
	public float dotInsetY;
	public boolean showDifficultyBar = true;
	public int textWidth;

	public StringedChartView(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Styled attributes are read by index from the `AttrIds.stringedChartView` array; the
		// array must be recycled at the end of the constructor.
		TypedArray attr = context.obtainStyledAttributes(attrs, AttrIds.stringedChartView, 0, 0);
		Resources res = context.getResources();

		this.stringWidth = (float) attr.getDimensionPixelSize(11, 0);
		this.stringRadius = this.stringWidth * 0.5F;
		// Flag 1 is `Paint.ANTI_ALIAS_FLAG`. Round caps and joins make the grid lines end in
		// half-circles of radius `stringRadius`, which the nut rectangle bounds allow for.
		this.stringPaint = new Paint(1);
		this.stringPaint.setStyle(Paint.Style.STROKE);
		this.stringPaint.setStrokeCap(Paint.Cap.ROUND);
		this.stringPaint.setStrokeJoin(Paint.Join.ROUND);
		this.stringPaint.setStrokeWidth(this.stringWidth);
		this.stringPaint.setColor(attr.getColor(10, 0));

		this.fretPaint = new Paint(1);
		this.fretPaint.setColor(attr.getColor(14, 0));

		this.nutWidth = attr.getDimensionPixelSize(16, 0);
		this.cornerRadius = attr.getDimensionPixelSize(15, 0);

		// Copies the string paint's stroke settings and only swaps the colour; it is used for the
		// muted-string crosses.
		this.openStringPaint = new Paint(this.stringPaint);
		this.openStringPaint.setColor(attr.getColor(17, 0));

		this.offStringStrokeWidth = res.getDimensionPixelSize(com.mivatia.pcomposer.R.dimen.stringed_chart_off_string_stroke_width);
		// The paint helper's result is then given an explicit stroke style, caps, width and
		// colour, so the ring used for unhighlighted open strings gets these values whatever the
		// helper set.
		this.offStringPaint = PaintUtil.newStrokedPaint(this.openStringPaint, this.offStringStrokeWidth, 1);
		this.offStringPaint.setStyle(Paint.Style.STROKE);
		this.offStringPaint.setStrokeCap(Paint.Cap.ROUND);
		this.offStringPaint.setStrokeJoin(Paint.Join.MITER);
		this.offStringPaint.setStrokeWidth((float) this.offStringStrokeWidth);
		this.offStringPaint.setColor(attr.getColor(17, 0));

		this.onStringPaint = new Paint(1);
		this.onStringPaint.setStyle(Paint.Style.STROKE);
		this.onStringPaint.setStrokeCap(Paint.Cap.ROUND);
		this.onStringPaint.setStrokeJoin(Paint.Join.MITER);
		this.onStringPaint.setStrokeWidth((float) this.offStringStrokeWidth);
		this.onStringPaint.setColor(attr.getColor(12, 0));

		this.dotPaint = new Paint(1);
		// Each `PaintFactory.createPaint` call here receives an attribute index, a default and a
		// base paint; the fill paint is built from the background paint and then gets its own
		// colour from index 1.
		this.difficultyBgPaint = PaintFactory.createPaint(attr, 4, 0, this.dotPaint, 1);
		this.difficultyFillPaint = PaintFactory.createPaint(attr, 3, 0, this.difficultyBgPaint, 1);
		this.difficultyFillPaint.setColor(attr.getColor(1, 0));

		this.difficultyBarHeight = res.getDimensionPixelSize(com.mivatia.pcomposer.R.dimen.stringed_chart_difficulty_bar_dimen);
		this.distanceNumberOffset = res.getDimensionPixelSize(com.mivatia.pcomposer.R.dimen.stringed_chart_distance_number_offset);
		this.distanceTextPaint = new Paint(1);
		this.distanceTextPaint.setColor(attr.getColor(2, 0));
		this.distanceTextPaint.setTextSize((float) res.getDimensionPixelSize(com.mivatia.pcomposer.R.dimen.stringed_chart_distance_number_size));
		this.distanceTextPaint.setTextAlign(Paint.Align.CENTER);
		this.distanceTextPaint.setFakeBoldText(false);
		float ascent = this.distanceTextPaint.ascent();
		// `ascent` is negative, so this is the ascent magnitude minus the descent. For example,
		// ascent -20 and descent 5 give 15, which is used to place the distance text below the
		// grid.
		this.distanceTextHeight = (int) -(this.distanceTextPaint.descent() + ascent);
		this.fingerNumberMode = 8;
		this.fingerTextPaint = new TextPaint(1);
		this.fingerTextPaint.setColor(attr.getColor(21, -16777216));
		this.fingerTextPaint.setTextSize((float) attr.getDimensionPixelSize(23, 0));
		this.fingerTextPaint.setFakeBoldText(true);
		this.fingerTextPaint.setTextAlign(Paint.Align.CENTER);
		int textPadding = attr.getDimensionPixelSize(22, 0);
		float asc = this.fingerTextPaint.ascent();
		float dsc = this.fingerTextPaint.descent();
		// Optional sample text whose measured width can widen the finger dot so that the widest
		// label fits inside it.
		String textDummy = attr.getString(13);
		// Same ascent-minus-descent height as above, for the finger digits. For example, ascent
		// -20 and descent 5 give 15.
		float yAdj = -(dsc + asc);

		int doublePadding = textPadding * 2;
		// Dot height before width is considered: the text height plus padding on both sides, for
		// example 15 + 2 * 4 = 23.
		int height = (int) yAdj + doublePadding;
		// Without the sample-text attribute `textWidth` stays 0, so the height alone sets
		// `dotSize`.
		if (textDummy != null) {
			this.textWidth = (int) (this.fingerTextPaint.measureText(textDummy) + doublePadding);
		}

		// Added to a string's y when drawing finger digits so that centre-aligned text sits
		// vertically centred on the dot; 15 gives an offset of 7.5.
		this.textBaselineOffset = yAdj * 0.5F;
		// Dots are square to the larger of text height and text width. For example, max(23, 30) =
		// 30 gives `dotHalfSize` 15.
		this.dotSize = (float) Math.max(height, this.textWidth);
		this.dotHalfSize = 0.5F * this.dotSize;
		// The open-string ring is 90% of the dot minus its stroke. For example, (30 - 4) * 0.9 =
		// 23.4 truncates to 23, and `stringDotRadius` is 11.
		this.stringDotSize = (int) ((this.dotSize - this.offStringStrokeWidth) * 0.9F);
		this.stringDotRadius = this.stringDotSize >> 1;
		this.trailingPadding = attr.getDimensionPixelSize(18, 0);
		this.fretDotPaint = new Paint(1);
		this.highlightedDotPaint = PaintFactory.createPaint(attr, 20, 0, this.fretDotPaint, 1);
		this.highlightedDotPaint.setColor(attr.getColor(12, 0));
		this.fretNumberOffset = res.getDimensionPixelSize(com.mivatia.pcomposer.R.dimen.stringed_fret_number_offset);
		this.fretNumberPaint = new Paint(1);
		this.fretNumberPaint.setColor(attr.getColor(6, 0));
		this.fretNumberPaint.setTextSize((float) res.getDimensionPixelSize(com.mivatia.pcomposer.R.dimen.stringed_fret_number_size));
		this.fretNumberPaint.setTextAlign(Paint.Align.CENTER);
		this.fretNumberPaint.setFakeBoldText(false);
		float fretAscent = this.fretNumberPaint.ascent();
		this.fretNumberHeight = (int) -(this.fretNumberPaint.descent() + fretAscent);
		this.fretDotRadius = attr.getDimensionPixelSize(5, 0);
		this.fretPadding = attr.getDimensionPixelSize(9, 0);
		this.stringPadding = attr.getDimensionPixelSize(24, 0);
		attr.recycle();
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Line buffers are rebuilt on the first layout after each attach.
		this.arraysDirty = true;
	}

	@Override
	@SuppressLint({"MissingSuperCall", "WrongCall"})
	public void draw(Canvas canvas) {
		if (this.handConfiguration == 0) {
			if (this.bassLocation == 1) {
				float nutOffset;
				// When the chart starts at fret 1 or below the nut is drawn and the grid stays
				// put. Otherwise the grid moves left by `nutWidth - stringWidth` into the space
				// the nut would have taken.
				if (this.chartState.firstFret <= 1) {
					nutOffset = 0.0F;
				} else {
					nutOffset = -(this.nutWidth - this.stringWidth);
				}
				// When every string is fretted there is no open-string marker to leave room for,
				// so the grid shifts left again by `trailingOffset`.
				if (this.chartState.allStringFretted) {
					nutOffset -= (float) this.trailingOffset;
				}
				float offsetXStart = this.nutX + nutOffset;
				float offsetXEnd = this.endX + nutOffset;
				float gridTop = this.stringTopY;
				// Both line buffers are in grid-local coordinates with the origin at the first
				// line's top-left point, so the canvas is moved there and moved back afterwards.
				// Later drawing uses absolute coordinates.
				canvas.translate(offsetXStart, gridTop);
				canvas.drawLines(this.stringLinePoints, this.stringPaint);
				canvas.drawLines(this.fretLinePoints, this.stringPaint);
				canvas.translate(-offsetXStart, -gridTop);
				// The nut is a rounded bar ending at `nutX + stringRadius` and reaching `nutWidth`
				// further left. It covers from the first to the last string plus the round stroke
				// caps.
				if (this.chartState.firstFret <= 1 && !this.chartState.allStringFretted) {
					this.scratchRect.left = this.nutX - (this.nutWidth + this.stringRadius);
					this.scratchRect.right = this.nutX + this.stringRadius;
					this.scratchRect.top = this.stringTopY - this.stringRadius;
					this.scratchRect.bottom = this.stringSpacing * (this.chartState.capoOffset - 1) + this.stringTopY + this.stringRadius;
					canvas.drawRoundRect(this.scratchRect, (float) this.cornerRadius, (float) this.cornerRadius, this.fretPaint);
				}

				// `fretX` is the centre of the first fret column. It anchors both the inlay dots
				// and the fret-number label.
				float fretX = this.halfFretSpacing + offsetXStart;
				float middleY = Interpolator2.interpolate(this.stringBottomY, this.stringTopY, 0.5F, this.stringTopY);
				float dotX = fretX;
				// Walks the five visible columns, advancing `dotX` by one `fretSpacing` per fret
				// and testing the fret's bit in the inlay masks.
				for (int fret = this.chartState.firstFret; fret < this.chartState.firstFret + 5; fret++) {
					int fretBit = 1 << fret;
					// Inlay frets; 12 and 24 get two dots.
					if ((fretBit & 0xa92a92a8) > 0) {
						if ((fretBit & 0x1001000) > 0) {
							canvas.drawCircle(dotX, this.stringTopY + this.dotInsetY, (float) this.fretDotRadius, this.dotPaint);
							canvas.drawCircle(dotX, this.stringBottomY - this.dotInsetY, (float) this.fretDotRadius, this.dotPaint);
						} else {
							canvas.drawCircle(dotX, middleY, (float) this.fretDotRadius, this.dotPaint);
						}
					}
					dotX += this.fretSpacing;
				}

				// The label under the first column is the `NoteNames.names` entry indexed by
				// `firstFret`.
				canvas.drawText(NoteNames.names[this.chartState.firstFret], fretX, this.fretNumberY, this.fretNumberPaint);
				if (this.showDifficultyBar) {
					this.scratchRect.top = this.fretNumberY - (float) this.fretNumberHeight;
					this.scratchRect.bottom = this.scratchRect.top + (float) this.difficultyBarHeight;
					this.scratchRect.left = offsetXStart + this.fretSpacing + (float) this.fretNumberOffset;
					this.scratchRect.right = offsetXEnd - this.fretSpacing - (float) this.distanceNumberOffset;
					// Fill width is the bar's full width times `difficultyRatio`, truncated. For
					// example, a 200 px bar and a ratio of 0.4 give 80 px. The background is drawn
					// across the full width first, then the same rectangle is shortened for the
					// fill.
					int scaledProgress = (int) ((this.scratchRect.right - this.scratchRect.left) * this.difficultyRatio);
					canvas.drawRoundRect(this.scratchRect, (float) this.cornerRadius, (float) this.cornerRadius, this.difficultyBgPaint);
					this.scratchRect.right = this.scratchRect.left + (float) scaledProgress;
					canvas.drawRoundRect(this.scratchRect, (float) this.cornerRadius, (float) this.cornerRadius, this.difficultyFillPaint);
					// formatNote writes into the shared NoteNames.chars and length, so it must
					// run right before the drawText that reads them.
					NoteNames.format(this.chartState.fingerDistance, true);
					// The distance text follows the end of the fill, half a fret spacing past it,
					// so it moves with the difficulty.
					canvas.drawText(NoteNames.chars, 0, NoteNames.length, this.halfFretSpacing + this.scratchRect.right, this.distanceTextY, this.distanceTextPaint);
				}

				// Each barre: 8 bits fret, 4 bits first string, 4 bits last string.
				long barres = this.chartState.capoFinger;
				// Any groups are read low bits first, one 16-bit group per pass, until no bits
				// remain. For example, 0x5003 gives fret 3 from string 0 to string 5.
				if (barres > 0L) {
					do {
						int fretIndex = (int) (barres & 0xffL);
						barres >>= 8;
						int start = (int) (barres & 0xfL);
						barres >>= 4;
						int end = (int) (barres & 0xfL);
						barres >>= 4;
						// The bar runs between the centres of the start and end strings, counted
						// downward from the top string here.
						this.scratchRect.top = start * this.stringSpacing + this.stringTopY;
						this.scratchRect.bottom = this.stringSpacing * end + this.stringTopY;
						// `fretIndex` counts columns from 1 at the grid's first column. For
						// example, fretIndex 3 centres a dot-wide bar on the third column, at 2.5
						// fret spacings from the grid start, with the offset truncated to whole
						// pixels.
						this.scratchRect.left = (int) (this.fretSpacing * (fretIndex - 1) + this.halfFretSpacing - this.dotHalfSize) + offsetXStart;
						this.scratchRect.right = (int) (this.scratchRect.left + this.dotSize);
						canvas.drawRect(this.scratchRect, this.fretPaint);
					} while (barres != 0L);
				}

				// 6 bits per string; minus 2 gives the fret, below 0 is muted, 0 is open.
				long tab = this.chartState.tab;
				float stringY = this.stringTopY;
				for (int string = 0; string < this.chartState.capoOffset; string++) {
					// For example, a 6-bit value of 0 gives -2 (muted, drawn as a cross), 2 gives
					// 0 (open ring) and 5 gives fret 3 (a dot).
					int fret = (int) (tab & 0x3fL) - 2;
					tab >>= 6;
					if (fret < 0) {
						// The two diagonals span `stringDotRadius` each way from the marker centre
						// and form an X.
						canvas.drawLine(this.openStringX - this.stringDotRadius, stringY - this.stringDotRadius, this.openStringX + this.stringDotRadius, stringY + this.stringDotRadius, this.openStringPaint);
						canvas.drawLine(this.openStringX + this.stringDotRadius, stringY - this.stringDotRadius, this.openStringX - this.stringDotRadius, stringY + this.stringDotRadius, this.openStringPaint);
					} else if (fret == 0) {
						Paint tmpPaint;
						// Open strings test their bit at fret 0. A set bit draws the ring with the
						// highlight colour, otherwise with the open-string colour.
						if (this.highlightEnabled && ((1L << (BitTables.stringOffsets[string] + fret)) & this.highlightMask) != 0L) {
							tmpPaint = this.onStringPaint;
						} else {
							tmpPaint = this.offStringPaint;
						}
						canvas.drawCircle((float) this.openStringX, stringY, (float) this.stringDotRadius, tmpPaint);
					} else {
						// Columns are counted from `firstFret` here. For example, with
						// `fretSpacing` 40, `firstFret` 3 and fret 5, the dot is 2 * 40 + 20 = 100
						// px from the grid start, at the centre of the third column.
						float noteX = (int) (this.fretSpacing * (fret - this.chartState.firstFret) + this.halfFretSpacing) + offsetXStart;
						Paint tmpPaint;
						if (this.highlightEnabled && ((1L << (BitTables.stringOffsets[string] + fret)) & this.highlightMask) != 0L) {
							tmpPaint = this.highlightedDotPaint;
						} else {
							tmpPaint = this.fretDotPaint;
						}
						canvas.drawCircle(noteX, stringY, this.dotHalfSize, tmpPaint);
						if (this.fingerNumberMode == 8) {
							// Four bits per string, so string 2 reads bits 8 to 11. The value
							// indexes `NoteNames.names` for the digit drawn on the dot.
							int finger = (int) (this.chartState.fingering >> string * 4 & 0xfL);
							canvas.drawText(NoteNames.names[finger], noteX, this.textBaselineOffset + stringY, this.fingerTextPaint);
						}
					}
					stringY += this.stringSpacing;
				}
				return;
			}

			// Layout for a `bassLocation` other than 1: the same as above, except that string 0 is
			// at the bottom and strings are counted upward.
			float nutOffset;
			if (this.chartState.firstFret <= 1) {
				nutOffset = 0.0F;
			} else {
				nutOffset = -(this.nutWidth - this.stringWidth);
			}
			if (this.chartState.allStringFretted) {
				nutOffset -= (float) this.trailingOffset;
			}
			float offsetXStart = this.nutX + nutOffset;
			float offsetXEnd = this.endX + nutOffset;
			float gridTop = this.stringTopY;
			canvas.translate(offsetXStart, gridTop);
			canvas.drawLines(this.stringLinePoints, this.stringPaint);
			canvas.drawLines(this.fretLinePoints, this.stringPaint);
			canvas.translate(-offsetXStart, -gridTop);
			if (this.chartState.firstFret <= 1 && !this.chartState.allStringFretted) {
				this.scratchRect.left = this.nutX - (this.nutWidth + this.stringRadius);
				this.scratchRect.right = this.nutX + this.stringRadius;
				this.scratchRect.top = this.stringTopY - this.stringRadius;
				this.scratchRect.bottom = this.stringSpacing * (this.chartState.capoOffset - 1) + this.stringTopY + this.stringRadius;
				canvas.drawRoundRect(this.scratchRect, (float) this.cornerRadius, (float) this.cornerRadius, this.fretPaint);
			}

			float fretX = this.halfFretSpacing + offsetXStart;
			float middleY = Interpolator2.interpolate(this.stringBottomY, this.stringTopY, 0.5F, this.stringTopY);
			float dotX = fretX;
			for (int fret = this.chartState.firstFret; fret < this.chartState.firstFret + 5; fret++) {
				int fretBit = 1 << fret;
				if ((fretBit & 0xa92a92a8) > 0) {
					if ((fretBit & 0x1001000) > 0) {
						canvas.drawCircle(dotX, this.stringTopY + this.dotInsetY, (float) this.fretDotRadius, this.dotPaint);
						canvas.drawCircle(dotX, this.stringBottomY - this.dotInsetY, (float) this.fretDotRadius, this.dotPaint);
					} else {
						canvas.drawCircle(dotX, middleY, (float) this.fretDotRadius, this.dotPaint);
					}
				}
				dotX += this.fretSpacing;
			}

			canvas.drawText(NoteNames.names[this.chartState.firstFret], fretX, this.fretNumberY, this.fretNumberPaint);
			if (this.showDifficultyBar) {
				this.scratchRect.top = this.fretNumberY - (float) this.fretNumberHeight;
				this.scratchRect.bottom = this.scratchRect.top + (float) this.difficultyBarHeight;
				this.scratchRect.left = offsetXStart + this.fretSpacing + (float) this.fretNumberOffset;
				this.scratchRect.right = offsetXEnd - this.fretSpacing - (float) this.distanceNumberOffset;
				int scaledProgress = (int) ((this.scratchRect.right - this.scratchRect.left) * this.difficultyRatio);
				canvas.drawRoundRect(this.scratchRect, (float) this.cornerRadius, (float) this.cornerRadius, this.difficultyBgPaint);
				this.scratchRect.right = this.scratchRect.left + (float) scaledProgress;
				canvas.drawRoundRect(this.scratchRect, (float) this.cornerRadius, (float) this.cornerRadius, this.difficultyFillPaint);
				NoteNames.format(this.chartState.fingerDistance, true);
				canvas.drawText(NoteNames.chars, 0, NoteNames.length, this.halfFretSpacing + this.scratchRect.right, this.distanceTextY, this.distanceTextPaint);
			}

			long barres = this.chartState.capoFinger;
			if (barres > 0L) {
				do {
					int fretIndex = (int) (barres & 0xffL);
					barres >>= 8;
					int start = (int) (barres & 0xfL);
					barres >>= 4;
					int end = (int) (barres & 0xfL);
					barres >>= 4;
					// Barre ends are measured up from the bottom string, which is string 0 in this
					// layout.
					this.scratchRect.top = this.stringBottomY - start * this.stringSpacing;
					this.scratchRect.bottom = this.stringBottomY - this.stringSpacing * end;
					this.scratchRect.left = (int) (this.fretSpacing * (fretIndex - 1) + this.halfFretSpacing - this.dotHalfSize) + offsetXStart;
					this.scratchRect.right = (int) (this.scratchRect.left + this.dotSize);
					canvas.drawRect(this.scratchRect, this.fretPaint);
				} while (barres != 0L);
			}

			long tab = this.chartState.tab;
			// String 0 starts at `stringBottomY`, and each following string moves up by one
			// `stringSpacing`.
			float stringY = this.stringBottomY;
			for (int string = 0; string < this.chartState.capoOffset; string++) {
				int fret = (int) (tab & 0x3fL) - 2;
				tab >>= 6;
				if (fret < 0) {
					canvas.drawLine(this.openStringX - this.stringDotRadius, stringY - this.stringDotRadius, this.openStringX + this.stringDotRadius, stringY + this.stringDotRadius, this.openStringPaint);
					canvas.drawLine(this.openStringX + this.stringDotRadius, stringY - this.stringDotRadius, this.openStringX - this.stringDotRadius, stringY + this.stringDotRadius, this.openStringPaint);
				} else if (fret == 0) {
					Paint tmpPaint;
					if (this.highlightEnabled && ((1L << (BitTables.stringOffsets[string] + fret)) & this.highlightMask) != 0L) {
						tmpPaint = this.onStringPaint;
					} else {
						tmpPaint = this.offStringPaint;
					}
					canvas.drawCircle((float) this.openStringX, stringY, (float) this.stringDotRadius, tmpPaint);
				} else {
					float noteX = (int) (this.fretSpacing * (fret - this.chartState.firstFret) + this.halfFretSpacing) + offsetXStart;
					Paint tmpPaint;
					if (this.highlightEnabled && ((1L << (BitTables.stringOffsets[string] + fret)) & this.highlightMask) != 0L) {
						tmpPaint = this.highlightedDotPaint;
					} else {
						tmpPaint = this.fretDotPaint;
					}
					canvas.drawCircle(noteX, stringY, this.dotHalfSize, tmpPaint);
					if (this.fingerNumberMode == 8) {
						int finger = (int) (this.chartState.fingering >> string * 4 & 0xfL);
						canvas.drawText(NoteNames.names[finger], noteX, this.textBaselineOffset + stringY, this.fingerTextPaint);
					}
				}
				stringY -= this.stringSpacing;
			}
			return;
		}

		// Mirrored layout: the nut is on the right at `endX`, and frets count leftward from
		// `offsetXStart`.
		if (this.bassLocation == 1) {
			float nutOffset;
			if (this.chartState.firstFret <= 1) {
				nutOffset = 0.0F;
			} else {
				// The sign flips: once the nut is hidden the grid moves right into its space, and
				// all-fretted charts move right again by `trailingOffset`.
				nutOffset = this.nutWidth - this.stringWidth;
			}
			if (this.chartState.allStringFretted) {
				nutOffset += (float) this.trailingOffset;
			}
			// In this layout `offsetXStart` is the right edge where fret counting begins, and
			// `offsetXEnd` is the left edge of the grid.
			float offsetXStart = this.endX + nutOffset;
			float offsetXEnd = this.nutX + nutOffset;
			float gridTop = this.stringTopY;
			// The grid buffers still start at their local origin on the left, so the translation
			// uses the left edge, and the reverse translation subtracts the same sum.
			canvas.translate(offsetXEnd, gridTop);
			canvas.drawLines(this.stringLinePoints, this.stringPaint);
			canvas.drawLines(this.fretLinePoints, this.stringPaint);
			canvas.translate(-(this.nutX + nutOffset), -gridTop);
			if (this.chartState.firstFret <= 1 && !this.chartState.allStringFretted) {
				// The nut's left edge sits on `endX` without the horizontal shift, and its width
				// is `nutWidth`.
				this.scratchRect.left = this.endX;
				this.scratchRect.right = this.scratchRect.left + (float) this.nutWidth;
				this.scratchRect.top = this.stringTopY - this.stringRadius;
				this.scratchRect.bottom = this.stringSpacing * (this.chartState.capoOffset - 1) + this.stringTopY + this.stringRadius;
				canvas.drawRoundRect(this.scratchRect, (float) this.cornerRadius, (float) this.cornerRadius, this.fretPaint);
			}

			// The first fret column's centre lies half a spacing left of the right edge, and each
			// next column is one spacing further left.
			float fretX = offsetXStart - this.halfFretSpacing;
			float middleY = Interpolator2.interpolate(this.stringBottomY, this.stringTopY, 0.5F, this.stringTopY);
			float dotX = fretX;
			for (int fret = this.chartState.firstFret; fret < this.chartState.firstFret + 5; fret++) {
				int fretBit = 1 << fret;
				if ((0xa92a92a8 & fretBit) > 0) {
					if ((fretBit & 0x1001000) > 0) {
						canvas.drawCircle(dotX, this.stringTopY + this.dotInsetY, (float) this.fretDotRadius, this.dotPaint);
						canvas.drawCircle(dotX, this.stringBottomY - this.dotInsetY, (float) this.fretDotRadius, this.dotPaint);
					} else {
						canvas.drawCircle(dotX, middleY, (float) this.fretDotRadius, this.dotPaint);
					}
				}
				dotX -= this.fretSpacing;
			}

			canvas.drawText(NoteNames.names[this.chartState.firstFret], fretX, this.fretNumberY, this.fretNumberPaint);
			if (this.showDifficultyBar) {
				this.scratchRect.top = this.fretNumberY - (float) this.fretNumberHeight;
				this.scratchRect.bottom = this.scratchRect.top + (float) this.difficultyBarHeight;
				// The bar spans from the left grid edge plus one column to the right edge minus
				// one column. The fill grows rightward from its left end.
				this.scratchRect.left = offsetXEnd + this.fretSpacing + (float) this.distanceNumberOffset;
				this.scratchRect.right = offsetXStart - this.fretSpacing - (float) this.fretNumberOffset;
				int scaledProgress = (int) ((this.scratchRect.right - this.scratchRect.left) * this.difficultyRatio);
				canvas.drawRoundRect(this.scratchRect, (float) this.cornerRadius, (float) this.cornerRadius, this.difficultyBgPaint);
				this.scratchRect.right = this.scratchRect.left + (float) scaledProgress;
				canvas.drawRoundRect(this.scratchRect, (float) this.cornerRadius, (float) this.cornerRadius, this.difficultyFillPaint);
				NoteNames.format(this.chartState.fingerDistance, true);
				// The distance text stays half a fret spacing left of the bar's fixed left end
				// rather than following the fill.
				canvas.drawText(NoteNames.chars, 0, NoteNames.length, this.scratchRect.left - this.halfFretSpacing, this.distanceTextY, this.distanceTextPaint);
			}

			long barres = this.chartState.capoFinger;
			if (barres > 0L) {
				do {
					int fretIndex = (int) (barres & 0xffL);
					barres >>= 8;
					int start = (int) (barres & 0xfL);
					barres >>= 4;
					int end = (int) (barres & 0xfL);
					barres >>= 4;
					this.scratchRect.top = start * this.stringSpacing + this.stringTopY;
					this.scratchRect.bottom = this.stringSpacing * end + this.stringTopY;
					// Mirror of the left-to-right case: the offset of the bar's left edge is
					// measured leftward from `offsetXStart` and includes half a dot, so the
					// dot-wide bar ends up centred on the column.
					this.scratchRect.left = offsetXStart - (int) (this.fretSpacing * (fretIndex - 1) + this.halfFretSpacing + this.dotHalfSize);
					this.scratchRect.right = (int) (this.scratchRect.left + this.dotSize);
					canvas.drawRect(this.scratchRect, this.fretPaint);
				} while (barres != 0L);
			}

			long tab = this.chartState.tab;
			float stringY = this.stringTopY;
			for (int string = 0; string < this.chartState.capoOffset; string++) {
				int fret = (int) (tab & 0x3fL) - 2;
				tab >>= 6;
				if (fret < 0) {
					canvas.drawLine(this.openStringX - this.stringDotRadius, stringY - this.stringDotRadius, this.openStringX + this.stringDotRadius, stringY + this.stringDotRadius, this.openStringPaint);
					canvas.drawLine(this.openStringX + this.stringDotRadius, stringY - this.stringDotRadius, this.openStringX - this.stringDotRadius, stringY + this.stringDotRadius, this.openStringPaint);
				} else if (fret == 0) {
					Paint tmpPaint;
					if (this.highlightEnabled && ((1L << (BitTables.stringOffsets[string] + fret)) & this.highlightMask) != 0L) {
						tmpPaint = this.onStringPaint;
					} else {
						tmpPaint = this.offStringPaint;
					}
					canvas.drawCircle((float) this.openStringX, stringY, (float) this.stringDotRadius, tmpPaint);
				} else {
					// Mirror of the left-to-right note position: for example, `fretSpacing` 40,
					// `firstFret` 3 and fret 5 put the dot 100 px left of the right edge.
					float noteX = offsetXStart - (int) (this.fretSpacing * (fret - this.chartState.firstFret) + this.halfFretSpacing);
					Paint tmpPaint;
					if (this.highlightEnabled && ((1L << (BitTables.stringOffsets[string] + fret)) & this.highlightMask) != 0L) {
						tmpPaint = this.highlightedDotPaint;
					} else {
						tmpPaint = this.fretDotPaint;
					}
					canvas.drawCircle(noteX, stringY, this.dotHalfSize, tmpPaint);
					if (this.fingerNumberMode == 8) {
						int finger = (int) (this.chartState.fingering >> string * 4 & 0xfL);
						canvas.drawText(NoteNames.names[finger], noteX, this.textBaselineOffset + stringY, this.fingerTextPaint);
					}
				}
				stringY += this.stringSpacing;
			}
			return;
		}

		// Mirrored layout with string 0 at the bottom, combining the two changes above.
		float nutOffset;
		if (this.chartState.firstFret <= 1) {
			nutOffset = 0.0F;
		} else {
			nutOffset = this.nutWidth - this.stringWidth;
		}
		if (this.chartState.allStringFretted) {
			nutOffset += (float) this.trailingOffset;
		}
		float offsetXStart = this.endX + nutOffset;
		float offsetXEnd = this.nutX + nutOffset;
		float gridTop = this.stringTopY;
		canvas.translate(offsetXEnd, gridTop);
		canvas.drawLines(this.stringLinePoints, this.stringPaint);
		canvas.drawLines(this.fretLinePoints, this.stringPaint);
		canvas.translate(-(this.nutX + nutOffset), -gridTop);
		if (this.chartState.firstFret <= 1 && !this.chartState.allStringFretted) {
			this.scratchRect.left = this.endX;
			this.scratchRect.right = this.scratchRect.left + (float) this.nutWidth;
			this.scratchRect.top = this.stringTopY - this.stringRadius;
			this.scratchRect.bottom = this.stringSpacing * (this.chartState.capoOffset - 1) + this.stringTopY + this.stringRadius;
			canvas.drawRoundRect(this.scratchRect, (float) this.cornerRadius, (float) this.cornerRadius, this.fretPaint);
		}

		float fretX = offsetXStart - this.halfFretSpacing;
		float middleY = Interpolator2.interpolate(this.stringBottomY, this.stringTopY, 0.5F, this.stringTopY);
		float dotX = fretX;
		for (int fret = this.chartState.firstFret; fret < this.chartState.firstFret + 5; fret++) {
			int fretBit = 1 << fret;
			if ((0xa92a92a8 & fretBit) > 0) {
				if ((fretBit & 0x1001000) > 0) {
					canvas.drawCircle(dotX, this.stringTopY + this.dotInsetY, (float) this.fretDotRadius, this.dotPaint);
					canvas.drawCircle(dotX, this.stringBottomY - this.dotInsetY, (float) this.fretDotRadius, this.dotPaint);
				} else {
					canvas.drawCircle(dotX, middleY, (float) this.fretDotRadius, this.dotPaint);
				}
			}
			dotX -= this.fretSpacing;
		}

		canvas.drawText(NoteNames.names[this.chartState.firstFret], fretX, this.fretNumberY, this.fretNumberPaint);
		if (this.showDifficultyBar) {
			this.scratchRect.top = this.fretNumberY - (float) this.fretNumberHeight;
			this.scratchRect.bottom = this.scratchRect.top + (float) this.difficultyBarHeight;
			this.scratchRect.left = offsetXEnd + this.fretSpacing + (float) this.distanceNumberOffset;
			this.scratchRect.right = offsetXStart - this.fretSpacing - (float) this.fretNumberOffset;
			int scaledProgress = (int) ((this.scratchRect.right - this.scratchRect.left) * this.difficultyRatio);
			canvas.drawRoundRect(this.scratchRect, (float) this.cornerRadius, (float) this.cornerRadius, this.difficultyBgPaint);
			this.scratchRect.right = this.scratchRect.left + (float) scaledProgress;
			canvas.drawRoundRect(this.scratchRect, (float) this.cornerRadius, (float) this.cornerRadius, this.difficultyFillPaint);
			NoteNames.format(this.chartState.fingerDistance, true);
			canvas.drawText(NoteNames.chars, 0, NoteNames.length, this.scratchRect.left - this.halfFretSpacing, this.distanceTextY, this.distanceTextPaint);
		}

		long barres = this.chartState.capoFinger;
		if (barres > 0L) {
			do {
				int fretIndex = (int) (barres & 0xffL);
				barres >>= 8;
				int start = (int) (barres & 0xfL);
				barres >>= 4;
				int end = (int) (barres & 0xfL);
				barres >>= 4;
				// As in the other bottom-bass layout, barre ends are measured up from
				// `stringBottomY`.
				this.scratchRect.top = this.stringBottomY - start * this.stringSpacing;
				this.scratchRect.bottom = this.stringBottomY - this.stringSpacing * end;
				this.scratchRect.left = offsetXStart - (int) (this.fretSpacing * (fretIndex - 1) + this.halfFretSpacing + this.dotHalfSize);
				this.scratchRect.right = (int) (this.scratchRect.left + this.dotSize);
				canvas.drawRect(this.scratchRect, this.fretPaint);
			} while (barres != 0L);
		}

		long tab = this.chartState.tab;
		// Strings are walked upward from the bottom line.
		float stringY = this.stringBottomY;
		for (int string = 0; string < this.chartState.capoOffset; string++) {
			int fret = (int) (tab & 0x3fL) - 2;
			tab >>= 6;
			if (fret < 0) {
				canvas.drawLine(this.openStringX - this.stringDotRadius, stringY - this.stringDotRadius, this.openStringX + this.stringDotRadius, stringY + this.stringDotRadius, this.openStringPaint);
				canvas.drawLine(this.openStringX + this.stringDotRadius, stringY - this.stringDotRadius, this.openStringX - this.stringDotRadius, stringY + this.stringDotRadius, this.openStringPaint);
			} else if (fret == 0) {
				Paint tmpPaint;
				if (this.highlightEnabled && ((1L << (BitTables.stringOffsets[string] + fret)) & this.highlightMask) != 0L) {
					tmpPaint = this.onStringPaint;
				} else {
					tmpPaint = this.offStringPaint;
				}
				canvas.drawCircle((float) this.openStringX, stringY, (float) this.stringDotRadius, tmpPaint);
			} else {
				float noteX = offsetXStart - (int) (this.fretSpacing * (fret - this.chartState.firstFret) + this.halfFretSpacing);
				Paint tmpPaint;
				if (this.highlightEnabled && ((1L << (BitTables.stringOffsets[string] + fret)) & this.highlightMask) != 0L) {
					tmpPaint = this.highlightedDotPaint;
				} else {
					tmpPaint = this.fretDotPaint;
				}
				canvas.drawCircle(noteX, stringY, this.dotHalfSize, tmpPaint);
				if (this.fingerNumberMode == 8) {
					int finger = (int) (this.chartState.fingering >> string * 4 & 0xfL);
					canvas.drawText(NoteNames.names[finger], noteX, this.textBaselineOffset + stringY, this.fingerTextPaint);
				}
			}
			stringY -= this.stringSpacing;
		}
	}

	@Override
	public void onLayout(boolean changed, int left, int top, int right, int bottom) {
		int width = right - left;
		int height = bottom - top;
		// Rounded half of the open-ring outer size. For example, stroke 4 and ring 23 give 2 +
		// 11.5 + 0.5 = 14 after truncation.
		this.trailingOffset = (int) (this.offStringStrokeWidth * 0.5F + this.stringDotSize * 0.5F + 0.5F);
		// The width left after the nut, padding, trailing gap and open-marker column is split into
		// five columns. For example, width 300 with fixed space 52 gives 248 / 5 = 49.6.
		this.fretSpacing = (width - (this.nutWidth - this.stringWidth * 0.5F + (float) (this.paddingLeft + this.paddingRight + this.trailingPadding) + (float) this.stringDotSize + (float) this.offStringStrokeWidth)) / 5.0F;
		float fretBlock = this.fretNumberOffset + this.fretNumberHeight + this.dotSize;
		int stringCount = this.chartState.capoOffset;
		float lastString = stringCount - 1;
		// The height left after the fret-number block, padding and string thickness is split into
		// the gaps between strings. For example, (200 - 44 - 16 - 2) / 5 = 27.6 for six strings.
		this.stringSpacing = (height - (fretBlock + (float) this.paddingTop + this.paddingBottom + this.stringWidth)) / lastString;
		// With `handConfiguration` 0 the marker column, the trailing gap and the nut sit left of
		// the grid. Otherwise the grid starts at the left padding and the marker sits against the
		// right padding.
		if (this.handConfiguration == 0) {
			this.nutX = this.stringDotSize + this.paddingLeft + this.nutWidth + this.trailingPadding + this.offStringStrokeWidth - this.stringRadius;
			this.openStringX = this.paddingLeft + this.trailingOffset;
		} else {
			this.nutX = (float) this.paddingLeft + this.stringRadius;
			this.openStringX = width - (this.paddingRight + this.trailingOffset);
		}
		// Five fret columns after `nutX`, so `endX` is the grid's last vertical line.
		this.endX = this.fretSpacing * 5.0F + this.nutX;
		// With bass on top, the top string sits half a dot below the padding, and the fret number
		// and distance rows go below the bottom string. Otherwise the top string moves down to
		// leave room for those rows above it.
		if (this.bassLocation == 1) {
			this.stringTopY = (float) this.paddingTop + this.dotHalfSize;
			this.stringBottomY = this.stringSpacing * lastString + this.stringTopY;
			// The result is truncated to whole pixels before `stringBottomY` is added. The fret
			// number's baseline is placed one label height below the dot overhang and the offset.
			this.fretNumberY = (int) (this.fretNumberHeight + this.dotHalfSize + this.fretNumberOffset + this.stringRadius) + this.stringBottomY;
			this.distanceTextY = this.stringBottomY + (int) (this.dotHalfSize + this.distanceTextHeight + this.distanceNumberOffset + this.stringRadius);
		} else {
			this.stringTopY = (float) this.paddingTop + this.dotHalfSize + this.fretNumberHeight + this.stringWidth + (float) this.fretNumberOffset;
			this.stringBottomY = this.stringSpacing * lastString + this.stringTopY;
			this.fretNumberY = this.stringTopY - (int) ((float) this.fretNumberOffset + this.dotHalfSize + this.stringRadius);
			this.distanceTextY = this.stringTopY - (int) (this.dotHalfSize + this.distanceTextHeight + this.stringRadius);
		}
		this.chartHeight = height - (this.paddingTop + this.paddingBottom);
		// Depends on `capoOffset`, so the ratio table needs an entry at that index.
		this.dotInsetY = BitTables.dotInsetRatios[stringCount] * this.chartHeight;
		this.halfFretSpacing = this.fretSpacing * 0.5F;
		// Buffers are reallocated only after attach; `set` resizes them itself when the string
		// count changes. Their contents are refilled below on every layout because the spacing can
		// change.
		if (this.arraysDirty) {
			this.resizeLineBuffers(stringCount, 6);
			this.arraysDirty = false;
		}

		// Six vertical lines fill 24 floats, the length allocated for the second argument 6 above.
		for (int i = 0; i < 6; ++i) {
			float x = i * this.fretSpacing;
			int index = i * 4;
			this.stringLinePoints[index] = x;
			this.stringLinePoints[index + 1] = 0.0F;
			this.stringLinePoints[index + 2] = x;
			this.stringLinePoints[index + 3] = this.stringSpacing * (this.chartState.capoOffset - 1);
		}

		// One horizontal line per string, so the buffer needs `capoOffset * 4` floats, matching
		// the first argument of `resizeLineBuffers`.
		for (int i = 0; i < this.chartState.capoOffset; ++i) {
			float y = this.stringSpacing * i;
			int index = i * 4;
			this.fretLinePoints[index] = 0.0F;
			this.fretLinePoints[index + 1] = y;
			this.fretLinePoints[index + 2] = this.fretSpacing * 5.0F;
			this.fretLinePoints[index + 3] = y;
		}
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Padding is cached into fields because `onLayout` and `draw` read these fields, not the
		// getters.
		this.paddingLeft = this.getPaddingLeft();
		this.paddingTop = this.getPaddingTop();
		this.paddingRight = this.getPaddingRight();
		this.paddingBottom = this.getPaddingBottom();
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		// Natural spacing: a dot plus `fretPadding` on each side plus one string width, truncated.
		// For example, 2 * 6 + 30 + 2 = 44. `onLayout` replaces both spacings from the final size.
		this.fretSpacing = (float) ((int) (this.fretPadding * 2 + this.dotSize + this.stringWidth));
		this.stringSpacing = (float) ((int) (this.dotSize + this.stringPadding * 2 + this.stringWidth));
		// When the parent does not fix the width, the desired width is the five natural columns
		// plus the same fixed parts `onLayout` subtracts, with one extra string width.
		if (widthMode != MeasureSpec.EXACTLY) {
			float gridWidth = this.fretSpacing * 5.0F + this.paddingLeft + this.paddingRight + this.trailingPadding;
			int desiredWidth = (int) (this.nutWidth - this.stringRadius + gridWidth + this.stringDotSize + this.stringWidth + this.offStringStrokeWidth);
			// AT_MOST caps the desired size at the parent's limit; UNSPECIFIED takes the desired
			// size as is.
			if (widthMode == MeasureSpec.AT_MOST) {
				widthSize = Math.min(widthSize, desiredWidth);
			} else {
				widthSize = desiredWidth;
			}
		}

		if (heightMode != MeasureSpec.EXACTLY) {
			int stringCount = this.chartState.capoOffset;
			// Built from the same terms that `onLayout` subtracts, so laying out at exactly this
			// height gives back the natural `stringSpacing`, apart from truncation.
			int desiredHeight = (int) ((stringCount - 1) * this.stringSpacing + this.fretNumberOffset + this.fretNumberHeight + this.dotSize + this.paddingTop + this.paddingBottom + this.stringWidth);
			// Only set when the height is not fixed. This formula uses the string count times the
			// spacing, while `onLayout` uses the height inside the padding.
			this.dotInsetY = stringCount * this.stringSpacing * BitTables.dotInsetRatios[stringCount];
			if (heightMode == MeasureSpec.AT_MOST) {
				heightSize = Math.min(heightSize, desiredHeight);
			} else {
				heightSize = desiredHeight;
			}
		}

		this.setMeasuredDimension(widthSize, heightSize);
	}

	/**
	 * Returns true when either buffer was reallocated, so a caller knows new buffers still have to
	 * be filled by a layout pass. The first parameter sets the horizontal-line buffer and the
	 * second the vertical-line buffer, four floats per line.
	 */
	public final boolean resizeLineBuffers(int fretCount, int stringCount) {
		boolean result = false;
		// A length that already matches keeps the existing array and its contents.
		if (this.fretLinePoints == null || fretCount * 4 != this.fretLinePoints.length) {
			this.fretLinePoints = new float[fretCount * 4];
			result = true;
		}

		if (this.stringLinePoints == null || stringCount * 4 != this.stringLinePoints.length) {
			this.stringLinePoints = new float[stringCount * 4];
			result = true;
		}

		return result;
	}

	public void set(ChartT chartSource) {
		Objects.requireNonNull(this.chartState);
		Objects.requireNonNull(chartSource);
		throw null;
	}

	/**
	 * Copies each field of the argument into the view's own `chartState` instead of keeping the
	 * caller's object. It then derives the difficulty ratio, the highlight mask and the double-dot
	 * inset before asking for a redraw.
	 */
	public void set(ChartTExtended chartState) {
		ChartTExtended chart = this.chartState;
		Objects.requireNonNull(chart);
		chart.capoOffset = chartState.capoOffset;
		chart.barreOffset = chartState.barreOffset;
		chart.tab = chartState.tab;
		chart.fingering = chartState.fingering;
		chart.capoFinger = chartState.capoFinger;
		chart.fingerDistance = chartState.fingerDistance;
		chart.fretUsedDistance = chartState.fretUsedDistance;
		chart.fingerCount = chartState.fingerCount;
		chart.firstFret = chartState.firstFret;
		chart.lastFret = chartState.lastFret;
		chart.bassFret = chartState.bassFret;
		chart.bassString = chartState.bassString;
		chart.muteStringBelowBass = chartState.muteStringBelowBass;
		chart.muteStringBetween = chartState.muteStringBetween;
		chart.openChord = chartState.openChord;
		chart.allStringFretted = chartState.allStringFretted;
		chart.isFingerCapo = chartState.isFingerCapo;
		int fingerDistance = chartState.fingerDistance;
		// Distances above 50 clamp to a full bar. For example, 20 gives 20 / 50 = 0.4.
		this.difficultyRatio = fingerDistance > 50 ? 1.0F : fingerDistance / 50.0F;
		int barreOffset = chart.barreOffset;
		// Sets five bits 12 apart, starting at `barreOffset`. For example, `barreOffset` 3 sets
		// bits 3, 15, 27, 39 and 51, and `draw` highlights any note whose string offset plus fret
		// lands on one of them.
		this.highlightMask = 1L << barreOffset + 48 | (1L << barreOffset | 1L << barreOffset + 12 | 1L << barreOffset + 24 | 1L << barreOffset + 36);
		int stringCount = chart.capoOffset;
		// Uses the last laid-out `chartHeight`, so before the first layout this product is 0.
		this.dotInsetY = BitTables.dotInsetRatios[stringCount] * this.chartHeight;
		// A new string count changes the horizontal-line buffer length, and only a layout pass
		// refills it with coordinates, so a layout is requested in that case.
		if (this.resizeLineBuffers(stringCount, 6)) {
			this.requestLayout();
		}
		// The redraw is requested even when the layout is unchanged, because the dots, barres and
		// bar come straight from `chartState`.
		this.invalidate();
	}

	/**
	 * Zero returns at once. Any other value only triggers a new layout and redraw; the value
	 * itself is not stored.
	 */
	public void setOrientation(int orientation) {
		if (orientation == 0) {
			return;
		}
		this.requestLayout();
		this.invalidate();
	}

	/**
	 * The same value is ignored. A change needs a new layout because `onLayout` places the string
	 * rows and text rows from this field.
	 */
	public void setBassLocation(int bassLocation) {
		if (bassLocation == this.bassLocation) {
			return;
		}
		this.bassLocation = bassLocation;
		this.requestLayout();
		this.invalidate();
	}

	/**
	 * The same value is ignored. A change needs a new layout because `onLayout` picks `nutX` and
	 * the open-marker x from this field.
	 */
	public void setHandConfiguration(int handConfiguration) {
		if (handConfiguration == this.handConfiguration) {
			return;
		}
		this.handConfiguration = handConfiguration;
		this.requestLayout();
		this.invalidate();
	}

}
