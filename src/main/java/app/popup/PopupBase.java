package app.popup;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.mivatia.pocketcomposer.widget.layout.popup.PopupPanelLayout;

/**
 * A focusable popup whose content is one inflated PopupPanelLayout. showAt places the panel above
 * its anchor, or below it when there is no room above, with the panel's triangle pointing at it.
 */
public class PopupBase extends PopupWindow {

    public PopupPanelLayout panel;

    public final Rect windowFrame = new Rect();
    public final int[] anchorLocation = new int[2];
    public int margin;
    public int maxWidth;

    public PopupBase(Context context, int layoutRes) {
        this(context, (PopupPanelLayout) LayoutInflater.from(context).inflate(layoutRes, null, false));
    }

    public PopupBase(Context context, PopupPanelLayout panel) {
        super(panel, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        this.panel = panel;
        float density = context.getResources().getDisplayMetrics().density;
        margin = (int) (8 * density + 0.5f);
        maxWidth = (int) (480 * density + 0.5f);
        setOutsideTouchable(true);
        setBackgroundDrawable(new ColorDrawable(0));
    }

    /**
     * Shows the panel centred on the anchor and kept inside the visible frame. A negative yOffset
     * moves it further away from the anchor.
     */
    public void showAt(View anchor, int yOffset) {
        if (isShowing() || panel == null) {
            return;
        }

        final Rect rect = windowFrame;
        anchor.getWindowVisibleDisplayFrame(rect);
        final PopupPanelLayout panelLayout = panel;
        final int margins = margin;

        int requiredWidth = Math.min(maxWidth, rect.width() - (margins << 1));
        panelLayout.setTriangleVisible(true);
        panelLayout.setTriangleDx(0);
        panelLayout.measure(View.MeasureSpec.makeMeasureSpec(requiredWidth, View.MeasureSpec.AT_MOST),
            View.MeasureSpec.makeMeasureSpec(rect.height(), View.MeasureSpec.AT_MOST));
        int width = panelLayout.getMeasuredWidth();
        int height = panelLayout.getMeasuredHeight();
        setWidth(width);
        setHeight(height);

        anchor.getLocationInWindow(anchorLocation);

        // Above the anchor with the triangle pointing down (2); below it pointing up (1).
        int locY = anchorLocation[1] + yOffset - height;
        if (locY >= rect.top) {
            panelLayout.setTriangleLocation(2);
        } else {
            locY = anchorLocation[1] + anchor.getHeight() - yOffset;
            panelLayout.setTriangleLocation(1);
        }

        int locX = anchorLocation[0] + (anchor.getWidth() >> 1) - (width >> 1);
        int maxRight = rect.right - margins;
        int minLeft = rect.left + margins;
        if (locX + width > maxRight) {
            int shift = locX + width - maxRight;
            locX -= shift;
            panelLayout.setTriangleDx(shift);
        } else if (locX < minLeft) {
            int shift = minLeft - locX;
            locX += shift;
            panelLayout.setTriangleDx(-shift);
        }

        showAtLocation(anchor, 0, locX, locY);
    }
}
