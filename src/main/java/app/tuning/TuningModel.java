/*
 * Holds one tuning as a list entry keyed by tuningId, preset to a six-note standard tuning on
 * instrument 6 with string length 650; custom and shortString start false.
 */
package app.tuning;

import list.ListItem;
import text.buffer.TextBuffer;

public class TuningModel implements ListItem {
    public TextBuffer name = new TextBuffer("Standard");//tuning name
    public TextBuffer tuning = new TextBuffer("E4 B3 G3 D3 A2 E2");//tuning
    public int tuningId = 0;//tuning id
    public int instrumentId = 6;//instrument id
    public int stringLength = 650;//string length
    public float stringSpaceFirst = 10.5f;//string space, first
    public float stringSpaceLast = 8.5f;//string space, last
    public boolean custom = false;
    public boolean shortString = false;

    @Override
    public int getId() {
        return tuningId;
    }

    @Override
    public String toString() {
        // Prints every field, but under shorter or different labels: tuningId as id, the spacing
        // fields as stringSpaceF and stringSpaceL, and the flags as isCustom and isShortString.
        return "TuningModel{" +
                "name=" + name +
                ", tuning=" + tuning +
                ", id=" + tuningId +
                ", instrumentId=" + instrumentId +
                ", stringLength=" + stringLength +
                ", stringSpaceF=" + stringSpaceFirst +
                ", stringSpaceL=" + stringSpaceLast +
                ", isCustom=" + custom +
                ", isShortString=" + shortString +
                '}';
    }


}
