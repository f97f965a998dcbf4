/*
 * Data holder for one scale name entry: numeric codes, a name buffer with starting capacity 16,
 * and flags.
 */
package app.scale;

import text.buffer.TextBuffer;

/**
 * Details of a scale.
 */

public class ScaleModelDetail {

    public int nameId;
    public int code;
    public int intervalCode;
    public int modeCode;
    public int modeOrder;
    public TextBuffer name;
    public boolean isFavorite;
    public int noteCount;
    public int semitonesMaxLeap;
    public boolean isMainName;

    public ScaleModelDetail() {
        name = new TextBuffer(16);
    }

    /**
     * Lists every field; the name is shown through the TextBuffer's own toString.
     */
    @Override
    public String toString() {
        return "ScaleModelDetail{" +
                "nameId=" + nameId +
                ", code=" + code +
                ", intervalCode=" + intervalCode +
                ", modeCode=" + modeCode +
                ", modeOrder=" + modeOrder +
                ", name=" + name +
                ", isFavorite=" + isFavorite +
                ", noteCount=" + noteCount +
                ", semitonesMaxLeap=" + semitonesMaxLeap +
                ", isMainName=" + isMainName +
                '}';
    }
}
