/*
 * Plain holder for one scale entry's identifiers, harmony function, interval code and two filter
 * values, with a string form for inspection.
 */
package app.harmony;

import text.buffer.TextBuffer;

public class ScaleModelCompact {
    public TextBuffer name;
    public String tag;
    public int nameId;
    public int code;
    public int intervalCode;
    public int harmonyFunction;
    public int filter1;
    public int filter2;

    /**
     * nameId and code stay 0 until they are set elsewhere.
     */
    public ScaleModelCompact(String key, int harmonyFunction, int intervalCode, int f1, int f2) {
        tag = key;
        this.harmonyFunction = harmonyFunction;
        this.intervalCode = intervalCode;
        name = new TextBuffer(16);
        filter1 = f1;
        filter2 = f2;
    }

    @Override
    public String toString() {
        // Lists every field in declaration order; name is printed through TextBuffer's own
        // toString.
        return "ScaleModelCompact{" +
                "name=" + name +
                ", tag='" + tag + '\'' +
                ", nameId=" + nameId +
                ", code=" + code +
                ", intervalCode=" + intervalCode +
                ", harmonyFunction=" + harmonyFunction +
                ", filter1=" + filter1 +
                ", filter2=" + filter2 +
                '}';
    }
}
