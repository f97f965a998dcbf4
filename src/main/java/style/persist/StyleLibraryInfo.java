/*
 * Holds a style file's listing as filled by readStyleLibraryInfo: the path, a dataName taken from
 * the path through FileUtils, and up to capacity kind-0 ItemList entries, with count marking how
 * many are filled.
 */
package style.persist;

import java.util.Arrays;

import app.io.FileUtils;
import text.buffer.TextBuffer;

public class StyleLibraryInfo {

    public TextBuffer path;
    public TextBuffer dataName;
    public ItemList[] styles;
    public int count;

    public StyleLibraryInfo(String path, int capacity) {
        super();

        this.count = 0;
        this.path = new TextBuffer(path);
        this.dataName = new TextBuffer(FileUtils.removeExtension(FileUtils.getFileName(path)));
        this.styles = new ItemList[capacity];
    }

    @Override
    public String toString() {
        return System.lineSeparator() + "StyleLibraryInfoT{" + " path=" + path + ", data=" + Arrays.toString(styles) + ", size=" + count + ", selected=0" + '}';
    }
}
