package app.drawing;

import android.graphics.Paint;

/**
 * The paints of one colour theme of the drum and style grids: fill, dot and stroke, plus a plain
 * paint for icons.
 */
public class BlockStyle extends StrokePaints {
   public Paint iconPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

   public BlockStyle(int strokeWidth) {
      super(strokeWidth);
   }

   public void setColors(int fill, int dot, int stroke) {
      fillPaint.setColor(fill);
      dotPaint.setColor(dot);
      strokePaint.setColor(stroke);
      iconPaint.setColor(dot);
   }
}
