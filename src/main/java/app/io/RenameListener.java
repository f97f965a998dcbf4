/*
 * Dialog callback that renames a file or folder inside its own parent folder. On success it
 * refreshes the explorer, and on failure it shows a short toast.
 */
package app.io;

import android.widget.Toast;

import com.mivatia.pcomposer.R;
import com.mivatia.pocketcomposer.activity.fileexplorer.FileExplorerAdapter;
import app.dialog.TextInputDialog;

import java.io.File;

public class RenameListener implements TextInputDialog.OnTextEnteredListener {

    public final FileExplorerAdapter explorer;
    public final File target;

    public RenameListener(FileExplorerAdapter explorer, File target) {
        this.explorer = explorer;
        this.target = target;
    }

    @Override
    public void onTextEntered(int id, CharSequence text) {
        boolean success = (this.target.isDirectory()
                ? target.renameTo(new File(target.getParent(), text.toString()))
                : target.renameTo(new File(target.getParent(), text.toString()
                + "." + explorer.fileUtil.getExtension(target))));
        if(success) {
            explorer.refreshSelectable();
        } else Toast.makeText(
                explorer.activity, this.target.isDirectory()
                        ? R.string.rename_folder_error
                        : R.string.rename_file_error, Toast.LENGTH_SHORT)
                .show();
    }
}
