package app.util;

import app.bravaro.ChordList;

/**
 * The progression clipboard: a chord list that takes the selected chords of a groove (copy, or
 * cut, which also clears them there) and inserts them into another (paste).
 */
public class Clipboard<T extends ChordList> {
    public final T content;
    public boolean hasContent;

    public Clipboard(T content) {
        this.content = content;
    }

    public void copy(ChordList source) {
        content.onStart(source);
        hasContent = content.visibleCount > 0;
    }

    public void pasteInto(ChordList target) {
        content.onStop(target);
    }
}
