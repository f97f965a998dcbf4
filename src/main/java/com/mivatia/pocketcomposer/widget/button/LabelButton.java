/*
 * Draws a main text run and an optional second text, the label, inside a button whose side, top
 * and bottom drawables come from the inherited layers. The constructor reads styled attributes and
 * creates the label buffer and its paint only when bit 0 of the label position is set. onMeasure
 * caches layout direction, text direction and padding, then computes a wanted size. onLayout
 * stores the size, and layoutContent then ellipsizes the label, sets alignment and x/y baselines
 * on both paints, and bounds the background, ripple and drawables. onDraw draws both runs at those
 * stored positions, and SavedState with setContent carries text, label and value across state
 * restore.
 */
package com.mivatia.pocketcomposer.widget.button;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import app.attrs.AttrIds;
import app.drawing.LabelTextPaint;
import app.notes.NoteNames;
import text.buffer.EllipsisTextBuffer;

/**
 * Button that draws its text together with an optional label.
 */
@SuppressWarnings("unused")
public class LabelButton extends LayeredTextButton {
	/**
	 * Holds the label characters; stays null unless bit 0 of labelPosition was set at
	 * construction, and setLabel and setContent write into it.
	 */
	public EllipsisTextBuffer label2;
	/**
	 * Created in the same branch as label2, so the two are both set or both null after
	 * construction; its x and y hold the label origin set by layoutContent.
	 */
	public LabelTextPaint labelPaint;

	/**
	 * Bit flags: bit 0 shows the label, (value & 7) == 5 gives the label its own full-width band,
	 * and (value & 0x19) == 9 puts the label above the text.
	 */
	public int labelPosition;
	/**
	 * Low three bits pick the horizontal case (2 center, 4 end, anything else start); bits 0x38
	 * pick the vertical case (16 center, 32 bottom, else top).
	 */
	public int gravity;
	public int labelSizeMode;
	/**
	 * Width the label was last ellipsized to in layoutContent; while it is 0, updateLabelLayout
	 * uses the whole view width instead.
	 */
	public int labelWidth;

	/**
	 * -1 until onMeasure runs; while it is -1, layoutContent skips recomputing text width and
	 * label ellipsizing, and the LTR checks take the right-to-left branches.
	 */
	public int layoutDirection = -1, textDirection;
	/**
	 * Copies of the view padding taken in onMeasure, so layoutContent relies on onMeasure having
	 * run first.
	 */
	public int paddingLeft, paddingTop, paddingRight, paddingBottom;

	public LabelButton(Context context, AttributeSet attrs) {
		this(context, attrs, 0, 0);
	}

	public LabelButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, 0);

		// Read before the attributes so the label colour can be resolved for the current drawable
		// state right away.
		int[] drawableState = getDrawableState();

		TypedArray typedArray = context.obtainStyledAttributes(attrs, AttrIds.LABEL_BUTTON,
			defStyleAttr, defStyleRes);

		// The two attributes are OR-ed into one value; with the defaults 1 | 16 = 17, the
		// horizontal bits give 1 (start case) and the vertical bits give 16 (centered).
		this.gravity = typedArray.getInt(0, 1)
			| typedArray.getInt(1, 16);
		labelPosition = typedArray.getInt(10, 0);

		// bit 1 of the label position: the label is shown
		if ((this.labelPosition & 1) != 0) {
			String labelText;
			// A given label text gets a buffer sized to its length; with none, a 16-char buffer is
			// made so setLabel can fill it later.
			if ((labelText = typedArray.getString(2)) != null) {
				EllipsisTextBuffer buffer = new EllipsisTextBuffer(labelText.length());
				buffer.writeString(labelText, true);
				label2 = buffer;
			} else {
				label2 = new EllipsisTextBuffer(16);
			}
			labelPaint = new LabelTextPaint(Paint.ANTI_ALIAS_FLAG);
			LabelTextPaint textPaint = labelPaint;
			textPaint.setStyle(Paint.Style.FILL);
			ColorStateList colors;
			colors = typedArray.getColorStateList(3);
			if (typedArray.getBoolean(16, false)) {
				textPaint.setFakeBoldText(true);
			}

			// Defaults to mode 2 and is passed with the text size to setTextSizeAndMode below.
			labelSizeMode = typedArray.getInt(5, 2);

			if (colors != null) {
				textPaint.tint = colors;
				textPaint.setColor(colors.getColorForState(drawableState, 0));
			}

			// A shadow layer is applied only for a non-zero colour; offsets and radius default to
			// 0.
			int shadowColor = typedArray.getInt(11, 0);
			if (shadowColor != 0) {
				float dx = typedArray.getFloat(12, 0);
				float dy = typedArray.getFloat(13, 0);
				float radius = typedArray.getFloat(14, 0);
				textPaint.setShadowLayer(radius, dx, dy, shadowColor);
			}
			textPaint.setLetterSpacing(typedArray.getFloat(4, 0));
			textPaint.setTextSizeAndMode(typedArray.getDimensionPixelSize(15, 0), labelSizeMode);
			// Attribute indices map 7 left, 8 right, 9 top and 6 bottom, not in edge order.
			textPaint.paddingLeft = (
			typedArray.getDimensionPixelSize(7, 0));
			textPaint.paddingRight = (
			typedArray.getDimensionPixelSize(8, 0));
			textPaint.paddingTop = (
			typedArray.getDimensionPixelSize(9, 0));
			textPaint.paddingBottom = (
			typedArray.getDimensionPixelSize(6, 0));
		}
		typedArray.recycle();
	}

	/**
	 * Re-resolves the label colour from its tint list for the new state, falling back to 0 when
	 * the list has no match.
	 */
	@Override
	public void updateTints(int[] state) {
		super.updateTints(state);

		if (labelPaint != null) {
			ColorStateList colors = labelPaint.tint;
			if (colors != null) {
				labelPaint.setColor(colors.getColorForState(state, 0));
			}
		}
	}

	/**
	 * Computes the available text width, ellipsizes the label, then places text, label,
	 * background, ripple and the four drawables from the stored width, height, padding and
	 * direction.
	 */
	public final void layoutContent() {
		int shadowPadding = 0;
		if (rippleEffect != null) {
			// The ripple radius is used as a shadow inset on each edge.
			shadowPadding = rippleEffect.radius;
		}

		if (text != null && layoutDirection > -1) {
			// Shadow padding is removed from both sides (<<1), and overflowTolerance is
			// added back to the available width.
			maxWidth = width - (paddingLeft + paddingRight + layers.width0 + layers.width2
						   + paint.paddingLeft + paint.paddingRight + (shadowPadding << 1) - overflowTolerance);
			updateTextLayout();
		}
		if (label2 != null && labelPaint != null && layoutDirection > -1) {
			// Position mode 5 (bits 0 and 2 set) gives the label a full-width band, so side
			// drawables are not subtracted. Example: width 200, padding 8+8, margins 4+4,
			// shadow 2 gives 200 - (16 + 8 + 4) = 172; other modes also subtract width0 + width2.
			if ((labelPosition & 7) == 5) {
				labelWidth = width - (paddingLeft + paddingRight
								 + labelPaint.paddingLeft + labelPaint.paddingRight + (shadowPadding << 1));
			} else {
				labelWidth = width - (paddingLeft + paddingRight + labelPaint.paddingLeft + labelPaint.paddingRight
								 + layers.width0 + layers.width2 + (shadowPadding << 1));
			}
			NoteNames.ellipsize(labelWidth, label2, labelPaint);
		}
		boolean hasLeft, hasRight, hasTop, hasBottom;
		Drawable[] drawables;
		// Slot order is 0 left, 1 top, 2 right, 3 bottom.
		if ((drawables = layers.drawables) != null) {
			hasLeft = drawables[0] != null;
			hasTop = drawables[1] != null;
			hasRight = drawables[2] != null;
			hasBottom = drawables[3] != null;
		} else {
			hasTop = hasLeft = hasBottom = hasRight = false;
		}

		LabelTextPaint labelTE = this.labelPaint;
		LabelTextPaint textTE = this.paint;
		int left;
		int right;
		// In right-to-left layout the paddings swap edges: with shadow 2, paddingLeft 8,
		// paddingRight 12 and width 200, LTR gives left 10, right 190 and RTL gives left 14, right
		// 190.
		if (layoutDirection == View.LAYOUT_DIRECTION_LTR) {
			left = shadowPadding + paddingLeft;
			right = width - paddingRight - shadowPadding;
		} else {
			left = shadowPadding + paddingRight;
			right = width - paddingLeft - shadowPadding;
		}
		// Horizontal midpoint used for the top and bottom drawables and for a full-band label.
		int center = (left + right) >> 1;

		switch (gravity & 7) {
			case 2: {
				// Centers between the start and end drawables; for LTR with left 10, right 190,
				// width0 20 and width2 0, the text center is (200 + 20) / 2 = 110.
				float max = layoutDirection == View.LAYOUT_DIRECTION_LTR
						? (left + right - layers.width2 + layers.width0) * 0.5f
						: (left + right + layers.width2 - layers.width0) * 0.5f;

				textTE.setTextAlign(Paint.Align.CENTER);
				textTE.x = max;
				if (labelTE != null) {
					labelTE.setTextAlign(Paint.Align.CENTER);
					labelTE.x = (labelPosition & 7) == 5 ? center : max;
				}
				break;
			}
			// End gravity anchors at the end edge inset by the end drawable width; in
			// right-to-left layout that edge is the left side, so text is left-aligned there.
			case 4: {
				if (layoutDirection == View.LAYOUT_DIRECTION_LTR) {
					textTE.setTextAlign(Paint.Align.RIGHT);
					textTE.x = right - textTE.paddingRight - layers.width2;
					if (labelTE != null) {
						labelTE.setTextAlign(Paint.Align.RIGHT);
						labelTE.x = (labelPosition & 7) == 5
								? right - labelTE.paddingRight : right - labelTE.paddingRight - layers.width2;
					}
				} else {
					textTE.setTextAlign(Paint.Align.LEFT);
					textTE.x = left + textTE.paddingRight + layers.width2;
					if (labelTE != null) {
						labelTE.setTextAlign(Paint.Align.LEFT);
						labelTE.x = (labelPosition & 7) == 5 ?
									left + labelTE.paddingRight : left + labelTE.paddingRight + layers.width2;
					}
				}
				break;
			}
			// Start gravity mirrors the end case, insetting by the start drawable width and the
			// paint's left padding.
			default: {
				if (layoutDirection == View.LAYOUT_DIRECTION_LTR) {
					textTE.setTextAlign(Paint.Align.LEFT);
					textTE.x = left + textTE.paddingLeft + layers.width0;
					if (labelTE != null) {
						labelTE.setTextAlign(Paint.Align.LEFT);
						labelTE.x = (labelPosition & 7) == 5 ?
									left + labelTE.paddingLeft : left + labelTE.paddingLeft + layers.width0;
					}
				} else {
					textTE.setTextAlign(Paint.Align.RIGHT);
					textTE.x = right - textTE.paddingLeft - layers.width0;
					if (labelTE != null) {
						labelTE.setTextAlign(Paint.Align.RIGHT);
						labelTE.x = (labelPosition & 7) == 5 ?
									right - labelTE.paddingLeft : right - labelTE.paddingLeft - layers.width0;
					}
				}
				break;
			}
		}

		int top;
		int bottom;
		// When a label is shown, both baselines are chosen here; otherwise only the content top
		// and bottom are set.
		if (((labelPosition & 1) > 0) && labelTE != null) {
			// In band mode the label takes a strip of its text height at the top or bottom, and
			// the text is later centered in what remains.
			if ((labelPosition & 7) == 5) {
				if ((labelPosition & 0x19) == 9) {
					top = paddingTop + labelTE.getTextHeight() + shadowPadding;
					bottom = height - paddingBottom - shadowPadding;
					labelTE.y = paddingTop + (labelTE.paddingTop + labelTE.ascentValue);
				} else {
					top = paddingTop + shadowPadding;
					bottom = height - (labelTE.getTextHeight() + paddingBottom + shadowPadding);
					labelTE.y = labelTE.paddingTop + labelTE.ascentValue + bottom;
				}
			} else {
				// Stacked mode: the label and text share the content area, and their baselines are
				// fixed here and not recomputed below.
				top = paddingTop + shadowPadding;
				bottom = height - paddingBottom - shadowPadding;

				// This stays at top unless a top drawable exists; otherwise it marks the first row
				// below that drawable and its padding.
				int bottomTop = top;
				if (hasTop) {
					bottomTop = layers.height1 + top + layers.drawablePadding;
				}

				// Each branch places the first element from an edge or from the midpoint, then
				// offsets the other by its ascent and the paddings between them.
				switch (gravity & 0x38) {
					case 16:
						if ((labelPosition & 0x19) == 9) { // label above the text
							// The midpoint of bottomTop and bottom is moved by half of the
							// combined ascent and padding terms of both lines, so the stacked pair
							// straddles the center.
							textTE.y = (labelTE.ascentValue + labelTE.paddingBottom + textTE.ascentValue + textTE.paddingTop) * 0.5f
									+ (bottomTop + bottom) * 0.5f;
							labelTE.y = textTE.y - (textTE.ascentValue + textTE.paddingTop + labelTE.paddingBottom);
						} else { // label below the text
							labelTE.y = (textTE.ascentValue + textTE.paddingBottom + labelTE.ascentValue + labelTE.paddingTop) * 0.5f
									+ (bottomTop + bottom) * 0.5f;
							textTE.y = labelTE.y - (labelTE.ascentValue + labelTE.paddingTop + textTE.paddingBottom);
						}
						break;
					// Bottom gravity: the lower element sits at bottom minus its paddingBottom,
					// and the upper one is stacked above it.
					case 32:
						if ((labelPosition & 0x19) != 9) {
							labelTE.y = bottom - labelTE.paddingBottom;
							textTE.y = labelTE.y - labelTE.ascentValue - labelTE.paddingTop - textTE.paddingBottom;
						} else {
							textTE.y = bottom - textTE.paddingBottom;
							labelTE.y = textTE.y - textTE.ascentValue - textTE.paddingTop - labelTE.paddingBottom;
						}
						break;
					// Top gravity: the upper element starts from bottomTop, so it clears a top
					// drawable when one exists.
					default:
						if ((labelPosition & 0x19) == 9) {
							labelTE.y = bottomTop + labelTE.ascentValue + labelTE.paddingTop;
							textTE.y = labelTE.y + labelTE.paddingBottom + textTE.paddingTop + textTE.ascentValue;
						} else {
							textTE.y = bottomTop + textTE.ascentValue + textTE.paddingTop;
							labelTE.y = textTE.y + textTE.paddingBottom + labelTE.paddingTop + labelTE.ascentValue;
						}
						break;
				}
			}
		} else {
			top = paddingTop + shadowPadding;
			bottom = height - paddingBottom - shadowPadding;
		}

		// The text baseline is set from top and bottom alone in band mode, when the label bit is
		// clear, or when no label paint exists.
		if ((labelPosition & 7) == 5 || (labelPosition & 1) == 0 || labelTE == null) {
			float metricsSum = -(textTE.fontTop + textTE.fontBottom);
			float halfGap = (textTE.ascentValue - metricsSum) * 0.5f;
			float summ;
			switch (gravity & 0x38) {
				// Center case: for top 10 and bottom 90 the baseline is 50 plus the paint's
				// center-baseline offset.
				case 16:
					float summ1 = (top + bottom);
					summ1 = summ1 * 0.5f;
					summ = summ1 + textTE.getCenterBaseline();
					break;
				case 32:
					summ = (bottom - textTE.paddingBottom);
					break;
				default:
					summ = top + textTE.paddingTop - textTE.ascentValue;
					break;
			}
			textTE.y = summ;
		}

		// The background fills the content rect inside the shadow inset, while the ripple spans
		// the whole padded area including that inset.
		if (customBackground != null) {
			customBackground.setBounds(left, top, right, bottom);
		}
		if (rippleEffect != null) {
			rippleEffect.setBounds(paddingLeft, paddingTop, width - paddingRight, height - paddingBottom);
		}

		// Side drawables are vertically centered on this midpoint of the content area.
		int center1 = (top + bottom) >> 1;
		if (layoutDirection == View.LAYOUT_DIRECTION_LTR) {
			if (hasLeft) {
				Drawable drawable0 = layers.drawables[0];
				// Example: left 10, drawablePadding 4, width0 24, height0 24 and center1 50 give
				// bounds (14, 38, 38, 62).
				int left0 = left + layers.drawablePadding;
				int halfHeight0 = layers.height0 >> 1;

				drawable0.setBounds(left0, center1 - halfHeight0, left0 + layers.width0,
									center1 + halfHeight0);
			}
			if (hasRight) {
				Drawable drawable2 = layers.drawables[2];
				int right2 = right - layers.drawablePadding;
				int halfHeight2 = layers.height2 >> 1;

				drawable2.setBounds(right2 - layers.width2, center1 - halfHeight2, right2,
									center1 + halfHeight2);
			}
		} else {
			// Right-to-left mirrors the sides: slot 2 goes on the left edge and slot 0 on the
			// right.
			if (hasRight) {
				Drawable drawable2 = layers.drawables[2];
				int left2 = left + layers.drawablePadding;
				int halfHeight2 = layers.height2 >> 1;

				drawable2.setBounds(left2, center1 - halfHeight2, left2 + layers.width2,
									center1 + halfHeight2);
			}
			if (hasLeft) {
				Drawable drawable0 = layers.drawables[0];
				int right0 = right - layers.drawablePadding;
				int halfHeight0 = layers.height0 >> 1;

				drawable0.setBounds(right0 - layers.width0, center1 - halfHeight0, right0,
									center1 + halfHeight0);
			}
		}
		// The top drawable is centered horizontally and starts drawablePadding below top.
		if (hasTop) {
			Drawable drawable1 = layers.drawables[1];
			int halfWidth1 = layers.width1 >> 1;

			drawable1.setBounds(center - halfWidth1, top + layers.drawablePadding,
								center + halfWidth1, top + layers.height1 + layers.drawablePadding);
		}
		if (hasBottom) {
			Drawable drawable3 = layers.drawables[3];
			int halfWidth3 = layers.width3 >> 1;
			// The bottom drawable ends drawablePadding above bottom.
			int top3 = bottom - layers.height3;

			drawable3.setBounds(center - halfWidth3, top3 - layers.drawablePadding,
								center + halfWidth3, bottom - layers.drawablePadding);
		}
	}

	/**
	 * Sets the text, the label and the value, and optionally notifies the value listener.
	 * Used when restoring the saved state.
	 */
	public void setContent(CharSequence text, CharSequence label, int state, boolean notify) {
		// A null text or label leaves that part unchanged, and the label is written only when a
		// label paint exists; a redraw is requested only when text or label changed.
		boolean needsLayout = false;
		if (label != null && labelPaint != null) {
			needsLayout = true;
			this.label2.writeSequence(label, true);
			updateLabelLayout();
		}
		if (text != null) {
			needsLayout = true;
			this.text.writeSequence(text, true);
			updateTextLayout();
		}
		// The listener runs only when the value changes and notify is true; without an own
		// listener the global one is used and cached in valueListener for later calls.
		if (value != state) {
			value = state;
			if (notify) {
				ValueChangeListener listener = valueListener;
				if (listener == null) {
					listener = globalValueListener;
					if (listener != null) {
						valueListener = listener;
						listener.onValueChanged(this, state);
					}
				} else {
					listener.onValueChanged(this, state);
				}
			}
		}
		if (needsLayout) {
			invalidate();
		}
	}

	@Override
	public void onLayout(boolean isChanged, int left, int top, int right, int bottom) {
		// The size is stored before layoutContent(), which reads width and height.
		width = right - left;
		height = bottom - top;
		layoutContent();
	}

	/**
	 * A foreign Parcelable goes straight to the superclass; otherwise restoring calls setContent
	 * with notify true, so the listener fires if the restored value differs.
	 */
	@Override
	public void onRestoreInstanceState(Parcelable state) {
		if (!(state instanceof SavedState)) {
			super.onRestoreInstanceState(state);
			return;
		}

		SavedState savedState = (SavedState)state;
		super.onRestoreInstanceState(savedState.getSuperState());
		setContent(savedState.text, savedState.label, savedState.state, true);
	}

	/**
	 * Holds the current text, the label buffer and the value; they are turned into parcel data
	 * only when writeToParcel runs.
	 */
	@Override
	public Parcelable onSaveInstanceState() {
		Parcelable superState = super.onSaveInstanceState();
		SavedState ss = new SavedState(superState);

		ss.text = text;
		ss.label = label2;
		ss.state = value;

		return ss;
	}

	/**
	 * Does nothing without a label paint; the label is re-ellipsized and redrawn, but positions
	 * are not recomputed.
	 */
	public void setLabel(CharSequence label) {
		if (labelPaint == null) {
			return;
		}

		label2.writeSequence(label, true);
		updateLabelLayout();
		invalidate();
	}

	/**
	 * Ellipsizes against the width from the last layout, or the whole view width before the first
	 * layoutContent.
	 */
	public void updateLabelLayout() {
		NoteNames.ellipsize(labelWidth > 0 ? labelWidth : width, label2, labelPaint);
	}

	public EllipsisTextBuffer getLabel() {
		return label2;
	}

	/**
	 * Repositions within the current size by calling layoutContent directly, without a new
	 * measure; setting bit 0 here does not create a label buffer or paint.
	 */
	public void setLabelPosition(int position) {
		if (labelPosition == position) {
			return;
		}
		labelPosition = position;
		layoutContent();
		invalidate();
	}

	/**
	 * Text and label are drawn as single runs at the x/y origins layoutContent stored on their
	 * paints; the label is drawn only while bit 0 is set and its buffer exists.
	 */
	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if (text != null) {
			int length = text.length;
			char[] chars = text.chars;
			canvas.drawTextRun(chars, 0, length, 0, length, paint.x, paint.y,
							   checkGravity(layoutDirection, textDirection), paint);
		}
		if (label2 != null && (labelPosition & 1) > 0) {
			int length = label2.length;
			char[] chars = label2.chars;
			canvas.drawTextRun(chars, 0, length, 0, length, labelPaint.x,
							   labelPaint.y, checkGravity(layoutDirection, textDirection), labelPaint);
		}
	}

	/**
	 * Besides measuring, this caches direction and padding that layoutContent reads.
	 */
	@SuppressLint("WrongConstant")
	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = 0;
		int height = 0;

		layoutDirection = getLayoutDirection();
		textDirection = getTextDirection();

		paddingLeft = getPaddingLeft();
		paddingTop = getPaddingTop();
		paddingRight = getPaddingRight();
		paddingBottom = getPaddingBottom();

		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		int shadowPadding = 0;

		// Doubled here because the inset applies on both sides, while layoutContent uses the
		// single radius per edge.
		if (rippleEffect != null) {
			shadowPadding = 2 * rippleEffect.radius;
		}
		if (widthMode != MeasureSpec.EXACTLY) {

			int contentWidth;
			// When the inherited label string is set, its width in the main paint replaces the
			// text width, and the label buffer is measured without affecting the width.
			if (label == null) {
				if (text != null) {
					paint.measureSegment(text);
				}
				if (labelPaint != null) {
					if (label2 != null) {
						labelPaint.measureSegment(label2);
					}
					contentWidth = Math.max(paint.textWidth, labelPaint.textWidth);
				} else {
					contentWidth = paint.textWidth;
				}
			} else {
				paint.measureString(label);
				contentWidth = paint.textWidth;

				if (labelPaint != null) {
					if (label2 != null) {
						labelPaint.measureSegment(label2);
					}
				}
			}

			// Example: padding 8 + 8, content 100, width0 24, width2 0 and shadow 4 give 144, and
			// a left drawable then adds drawablePadding.
			width = (int) (Math.abs(paddingLeft + paddingRight + contentWidth
									+ layers.width0 + layers.width2 + shadowPadding)
						   + 0.5f);

			if (layers.drawables != null) {
				if (layers.drawables[0] != null) {
					width += layers.drawablePadding;
				}
				if (layers.drawables[2] != null) {
					width += layers.drawablePadding;
				}
			}

			// The width is at least the top and bottom drawable widths and the suggested minimum,
			// then capped by the spec size under AT_MOST.
			width = Math.max(Math.max(Math.max(width, layers.width3),
									  layers.width1), getSuggestedMinimumWidth());

			if (widthMode == MeasureSpec.AT_MOST) {
				width = Math.min(widthSize, width);
			}
		} else {
			width = widthSize;
		}

		// Height stacks label height, text height, padding, top and bottom drawable heights and
		// shadow, and is at least each side drawable's height.
		if (heightMode != MeasureSpec.EXACTLY) {

			int labelHeight;
			if (labelPaint != null) {
				labelHeight = labelPaint.getTextHeight();
			} else {
				labelHeight = 0;
			}

			height = labelHeight + getPaddingTop() + getPaddingBottom();
			labelHeight = paint.getTextHeight();
			height += labelHeight;

			height += layers.height1 + layers.height3 + shadowPadding;
			if (layers.drawables != null) {
				if (layers.drawables[1] != null) {
					height += layers.drawablePadding;
				}
				if (layers.drawables[3] != null) {
					height += layers.drawablePadding;
				}
			}

			height = Math.max(Math.max(Math.max(height, layers.height0),
									   layers.height2), getSuggestedMinimumHeight());
			if (heightMode == MeasureSpec.AT_MOST) {
				height = Math.min(height, heightSize);
			}
		} else {
			height = heightSize;
		}

		setMeasuredDimension(width, height);
	}

	/**
	 * The Parcel constructor reads text, label and value in the same order writeToParcel writes
	 * them, so both must change together.
	 */
	public static class SavedState extends BaseSavedState {
		public CharSequence text;
		public CharSequence label;
		public int state;

		private SavedState(Parcel in) {
			super(in);
			text = TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(in);
			label = TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(in);
			state = in.readInt();
		}

		public SavedState(Parcelable superState) {
			super(superState);
		}

		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder();
			builder.append("LabelButton.SavedState{");
			builder.append(Integer.toHexString(System.identityHashCode(this)));
			builder.append("text= ").append((Object) text);
			builder.append("label= ").append((Object) label);
			builder.append("value= ").append(state);
			builder.append("}");
			return builder.toString();
		}

		@Override
		public void writeToParcel(Parcel o, int flags) {
			super.writeToParcel(o, flags);
			TextUtils.writeToParcel(text, o, flags);
			TextUtils.writeToParcel(label, o, flags);
			o.writeInt(state);
		}

		/**
		 * Used by the framework to rebuild the saved state from a parcel.
		 */
		public static final Parcelable.Creator<SavedState> CREATOR
			= new Parcelable.Creator<SavedState>() {
			@Override
			public SavedState createFromParcel(Parcel in) {
				return new SavedState(in);
			}

			@Override
			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};
	}

	/**
	 * Debug string with the identity hash, text, label buffer and value.
	 */
	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder();

		builder.append("LabelButton.SavedState{")
			.append(Integer.toHexString(System.identityHashCode(this)))
			.append("/n text: = ").append((Object) text)
			.append("label= ").append((Object) label2)
			.append("value: = ").append(value)
			.append("}");

		return builder.toString();
	}

}
