/*
 * Holds a preset item: a title buffer and packed chord data on top of TimedItem's position,
 * duration, order and flag fields. Sorting puts items with flag bit 1 last and orders the rest by
 * orderBits, and measureTitle sets duration to the pixel width the title needs in a
 * PresetLibraryView.
 */
package app.bravaro;

import app.cyrorio.TimedItem;
import com.mivatia.pocketcomposer.widget.chordprogressionbuilder.PresetLibraryView;
import text.buffer.TextBuffer;

/**
 * Preset entry: a title and packed chord data.
 */
public class Preset extends TimedItem {



   public PackedChordData chordData = new PackedChordData();
   public TextBuffer title = new TextBuffer(16);
   public int sortOrder;
   public int columnSpan;
   public int rowSpan;

    /**
     * Copies the title, the chord data and the inherited timing, order and flag fields; sortOrder,
     * columnSpan and rowSpan are left as they were.
     */
    public void copyFrom(Preset copied) {
        title.copyFrom(copied.title);
        chordData.copyFrom(copied.chordData);
        position = copied.position;
        prevPosition = copied.prevPosition;
        endPosition = copied.endPosition;
        duration = copied.duration;
        orderBits = copied.orderBits;
        flags = copied.flags;
    }

    @Override
    public int compareTo(Object o) {
        // removed items sort to the bottom
        if ((this.flags & 1) == 1) {
            // Two items with bit 1 set compare equal, whatever their orderBits.
            return (((Preset) o).flags & 1) == 1 ? 0 : 1;
        }
        Preset other = (Preset) o;
        // removed items sort to the bottom
        if ((other.flags & 1) == 1) {
            return -1;
        }

        if (this.orderBits > other.orderBits) {
            return 1;
        }
        return this.orderBits == other.orderBits ? 0 : -1;
    }

    @Override
    public String toString() {
        return System.lineSeparator()
                + System.lineSeparator()
                + "Preset{title=" + title
                + ", left=" + position
                + ", flags spec="
                + (((flags & 1) == 1) ? "REMOVED " : "")
                + (((flags & 4) == 4) ? "SELECTED " : "")
                + (((flags & 8) == 8) ? "REORDERED " : "")
                + (((flags & 2) == 2) ? "ACTIVE " : "")
                + (((flags & 0x10) == 16) ? "NEW_CHILD " : "")
                + '}' + System.lineSeparator();
    }

    public void measureTitle(PresetLibraryView t, CharSequence title) {
        this.title.writeSequence(title, true);

        int textWidth = (int) (t.textPaint.measureText(this.title.chars, 0, this.title.length) + 0.5f);

        // Example: paddings of 12 and 12, a gap of 8 and a title of 40.6 px rounded to 41 give 73;
        // with a minItemWidth of 96, the result becomes 96.
        this.duration = t.textPaddingLeft + t.textPaddingRight + t.gap + textWidth;
        if (this.duration < t.minItemWidth) {
            this.duration = t.minItemWidth;
        }
    }
}
