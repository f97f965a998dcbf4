package app.drawing;

import android.graphics.BlurMaskFilter;
import android.graphics.Paint;

public class HighlightPaints {
   public int alpha;
   public int color;
   public int depth;
   public int height;
   public int innerHeight;
   public int innerWidth;
   public int offset;
   public int radius;
   public int spread;
   public int width;
   public Paint fillPaint;
   public boolean filled;
   public Paint glowPaint;
   public Paint strokePaint;

   public HighlightPaints(int color, int alpha, float radius, float offset, boolean filled) {
      this.filled = false;
      this.color = color;
      this.alpha = alpha;
      // Radius and offset are truncated to ints.
      this.radius = (int)radius;
      this.offset = (int)offset;
      // The constructor parameter overrides the false set above.
      this.filled = filled;
      // Flag 5 is ANTI_ALIAS_FLAG | DITHER_FLAG.
      this.fillPaint = new Paint(5);
      this.fillPaint.setStyle(Paint.Style.FILL);
      this.fillPaint.setColor(color);
      this.strokePaint = new Paint(5);
      this.strokePaint.setStyle(Paint.Style.FILL);
      this.glowPaint = new Paint(5);
      this.glowPaint.setStyle(Paint.Style.FILL);
      // The glow is white at alpha 80 with an inner blur of radius 100.
      this.glowPaint.setMaskFilter(new BlurMaskFilter(100.0F, BlurMaskFilter.Blur.INNER));
      this.glowPaint.setColor(-1);
      this.glowPaint.setAlpha(80);
   }
}
