/*
 * A growable list of harmony chords that starts with room for 64 entries and prints its backing
 * array and size for debugging.
 */
package app.harmony;


import java.util.Arrays;

import util.ToStringHelper;
import text.buffer.GrowableList;

public class HarmonyGroup extends GrowableList<HarmonyChord> {
    public HarmonyGroup() {
        super(64);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder().append("HarmonyGroupItem{, elementData=");
        builder.append(Arrays.toString(this.elements));
        builder.append(", size=");
        return ToStringHelper.appendAndBuild(builder, this.size, '}');
    }
}
