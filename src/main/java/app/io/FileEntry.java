/*
 * Wraps a File with an order number and makes folders sort after plain files, with ties broken by
 * File's path comparison.
 */
package app.io;

import java.io.File;

public class FileEntry implements Comparable {


    public int order;
    public File file;

    @Override
    public int compareTo(Object another) {
        // Casts the argument to FileEntry, so comparing against any other type throws
        // ClassCastException.
        if(this.file.isDirectory()) {
            if(!((FileEntry) another).file.isDirectory()) return 1;
        } else {
            if(((FileEntry) another).file.isDirectory()) return -1;
        }
        return this.file.compareTo(((FileEntry) another).file);
    }

    @Override
    public String toString() {
        return "FileT{" +
                "order=" + order +
                ", wrapped=" + file +
                '}';
    }
}
