/*
 * Keeps an ordered library of harmony styles and lays them out as a horizontal strip of labelled
 * cells for a drum grid view. The constructor seeds one default style whose name comes from a
 * string resource, and createMeasured repeats that seeding and also sizes the new cell.
 * measureContentWidth gives each visible style its left edge and its width from its measured name.
 * findIndex and initialOffset read those values, so measureContentWidth must run before either is
 * used. moveItem and transferItem copy a style's content into another slot and set the target's
 * placement.
 */
package app.harmony;

import android.content.Context;

import com.mivatia.pcomposer.R;
import com.mivatia.pocketcomposer.widget.drummachine.DrumGridView;
import app.cyrorio.ItemList;
import app.cyrorio.ListItem;

public class HarmonyLibrary extends ItemList implements DrumGridView.LayoutHelper {
    public static final long defaultFlags;
    public final String defaultName;

    static {
        // Packed style bits; the layout matches the accessors of HarmonyStyle
        defaultFlags = 1048568L | (1L & 255L) << 24 | (127L & 255L) << 36 | (7L & 255L) << 44 | (2L & 15L) << 56 | 1L << 61;
    }

    public HarmonyLibrary(Context context, int type) {
        super(type, 64, true);
        this.defaultName = context.getResources().getString(R.string.harmony_param_default);
        HarmonyStyle style = (HarmonyStyle)this.appendItem(0);
        if(style != null) {
            // visibleCount is raised by hand so the default style takes part in layout, hit
            // testing and initialOffset.
            ++this.visibleCount;
            style.position = 0;
            style.setName(this.defaultName);
            style.layers = null;
            style.flags2 = defaultFlags;
        }

        this.cursor = 0;
    }

    @Override
    public void moveItem(ListItem sourceItem, ListItem targetItem) {
        HarmonyStyle source = (HarmonyStyle)sourceItem;
        HarmonyStyle target = (HarmonyStyle)targetItem;
        HarmonyStyle next = (HarmonyStyle)this.peekNext();
        int endPosition;
        // With no following item the end position falls back to 0. Otherwise it is one past the
        // next item's position, so a next item at 40 gives 41.
        if(next == null) {
            endPosition = 0;
        } else {
            endPosition = next.position + 1;
        }

        // copyFrom copies only flags2, layers and name, so position and endPosition must be set
        // separately afterwards.
        target.copyFrom(source);
        target.position = source.position;
        target.endPosition = endPosition;
        // The source's flags are cleared entirely, and the target gains bit 4, which
        // HarmonyStyle.toString reports as SELECTED.
        source.flags = 0;
        target.flags |= 4;
    }

    @Override
    public int transferItem(ListItem sourceItem, ListItem targetItem, int start) {
        HarmonyStyle source = (HarmonyStyle)sourceItem;
        HarmonyStyle target = (HarmonyStyle)targetItem;
        target.copyFrom(source);
        target.position = source.position;
        target.endPosition = start;
        // Returns where the following item would start, truncated to int: start 100 with duration
        // 37.5 gives 137.
        return (int)((float)start + target.duration);
    }

    @Override
    public ListItem createItem() {
        return new HarmonyStyle();
    }

    public HarmonyStyle createMeasured(DrumGridView gridView) {
        HarmonyStyle harmonyStyle = (HarmonyStyle)this.appendItem(0);
        if(harmonyStyle == null) {
            return null;
        } else {
            ++this.visibleCount;
            harmonyStyle.position = 0;
            harmonyStyle.setName(this.defaultName);
            harmonyStyle.layers = null;
            harmonyStyle.flags2 = defaultFlags;
            int padding = gridView.textPaddingLeft + gridView.textPaddingRight + gridView.gap;
            // Adding 0.5 before the int cast rounds a non-negative width to the nearest pixel. For
            // example, paddings 8 and 8 plus gap 4 with text 41.3 wide give 20 + 41 = 61, which is
            // then raised to minItemWidth if that is larger.
            float textWidth = (int)(gridView.textPaint.measureText(harmonyStyle.name.chars, 0, harmonyStyle.name.length) + 0.5F);
            harmonyStyle.duration = (float)padding + textWidth;
            if(harmonyStyle.duration < gridView.minItemWidth) {
                harmonyStyle.duration = gridView.minItemWidth;
            }

            return harmonyStyle;
        }
    }

    @Override
    public HarmonyStyle appendItem(int position) {
        // The superclass always receives 16, whatever position is passed. The argument only sets
        // position and endPosition, and prevPosition is reset to 0.
        HarmonyStyle style = (HarmonyStyle)super.appendItem(16);
        if(style != null) {
            style.endPosition = position;
            style.position = position;
            style.prevPosition = 0;
        }

        return style;
    }

    @Override
    public int measureContentWidth(DrumGridView gridView) {
        int left = gridView.paddingLeft;

        for(int index = 0; index < this.visibleCount; ++index) {
            HarmonyStyle harmonyStyle = (HarmonyStyle)this.elements[index];
            int padding = gridView.textPaddingLeft + gridView.textPaddingRight + gridView.gap;
            float width = padding + (int)(gridView.textPaint.measureText(harmonyStyle.name.chars, 0, harmonyStyle.name.length) + 0.5F);
            harmonyStyle.duration = width;
            if(harmonyStyle.duration < gridView.minItemWidth) {
                harmonyStyle.duration = gridView.minItemWidth;
            }

            harmonyStyle.position = left;
            // left is truncated to int after each item, so fractional widths are lost at every
            // step. The return value is the right edge of the last visible item, or paddingLeft
            // when no item is visible.
            left = (int)(left + harmonyStyle.duration);
        }

        return left;
    }

    @Override
    public int findIndex(int x, int y) {
        // Only x is tested, against the half-open span [position, position + duration). The first
        // match wins, y is ignored, and -1 means no cell was hit.
        for(int index = 0; index < this.visibleCount; ++index) {
            HarmonyStyle harmonyStyle = (HarmonyStyle)this.elements[index];
            int left = harmonyStyle.position;
            if(x >= left && x < left + harmonyStyle.duration) {
                return index;
            }
        }

        return -1;
    }

    @Override
    public int initialOffset() {
        if(this.visibleCount < 1) {
            return 0;
        } else {
            HarmonyStyle harmonyStyle = (HarmonyStyle)this.elements[this.visibleCount - 1];
            return (int)((float)harmonyStyle.position + harmonyStyle.duration);
        }
    }
}
