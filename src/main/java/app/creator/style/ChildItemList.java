package app.creator.style;

import app.cyrorio.ItemList;
import app.cyrorio.ListItem;

import java.util.Arrays;

public class ChildItemList extends ItemList {
    
    /**
     * Items 0..inUse-1 are live. Items from inUse to size are spare instances kept for reuse.
     */
    public int inUse = 0;
    
    public int defaultLevel = ChildItem.levelCount;

    /**
     * Order that ensureSorted restores: 0 sorts by key, any other value by position.
     */
    public int sortMode;
    
    public ChildItemList(int amount) {
        super(amount, 1000, false);
    }
    
    @Override
    public ListItem createItem() {
        // Never used to fill slots here; setCount, obtain, obtainCopy and copyFrom create
        // ChildItem instances themselves.
        return null;
    }
    
    @Override
    public void clearAll() {
        // Instances stay in place for reuse, only flagged 1, which toString shows as REMOVED.
        for (int i = 0; i < this.size; i++) {
            ChildItem item = (ChildItem)this.elements[i];
            if (item != null)
                item.flags = 1;
        }
        this.inUse = 0;
    }
    
    @Override
    public void setCount(int amount) {
        int start = this.size;
        if (amount > start) {
            this.ensureCapacity(amount + 1);
            
            // Existing instances in empty-looking slots are reused; only null slots get a new
            // ChildItem.
            for (int i = size;i < amount; i++) {
                if (this.elements[i]== null)
                    this.elements[i] = new ChildItem();              
                this.size++;
            }
        } else if (this.inUse > amount) {
            for (int i = amount;i < inUse; i++) {
                ((ChildItem)this.elements[i]).flags = 1;
            }
        }
        for (int i = this.inUse; i < amount; i++)
            ((ChildItem)this.elements[i]).flags &= ~1;
        this.inUse = amount;
    }
    
    /**
     * Returns the first unused {@link ChildItem} filled with the given values,
     * or a new one appended to the list.
     *
     * @return the filled item, or null when the list already holds 1000 items
     */
    public ChildItem obtain(int index, int position, int velocity, int duration,
            boolean fill) {
        // inUse is not advanced here; sortByKey or sortByPosition counts the item in. Until then,
        // another call returns the same instance.
        if (inUse < size) {
            ChildItem item = (ChildItem)elements[inUse];
            // Flag 16 marks the item new until a sort makes it active. Level B is written as 0,
            // stored as nibble 8.
            item.setAll(index, defaultLevel, position, velocity, duration,
                16, 0, fill);
            return item;
        }
        else if (size < 1000) { // Has capacity for residence.
            ensureCapacity(size + 1);
            
            ChildItem newChild = new ChildItem();
            newChild.setAll(index, defaultLevel, position, velocity, duration,
                16, 0, fill);
            // size grows but inUse does not; the next sort counts the item.
            elements[this.size++] = newChild;
            return newChild;
        }
        return null;
    }
    
    /**
     * Returns the first unused {@link ChildItem}, or a new one appended to the
     * list, holding a copy of the values of the given item.
     *
     * @return the filled item, or null when the list already holds 1000 items
     */
    public ChildItem obtainCopy(ChildItem fromChild) {
        if (inUse < size) {
            ChildItem item = (ChildItem)elements[inUse];
            item.copyFrom(fromChild);
            // copyFrom keeps the old flags, so the new flag is set afterwards.
            item.flags = 16;
            return item;
        }
        else if (size < 1000) { // Has capacity for residence.
            ensureCapacity(size + 1);
            
            ChildItem newChild = new ChildItem();
            newChild.copyFrom(fromChild);
            newChild.flags = 16;
            elements[this.size++] = newChild;
            return newChild;
        }
        return null;
    }
    
    /**
     * Copies the used items of the given {@link ChildItemList} into this list,
     * growing it where needed.
     * 
     * @param childList 
     *   the list to copy
     */
    public void copyFrom(ChildItemList childList) {
        // Items beyond the source's count are flagged removed. Storage grows only when the source
        // has more items than this list holds.
        if (inUse > childList.inUse) {
            for (int i = childList.inUse;i < inUse; i++)
                ((ChildItem)this.elements[i]).flags = 1;
        } else if (childList.inUse > size) {
            this.ensureCapacity(childList.inUse + 1);
            while (size < childList.inUse) {
                this.elements[size] = new ChildItem();              
                this.size++;
            }
        }
        for (int i = 0, len = childList.inUse; i < len; i++) {
            ChildItem toItem = (ChildItem)this.elements[i];           
            ((ChildItem)this.elements[i]).params = ((ChildItem)childList.elements[i]).params;
            ((ChildItem)this.elements[i]).levelsA = ((ChildItem)childList.elements[i]).levelsA;
            ((ChildItem)this.elements[i]).levelsB = ((ChildItem)childList.elements[i]).levelsB;
            // Copied items carry no flags: neither removed, selected nor new.
            toItem.flags = 0;            
        }
        inUse = childList.inUse;
    }
    
    @Override
    public ChildItem get(int index) {
        // Only in-use items can be read; any other index gives null.
        return (index >= inUse || index < 0) ? null :
            (ChildItem)this.elements[index];
    }
    /**
     * @return always 0
     */
    @Override
    public int initialOffset() {
        return 0;
    }

    @Override public void select(int position) {
        if (position >= 0 && position < inUse) {
            // The anchor follows the last selected position.
            this.anchorIndex = position;
            if ((((ChildItem)elements[anchorIndex]).flags & 2) == 0)
                selectedCount++;
            ((ChildItem)elements[anchorIndex]).flags |= 2;
        }
    }

    @Override public boolean isActive(int position) {
        return
            position >= 0 && position < inUse &&
            (((ChildItem)elements[position]).flags & 3) == 2;   
    }
    @Override public void deselect(int position) {
        if (position >= 0 && position < inUse) {
           if ((((ChildItem)elements[position]).flags & 2) != 0)
               selectedCount--;
           ((ChildItem)elements[position]).flags &= ~2;
        }
    }
    @Override public void deselectAll() {
        selectedCount    = 0;        
        // -1 marks that there is no anchor.
        this. anchorIndex = -1;
        
        for (int i = 0; i < inUse; i++)
            ((ChildItem)elements[i]).flags &= ~2;
    }
    @Override public void selectAll() {
        selectedCount = 0;
        
        for (int i = 0; i < inUse; i++) {           
            ((ChildItem)elements[i]).flags |= 2;
            // The anchor ends on the last in-use item; with none in use it is left as it was.
            anchorIndex = i;        
            selectedCount++;
        }
    }
    @Override public int transferItem(ListItem from, ListItem to, int arg2) {
        ChildItem
            fromItem = ((ChildItem)from),
            toItem =   ((ChildItem)to);
            
        return 0;
    }
    @Override
    public void moveItem(ListItem from, ListItem to) {
        ChildItem
            fromChild   = (ChildItem)from,
            toChild     = (ChildItem)to,
            nextChild   = (ChildItem)peekNext();
        toChild.copyFrom(fromChild);
        // The source loses all its flags. The target keeps its own flags and gains flag 2.
        fromChild.flags = 0;
        toChild.flags |=  2;
    }

    /**
     * Sorts the items by activity, level at the default position and start;
     * removed items go last. Items up to the first removed one stay in use,
     * new items become active.
     */
    public void sortByKey() {
        for (int i = 0, len = this.size; i < len; i++) {
            ChildItem item = (ChildItem)elements[i];
            int flags = item.flags;
            // Inactive items get bit 11, removed ones bit 30, and the level goes in bits 12-15.
            // For example, active with level 3 and start 100 gives 12388; inactive, 14436.
            item.orderBits =
                (((flags ^ 2) & 2) << 10) |
                ((flags & 1) << 30) |
                (item.getLevelA(defaultLevel) << 12) |
                 item.getStart();
        }
        // Only the first size slots are sorted; spare capacity is left alone.
        Arrays.sort(elements, 0, size);
        
        // inUse is recomputed as the run of items before the first removed one, and selectedCount
        // is counted again over that run.
        for (inUse = 0, selectedCount = 0; inUse < size; inUse++) {
            ListItem toItem = (ChildItem)elements[inUse];
            int flags = toItem.flags;
            if ((flags & 1) == 1)
                break;
            if ((flags & 16) == 16) {
                ((ChildItem)toItem).flags = (flags & ~16);
                anchorIndex = inUse;
                // A new item ends with flags exactly 2, so any other flag it had is dropped. The
                // anchor ends on the last new item.
                toItem.flags = 2;
            }
            if ((((ChildItem)toItem).flags & 2) ==
                2) {
                selectedCount++;
            }
        }
    }
    
    /**
     * Sorts the items by start; removed items go last. Items up to the first
     * removed one stay in use, new items become active.
     */
    public void sortByPosition() {
        for (int i = 0, len = this.size; i < len; i++) {
            ChildItem item = (ChildItem)elements[i];
            int flags = item.flags;
            // Removed items sort after all others. For example, a removed item with start 40 gives
            // (1 << 30) | 40.
            item.orderBits =
                (flags & 1) << 30 | item.getStart();
        }
        Arrays.sort(elements, 0, size);
        
        for (inUse = 0, selectedCount = 0; inUse < size; inUse++) {
            ChildItem toItem = (ChildItem)elements[inUse];
            int flags = toItem.flags;
            if ((flags & 1) == 1)
                break;
            if ((flags & 16) == 16) {
                ((ChildItem)toItem).flags = (flags & ~16);
                anchorIndex = inUse;
                toItem.flags = 2;
            }
            if ((((ChildItem)toItem).flags & 2) ==
                2) {
                selectedCount++;
            }
        }
    }
    /**
     * Sorts in sortMode's order, which counts new items in and makes them active.
     */
    public void ensureSorted() {
        if (sortMode == 0) {
            sortByKey();
        } else {
            sortByPosition();
        }
    }

    @Override
    public String toString() {
        return System.lineSeparator() + System.lineSeparator() +
        "CreatorChildList{" +
            "elementData=" + Arrays.toString(elements) +
            ", size=" + size +
            ", inUse=" + inUse +
        "}" + System.lineSeparator();
    }
}
