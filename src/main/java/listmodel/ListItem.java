package listmodel;

import app.drawing.BitmapResource;
import text.buffer.EllipsisTextBuffer;

/**
 * One row of a ListViewBase. state picks the column style: 0 normal, 1 selected, 2 disabled (not
 * pressable), 3 alternate, 4 hidden (no width, not drawn). The width fields are a layout cache
 * that HorizontalListView fills; width is the previous width, animated towards layoutWidth.
 */
public class ListItem {
    public int state;
    public int flags;
    public EllipsisTextBuffer text;
    public EllipsisTextBuffer subText;
    public BitmapResource icon;

    public int textWidth;
    public int subTextWidth;
    public int minWidth;
    public int layoutWidth;
    public int width;
    public int textX;
    public int subTextX;
    public int subRectX;
    public int iconX;

    public ListItem() {
        text = new EllipsisTextBuffer(16);
        subText = new EllipsisTextBuffer(16);
    }

    public void setText(CharSequence value, boolean fromStart) {
        text.writeSequence(value, fromStart);
    }

    public void setText(char[] chars, int start, int end, boolean fromStart) {
        text.writeChars(chars, start, end, fromStart);
    }

    public void setSubText(CharSequence value, boolean fromStart) {
        subText.writeSequence(value, fromStart);
    }
}
