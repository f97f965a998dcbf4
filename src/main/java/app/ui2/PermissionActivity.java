/*
 * Base activity that installs a crash reporter and routes volume keys to music on creation, and
 * shows permission choices in a lazily made list dialog.
 */
package app.ui2;

import android.media.AudioManager;
import android.os.Bundle;

import app.dialog.ListDialog;

public class PermissionActivity extends ThemedActivity
{
    public ListDialog permissionRequester;

    public void requestPermissions(String[] permissionList, int[] stringIds, int initSelectionIndex, int titleId, int requestId, int[] disabledItems)
    {
        if (permissionRequester == null)
            permissionRequester = new ListDialog(this);
        permissionRequester.showList(permissionList, null, initSelectionIndex, getResources().getString(titleId), requestId, disabledItems);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The reporter sets itself as every thread's default handler, replacing any earlier one.
        new CrashReporter(this);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }
}
