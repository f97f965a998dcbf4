/*
 * Groups three anti-aliased paints (flag 1 = ANTI_ALIAS_FLAG): a dot paint, a fill paint, and a
 * stroke paint with round caps and joins whose width comes from the constructor.
 */
package app.drawing;

import android.graphics.Paint;

public class StrokePaints {
   public Paint dotPaint = new Paint(1);
   public Paint fillPaint = new Paint(1);
   public Paint strokePaint;

   public StrokePaints(int width) {
      this.strokePaint = new Paint(1);
      this.strokePaint.setStyle(Paint.Style.STROKE);
      this.strokePaint.setStrokeCap(Paint.Cap.ROUND);
      this.strokePaint.setStrokeJoin(Paint.Join.ROUND);
      this.strokePaint.setStrokeWidth((float)width);
   }
}
