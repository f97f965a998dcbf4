package com.mivatia.pocketcomposer.activity.main.editor;

import static com.mivatia.pocketcomposer.RunningApp.idle;
import static com.mivatia.pocketcomposer.RunningApp.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.mivatia.pocketcomposer.RunningApp;
import com.mivatia.pcomposer.R;
import com.mivatia.pocketcomposer.activity.fileexplorer.FileExplorerActivity;
import com.mivatia.pocketcomposer.activity.fileexplorer.FileExplorerJobTest;
import com.mivatia.pocketcomposer.activity.main.MainActivity;
import com.mivatia.pocketcomposer.audio.AudioSyncNotifier;
import com.mivatia.pocketcomposer.widget.list.ListViewBase;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.billing.BillingDialog;
import app.billing.BillingManager;
import app.cyrorio.DrumStyle;
import app.dialog.InfoDialog;
import app.dialog.TextInputDialog;
import app.io.ProjectDirectories;

/** J27 drum styles edited and played in the editor screen; J28 drum library files and MIDI import. */
@RunWith(RobolectricTestRunner.class)
public class DrumEditorTest
{
    MainActivity main;
    EditorFragment editor;

    @Before
    public void startEditor() throws Exception
    {
        main = RunningApp.start();
        // The drum library folder, as the first run makes it.
        new File(ProjectDirectories.getInstance(main).drumProjectsDir.toString()).mkdirs();
        ShadowDialog.reset();
        View item = new View(main);
        item.setId(R.id.action_editor);
        main.onItemClicked(item);
        idle();
        editor = (EditorFragment) main.navHostFragment.getChildFragmentManager().getPrimaryNavigationFragment();
    }

    @After
    public void unpaidAgain() { BillingManager.currentSubscription = -1; }

    /** Picks row pos of one of the editor's lists, as a touch on it does. */
    void pick(int listId, int pos)
    {
        ListViewBase list = editor.getView().findViewById(listId);
        editor.onItemSelected(list, list.getAdapter(), null, pos);
        idle();
    }

    /** A new library with one style named name, made through the style manager. */
    DrumStyle newStyle(String name)
    {
        editor.getView().findViewById(R.id.create_library).performClick();
        pick(R.id.style_manager_menu_list, 0);
        TextInputDialog dialog = (TextInputDialog) ShadowDialog.getLatestDialog();
        dialog.editText.setText(name);
        dialog.contentView.findViewById(R.id.ok).performClick();
        idle();
        return (DrumStyle) editor.editorModel.styleMap.currentItem();
    }

    @Test
    public void aNewStyleIsShownOnTheGridAndPlaysInALoop() throws Exception
    {
        DrumStyle style = newStyle("Rock");
        assertEquals(1, editor.editorModel.styleMap.visibleCount);
        assertEquals("Rock", style.title.toString());
        assertEquals(View.VISIBLE, editor.styleBuilderLayout.getVisibility());
        // The style manager's lists and the grid below them are on screen.
        idleUntil(() -> editor.styleBuilderLayout.getHeight() > 0);
        assertTrue(editor.getView().findViewById(R.id.style_manager_menu_list).getHeight() > 0);
        assertTrue(editor.styleBuilderLayout.getTop() < editor.contentLayout.getHeight());

        AudioSyncNotifier notifier = AudioSyncNotifier.getInstance();
        notifier.phase = 0;
        editor.playerIcon.performClick();
        idleUntil(() -> notifier.phase == 2);
        assertTrue(editor.editorModel.playing);

        editor.playerIcon.performClick();
        assertFalse(editor.editorModel.playing);
    }

    @Test
    public void aLibrarySavedThroughTheExplorerOpensAgain() throws Exception
    {
        newStyle("Funk");
        // Unpaid: Save As opens the purchase dialog instead of the explorer.
        pick(R.id.main_menu_list, 2);
        Dialog shown = ShadowDialog.getLatestDialog();
        assertTrue(shown instanceof BillingDialog && shown.isShowing());
        assertEquals(null, shadowOf(main).getNextStartedActivity());

        BillingManager.currentSubscription = 2;
        pick(R.id.main_menu_list, 2);
        Intent save = shadowOf(main).getNextStartedActivity();
        FileExplorerActivity explorer = Robolectric.buildActivity(FileExplorerActivity.class, save).setup().get();
        explorer.saveText.setText("funk");
        explorer.findViewById(R.id.done_edit_icon).performClick();
        shadowOf(main).receiveResult(save, Activity.RESULT_OK, shadowOf(explorer).getResultIntent());
        File saved = new File(main.getDir("user", 0), "drumProjects/funk.pcd");
        idleUntil(() -> editor.editorModel.styleMap.title.toString().equals(saved.getPath()));
        assertTrue(saved.length() > 0);

        pick(R.id.main_menu_list, 8);
        assertEquals(0, editor.editorModel.styleMap.visibleCount);
        editor.getView().findViewById(R.id.open_library).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        explorer = Robolectric.buildActivity(FileExplorerActivity.class, open).setup().get();
        clickFile(explorer, "funk.pcd");
        shadowOf(main).receiveResult(open, Activity.RESULT_OK, shadowOf(explorer).getResultIntent());
        idleUntil(() -> editor.editorModel.styleMap.visibleCount == 1);
        assertEquals("Funk", ((DrumStyle) editor.editorModel.styleMap.currentItem()).title.toString());
    }

    @Test
    public void aMidiFileTheEngineCannotConvertReportsAnErrorAndKeepsTheLibrary() throws Exception
    {
        newStyle("Pop");
        pick(R.id.main_menu_list, 5);
        assertTrue(ShadowDialog.getLatestDialog() instanceof BillingDialog);

        BillingManager.currentSubscription = 4;
        pick(R.id.main_menu_list, 5);
        Intent pickMidi = shadowOf(main).getNextStartedActivity();
        assertEquals("audio/midi", pickMidi.getType());
        File midi = new File(main.getCacheDir(), "song.mid");
        try (FileOutputStream out = new FileOutputStream(midi)) { out.write("MThd".getBytes()); }
        shadowOf(main).receiveResult(pickMidi, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(midi)));
        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof InfoDialog);
        assertTrue(new File(main.getCacheDir(), "copied").isFile());
        assertEquals(1, editor.editorModel.styleMap.visibleCount);
    }

    static void clickFile(FileExplorerActivity explorer, String name) throws InterruptedException
    {
        FileExplorerJobTest.row(explorer, name).findViewById(R.id.content_layout).performClick();
    }
}
