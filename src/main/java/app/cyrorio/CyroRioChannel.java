/*
 * A drum channel item that owns a StyleChildList of StyleChild entries and syncs it with another
 * channel through the Notifier listener callbacks. onStart and onChange copy the other channel's
 * list into this one, and onChange then calls markAllUnused on the other channel's list. onStop
 * goes the other way and writes this channel's entries into the other channel's list. compareTo
 * orders channels by orderBits, with REORDERED ones first on ties, and toString dumps the fields
 * with decoded flag names.
 */
package app.cyrorio;

import text.buffer.Notifier;

public class CyroRioChannel extends ListItem implements Notifier.Listener<CyroRioChannel> {

    public StyleChildList styleChildList;
    public int orderId;
    public int theme;
    public StyleModel styleModelReference;
    public int cyroRioIndex;
    public boolean mute;
    /** Sound of an editor drum channel: instrument, mixer volume and pan, MIDI channel and program. */
    public int instrument;
    public int volume;
    public int pan;
    public int channel;
    public int program;

    public CyroRioChannel() {
        orderId = 0;
        theme = 0;
        styleChildList = new StyleChildList(16);
    }

    /**
     * Each constructor creates a separate StyleChildList for the channel.
     */
    public CyroRioChannel(StyleModel model, int id, int flags, int theme, int orderId) {
        styleModelReference = model;
        cyroRioIndex = id;
        this.flags = flags;
        this.theme = theme;
        this.orderId = orderId;
        styleChildList = new StyleChildList(16);
        mute = false;
    }

    @Override
    public void onStart(CyroRioChannel obj) {
        CyroRioChannel pair = (CyroRioChannel) obj;
        styleChildList.copyFrom(pair.styleChildList);
    }

    /**
     * Data flows from this channel (tar) into the argument (src). src's in-use entries past tar's
     * count are flagged REMOVED, and src gets new StyleChild slots when tar has more in-use
     * entries than src holds. Then each of tar's in-use params is copied with its flags cleared
     * and its low byte set to the argument's model pitchIndex.
     */
    @Override
    public void onStop(CyroRioChannel obj) {
        CyroRioChannel out = (CyroRioChannel) obj;
        StyleChildList src = out.styleChildList;
        StyleChildList tar = styleChildList;
        int c = out.styleModelReference.pitchIndex;
        int s = src.inUse;
        int i = tar.inUse;
        int j;
        if (s > i) {
            while (i < src.inUse) {
                ((StyleChild) src.elements[i]).flags = StyleChild.REMOVED;
                i++;
            }
        } else if (i > src.size) {
            src.ensureCapacity(i + 1);
            while (src.size < tar.inUse) {
                src.elements[src.size] = new StyleChild();
                src.size++;
            }
        }

        StyleChild item;
        for (j = 0, i = tar.inUse; j < i; j++) {
            long l = ((StyleChild) src.elements[j]).params = ((StyleChild) tar.elements[j]).params;
            item = (StyleChild) src.elements[j];
            item.flags = 0;
            // Example: params 0x10640A with pitchIndex 38 becomes 0x106426; only the index byte
            // (bits 0-7) changes, while velocity, start and end point stay.
            item.params = l & 0xffffffffffffff00L | (long) c;
        }
        // inUse ends equal to tar's count, so any entries flagged REMOVED above now lie past the
        // in-use range.
        src.inUse = i;
    }

    @Override
    public void onChange(CyroRioChannel obj) {
        CyroRioChannel arg = (CyroRioChannel) obj;
        styleChildList.copyFrom(arg.styleChildList);
        arg.styleChildList.markAllUnused();
    }

    @Override
    public int compareTo(Object obj) {
        // Example: orderBits 5 against 7 gives -1 whatever the flags.
        int i = orderBits;
        int j = ((CyroRioChannel) obj).orderBits;
        if (i > j) {
            return 1;
        }
        if (i < j) {
            return -1;
        }

        // Reordered channels go first among equal orderBits; two alike compare as 0.
        boolean reordered = (flags & REORDERED) == REORDERED;
        boolean otherReordered = (((CyroRioChannel) obj).flags & REORDERED) == REORDERED;
        return reordered == otherReordered ? 0 : (reordered ? -1 : 1);
    }

    @Override
    public String toString() {
        return  " " +
                System.lineSeparator() + System.lineSeparator() +
                "CyroRioChannel{" +
                "orderId=" + orderId +
                ", theme=" + theme +
                ", styleChildList=" + styleChildList +
                ", styleModelReference=" + styleModelReference +
                ", cyroRioIndex=" + cyroRioIndex +
                ", mute=" + mute +
                ", orderBits=" + orderBits +
                ", flags=" + flags + ((flags & REMOVED) == REMOVED ? "REMOVED " : "" ) + ((flags & SELECTED) == SELECTED ? "SELECTED " : "" ) + ((flags & REORDERED) == REORDERED ? "REORDERED " : "" ) + ((flags & ACTIVE) == ACTIVE ? "ACTIVE " : "" ) + ((flags & NEW_CHILD) == NEW_CHILD ? "NEW_CHILD " : "" ) +
                '}' +
                System.lineSeparator();
    }
}
