/*
 * Holds a fixed pool of chord slots, each carrying notes, a chord type and a root, which the scale
 * screen fills and shows as a nested chord list.
 */
package com.mivatia.pocketcomposer.activity.main.scale;

import listmodel.ListAdapter;
import listmodel.ListItem;

import app.cyrorio.ChildListList;

public class ChordSlotList extends ListAdapter<ChordSlotList.ChordSlot> {

    public ChordSlotList() {
        items = new ChildListList(12, 1);
        for (int i = 0; i < 12; i++) {
            ChordSlot slot = new ChordSlot();
            items.add(slot);
        }
        // The twelve slots stay allocated, but the size is reset so the list reads as empty until
        // a filler raises the size again over those reused objects.
        items.size = 0;
    }

    public static final class ChordSlot extends ListItem {
        public int notes;
        public int chordType;
        public int root;
    }
}
