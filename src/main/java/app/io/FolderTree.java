/*
 * Breadcrumb list of a folder path. Row 0 is a fixed root entry, and populate rebuilds the rows
 * after it from a TrackingTextBuffer whose offsets mark segment boundaries. Row state 3 marks a
 * lone root, 1 marks the current, last folder, and 0 marks every other row. The last row ends up
 * selected.
 */
package app.io;

import android.content.Context;
import android.graphics.Bitmap;

import listmodel.ListAdapter;
import listmodel.ListItem;
import app.drawing.BitmapResource;
import app.cyrorio.ChildListList;
import com.mivatia.pcomposer.R;
import text.buffer.TrackingTextBuffer;

public class FolderTree extends ListAdapter<ListItem> {

    public String rootName;

    public BitmapResource rootIcon;

    public BitmapResource folderIcon;

    /**
     * The root row built here is the only row that truncate(1) keeps across populate calls.
     */
    public FolderTree(Context context) {
        items = new ChildListList(4, 1);
        rootIcon = BitmapResource.fromResource(context, "ic_folder_root_24px", Bitmap.Config.ARGB_8888);
        folderIcon = BitmapResource.fromResource(context, "ic_folder_closed_24px", Bitmap.Config.ARGB_8888);
        rootName = context.getResources().getString(R.string.inversion_root);
        ListItem listItem = new ListItem();
        listItem.setText(rootName, true);
        listItem.state = 3;
        listItem.icon = rootIcon;
        items.add(listItem);
    }

    /**
     * A length from 0 up to offsets.size - 1 cuts the buffer's own offset count in place, which
     * shortens the path. A negative or too-large length leaves the path whole.
     */
    public void populate(TrackingTextBuffer path, int length) {
        items.truncate(1);
        if(length > -1 && length < path.offsets.size) {
            path.offsets.size = length;
        }
        int size = path.offsets.size;
        items.ensureCapacity(size);
        // offsets.data[0] ends the root part, and each later row is set from the previous offset
        // up to offsets.data[i2] - 1.
        int start = path.offsets.data[0];
        // The root keeps state 3 only when it is the sole entry.
        if(size > 1) {
            ListItem listItem = (ListItem) items.get(0);
            listItem.state = 0;
        }
        for(int i2 = 1; i2 < size; i2++) {
            // An item from peekNext is reused; a null result makes a new one.
            ListItem listItem = (ListItem) items.peekNext();
            if(listItem == null) listItem = new ListItem();
            listItem.setText(path.chars, start, path.offsets.data[i2] - 1, true);
            // State 1 marks the last, current folder.
            if(i2 == size - 1) {
                listItem.state = 1;
            } else {
                listItem.state = 0;
            }
            listItem.icon = folderIcon;
            items.add(listItem);
            start = path.offsets.data[i2];
        }
        // Selects the current folder, which is row 0 when only the root is shown.
        select(size - 1);
        // The list measures its items again.
        notifyItemChanged(-1);
    }
}
