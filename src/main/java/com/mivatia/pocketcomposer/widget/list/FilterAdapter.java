/*
 * Keeps a list of scale filter entries in step with the shared ScaleStore and the library's
 * current HarmonyStyle. rebuild first recomputes each entry's state and match flag from the
 * style's bitmask and the store version. It then refills items in scale-list order when the style
 * is locked, and otherwise puts matching entries first. refresh recomputes the same two fields
 * over items in place without reordering them. Both return early when no style is current and
 * finish with notifyItemChanged(-1).
 */
package com.mivatia.pocketcomposer.widget.list;

import app.cyrorio.ChildListList;
import app.harmony.HarmonyStyle;
import app.scale.ScaleItem;
import app.harmony.ScaleStore;
import listmodel.ListAdapter;
import listmodel.ListItem;

/**
 * filterItems holds one FilterItem per scale-list position, and any position may be null. items holds
 * the same items in display order.
 */
public class FilterAdapter extends ListAdapter<FilterAdapter.FilterItem> {
    /**
     * Within one rebuild or refresh pass, only the first in-style scale whose tonic equals the
     * style's primary selection gets this state. Other in-style entries get 0 and out-of-style
     * entries get 3.
     */
    public static final int STATE_CURRENT = 1;

    public ChildListList filterItems; /* filter item list */
    public ScaleStore store;

    public FilterAdapter() {
        this.items = new ChildListList(12,1);
        this.filterItems = new ChildListList(12,1);
        // Nothing here fills filterItems, so rebuild places nothing until entries are put into it.
        this.store = ScaleStore.instance;
    }

    public void rebuild() {
        HarmonyStyle style = (HarmonyStyle) store.library.currentItem();
        if(style == null) return;

        // The style index is used as a bitmask over scale sort orders. Example: order 0b101 admits
        // scales with sortOrder 0 or 2, since 1<<2 is 4 and 4 & 5 is not 0.
        final int order = style.getIndex();
        // Without this reset, each rebuild would append every entry again after the old ones.
        items.size = 0; // clear -- we will add items in the proper order
        FilterItem item;
        int itemSize = store.scaleList.size;
        ScaleItem scale;
        int currentIndex = -1;
        for(int i = 0; i < itemSize; i++) {
            item = (FilterItem) filterItems.get(i);
            if(item == null) continue;
            scale = (ScaleItem) store.scaleList.elements[i];
            int bitOrder = 1<<scale.sortOrder;
            if((bitOrder & order) != 0) {
                // An entry matches only when it carries every bit set in store.version. Bits
                // 0b1110 with version 0b0110 match, but bits 0b1010 do not, because 0b1010 &
                // 0b0110 gives 0b0010.
                item.matches = (item.bits & store.version) == store.version;
                item.state = 0;
                if ((currentIndex == -1) && (scale.tonic == style.primary.selectedId)) {
                    item.state = STATE_CURRENT;
                    currentIndex = i;
                }
            } else {
                item.state = 3;
                item.matches = false;
            }
        }

        // A locked style keeps scale-list order. Otherwise the two passes below place matching
        // entries before non-matching ones, and each group stays in scale-list order.
        if(style.isLocked() == 1) {
            itemSize = store.scaleList.size;
            for (int index = 0; index < itemSize; ++index) {
                item = (FilterItem) filterItems.get(index);
                if (item == null)
                    continue;
                items.add(item);
            }
        } else {
            // matching items first
            itemSize = store.scaleList.size;
            for (int index = 0; index < itemSize; ++index) {
                item = (FilterItem) filterItems.get(index);
                if (item == null)
                    continue;
                if (item.matches)
                    items.add(item);
            }
            // then non-matching items
            itemSize = store.scaleList.size;
            for (int index = 0; index < itemSize; ++index) {
                item = (FilterItem) filterItems.get(index);
                if (item == null)
                    continue;
                if (!item.matches)
                    items.add(item);
            }
        }
        notifyItemChanged(-1);
    }

    @Override
    public int getCount() {
        // This reports the scale list's size, which exceeds the number of entries in items when
        // some positions hold no entry.
        return store.scaleList.size;
    }

    @Override
    public void onItemLongPressed(ListItem m, int index) {
        // Only the pressed item is marked, so any other entry marked current keeps that state
        // until the next rebuild or refresh.
        m.state = STATE_CURRENT;
    }

    public void refresh() {
        HarmonyStyle style = (HarmonyStyle) store.library.currentItem();
        if(style == null) return;

        FilterItem item;
        int itemSize = store.scaleList.size;
        ScaleItem scale;
        final int order = style.getIndex();

        int currentIndex = -1;
        for(int i = 0; i < itemSize; i++) {
            // This walks items in display order, so the entry marked current is the first
            // qualifying one in display order. That can differ from the entry rebuild picks in
            // scale-list order.
            item = (FilterItem)items.get(i);
            if(item == null) continue;
            // item.index maps the displayed entry back to its position in the scale list.
            scale = (ScaleItem) store.scaleList.elements[item.index];
            int bitOrder = 1<<scale.sortOrder;
            if((bitOrder & order) != 0) {
                item.state = 0;
                if((currentIndex == -1) && (scale.tonic == style.primary.selectedId)) {
                    item.state = STATE_CURRENT;
                    currentIndex = i;
                }
                item.matches = (item.bits & store.version) == store.version;
            } else {
                item.state = 3;
                item.matches = false;
            }
        }

        notifyItemChanged(-1);
    }


    public static final class FilterItem extends ListItem {
        public int index;
        public boolean matches;
        public long bits;
    }

}
