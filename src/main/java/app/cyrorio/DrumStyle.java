/*
 * A timed library item describing one drum style: a title, a time signature and quantize setting,
 * an instruments value and a DrumList of channels. copyFrom deep-copies another style into this
 * one, reusing this style's channel objects. compareTo orders styles for
 * ItemList.arrangeAndPosition's sort and puts REMOVED styles last. updateTitle stores the title
 * and sets duration from its measured pixel width.
 */
package app.cyrorio;

import android.text.TextPaint;

import com.mivatia.pocketcomposer.widget.drummachine.BuilderLibraryView;

import java.util.Objects;

import text.buffer.TextBuffer;

public class DrumStyle extends TimedItem {

    public TextBuffer title;
    public DrumList list;
    public int timeSignatureNumerator;
    public int beatQuantizeIndex;
    public int beatQuantize;
    public long instruments;

    public DrumStyle() {
        timeSignatureNumerator = 4;
        beatQuantizeIndex = 3;
        beatQuantize = 4;
        instruments = 0L;
        title = new TextBuffer(16);
        list = new DrumList();
    }

    /**
     * Here list_src is this style's list (the destination) and list_tar is src's list (the
     * source). Destination channels past the source's in-use count are flagged REMOVED, and new
     * CyroRioChannel slots are added when the source uses more channels than the destination
     * holds. Each in-use channel gets the source's fields and a copy of its StyleChildList.
     * instrument, volume, pan, channel and program are not copied.
     */
    public void copyFrom(DrumStyle src) {
        instruments = src.instruments;
        timeSignatureNumerator = src.timeSignatureNumerator;
        beatQuantizeIndex = src.beatQuantizeIndex;
        beatQuantize = src.beatQuantize;
        position = src.position;
        prevPosition = src.prevPosition;
        endPosition = src.endPosition;
        duration = src.duration;
        orderBits = src.orderBits;
        flags = src.flags;
        title.copyFrom(src.title);
        DrumList list_src = list;
        DrumList list_tar = src.list;
        int s = list_src.inUseCount;
        int i = list_tar.inUseCount;
        int j;
        if (s > i) {
            j = i;
            while (j < list_src.inUseCount) {
                ((CyroRioChannel) list_src.elements[j]).flags = ListItem.REMOVED;
                j++;
            }
        } else if (i > list_src.size) {
            list_src.ensureCapacity(i + 1);
            while (list_src.size < list_tar.inUseCount) {
                list_src.elements[list_src.size] = new CyroRioChannel();
                list_src.size++;
            }
        }
        j = 0;
        for (int a = list_tar.inUseCount; j < a; j++) {
            CyroRioChannel channel = (CyroRioChannel) list_src.elements[j];
            CyroRioChannel channelLosistDrumList = (CyroRioChannel) list_tar.elements[j];
            // Throws NullPointerException if a destination slot inside the source's in-use range
            // is null.
            Objects.requireNonNull(channel);
            channel.orderBits = channelLosistDrumList.orderBits;
            channel.flags = channelLosistDrumList.flags;
            channel.styleModelReference = channelLosistDrumList.styleModelReference;
            channel.cyroRioIndex = channelLosistDrumList.cyroRioIndex;
            channel.theme = channelLosistDrumList.theme;
            channel.orderId = channelLosistDrumList.orderId;
            channel.mute = channelLosistDrumList.mute;
            channel.styleChildList.copyFrom(channelLosistDrumList.styleChildList);
            // Flags end as 0 on every copied channel, so no REMOVED, ACTIVE or other flag carries
            // over from the source.
            channel.flags = (byte) 0;
        }
        list_src.inUseCount = list_tar.inUseCount;
        // activeTrack goes to -1, so activeElement returns null right after a copy.
        list_src.activeTrack = -1;
    }

    /**
     * Returns 0 only for two REMOVED styles, even for equal orderBits. A REMOVED style sorts after
     * any other, and two REMOVED styles compare as equal.
     */
    @Override
    public int compareTo(Object obj) {
        int i = flags;
        if ((i & ListItem.REMOVED) == ListItem.REMOVED) {
            return (((DrumStyle) obj).flags & ListItem.REMOVED) == ListItem.REMOVED ? 0 : 1;
        }
        DrumStyle style = (DrumStyle) obj;
        if ((style.flags & ListItem.REMOVED) == ListItem.REMOVED) {
            return -1;
        }
        return orderBits <= style.orderBits ? -1 : 1;
    }

    public void updateTitle(BuilderLibraryView builderLibraryView, CharSequence sequence) {
        title.writeSequence(sequence, true);
        // duration is the rounded text width plus left and right padding plus gap, with
        // minItemWidth as a floor. Example: text 73.4 px, paddings 8 and 8, gap 4 gives
        // (int)(73.9) = 73, plus 20 = 93; with minItemWidth 120 the duration becomes 120.
        int width = builderLibraryView.textPaddingLeft + builderLibraryView.textPaddingRight + builderLibraryView.gap;
        TextPaint textPaint = builderLibraryView.textPaint;
        TextBuffer styleTitle = title;
        duration = (int) (textPaint.measureText(styleTitle.chars,
                0, styleTitle.length) + 0.5f) + width;
        float f = builderLibraryView.minItemWidth;
        if (duration < f) {
            duration = f;
        }
    }

    @Override
    public String toString() {
        return  System.lineSeparator() + System.lineSeparator() +
                "Style{" +
                "title=" + title +
                ", list=" + list +
                ", timeSignatureNumerator=" + timeSignatureNumerator +
                ", beatQuantizeIndex=" + beatQuantizeIndex +
                ", beatQuantize=" + beatQuantize +
                ", instruments=" + instruments +
                ", left=" + position +
                ", flags spec=" + ((flags & REMOVED) == REMOVED ? "REMOVED " : "" ) + ((flags & SELECTED) == SELECTED ? "SELECTED " : "" ) + ((flags & REORDERED) == REORDERED ? "REORDERED " : "" ) + ((flags & ACTIVE) == ACTIVE ? "ACTIVE " : "" ) + ((flags & NEW_CHILD) == NEW_CHILD ? "NEW_CHILD " : "" )+
                '}' +
                System.lineSeparator();
    }
}
