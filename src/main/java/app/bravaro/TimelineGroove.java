/*
 * A named timeline segment that owns a ChordList. Its width, stored in duration, comes from
 * measuring its title text. copyFrom deep-copies the title and the entire chord list into objects
 * this groove already owns. compareTo puts items with flag value 1 after all others and orders the
 * rest by orderBits.
 */
package app.bravaro;

import com.mivatia.pocketcomposer.widget.chordprogressionbuilder.GrooveLayoutView;
import text.buffer.TextBuffer;

public class TimelineGroove extends TimelineItem {

    public TextBuffer title = new TextBuffer(16);
    public ChordList chords;
    public int rowIndex;

    /**
     * Leaves chords null, and GrooveList.createItem or appendItem assigns one.
     */
    public TimelineGroove() {
    }

    public void copyFrom(TimelineGroove other) {
        position = other.position;
        prevPosition = other.prevPosition;
        endPosition = other.endPosition;
        duration = other.duration;
        orderBits = other.orderBits;

        activeIndex = other.activeIndex;
        flags = other.flags;

        title.copyFrom(other.title);

        // full copy of the chord list, including inactive slots
        ChordList chordList = this.chords;
        ChordList otherChords = other.chords;
        chordList.loop = otherChords.loop;
        chordList.visibleCount = otherChords.visibleCount;
        chordList.selectedCount = otherChords.selectedCount;
        chordList.anchorIndex = otherChords.anchorIndex;
        chordList.cursor = otherChords.cursor;
        chordList.size = otherChords.size;
        // Every slot up to the source size must exist before the loop, because
        // TimelineChord.copyFrom writes into the target chord's own objects.
        chordList.ensureCapacity(otherChords.size);
        for (int i = 0; i < otherChords.size; i++) {
            if (chordList.elements[i] == null) {
                chordList.elements[i] = new TimelineChord();
            }
            ((TimelineChord) chordList.elements[i]).copyFrom((TimelineChord) otherChords.elements[i]);
        }
    }

    public TimelineGroove(int chordCount) {
        // Gives the groove a ChordList from the no-argument constructor, so copyFrom and clearAll
        // have a list to work on.
        chords = new ChordList();
    }

    @Override
    public int compareTo(Object another) {
        // items with flag bit 0 set sort after all others
        TimelineGroove o = (TimelineGroove) another;
        boolean flagged = (flags & 1) == 1;
        boolean otherFlagged = (o.flags & 1) == 1;
        if (flagged || otherFlagged) {
            // Example: flagged against unflagged returns 1, and two flagged items compare equal
            // whatever their orderBits.
            return flagged == otherFlagged ? 0 : (flagged ? 1 : -1);
        }
        // Explicit comparison rather than subtraction, so large orderBits values cannot overflow.
        return orderBits < o.orderBits ? -1 : (orderBits == o.orderBits ? 0 : 1);
    }

    public void measure(GrooveLayoutView groovePanelLayoutView, CharSequence charSequence) {
        // Stores the text first, so the measurement reads the new title.
        title.writeSequence(charSequence, true);
        // Same width formula as GrooveList.measureContentWidth, rounded half up. position is left
        // unchanged.
        int width = groovePanelLayoutView.textPaddingLeft + groovePanelLayoutView.textPaddingRight + groovePanelLayoutView.gap + (int) (groovePanelLayoutView.textPaint.measureText(title.chars, 0, title.length) + 0.5f);
        duration = (float) width;
        if (duration < groovePanelLayoutView.minItemWidth) {
            duration = groovePanelLayoutView.minItemWidth;
        }
    }

    public void setTitle(CharSequence charSequence) {
        this.title.writeSequence(charSequence, true);
    }

    @Override
    public String toString() {
        // left is position, leftTransition is prevPosition, leftAfterDragged is endPosition and
        // width is duration. Flag letters follow the same bit order as TimelineChord.
        return "TimelineGroove{" +
                ", flags spec=" + ((flags & (1 << 0)) == (1 << 0) ? "RE " : "") + ((flags & (1 << 2)) == (1 << 2) ? "SE " : "") + ((flags & (1 << 3)) == (1 << 3) ? "DR " : "") + ((flags & (1 << 1)) == (1 << 1) ? "AC " : "") + ((flags & (1 << 4)) == (1 << 4) ? "NC " : "") +
                "title=" + title +
                ", chordList=" + chords +
                ", left=" + position +
                ", leftTransition=" + prevPosition +
                ", leftAfterDragged=" + endPosition +
                ", width=" + duration +
                '}';
    }
}
