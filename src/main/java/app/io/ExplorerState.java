/*
 * Keeps the file explorer's view settings, meaning filter, sort, scroll offsets and packed flags,
 * and can share one copy through the static instance.
 */
package app.io;

import com.mivatia.pocketcomposer.activity.fileexplorer.FileExplorerActivity;

public class ExplorerState {

    public static ExplorerState instance;

    public OperationState adapter;

    public int filterMode;

    public int scrollX;

    public int scrollY;

    public int sortMode;

    public int flags;

    /**
     * The initial flags come from FileExplorerActivity.packFlags(true, true, false), whose bit
     * layout lives there.
     */
    public ExplorerState(FileExplorerActivity fileExplorerActivity) {
        this.flags = FileExplorerActivity.packFlags(true, true, false);
        this.adapter = new OperationState(fileExplorerActivity);
    }
}
