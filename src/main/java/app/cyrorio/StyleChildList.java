/*
 * Keeps a reusable pool of style children in which the first inUse entries are live and the
 * entries from inUse to size stay allocated for reuse, marked with flag value 1. Callers resize
 * the live part through setInUse, copyFrom or markAllUnused rather than dropping objects.
 * sortAndMark reorders the whole pool and recounts the live prefix, while expandWidths and
 * snapWidths change the timing of live entries only.
 */
package app.cyrorio;

import text.buffer.GrowableList;

import java.util.Arrays;

/**
 * StyleChildList is a growable list of style children
 */
public class StyleChildList extends GrowableList<StyleChild>
{
    public int inUse;

    public StyleChildList(int length)
    {
        super(length);
        this.inUse = 0;
    }

    public static void sortAndMark(StyleChildList list)
    {
        int i;
        StyleChild chord;

        // Bit 0 of flags is the removal flag, so flags 1 with start 40 gives orderBits 1073741864,
        // while flags 0 with start 40 gives 40.
        for(i = 0; i < list.size; i++)
        {
            chord = (StyleChild) list.elements[i];

            // bit 30 carries the removal flag, the lower bits the start position
            chord.orderBits = ((chord.flags & 1) << 30) | (chord.getStart());
        }

        // Only the first size slots are sorted; spare capacity past size is left untouched.
        Arrays.sort(list.elements, 0, list.size);

        list.inUse = 0;

        // count the children in front of the first one marked for removal
        while(list.inUse < list.size)
        {
            chord = (StyleChild) list.elements[list.inUse];

            // stop at the first child marked for removal
            if ((chord.flags & 0x1) == 0x1) break;

            // Flag 0x10 is replaced outright by the value 2, which clears every other bit of flags
            // on that live child.
            if ((chord.flags & 0x10) == 0x10) chord.flags = 2;

            ++list.inUse;
        }
    }

    /**
     * Makes this list's live prefix mirror other's, so inUse 5 copying other.inUse 3 flags entries
     * 3 and 4 with 1 and ends with inUse 3.
     */
    public void copyFrom(StyleChildList other)
    {
        int i;
        StyleChild chord;

        if (inUse > other.inUse)
        {
            i = other.inUse;

            while(i < inUse)
            {
                ((StyleChild) elements[i]).flags = 1;

                ++i;
            }

        }
        else
        if (other.inUse > size)
        {
            ensureCapacity(other.inUse + 1);

            // New children fill every slot up to other.inUse, so the copy loop below finds no null
            // entry.
            while(size < other.inUse)
            {
                elements[size] = new StyleChild();
                ++size;
            }

        }

        for(i = 0; i < other.inUse; i++)
        {
            chord = (StyleChild) elements[i];
            chord.params = ((StyleChild) other.elements[i]).params;
            chord.flags = 0;
        }

        inUse = other.inUse;
    }

    public void expandWidths(int measure, int ticksPerMeasure)
    {
        // span is 96 divided by measure (measure 4 gives 24), and measure 0 throws
        // ArithmeticException. A child starting at 80 with ticksPerMeasure 96 would cross it, so
        // it gets 16 instead of 24.
        int span = 96 / measure;
        int position;
        int endPoint;
        int start;
        StyleChild chord;

        for(int i = 0; i < inUse; i++)
        {
            chord = (StyleChild) elements[i];

            start = chord.getStart();
            endPoint = start + span;

            if (endPoint > ticksPerMeasure) position = ticksPerMeasure - start;
            else position = span;

            chord.setEndPoint(position);
        }
    }

    public void snapWidths(int measure)
    {
        int span = 96 / measure;
        StyleChild chord;

        for(int i = 0; i < inUse; i++)
        {
            chord = (StyleChild) elements[i];

            // Integer division rounds the start down to a multiple of span, so span 24 turns start
            // 50 into 48.
            chord.setStart(span * (chord.getStart() / span));
        }
    }

    public void markAllUnused()
    {
        int limit = inUse;

        // Entries stay in elements after being flagged, so later setInUse or copyFrom calls can
        // reuse them.
        for (int i = 0; i < limit; i++)
            ((StyleChild) elements[i]).flags = 1;

        inUse = 0;
    }

    public void setInUse(int other)
    {
        // Growing past size fills only null slots and so reuses earlier children. Shrinking below
        // inUse flags the dropped entries with 1. A target between inUse and size reactivates
        // existing entries without clearing their flags.
        if (other > size)
        {
            ensureCapacity(other + 1);

            while(size < other)
            {
                if (elements[size] == null) elements[size] = new StyleChild();
                ++size;
            }
        }
        else
        if (inUse > other)
        {
            for(int i = other; i < inUse; i++)
            {
                ((StyleChild) elements[i]).flags = 1;
            }
        }

        inUse = other;
    }

    @Override
    public String toString()
    {
        return System.lineSeparator() + System.lineSeparator() + "StyleChildList{" +
                "elementData=" + Arrays.toString(this.elements) +
                ", size=" + this.size +
                ", inUse=" + this.inUse +
                "}" + System.lineSeparator();
    }
}
