/*
 * A list of CyroRioChannel tracks whose readable range is inUseCount rather than size, with an
 * activeTrack index and a DrumCursor for the active pitch.
 */
package app.cyrorio;

import java.util.Arrays;

import text.buffer.GrowableList;

public class DrumList extends GrowableList<CyroRioChannel> {

    public int inUseCount;
    public DrumCursor activePitch;
    public int activeTrack;

    public DrumList() {
        // Passes 61, the same count as DrumMachineState.instrumentSlots.
        super(61);
        inUseCount = 0;
        activeTrack = -1;
        activePitch = new DrumCursor();
    }

    @Override
    public CyroRioChannel get(int index) {
        // The bound excludes inUseCount, so only slots in the in-use range are returned.
        if (index >= inUseCount || index < 0)
            return null;
        return (CyroRioChannel) elements[index];
    }

    public CyroRioChannel activeElement() {
        // An activeTrack of -1, its reset value, makes this return null, as does any index at or
        // past inUseCount.
        if (activeTrack >= inUseCount || activeTrack < 0)
            return null;
        return (CyroRioChannel) elements[activeTrack];
    }

    @Override
    public String toString() {
        return  System.lineSeparator() + System.lineSeparator() +
                "DrumList{" +
                "inUse=" + inUseCount +
                ", activeTrack=" + activeTrack +
                ", activePitch=" + activePitch +
                ", elementData=" + Arrays.toString(elements) +
                ", size=" + size +
                '}';
    }
}
