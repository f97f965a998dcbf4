package app.creator.style;

import app.cyrorio.ItemList;
import app.cyrorio.ListItem;

import com.mivatia.pocketcomposer.widget.drummachine.DrumGridView;

import text.buffer.Notifier;
import text.buffer.TextBuffer;

import java.util.Arrays;

/**
 * List of {@link CreatorStyle} items laid out by {@link DrumGridView}.
 */
public
class ItemLibrary    extends   ItemList
                 implements    DrumGridView.LayoutHelper,
                                 Notifier.Listener<ItemLibrary> {
	public TextBuffer title;

    public
    ItemLibrary(int amount) {
		super(amount, 120, true);
		title = new TextBuffer(16);
	}
    /**
     * Clears this list
     */
    @Override public void
    clearAll() {
        // Items stay for reuse; their titles and nested lists are cleared and they are flagged 1.
        super.clearAll();
        
        title.reset();
        
        for (int i = 0; i < size; i++) {
            CreatorStyle item = (CreatorStyle)elements[i];
            if (item != null) {
                item.title.reset();
	            item . flags =  1;
                item .list.clearAll();
            }
        }
    }
    @Override
    public ListItem createItem() {
        return new  CreatorStyle();
    }
    /**
     * Moves the source's flag-2 items here and flags them 1 in the source. This assumes
     * layout.selectedCount equals the number of such items, because only that many slots are
     * prepared.
     */
    @Override public void
    onChange(ItemLibrary tree) {
        ItemLibrary layout = (ItemLibrary)tree;

        if (visibleCount > layout.selectedCount) {
            for (int i = layout.selectedCount; i < visibleCount; i++)
                ((CreatorStyle)elements[i]).flags = 1;
        } else if (layout.selectedCount > size) {
	        this.ensureCapacity(layout.selectedCount + 1);
            while (size < layout.selectedCount) {
	            this.elements[size] = new CreatorStyle();              
	            size++;
            }
        }
        // The visible run is rebuilt from the copies alone.
        visibleCount = 0;
        
        for (int i = 0; i < layout.visibleCount; i++) {
            ListItem fromItem = (ListItem) layout.elements[i];
            int      flags    = fromItem.flags;
            if ((flags & 2) == 2) {
                ListItem toItem = (ListItem) this.elements[visibleCount++];
                ((CreatorStyle)toItem).copyFrom(((CreatorStyle)fromItem));
                fromItem.flags = 1;
            }
        }
    }
    /**
     * Same as onChange, but the source items keep their flags: they are copied, not moved.
     */
    @Override public void
    onStart(ItemLibrary tree) {
		ItemLibrary layout = (ItemLibrary)tree;
		if (visibleCount > layout.selectedCount) {
			for (int i = layout.selectedCount; i < visibleCount; i++)
				((CreatorStyle)elements[i]).flags = 1;
		} else if (layout.selectedCount > size) {
	        this.   ensureCapacity(layout.selectedCount + 1);
            while (size < layout.selectedCount) {
	            this.elements[size] = new CreatorStyle();              
	            size++;
            }
        }
		visibleCount = 0;
		for (int i = 0; i < layout.visibleCount; i++) {
			ListItem fromItem = (ListItem) layout.elements[i];
			int      flags    = fromItem.flags;
			if ((flags & 2) == 2) {
			    ListItem toItem = (ListItem) this.elements[visibleCount++];
                ((CreatorStyle)toItem).copyFrom(((CreatorStyle)fromItem));
			}
		}
    }
    /**
     * Copies the items of this list into the given one, placed after its
     * current item or at its initial offset.
     */
    @Override public void
    onStop(ItemLibrary tree) {
		ItemLibrary layout = (ItemLibrary)tree;
		// Anchor is the current item's position, or the end of the last item when there is no
		// current item.
		CreatorStyle fromItem = (CreatorStyle)layout.currentItem();
		int anchor;
		if (fromItem == null)
		    anchor = layout.initialOffset();
		else
		    anchor = (int)fromItem.position;
		copyItems(this, layout, anchor);
    }
	/**
	 * Appends copies of the used items of one list to another, as far as the
	 * target's limit allows.
	 *
	 * @param from
	 *        the list to copy from; its copied items lose their flags
	 * @param to
	 *        the list to append to
	 * @param anchor
	 *        the end position given to every copied item
	 */
	public static void
	copyItems(ItemLibrary from, ItemLibrary to, int anchor) {
		int inUse = to.visibleCount;
		int limit = to.capacity;
		if (inUse >= limit)
			return;
		int size = to.size;
		if (size >= limit)
			return;
		int count = from.visibleCount;
		if (count == 0)
			return;
		// The need is measured against spare instances. For example, size 10, visibleCount 7 and
		// count 5 leave 3 spare, so 2 are missing and storage grows to 12, capped at limit.
		int missing = count - (size - inUse);
		if (missing > 0) {
			int needed = size + missing;
			to.ensureCapacity(needed <= limit ? needed : limit);
		}
		for (int i = 0; i < from.visibleCount; i++) {
			CreatorStyle fromItem = (CreatorStyle)from.elements[i];
			// Reuses the spare instance at visibleCount. A null slot gets a new item appended at
			// size.
			CreatorStyle toItem = (CreatorStyle)to.elements[to.visibleCount++];
			if (toItem == null) {
				toItem = new CreatorStyle();
				to.elements[to.size++] = toItem;
			}
			toItem.copyFrom(fromItem);
			toItem.position = fromItem.position;
			toItem.endPosition = anchor;
			// The source item loses its flags; the copy is flagged 8.
			fromItem.flags = 0;
			toItem.flags = 8;
			// Copying stops once size reaches capacity, leaving the remaining source items
			// uncopied.
			if (to.size >= to.capacity)
				return;
		}
	}
	
    /**
     * Appends an item and places it at the given position.
     *
     * @param position the position of the new item
     * @return {@link ListItem}, or null when none could be appended
     */
    @Override
    public ListItem appendItem(int position) {
        CreatorStyle item =
       (CreatorStyle)super.appendItem(16);
        // The base append can fail; a null is passed on unchanged. Start and end both get the
        // position, and prevPosition is reset.
        if (item != null) {
           item.endPosition = position;
           item.position = position;
           item.prevPosition = 0;
        }
        return item;
    }
    /**
     * Lays the items out one after another, each as wide as its title plus
     * padding but at least the minimum item width.
     *
     * @return the end position of the last item
     */
    @Override public int
    measureContentWidth(DrumGridView view) {
        int margin = view.paddingLeft;
        for (int i = 0; i < this.visibleCount; i++) {
            CreatorStyle child =
           (CreatorStyle)this.elements[i];
            
            // Example: paddings 8 and 8, gap 4 and text 37.3 give 20 + 37 = 57. With a minimum
            // item width of 64 this becomes 64.
            int   measuredWidth =
                  view.textPaddingLeft + view.textPaddingRight + view.gap;
            float avail =
                  view.textPaint. measureText(
                  child.title.chars, 0,
                  child.title.length) + .5f;
                  measuredWidth +=
                 (int)avail;
            
            child.duration = measuredWidth;
            
            if (child.duration <  view.minItemWidth)
                child.duration =  view.minItemWidth;
            
            child        .position  = margin;
            margin        = (int) (margin + child.duration);
        }
        return margin;
    }
	/**
	 * Finds the item whose span contains the given x.
	 * 
	 * @param x
	 *        the x-position of the item to search for 
	 *        
	 * @return the index where item is found or -1 if no item at position
	 */
	@Override
	public int findIndex(int x, int acc) {
		int i, len = visibleCount;
		for (i = 0; i < len; i++) {
			CreatorStyle nav = (CreatorStyle) elements[i];
			// Spans are half-open: x at position + duration belongs to the next item.
			if (x >= nav.position && x < nav.position + nav.duration)
				return i;
		}
		return -1;
	}
	/**
	 * Returns the end position of the last used item, or 0 when the list
	 * is empty.
	 * 
	 * @return int offset used to schedule next item position
	 */
	@Override
	public int initialOffset() {
    	final int pos = visibleCount - 1;
		// Depends on positions and durations set by measureContentWidth.
		return visibleCount < 1 ? 0 : (
			(int) ( ((CreatorStyle) elements[pos]).position +
                    ((CreatorStyle) elements[pos]).duration));
	}
	
	@Override public int
    transferItem(ListItem from, ListItem to, int position) {
        CreatorStyle fromItem = (CreatorStyle)from, toItem = (CreatorStyle)to;

        toItem.copyFrom  (fromItem);
        toItem.position = fromItem.position;
        toItem.endPosition = position;
        
        // Returns the position right after the copied item's span.
        return (int) (position + toItem.duration);
	}
	@Override public void
	moveItem(ListItem from, ListItem to) {
        CreatorStyle fromItem = (CreatorStyle)from, toItem = (CreatorStyle)to;
        
        CreatorStyle next       = (CreatorStyle) this.peekNext();
        int position            = next == null ? 0 : (int) (next.position + 1);
                                  // Position after the next item, or 0 when there is none.
        toItem.copyFrom   (fromItem);
        toItem.position         =   fromItem.position;
        toItem.endPosition      =             position;
        fromItem.flags        =         0;
        // The target keeps its other flags and gains flag 4; the source is cleared.
        toItem.flags         |=         4;
    }
    @Override public
    String toString() {
        // Labels differ from the field names: inUse is visibleCount, activeCount is selectedCount,
        // lastActive is anchorIndex, and selected is cursor.
        return
      new StringBuilder("CreatorLibrary{limit=").append(   capacity).
        append(", inUse=").append(visibleCount).
        append(", activeCount=").append(    selectedCount).
        append(", lastActive=").append(  anchorIndex).
        append(", selected=").append(     cursor).
        append(", alwaysAnItemSelected=").append(         growable).
        append(", title=").append    ((Object) title).
        
        append(", elementData=").append(Arrays.   toString(   this.elements)).
        append(", size=").append( size).
        
        append('}').
        
        toString();
    }
}
