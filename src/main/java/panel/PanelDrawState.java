package panel;

import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

/**
 * What a popup panel draws: its bounds, corner radius and fill paint, and the triangle pointer
 * (size, shift from the center, location 1 = top or 2 = bottom, and whether it shows).
 */
public final class PanelDrawState {
    public int left;
    public int top;
    public int right;
    public int bottom;
    public int cornerRadius;
    public final Paint paint;
    public final RectF rect = new RectF();
    public final Path path = new Path();
    public int triangleWidth;
    public int triangleHeight;
    public float triangleDx;
    public int triangleLocation;
    public boolean triangleVisible;
    public int position;

    public PanelDrawState(int cornerRadius, int color) {
        this.cornerRadius = cornerRadius;
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
    }

    public void setBounds(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }
}
