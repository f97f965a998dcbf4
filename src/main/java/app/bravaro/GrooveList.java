/*
 * Holds TimelineGroove segments, each with its own ChordList of up to maxChords, laid out as one
 * horizontal row. measureContentWidth sizes each segment from its title text plus paddings and
 * gap, never below the minimum item width, and places segments edge to edge. The Context
 * constructor and clearAll both leave one groove titled with the default name. copyFrom mirrors
 * another GrooveList slot by slot.
 */
package app.bravaro;

import android.content.Context;

import app.cyrorio.ItemList;
import app.cyrorio.ListItem;
import com.mivatia.pcomposer.R;
import com.mivatia.pocketcomposer.widget.drummachine.DrumGridView;
import text.buffer.TextBuffer;

public class GrooveList extends ItemList implements DrumGridView.LayoutHelper {

    public String defaultName;
    public TextBuffer titleBuffer;
    /**
     * Passed to the ChordList of every groove that createItem or appendItem builds.
     */
    public int maxChords = 1;

    public GrooveList(int capacity, int maxChords) {
        super(capacity, 64, true);
        this.maxChords = maxChords;
        titleBuffer = new TextBuffer(16);
        cursor = 0;
    }

    @Override
    public void moveItem(ListItem localColumnObject, ListItem newColumnObject) {
        TimelineGroove from = (TimelineGroove) localColumnObject;
        TimelineGroove to = (TimelineGroove) newColumnObject;
        // The destination's endPosition is one past the position of peekNext's item, or 0 when
        // there is none.
        TimelineGroove prev = (TimelineGroove) peekNext();
        int p = prev == null ? 0 : prev.position + 1;

        to.copyFrom(from);
        to.position = from.position;
        to.endPosition = p;
        from.flags = 0;
    }

    @Override
    public int transferItem(ListItem localColumnObject, ListItem newColumnObject, int position) {
        TimelineGroove from = (TimelineGroove) localColumnObject;
        TimelineGroove to = (TimelineGroove) newColumnObject;

        to.copyFrom(from);
        to.position = from.position;
        to.endPosition = position;
        // Advances by the groove's width, so successive transfers pack grooves edge to edge:
        // position 100 with a width of 80.9 returns 180 after truncation.
        return (int) (position + to.duration);
    }

    @Override
    public ListItem createItem() {
        TimelineGroove groove = new TimelineGroove();
        groove.chords = new ChordList(maxChords, false);
        return groove;
    }

    public void copyFrom(GrooveList o) {
        cursor = o.cursor;
        selectedCount = o.selectedCount;
        anchorIndex = o.anchorIndex;

        // Surplus slots are marked 1. Otherwise new slots are made with TimelineGroove(16), which
        // supplies the ChordList that TimelineGroove.copyFrom writes into.
        if (visibleCount > o.visibleCount) {
            for (int i = o.visibleCount; i < visibleCount; i++) {
                ((TimelineGroove) elements[i]).flags = 1;
            }
        } else if (o.visibleCount > size) {
            ensureCapacity(o.visibleCount + 1);
            while (this.size < o.visibleCount) {
                elements[this.size] = new TimelineGroove(16);
                this.size++;
            }
        }

        TimelineGroove e;
        for (int i = 0; i < o.visibleCount; i++) {
            e = (TimelineGroove) elements[i];
            e.copyFrom((TimelineGroove) o.elements[i]);
        }
        visibleCount = o.visibleCount;
    }

    @Override
    public int measureContentWidth(DrumGridView gridView) {
        TimelineGroove seg;
        int position = gridView.paddingLeft;
        for (int i = 0; i < visibleCount; i++) {
            seg = (TimelineGroove) elements[i];
            // Width is the paddings plus the gap plus the text width rounded half up. With
            // paddings 12 and 12, a gap of 4 and text 50.4 this gives 78, and a minItemWidth of 96
            // then raises it to 96.
            seg.duration = gridView.textPaddingLeft + gridView.textPaddingRight + gridView.gap + (int) (gridView.textPaint.measureText(seg.title.chars, 0, seg.title.length) + 0.5f);
            if (seg.duration < gridView.minItemWidth) {
                seg.duration = gridView.minItemWidth;
            }
            seg.position = position;
            position += seg.duration;
        }
        // Returns the right edge of the last groove. Only the left padding is included.
        return position;
    }

    @Override
    public int findIndex(int position, int rowIndex) {
        TimelineGroove seg;
        for (int i = 0; i < visibleCount; i++) {
            seg = (TimelineGroove) elements[i];
            if (position >= seg.position && position < (seg.position + seg.duration)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public TimelineGroove appendItem(int endPosition) {
        TimelineGroove item = (TimelineGroove) super.appendItem(16);
        if (item != null) {
            item.endPosition = endPosition;
            item.position = item.endPosition;
            item.prevPosition = 0;
            // A reused slot keeps its ChordList but clears it, and a fresh slot gets a new one.
            if (item.chords == null) {
                item.chords = new ChordList(maxChords, false);
            } else {
                item.chords.clearAll();
            }
        }
        return item;
    }

    public GrooveList(Context context, int capacity, int maxChords) {
        super(capacity, 64, true);
        this.maxChords = maxChords;
        defaultName = context.getResources().getString(R.string.groove_default);
        titleBuffer = new TextBuffer(16);
        // Seeds the list with one groove at 0 that carries the default name.
        TimelineGroove firstItem = appendItem(0);
        if (firstItem != null) {
            firstItem.position = 0;
            firstItem.setTitle(defaultName);
        }
        cursor = 0;
    }

    @Override
    public int initialOffset() {
        TimelineGroove seg;
        if (visibleCount < 1) {
            return 0;
        }
        seg = (TimelineGroove) elements[visibleCount - 1];
        // Right edge of the last groove, truncated to int, or 0 when the list is empty.
        return (int) (seg.position + seg.duration);
    }

    @Override
    public void clearAll() {
        titleBuffer.reset();
        TimelineGroove e;
        // Every visible groove's chords are emptied and its flags set to 1 before slot 0 is reset
        // as the one default groove.
        for (int i = visibleCount - 1; i >= 0; i--) {
            e = ((TimelineGroove) elements[i]);
            e.chords.clearAll();
            e.flags = 1;
        }

        e = (TimelineGroove) elements[0];
        if (e != null) {
            e.chords.clearAll();
            e.flags = 0;
            e.endPosition = 0;
            e.prevPosition = 0;
            e.position = 0;
            e.setTitle(defaultName);
        } else {
            // Runs only when slot 0 was never allocated.
            appendItem(0);
        }
        // Ends with exactly one visible groove, nothing selected and no anchor.
        visibleCount = 1;
        selectedCount = 0;
        anchorIndex = -1;
        cursor = 0;
    }

}
