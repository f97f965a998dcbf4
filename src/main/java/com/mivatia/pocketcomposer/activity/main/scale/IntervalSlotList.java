/*
 * Holds interval slots, each pairing an interval code with a pitch set; unlike the chord slot
 * list, it starts with no slots created.
 */
package com.mivatia.pocketcomposer.activity.main.scale;

import listmodel.ListAdapter;
import listmodel.ListItem;

import app.cyrorio.ChildListList;

public class IntervalSlotList extends ListAdapter<IntervalSlotList.IntervalSlot> {

    public IntervalSlotList() {
        items = new ChildListList(12, 1);
    }

    public static final class IntervalSlot extends ListItem {
        public int intervalCode;
        public int pitchSet;
    }
}
