/*
 * Holds a library of drum styles whose first visibleCount entries are laid out in a DrumGridView,
 * acting both as that grid's layout helper and as a listener that copies entries between library
 * instances. Entries past visibleCount stay allocated for reuse and are flagged 1 when dropped.
 * onStart and onChange rebuild this list from another library's entries that carry flag bit 2,
 * while onStop and appendItems push this list's entries into another library. measureContentWidth
 * gives each visible entry its position and duration, which findIndex and initialOffset then read.
 */
package app.cyrorio;

import android.text.TextPaint;

import com.mivatia.pocketcomposer.widget.drummachine.DrumGridView;

import text.buffer.Notifier;
import text.buffer.TextBuffer;

import java.util.Arrays;

public class StyleDrumLibrary extends ItemList implements DrumGridView.LayoutHelper, Notifier.Listener<StyleDrumLibrary>
{
    public TextBuffer title;

    public StyleDrumLibrary(int capacity)
    {
        super(capacity, 120, true);

        this.title = new TextBuffer(16);
    }

    /**
     * The pool is first sized to source.selectedCount. Surplus visible entries are flagged 1, and
     * missing slots get new DrumStyle objects.
     */
    @Override
    public void onStart(StyleDrumLibrary other)
    {
        StyleDrumLibrary source = (StyleDrumLibrary) other;
        DrumStyle chordStyle;

        if (visibleCount > source.selectedCount)
        {
            int i = source.selectedCount;

            while (i < visibleCount)
            {
                ((DrumStyle) elements[i]).flags = 1;

                ++i;
            }
        }
        else
        if (source.selectedCount > size)
        {
            ensureCapacity(source.selectedCount + 1);

            while(size < source.selectedCount)
            {
                elements[size] = new DrumStyle();
                ++size;
            }
        }

        // Only source entries with bit 2 set are copied, packed at the front, so source flags 2,
        // 0, 2 leave visibleCount at 2.
        visibleCount = 0;

        for(int i = 0; i < source.visibleCount; i++)
        {
            chordStyle = (DrumStyle) (source.elements[i]);

            if ((chordStyle.flags & 2) == 2)
            {
                chordStyle = (DrumStyle) elements[visibleCount++];
                chordStyle.copyFrom((DrumStyle) source.elements[i]);
            }
        }
    }

    /**
     * The anchor is the position of other's current item, or the right edge of its last visible
     * entry when it has no current item.
     */
    @Override
    public void onStop(StyleDrumLibrary other)
    {
        StyleDrumLibrary dest = (StyleDrumLibrary) other;

        StyleDrumLibrary src = this;

        DrumStyle chordStyle = (DrumStyle) dest.currentItem();
        int pos;

        pos = chordStyle != null ? chordStyle.position : dest.initialOffset();

        // append this list's items to dest at pos
        StyleDrumLibrary.appendItems(src, dest, pos);
    }

    /**
     * Works the same way as onStart, except that each copied source entry is then flagged 1. A
     * second call with an unchanged source therefore copies nothing and leaves visibleCount at 0.
     */
    @Override
    public void onChange(StyleDrumLibrary other)
    {
        StyleDrumLibrary source = (StyleDrumLibrary) other;
        DrumStyle chordStyle;

        if (visibleCount > source.selectedCount)
        {
            int i = source.selectedCount;

            while (i < visibleCount)
            {
                ((DrumStyle)elements[i]).flags = 1;
                ++i;
            }
        }
        else
        if (source.selectedCount > size)
        {
            ensureCapacity(source.selectedCount + 1);

            while(size < source.selectedCount)
            {
                elements[size] = new DrumStyle();
                ++size;
            }
        }

        visibleCount = 0;

        for(int i = 0; i < source.visibleCount; i++)
        {
            chordStyle = (DrumStyle) (source.elements[i]);

            if ((chordStyle.flags & 2) == 2)
            {
                chordStyle = (DrumStyle) elements[visibleCount++];
                chordStyle.copyFrom((DrumStyle) source.elements[i]);

                ((DrumStyle) source.elements[i]).flags = 1;
            }
        }
    }

    /**
     * A null from the base class is passed back unchanged; otherwise the entry starts and ends at
     * pos with prevPosition reset.
     */
    @Override
    public ListItem appendItem(int pos)
    {
        ListItem drumStyle = super.appendItem(16);

        if (drumStyle != null)
        {
            ((DrumStyle) drumStyle).endPosition = pos;
            ((DrumStyle) drumStyle).position = pos;
            ((DrumStyle) drumStyle).prevPosition = 0;
        }

        return drumStyle;
    }

    @Override
    public void moveItem(ListItem src, ListItem dest)
    {
        DrumStyle prev = (DrumStyle) src;
        DrumStyle ds = (DrumStyle) dest;
        DrumStyle peek = (DrumStyle) peekNext();
        int start = 0;

        // endPosition becomes one past the position of the item peekNext returns, or 0 when it
        // returns null.
        if (peek != null) start = peek.position + 1;

        ds.copyFrom(prev);
        ds.position = prev.position;
        ds.endPosition = start;
        prev.flags = 0;
        ds.flags |= 4;
    }

    @Override
    public int transferItem(ListItem src, ListItem dest, int pos)
    {
        DrumStyle prev = (DrumStyle) src;
        DrumStyle ds = (DrumStyle) dest;

        ds.copyFrom(prev);
        ds.position = prev.position;
        ds.endPosition = pos;

        // Returns pos plus the entry's duration, so pos 100 with duration 40 gives 140.
        return (int) (pos + ds.duration);
    }

    @Override
    public ListItem createItem()
    {
        return new DrumStyle();
    }

    @Override
    public void clearAll()
    {
        int i;
        int slot;
        CyroRioChannel model;
        DrumStyle item;
        DrumList mic;

        super.clearAll();
        title.reset();

        // Every allocated slot is walked, not just the visible ones, so styles and their channels'
        // style children are flagged unused but kept for reuse.
        for(slot = 0; slot < size; slot++)
        {
            item = (DrumStyle) (elements[slot]);

            if (item != null)
            {
                item.title.reset();
                item.flags = 1;

                mic = item.list;

                for(i = 0; i < mic.inUseCount; i++)
                {
                    model = (CyroRioChannel) mic.elements[i];
                    model.styleChildList.markAllUnused();
                    model.flags = 1;
                }

                mic.activeTrack = -1;
                mic.inUseCount = 0;
            }
        }
    }

    public static void appendItems(StyleDrumLibrary src, StyleDrumLibrary dest, int otherOffset)
    {
        // Nothing is copied when dest has no free visible slot, when its pool is already at
        // capacity, or when src has nothing visible.
        if (dest.visibleCount >= dest.capacity) return;

        int slot = dest.size;

        if (slot >= dest.capacity) return;

        int total = src.visibleCount;

        if (total == 0) return;

        // Slots between dest.visibleCount and dest.size are reused first, so only the shortfall is
        // allocated. Copying 5 entries into size 10 with visibleCount 8 needs 3 more and asks for
        // capacity 13, capped at dest.capacity.
        int needed = total - (slot - dest.visibleCount);
        int upperBound;

        if (needed > 0)
        {
            upperBound = slot + needed;

            if (upperBound > dest.capacity) upperBound = dest.capacity;

            dest.ensureCapacity(upperBound);
        }

        DrumStyle currentSrc;
        DrumStyle targetDest;

        for(int i = 0; i < src.visibleCount; i++)
        {
            currentSrc = (DrumStyle) src.elements[i];
            targetDest = (DrumStyle) dest.elements[dest.visibleCount++];

            if (targetDest == null)
            {
                targetDest = new DrumStyle();
                dest.elements[dest.size++] = targetDest;
            }

            // Each copy keeps its source position, takes otherOffset as endPosition and flag value
            // 8, and the source entry's flags are cleared.
            targetDest.copyFrom(currentSrc);
            targetDest.position = currentSrc.position;
            targetDest.endPosition = otherOffset;
            currentSrc.flags = 0;
            targetDest.flags = 8;

            // The loop stops once dest's pool reaches capacity, and any remaining src entries are
            // not copied.
            if (dest.size >= dest.capacity) break;
        }
    }

    @Override
    public int measureContentWidth(DrumGridView view)
    {
        int offset = view.paddingLeft;
        DrumStyle chordStyle;

        for(int i = 0; i < visibleCount; i++)
        {
            chordStyle = (DrumStyle) (elements[i]);

            TextPaint paint = view.textPaint;

            // Width is both text paddings plus gap plus the text width rounded to the nearest
            // pixel. Paddings 8 and 8, gap 4 and text 30.4 give 50, which minItemWidth 60 lifts to
            // 60.
            chordStyle.duration = (view.textPaddingLeft + view.textPaddingRight +
                    view.gap + ((int) (paint.measureText(chordStyle.title.chars, 0,
                            chordStyle.title.length) + 0.5f)));
            if (chordStyle.duration < view.minItemWidth)
            {
                chordStyle.duration = view.minItemWidth;
            }

            // Entries are laid end to end from paddingLeft, and the returned offset is the right
            // edge of the last one.
            chordStyle.position = offset;

            offset = (int) (offset + chordStyle.duration);
        }

        return offset;
    }

    /**
     * Only x is tested, against the half-open span from position to position plus duration set by
     * measureContentWidth. y is not read, and -1 means no visible entry covers x.
     */
    @Override
    public int findIndex(int x, int y)
    {
        DrumStyle chordStyle;

        for(int i = 0; i < visibleCount; i++)
        {
            chordStyle = (DrumStyle) (elements[i]);

            if (x >= chordStyle.position && x < chordStyle.position + chordStyle.duration)
            {
                return i;
            }
        }

        return -1;
    }

    /**
     * Gives the right edge of the last visible entry, or 0 when none is visible.
     */
    @Override
    public int initialOffset()
    {
        if (visibleCount < 1)
        {
            return 0;
        }
        else
        {
            DrumStyle other = (DrumStyle) (elements[visibleCount - 1]);

            return (int) (other.position + other.duration);
        }
    }

    @Override
    public String toString()
    {
        return "StyleDrumLibrary{" +
                "limit=" + this.capacity +
                ", inUse=" + this.visibleCount +
                ", activeCount=" + this.selectedCount +
                ", lastActive=" + this.anchorIndex +
                ", selected=" + this.cursor +
                ", alwaysAnItemSelected=" + this.growable +
                ", title=" + this.title +
                ", elementData=" + Arrays.toString(this.elements) +
                ", size=" + this.size +
                '}';
    }
}
