/*
 * A list item that packs its values into one long and keeps two further words of four-bit levels,
 * one nibble per position. Getters shift and mask. Setters clear the field's bits, then OR in the
 * new value. setAll rebuilds params and writes levels either at one position or, with fill, from
 * levelCount down to 0. ChildItemList sets orderBits before Arrays.sort, and compareTo orders by
 * it.
 */
package app.creator.style;

import app.cyrorio.ListItem;

public class ChildItem extends ListItem {
    
    /**
     * Packed item values: index in bits 0-7, velocity in bits 8-15,
     * start in bits 16-31, duration in bits 32-47 and depth + 8 in
     * bits 56-59 (0 there means a depth of 0).
     */
    public long params = 0L;
    /**
     * Four-bit level per position; position p uses bits 4p to 4p + 3.
     */
    public long levelsA;
    /**
     * Four-bit level per position, stored with an offset of 8.
     */
    public long levelsB;

    /**
     * Highest position written when levels are filled.
     */
    public static int levelCount = 14 - 1;

    /**
     * Decodes each packed field and labels the flag bits 1, 4, 8, 2 and 16 in that order.
     */
    @Override
    public String toString() {
        return new StringBuilder()
            .append("CreatorChild")
            .append('{')
            .append("params=").append(params)
            .append("] << ")
            .append("index ")
            .append((int) (params & 0xff))
            .append(" >> << ")
            .append("velocity ")
            .append(getVelocity())
            .append(" >> << ")
            .append("start ")
            .append(getStart())
            .append(" >> << ")
            .append("duration ")
            .append(getDuration())
            .append(" >> << ")
            .append("flags ")
            .append(flags)
            .append(" >>")
            .append(", flags spec=")
            .append((flags & 1) == 1 ? "REMOVED " : "")
            .append((flags & 4) == 4 ? "SELECTED " : "")
            .append((flags & 8) == 8 ? "REORDERED " : "")
            .append((flags & 2) == 2 ? "ACTIVE " : "")
            .append((flags & 16) == 16 ? "NEW_CHILD " : "")
            .append('}')
            .append(System.lineSeparator())
            .toString();
    }

    public int getDuration() {
        return (int) (((params >> 32) & 0xffffL));
    }

    /**
     * Equal orderBits give -1, so this never returns 0.
     */
    @Override
    public int compareTo(Object o) {
        return orderBits > ((ChildItem) o).orderBits ? 1 : -1;
    }

    /**
     * Clearing bits 32-47 first keeps the old and new duration from mixing. The duration is ORed
     * in unmasked, so it must be 0 to 65535.
     */
    public void setDuration(int duration) {
        	params &= ~0xffff00000000L;
        	params |= ((long)duration << 32);
    }

    /**
     * Flags are not copied.
     */
    public void copyFrom(ChildItem fromChild) {
        this.params = fromChild.params;
        this.levelsA = fromChild.levelsA;
        this.levelsB = fromChild.levelsB;
    }

    /**
     * Removes the +8 offset, so stored nibbles 0 to 15 read as -8 to 7; nibble 5 gives -3.
     */
    public int getLevelB(int pos) {
        return (((int)(levelsB >> (pos << 2)) & 0xf) - 8);
    }

    /**
     * With fill, value goes to pos and to every lower position down to 0. value + 8 is cut to four
     * bits, so -3 stores 5 and values outside -8 to 7 wrap.
     */
    public void setLevelB(int pos, int value, boolean fill) {
		if (fill)
			for ( ; pos >= 0; pos--) {
				levelsB &= ~(15L << (pos << 2));
				levelsB |= (((value + 8) & 0xfL) << (pos << 2));
			}
		else {levelsB &= ~(15L << (pos << 2));
			levelsB |= (((value + 8) & 0xfL) << (pos << 2));
		}
    }

    /**
     * A zero nibble reads as 0, not -8, which matches setDepth storing nothing for 0; nibble 11
     * gives 3.
     */
    public int getDepth() {
        return ((int)(params >> 56) & 0xf) != 0 ?
            (((int)(params >> 56) & 0xf) - 8) : 0;
    }

    public void setDepth(int value) {
        params &= 0xf0ffffffffffffffL;
		// A depth of -8 also leaves the nibble at 0, so it reads back as 0.
		if (value != 0)
		params |= (((value + 8) & 0xfL) << 56);
    }

    /**
     * No offset here, so levels read as 0 to 15.
     */
    public int getLevelA(int position) {
        return (int) ((levelsA >> (position << 2)) & 0xf);
    }

    public void setLevelA(int pos, int value, boolean fill) {
		if (fill)
			for ( ; pos >= 0; pos--) {
				levelsA &= ~(15L << (pos << 2));
				levelsA |= ((value & 0xfL) << (pos << 2));
			}
		else {levelsA &= ~(15L << (pos << 2));
        levelsA |= ((value & 0xfL) << (pos << 2));}
    }

    /**
     * params is rebuilt from scratch, so depth and bits 48-63 become 0. levelsA takes the low four
     * bits of index, and fill covers positions levelCount (13) down to 0.
     */
    public void setAll(int index, int position, int velocity, int start, int duration,
                       int flags, int levelB, boolean fill) {
        this.params = (start & 0xffffL) << 16 | 
        (((velocity & 0xffL) << 8) | ((index & 0xffL)) | (duration & 0xffffL) << 32);
        this.flags = flags;
		if (fill)
		for(int i = levelCount;i >= 0;i--) {
			levelsA &= ~(15L << (i << 2));
			levelsA |= ((index & 0xfL) << (i << 2));
			levelsB &= ~(15L << (i << 2));
			levelsB |= (((levelB + 8) & 0xfL) << (i << 2));
        } else {
			levelsA &= ~(15L << (position << 2));
			levelsA |= ((index & 0xfL) << (position << 2));
			levelsB &= ~(15L << (position << 2));
			levelsB |= (((levelB + 8) & 0xfL) << (position << 2));
        }
    }

    public int getStart() {
        return (int) ((params >> 16) & 0xffff);
    }

    /**
     * As in setDuration, startTime goes in unmasked and must fit in 16 bits.
     */
    public void setStart(int startTime) {
        params &= ~0xffff0000L;
        params |= (long) startTime << 16;
    }

    public int getVelocity() {
        return (int) ((params >> 8) & 0xff);
    }

    public void setVelocity(int velocityOf) {
        params &= ~0xff00L;
        params |= (long) velocityOf << 8;
    }
}
