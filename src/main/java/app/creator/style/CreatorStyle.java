/*
 * Represents a titled style entry in the creator library, combining timing and ordering fields
 * inherited from TimedItem with a title buffer and a child item list. The Notifier.Listener
 * callbacks move only the child list between this instance and another CreatorStyle: onStart pulls
 * it in, onStop pushes it back, and onChange moves it and empties the source. copyFrom takes a
 * full copy of every field. compareTo sorts removed items last and the rest by orderBits.
 * layoutTitle stores a pixel width in duration, so the value depends on the current paint and
 * padding.
 */
package app.creator.style;

import app.cyrorio.TimedItem;

import com.mivatia.pocketcomposer.activity.creator.CreatorLibraryView;

import text.buffer.Notifier;
import text.buffer.TextBuffer;

public class CreatorStyle extends TimedItem implements Notifier.Listener
{
    public TextBuffer title = new TextBuffer(16);
    public ChildItemList list = new ChildItemList(16);
    public int timeSignatureNumerator = 4;
    public int beatQuantizeIndex = 3;
    public int beatQuantize = 4;

    @Override
    public void onStart(Object o)
    {
        // The argument must be a CreatorStyle, or the cast throws ClassCastException; the same
        // holds for onStop and onChange.
        this.list.copyFrom(((CreatorStyle)o).list);
    }

    @Override
    public void onStop(Object o)
    {
        ((CreatorStyle)o).list.copyFrom(this.list);
    }

    @Override
    public void onChange(Object o)
    {
        // Unlike onStart, the source list is cleared after the copy, so the children move instead
        // of being duplicated.
        CreatorStyle o2 = (CreatorStyle)o;
        this.list.copyFrom(o2.list);
        o2.list.clearAll();
    }

    public void copyFrom(CreatorStyle o)
    {
        this.timeSignatureNumerator = o.timeSignatureNumerator;
        this.beatQuantizeIndex = o.beatQuantizeIndex;
        this.beatQuantize = o.beatQuantize;
        // Copies the inherited TimedItem fields as well, so the copy takes the same place and
        // order as the source.
        this.position = o.position;
        this.prevPosition = o.prevPosition;
        this.endPosition = o.endPosition;
        this.duration = o.duration;
        this.orderBits = o.orderBits;
        this.flags = o.flags;
        this.title.copyFrom(o.title);
        this.list.copyFrom(o.list);
    }

    @Override
    public int compareTo(Object o)
    {
        // Items flagged as removed sort after all others.
        if((this.flags & 1) == 1)
        {
            // Two removed items compare equal, and a removed item sorts after one that is not
            // removed.
            return (((CreatorStyle)o).flags & 1) == 1 ? 0 : 1;
        }

        CreatorStyle oItem = (CreatorStyle)o;
        if((oItem.flags & 1) == 1)
        {
            return -1;
        }

        // Equal orderBits give 0.
        return this.orderBits < oItem.orderBits ? -1 : (this.orderBits == oItem.orderBits ? 0 : 1);
    }

    public void layoutTitle(CreatorLibraryView libraryView, CharSequence title)
    {
        this.title.writeSequence(title, true);

        // The horizontal space around the text comes from the library view's left padding, right
        // padding and gap.
        int padding =
            libraryView.textPaddingLeft + libraryView.textPaddingRight + libraryView.gap;

        // The measured text width is rounded to the nearest pixel before the padding is added; for
        // example, 57.6 becomes 58, and a padding of 20 gives 78.
        int titleWidth =
            (int)(libraryView.textPaint.measureText(this.title.chars, 0, this.title.length) + 0.5f)
            + padding;

        // duration is used here as a pixel width, never below minItemWidth; for example, a title
        // width of 78 with a minimum of 96 stores 96.
        this.duration = titleWidth >= libraryView.minItemWidth ? titleWidth : libraryView.minItemWidth;
    }

    public String toString()
    {
        return System.lineSeparator() + System.lineSeparator() + "CreatorStyle{" +
            "title=" + this.title +
            ", list=" + this.list +
            ", timeSignatureNumerator=" + this.timeSignatureNumerator +
            ", beatQuantizeIndex=" + this.beatQuantizeIndex +
            ", beatQuantize=" + this.beatQuantize +
            ", left=" + this.position +
            ", flags spec=" + (((this.flags & 1) == 1) ? "REMOVED " : "")
                + (((this.flags & 4) == 4) ? "SELECTED " : "")
                + (((this.flags & 8) == 8) ? "REORDERED " : "")
                + (((this.flags & 2) == 2) ? "ACTIVE " : "")
                + (((this.flags & 0x10) == 16) ? "NEW_CHILD " : "") +
            '}' + System.lineSeparator();
    }
}
