/*
 * Holds one instrument's name, image name, id and bitmap as a list entry whose id is instrumentId.
 */
package app.tuning;

import android.graphics.Bitmap;

import list.ListItem;
import text.buffer.TextBuffer;

public class InstrumentModel implements ListItem {
    public TextBuffer name = new TextBuffer(16);//instrument name
    public String imageName; //instrument image name
    public int instrumentId;//instrument id
    public Bitmap image;//instrument image

    @Override
    public int getId() {
        return instrumentId;
    }

    @Override
    public String toString() {
        // The bitmap is left out of the text form; only name, imageName and instrumentId are
        // printed.
        return "InstrumentModel{" +
                "name=" + name +
                ", imageName='" + imageName + '\'' +
                ", id=" + instrumentId +
                '}';
    }

}
