/*
 * A bounded, reusable list of ListItem objects in which the first visibleCount slots are live and
 * slots up to size are kept for reuse. Selection state lives both in each item's ACTIVE flag and
 * in selectedCount, anchorIndex and cursor, and select, deselect and the other methods keep these
 * in step. No method drops an item directly: removal flags it REMOVED, and arrangeAndPosition
 * later sorts the array, recounts visibleCount, restores cursor and anchor from flags and lays
 * items out end to end. Subclasses supply item creation, the first offset and the copy used by
 * moveSelectedToEnd.
 */
package app.cyrorio;

import java.util.Arrays;

import text.buffer.GrowableList;

public abstract class ItemList<E extends ListItem> extends GrowableList<E> {

    public boolean growable;
    public int capacity;
    public int visibleCount;
    public int selectedCount;
    public int anchorIndex;
    public int cursor;

    public ItemList(int length, int cap, boolean grow) {
        super(length);
        visibleCount = 0;
        selectedCount = 0;
        anchorIndex = -1;
        capacity = cap;
        if (grow)
            cursor = 0;
        else
            cursor = -1;
        growable = grow;
    }

    /**
     * Assumes every element up to size is a TimedItem. The first pass turns cursor and anchor into
     * SELECTED and ANCHOR flags so they survive the sort, moves REORDERED items to endPosition and
     * builds orderBits. The second pass stops at the first REMOVED item, so it relies on compareTo
     * sorting REMOVED items last, as DrumStyle's does.
     */
    public static int arrangeAndPosition(ItemList list, int s_dur) {
        int i = 0;
        TimedItem item;
        while (i < list.size) {
            item = (TimedItem) list.elements[i];
            if (list.cursor == i)
                item.flags |= TimedItem.SELECTED;

            if (list.anchorIndex == i)
                item.flags |= TimedItem.ANCHOR;

            if ((item.flags & TimedItem.REORDERED) == TimedItem.REORDERED) {
                item.prevPosition = item.position;
                item.position = item.endPosition;
            }
            // sort key: position, then active before inactive, then original index
            item.orderBits = ((item.flags & TimedItem.ACTIVE) ^ TimedItem.ACTIVE) << 10 | (1 + item.position) << 12 | i;
            i++;
        }
        Arrays.sort(list.elements, 0, list.size);
        list.selectedCount = 0;
        list.cursor = 0;
        list.anchorIndex = -1;
        i = 0;
        while (i < list.size) {
            item = (TimedItem) list.elements[i];
            if ((item.flags & TimedItem.REMOVED) == TimedItem.REMOVED)
                break;

            // When several items carry NEW_CHILD or SELECTED, the last one in sorted order sets
            // the cursor; on a single item NEW_CHILD wins over SELECTED.
            if ((item.flags & TimedItem.NEW_CHILD) == TimedItem.NEW_CHILD) {
                item.flags &= ~TimedItem.NEW_CHILD;
                list.cursor = i;
            } else if ((item.flags & TimedItem.SELECTED) == TimedItem.SELECTED) {
                item.flags &= ~TimedItem.SELECTED;
                list.cursor = i;
            }
            // prevPosition becomes the old position minus the new one assigned below, that is, how
            // far the item moved. For REORDERED items the old position is the one saved before the
            // jump to endPosition. Example: old 50 and new offset 20 give 30.
            if ((item.flags & TimedItem.REORDERED) == TimedItem.REORDERED) {
                item.flags &= ~TimedItem.REORDERED;
                item.prevPosition -= s_dur;
            } else
                item.prevPosition = item.position - s_dur;

            if ((item.flags & TimedItem.ACTIVE) == TimedItem.ACTIVE) {
                list.selectedCount++;
                if ((item.flags & TimedItem.ANCHOR) == TimedItem.ANCHOR) {
                    item.flags = item.flags & ~TimedItem.ANCHOR;
                    list.anchorIndex = i;
                }
            }
            // Durations are floats but s_dur is an int, so each addition truncates. With s_dur 10
            // and durations 93.0 and 120.5, the positions are 10 and 103 and 223 is returned.
            item.position = s_dur;
            s_dur += item.duration;
            i++;
        }
        list.visibleCount = i;
        return s_dur;
    }

    public abstract int transferItem(E src, E tar, int s_dur);

    public abstract E createItem();

    public abstract void moveItem(E item, E i_pos);

    public abstract int initialOffset();


    /**
     * Growing creates items only for null slots and reuses objects left past size. Shrinking flags
     * slots from count to visibleCount-1 REMOVED with orderBits 0. A count between visibleCount
     * and size changes only visibleCount and exposes the old slots as they are.
     */
    public void setCount(int count) {
        if (count > size) {
            ensureCapacity(count + 1);
            while (size < count) {
                if (elements[size] == null) {
                    elements[size] = createItem();
                }
                ++size;
            }
        } else if (visibleCount > count) {
            int i = count;
            while (i < visibleCount) {
                ((E) elements[i]).flags = ListItem.REMOVED;
                ((E) elements[i]).orderBits = 0;
                i++;
            }
        }

        visibleCount = count;
    }

    public void select(int position) {
        if (position < 0 || position >= visibleCount) {
            return;
        }
        anchorIndex = position;
        if ((((E) elements[position]).flags & ListItem.ACTIVE) == 0)
            selectedCount++;
        ((E) elements[position]).flags |= ListItem.ACTIVE;
    }

    public void selectAll() {
        selectedCount = 0;
        for (int i = 0; i < visibleCount; ++i) {
            ((E) elements[i]).flags |= ListItem.ACTIVE;
            anchorIndex = i;
            ++selectedCount;
        }
    }

    /**
     * Neither path raises visibleCount, so get and currentItem do not return the item until
     * visibleCount grows, for example when arrangeAndPosition recounts the non-REMOVED items.
     * Returns null once size has reached capacity and no spare slot remains.
     */
    public E appendItem(int flags) {
        if (visibleCount < size) {
            E item = (E) elements[visibleCount];
            item.flags = flags;
            cursor = visibleCount;
            return item;
        }

        if (size >= capacity) {
            return null;
        }
        ensureCapacity(size + 1);
        E item = createItem();
        item.flags = flags;
        cursor = size;
        elements[size++] = item;
        return item;
    }

    public void deselect(int position) {
        if (position < 0 || position >= visibleCount) {
            return;
        }
        if ((((E) elements[position]).flags & ListItem.ACTIVE) != 0)
            selectedCount--;
        ((E) elements[position]).flags &= ~ListItem.ACTIVE;
    }

    public void deselectAll() {
        selectedCount = 0;
        anchorIndex = -1;
        for (int i = 0; i < visibleCount; ++i) {
            ((E) elements[i]).flags &= ~ListItem.ACTIVE;
        }
    }

    /**
     * Copies each ACTIVE item into the next slot after the visible range. It clears the original's
     * flags to 0 and marks the copy REORDERED, plus ACTIVE when keep is set, so arrangeAndPosition
     * places the copy at its endPosition. Example: 4 visible items, size 4, items 1 and 3 active:
     * extra is 2, copies land in slots 4 and 5, visibleCount becomes 6, and selectedCount becomes
     * 0 even when keep leaves the copies ACTIVE.
     */
    public boolean moveSelectedToEnd(boolean keep) {
        int extra;
        if (visibleCount >= capacity || selectedCount == 0)
            return false;

        if ((extra = selectedCount - (size - visibleCount)) > 0) {
            int sz = size + extra;
            ensureCapacity(sz > capacity ? capacity : sz);
        }
        int s_pos = initialOffset();
        int end = visibleCount;
        for (int i = 0; i < end; ++i) {
            E item = (E) elements[i];
            if ((item.flags & ListItem.ACTIVE) != ListItem.ACTIVE)
                continue;

            selectedCount--;
            E sel = (E) elements[visibleCount++];
            if (sel == null) {
                sel = createItem();
                elements[size++] = sel;
            }
            s_pos = transferItem((E) item, (E) sel, s_pos);
            item.flags = 0;
            sel.flags = keep ? ListItem.REORDERED | ListItem.ACTIVE : ListItem.REORDERED;
            if (size >= capacity)
                return true;
        }

        return true;
    }

    @Override
    public E peekNext() {
        if (visibleCount < 1)
            return null;
        return (E) elements[visibleCount - 1];
    }

    public E currentItem() {
        if (cursor >= visibleCount || cursor < 0)
            return null;
        return (E) elements[cursor];
    }

    public void resetActive() {
        for (int i = 0; i < visibleCount; ++i) {
            if ((((E) elements[i]).flags & ListItem.ACTIVE) == ListItem.ACTIVE)
                ((E) elements[i]).flags = ListItem.REMOVED;
        }
        selectedCount = 0;
        anchorIndex = -1;
    }

    public void clearAll() {
        for (int i = 0; i < visibleCount; ++i) {
            ((E) elements[i]).flags = ListItem.REMOVED;
        }

        if (growable)
            cursor = 0;
        else
            cursor = -1;
        visibleCount = 0;
        selectedCount = 0;
        anchorIndex = -1;
    }

    public void setCursor(int pos) {
        if (pos < visibleCount && pos >= 0) {
            cursor = pos;
        }
    }

    @Override
    public E get(int index) {
        if (index >= visibleCount || index < 0)
            return null;
        return (E) elements[index];
    }

    public int clampCursor(int val) {
        if (val >= visibleCount) {
            cursor = visibleCount - 1;
        } else {
            cursor = val < 0 ? 0 : val;
        }
        return cursor;
    }

    public boolean isActive(int index) {
        return index >= 0 && index < visibleCount && (((E) elements[index]).flags & ListItem.STATE_MASK) == ListItem.ACTIVE
                ;
    }
}
