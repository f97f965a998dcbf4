/*
 * Draws one row of note labels, left to right, for the bits set among the low 12 bits of noteMask.
 * Each shown label uses ChordNotes.noteNames at noteLabelIndices[i] and advances x by
 * noteWidths[i] plus the column gap, so callers fill those arrays and masks and then invalidate.
 * boldMask picks between the two paints for each label. The text height and baseline are fixed in
 * the constructor, and onMeasure takes the full given width and a height of padding plus one text
 * line.
 */
package com.mivatia.pocketcomposer.widget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import com.mivatia.pcomposer.R;

import app.attrs.AttrIds;
import app.chords.ChordNotes;

public class PitchHighlightView extends View
{
	public final TextPaint labelPaint;
	public final TextPaint boldLabelPaint;
	/* view size */
	public int paddingLeft;
	public int paddingTop;
	public int columnGap;
	/* view data */
	public int noteMask = 0;
	public int boldMask = 0;
	/**
	 * Nothing here measures text, so the caller sets these widths; columns whose bit is clear take
	 * no space.
	 */
	public final int[] noteWidths = new int[12];  // width of each note
	public final int[] noteLabelIndices = new int[12];  // note name index of each column
	/* text metrics */
	public final int textBaseline;
	public final int contentHeight;

	public PitchHighlightView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public PitchHighlightView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		TypedArray a = getContext().obtainStyledAttributes(
				attrs,
				AttrIds.pitchHighlightView,
				R.attr.pitchViewStyle,
				0);

		Resources res = context.getResources();
		final int padding = res.getDimensionPixelSize(R.dimen.pitch_view_note_padding);

		labelPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		labelPaint.setTextSize(res.getDimensionPixelSize(R.dimen.text_overLine));
		labelPaint.setColor(a.getColor(1, 0xFF000000));
		labelPaint.setTextAlign(Paint.Align.LEFT);

		contentHeight = padding * 2 + (int)((labelPaint.descent() - labelPaint.ascent()));
		// The offset from the center line to the baseline that centers the text vertically; the
		// shift halves it.
		textBaseline = ((int)-(labelPaint.descent() + labelPaint.ascent())) >> 1;

		columnGap = res.getDimensionPixelSize(R.dimen.pitch_view_column_gap);
		boldLabelPaint = new TextPaint(labelPaint);
		boldLabelPaint.setColor(a.getColor(0, 0xFF000000));
		boldLabelPaint.setFakeBoldText(true);

		a.recycle();
	}

	@Override
	public void onDraw(Canvas c)
	{
		float centerY = paddingTop + (contentHeight >> 1);
		// labelPaint is left-aligned, so x is each label's left edge, starting half a gap inside
		// the padding.
		int leftEdge_x = paddingLeft + (columnGap >> 1);

		for (int i = 0; i < 12; ++i)
		{
			TextPaint usePaint;

			if ((noteMask & (1 << i)) != 0)
			{
				usePaint = (boldMask & (1 << i)) == 0 ?
						boldLabelPaint : labelPaint;
				c.drawText(ChordNotes.noteNames[noteLabelIndices[i]], leftEdge_x,
						centerY + textBaseline, usePaint);
				leftEdge_x += noteWidths[i] + columnGap;
			}
		}
	}

	@Override
	public void onMeasure(final int widthMsr_spec, final int heightMsr_spec)
	{
		paddingLeft = getPaddingLeft();
		paddingTop = getPaddingTop();
		getPaddingRight();
		final int paddingBottom = getPaddingBottom();

		final int widthSize = MeasureSpec.getSize(widthMsr_spec);
		final int verticalEdgeSpace = paddingTop + paddingBottom;

		setMeasuredDimension(widthSize, verticalEdgeSpace + contentHeight);
	}
}
