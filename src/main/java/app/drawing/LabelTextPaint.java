/*
 * Extends TextPaint with cached font metrics, padding and measured text size for laying out a
 * label. setTextSizeAndMode refreshes the cached metrics and textHeight. The measure methods set
 * textWidth, and the padded getters add the padding to those two values.
 */
package app.drawing;

import android.content.res.ColorStateList;
import android.graphics.Paint;
import android.text.TextPaint;
import text.buffer.EllipsisTextBuffer;

public final class LabelTextPaint extends TextPaint {
   public float ascentOffset;
   public float ascentValue;
   public float descentOffset;
   public float descentValue;
   public int paddingBottom;
   public int paddingLeft;
   public int paddingRight;
   public int paddingTop;
   public int textHeight;
   public int textWidth;
   public ColorStateList tint;
   public float x;
   public float y;
   public float fontTop;
   public float fontBottom;

   public LabelTextPaint(int flags) {
      super(flags);
   }

   public int getPaddedHeight() {
      return this.paddingTop + this.paddingBottom + this.textHeight;
   }

   public int getPaddedWidth() {
      return this.paddingLeft + this.paddingRight + this.textWidth;
   }

   /**
    * Offset from the vertical center to the baseline: -(ascent + descent) / 2.
    */
   public float getCenterBaseline() {
      // Reads the cached metrics, so it reflects the last setTextSizeAndMode call. With ascent −28
      // and descent 7 it gives 10.5.
      return -(this.ascentValue + this.descentValue) * 0.5F;
   }

   public int getTextHeight() {
      // Queries the live metrics instead. With ascent −28 and descent 7 it returns (28 − 7) / 2 +
      // 0.5 = 11 after truncation.
      return (int)Math.abs((-this.ascent() - this.descent()) * 0.5F + 0.5);
   }

   public void measureChars(char[] chars, int index, int count) {
      // Widths are rounded half up, so 41.6 becomes 42.
      this.textWidth = (int)Math.abs(this.measureText(chars, index, count) + 0.5F);
   }

   public void measureSegment(EllipsisTextBuffer buffer) {
      this.textWidth = (int)Math.abs(this.measureText(buffer.chars, 0, buffer.length) + 0.5F);
   }

   public void measureString(CharSequence text) {
      this.textWidth = (int)Math.abs(this.measureText(text, 0, text.length()) + 0.5F);
   }

   @Override
   public void setTextSize(float size) {
      // Every plain size change uses mode 2. With ascent −28 and descent 7, descent − ascent gives
      // a height of 35.
      this.setTextSizeAndMode(size, 2);
   }

   public void setTextSizeAndMode(float size, int mode) {
      super.setTextSize(size);
      Paint.FontMetricsInt metrics = this.getFontMetricsInt();
      int ascent = metrics.ascent;
      this.ascentValue = (float)ascent;
      int descent = metrics.descent;
      this.descentValue = (float)descent;
      this.fontTop = (float)metrics.top;
      this.fontBottom = (float)metrics.bottom;
      // Mode 1 takes the full top-to-bottom box. Mode 3 gives -(descent + ascent), which is 21 for
      // ascent −28 and descent 7.
      if (mode == 1) {
         this.textHeight = metrics.bottom - metrics.top;
      } else if (mode == 3) {
         this.textHeight = -(descent + ascent);
      } else {
         this.textHeight = descent - ascent;
      }

   }
}
