/*
 * An entry that packs index, velocity, start and end point into one long. Its getters and setters
 * each touch only their own bit range, and compareTo orders entries by orderBits.
 */
package app.cyrorio;

// params layout: bits 0-7 index, 8-15 velocity, 16-31 start, 32-47 end point
public class StyleChild extends ListItem {

    public long params;

    public StyleChild() {
        params = 0L;
        flags = 0;
    }

    public StyleChild(long params) {
        this.params = 0L;
        this.params = params;
        flags = 0;
    }

    public int getEndPoint() {
        return (int) ((params >> 32) & 0xffff);
    }

    /**
     * The setters do not mask their argument: point must lie in 0..65535, since a larger or
     * negative value also sets bits above 47.
     */
    public void setEndPoint(int point) {
        params = (params & ~0xffff00000000L) | ((long) point << 32);
    }

    public int getVelocity() {
        return (int) ((params >> 8) & 0xff);
    }

    /**
     * sep must lie in 0..255; any value outside that range spills into the higher fields.
     */
    public void setVelocity(int sep) {
        params = (params & ~0xff00L) | ((long) sep << 8);
    }

    public int getStart() {
        return (int) ((params >> 16) & 0xffff);
    }

    public void setStart(int point) {
        params = (params & ~0xffff0000L) | ((long) point << 16);
    }

    /**
     * Unlike the setters, this masks every part, and shift_func fills the end point field.
     * Example: setAll(38, 100, 16, 32, 0) gives 0x2000106426.
     */
    public void setAll(int index, int velocity, int start, int shift_func, int flags) {
        params = (long) (velocity & 0xff) << 8 | (long) (index & 0xff) | ((long) (start & 0xffff) << 16) | (((long) shift_func & 0xffff) << 32);
        this.flags = flags;
    }

    /**
     * Returns 0 when both items have equal orderBits.
     */
    @Override
    public int compareTo(Object obj) {
        return orderBits > ((StyleChild) obj).orderBits ? 1 : (orderBits < ((StyleChild) obj).orderBits ? -1 : 0);
    }

    @Override
    public String toString() {
        return  "StyleChild{" +
                "params=" + params + " << index " + (int) (params & 0xffL) + " >> << velocity " + getVelocity() + " >> << start " + getStart() + " >> << end_point " + getEndPoint() + " >> << flags " + flags +
                " >>, flags spec=" + ((flags & REMOVED) == REMOVED ? "REMOVED " : "" ) + ((flags & SELECTED) == SELECTED ? "SELECTED " : "" ) + ((flags & REORDERED) == REORDERED ? "REORDERED " : "" ) + ((flags & ACTIVE) == ACTIVE ? "ACTIVE " : "" ) + ((flags & NEW_CHILD) == NEW_CHILD ? "NEW_CHILD " : "" )+
                '}' +
                System.lineSeparator();
    }
}
