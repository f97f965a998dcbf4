/*
 * ActionDialog listener that ignores both answers; the activity passed in is not kept.
 */
package app.main;

import com.mivatia.pocketcomposer.activity.main.MainActivity;

import app.dialog.ActionDialog;

public class NoOpDialogCallback implements ActionDialog.Listener {
    public NoOpDialogCallback(MainActivity activity) {}
    public void onAccept() {}
    public void onReject() {}
}
