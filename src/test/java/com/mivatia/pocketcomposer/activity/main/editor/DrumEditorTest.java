/*
 * Robolectric tests that drive the drum editor screen through its own views, lists and dialogs,
 * checking the editor model and the drawn result. Each test starts the app, opens the editor
 * through MainActivity.onItemClicked and waits for the style manager list to be bound. Libraries
 * and styles are made with the helpers newStyle and addStyle, which go through the New style text
 * dialog. Files go through FileExplorerActivity, whose result intent is handed back to the main
 * activity with receiveResult. The static BillingManager.currentSubscription decides whether paid
 * menu items open the purchase dialog, so tests set it and the After method puts it back to -1.
 */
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
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.mivatia.pocketcomposer.RunningApp;
import com.mivatia.pcomposer.R;
import com.mivatia.pocketcomposer.widget.list.ListViewBase;
import com.mivatia.pocketcomposer.activity.fileexplorer.FileExplorerActivity;
import com.mivatia.pocketcomposer.activity.fileexplorer.FileExplorerJobTest;
import com.mivatia.pocketcomposer.activity.main.MainActivity;
import com.mivatia.pocketcomposer.audio.AudioSyncNotifier;
import com.mivatia.pocketcomposer.widget.drummachine.BuilderLibraryView;
import com.mivatia.pocketcomposer.widget.drummachine.DrumBuilderLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.billing.BillingDialog;
import app.billing.BillingManager;
import app.cyrorio.DrumStyle;
import app.dialog.InfoDialog;
import app.dialog.TextInputDialog;
import app.io.AssetFileHelper;
import app.io.ProjectDirectories;

/** Drum styles edited and played in the editor screen; drum library files and MIDI import. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DrumEditorTest
{
    /**
     * Both fields are set again before each test; editor is whatever fragment the nav host shows
     * once the editor item has been handled.
     */
    MainActivity main;
    EditorFragment editor;

    @Before
    public void startEditor() throws Exception
    {
        // The app is started first because the project directories and the dialog shadow both need
        // the running activity.
        main = RunningApp.start();
        // The drum library folder, as the first run makes it.
        new File(ProjectDirectories.getInstance(main).drumProjectsDir.toString()).mkdirs();
        // Clears the dialogs recorded so far, so getLatestDialog in the helpers only returns
        // dialogs opened during this test.
        ShadowDialog.reset();
        // A plain View that carries the action_editor id is passed as the clicked item; the id is
        // what selects the editor screen.
        View item = new View(main);
        item.setId(R.id.action_editor);
        main.onItemClicked(item);
        // Lets the navigation run, so the primary navigation fragment read next is the editor.
        idle();
        editor = (EditorFragment) main.navHostFragment.getChildFragmentManager().getPrimaryNavigationFragment();
        // The editor binds its style manager from a task on the worker thread.
        idleUntil(() -> ((ListViewBase) editor.getView().findViewById(R.id.style_manager_menu_list)).listViewListener != null);
    }

    /**
     * currentSubscription is static and tests set it to 2 or 4, so without this reset a later test
     * in the same process would start as paid.
     */
    @After
    public void unpaidAgain() { BillingManager.currentSubscription = -1; }

    /** Picks the row that reads title in one of the editor's lists. */
    void pick(int listId, String title)
    {
        // The list must be found in the editor's own view; an id that is not there gives
        // RunningApp.pick a null view.
        RunningApp.pick(editor.getView().findViewById(listId), title);
    }

    /** A new library with one style named name, made through the style manager. */
    DrumStyle newStyle(String name)
    {
        // create_library first, so the style added next is the only one in a fresh library.
        editor.getView().findViewById(R.id.create_library).performClick();
        return addStyle(name);
    }

    /** A style named name added to the open library; it takes the channels of the shown one. */
    DrumStyle addStyle(String name)
    {
        pick(R.id.style_manager_menu_list, "New style");
        // Assumes the latest dialog is the text input opened by New style; any other dialog fails
        // the cast.
        TextInputDialog dialog = (TextInputDialog) ShadowDialog.getLatestDialog();
        dialog.editText.setText(name);
        dialog.contentView.findViewById(R.id.ok).performClick();
        // Lets the OK handling finish, so currentItem returns the style just added.
        idle();
        return (DrumStyle) editor.editorModel.styleMap.currentItem();
    }

    @Test
    public void twoNewStylesAreShownOnTheGridAndPlayInALoop() throws Exception
    {
        DrumStyle rock = newStyle("Rock");
        DrumStyle style = addStyle("Pop");
        // newStyle plus addStyle leave exactly two styles in the library.
        assertEquals(2, editor.editorModel.styleMap.visibleCount);
        assertEquals("Pop", style.title.toString());
        assertEquals(View.VISIBLE, editor.styleBuilderLayout.getVisibility());
        assertTrue(style.list.inUseCount > 0);
        // The first channels share their styleModelReference, which shows Pop took its channels
        // from Rock, the style shown when it was added.
        assertEquals(rock.list.get(0).styleModelReference, style.list.get(0).styleModelReference);
        // The style manager's lists and the grid below them are on screen.
        idleUntil(() -> editor.styleBuilderLayout.getHeight() > 0);
        assertTrue(editor.getView().findViewById(R.id.style_manager_menu_list).getHeight() > 0);
        assertTrue(editor.styleBuilderLayout.getTop() < editor.contentLayout.getHeight());
        // The strip above the grid slides the new tile in as it draws, then shows both tiles.
        BuilderLibraryView strip = editor.libraryView;
        View row = (View) strip.getParent();
        // The bitmap matches the strip's parent row, so the pixel coordinates below are in the
        // row's space.
        Bitmap bitmap = Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888);
        // The tile's slide only advances as the row is drawn, so each round draws, waits one 16 ms
        // frame and stops once jumpSmoother.progress reaches 1.
        idleUntil(() -> {
            row.draw(new Canvas(bitmap));
            RunningApp.idleFor(16);
            return strip.jumpSmoother.progress == 1F;
        });
        row.draw(new Canvas(bitmap));
        // The row's rightmost pixel at the strip's middle height is transparent, so nothing is
        // drawn past the two tiles.
        assertEquals(0, Color.alpha(bitmap.getPixel(row.getWidth() - 1, strip.getTop() + strip.getHeight() / 2)));
        for (DrumStyle tile : new DrumStyle[] {rock, style}) {
            // A tile's centre is the strip's left plus the tile's position plus half its duration,
            // less the scroll; left 0, position 100, duration 80 and scroll 20 give x 120.
            int x = strip.getLeft() + tile.position + (int) tile.duration / 2 - strip.scrollOffset;
            assertTrue(tile.title + " tile on screen", x < strip.getRight());
            assertTrue(tile.title + " tile drawn", Color.alpha(bitmap.getPixel(x, strip.getTop() + strip.getHeight() / 2)) > 0);
        }
        // A tap on the grid's first row adds a note to the second style.
        RunningApp.tap(editor.drumBuilderView, 10, editor.styleBuilderLayout.timeBarHeight + editor.styleBuilderLayout.zoom / 2);
        // The first grid row belongs to the first channel, so the note lands in its
        // styleChildList.
        assertEquals(1, style.list.get(0).styleChildList.inUse);
        // With the Style tab open, a tap on the last track, where the window shows it, adds a note to it.
        pick(R.id.option_list, "Style");
        // last indexes the final channel; with four channels in use it is 3.
        int last = style.list.inUseCount - 1;
        int[] at = new int[2];
        editor.drumBuilderView.getLocationInWindow(at);
        // The y is the grid's window top plus the time bar plus the centre of row last; zoom 40
        // and last 3 give 140 below the time bar. The tap goes to the decor view, so it reaches
        // whatever the window draws at that point.
        RunningApp.tap(main.getWindow().getDecorView(), at[0] + 10, at[1] + editor.styleBuilderLayout.timeBarHeight + editor.styleBuilderLayout.zoom * (last + 0.5f));
        assertEquals(1, style.list.get(last).styleChildList.inUse);

        AudioSyncNotifier notifier = AudioSyncNotifier.getInstance();
        // phase is reset first, so the wait for phase 2 can only end through playback started in
        // this test.
        notifier.phase = 0;
        // The player shows one picture stopped and another while the pattern plays.
        Bitmap stopped = RunningApp.art(editor.playerIcon);
        RunningApp.touch(editor.playerIcon);
        idleUntil(() -> notifier.phase == 2);
        assertTrue(editor.editorModel.playing);
        assertFalse(stopped.sameAs(RunningApp.art(editor.playerIcon)));

        // The second touch stops the pattern and the icon goes back to exactly the stopped
        // picture.
        RunningApp.touch(editor.playerIcon);
        assertFalse(editor.editorModel.playing);
        assertTrue(stopped.sameAs(RunningApp.art(editor.playerIcon)));
    }

    @Test
    public void aChannelsNotesAreCutAndPastedOntoAnotherChannel() throws Exception
    {
        DrumStyle style = newStyle("Rock");
        DrumBuilderLayout grid = editor.styleBuilderLayout;
        // Centre of the first channel's row; adding one zoom moves to the second channel's row.
        float row = grid.timeBarHeight + grid.zoom / 2;
        RunningApp.tap(editor.drumBuilderView, 10, row);
        assertEquals(1, style.list.get(0).styleChildList.inUse);

        // The long press makes channel 0 active, so Cut removes its notes and not another
        // channel's.
        holdChannel(row);
        RunningApp.pick(grid.optionsView.optionList, "Edit");
        assertTrue(grid.optionsView.clipboardList.isShown());
        RunningApp.pick(grid.optionsView.clipboardList, "Cut");
        assertEquals(0, style.list.get(0).styleChildList.inUse);
        // With channel 1 active, Paste puts the cut note into it.
        holdChannel(row + grid.zoom);
        RunningApp.pick(grid.optionsView.clipboardList, "Paste");
        assertEquals(1, style.list.get(1).styleChildList.inUse);
    }

    /** A long press on the channel rack at y makes that channel the active one. */
    void holdChannel(float y)
    {
        View rack = editor.styleBuilderLayout.channelRack;
        // DOWN and UP share the down time t, so the view reads them as one gesture.
        long t = SystemClock.uptimeMillis();
        rack.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
        // Waiting 100 ms past the long press timeout lets the long press fire before UP; an
        // earlier UP would be a plain tap.
        RunningApp.idleFor(ViewConfiguration.getLongPressTimeout() + 100);
        rack.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, y, 0));
        idle();
    }

    @Test
    public void aLibrarySavedThroughTheExplorerOpensAgain() throws Exception
    {
        newStyle("Funk");
        addStyle("Soul");
        // Unpaid: Save As opens the purchase dialog instead of the explorer.
        pick(R.id.main_menu_list, "Save as");
        // While unpaid, Save as shows the purchase dialog and starts no activity.
        Dialog shown = ShadowDialog.getLatestDialog();
        assertTrue(shown instanceof BillingDialog && shown.isShowing());
        assertEquals(null, shadowOf(main).getNextStartedActivity());

        BillingManager.currentSubscription = 2;
        pick(R.id.main_menu_list, "Save as");
        Intent save = shadowOf(main).getNextStartedActivity();
        // The explorer is built from the very intent the editor started, and its result goes back
        // as the system would deliver it.
        FileExplorerActivity explorer = Robolectric.buildActivity(FileExplorerActivity.class, save).setup().get();
        explorer.saveText.setText("funk");
        explorer.findViewById(R.id.done_edit_icon).performClick();
        shadowOf(main).receiveResult(save, Activity.RESULT_OK, shadowOf(explorer).getResultIntent());
        // The library is written under the app's "user" directory, in drumProjects.
        File saved = new File(main.getDir("user", 0), "drumProjects/funk.pcd");
        // The wait ends once the library's title has become the saved file's path.
        idleUntil(() -> editor.editorModel.styleMap.title.toString().equals(saved.getPath()));
        assertTrue(saved.length() > 0);

        // Convert library writes a style library and says the file was saved.
        new File(ProjectDirectories.getInstance(main).getDirectory(2).toString()).mkdirs();
        // The folder for directory 2 is made before converting, as done for the drum folder in
        // setup.
        pick(R.id.main_menu_list, "Convert library");
        Intent convert = shadowOf(main).getNextStartedActivity();
        explorer = Robolectric.buildActivity(FileExplorerActivity.class, convert).setup().get();
        explorer.saveText.setText("funk");
        explorer.findViewById(R.id.done_edit_icon).performClick();
        shadowOf(main).receiveResult(convert, Activity.RESULT_OK, shadowOf(explorer).getResultIntent());
        // String.valueOf turns a missing toast into "null", so the wait keeps going rather than
        // throwing.
        idleUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).endsWith("funk.pcs"));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("File saved. "));

        pick(R.id.main_menu_list, "Close");
        // Close leaves no styles loaded.
        assertEquals(0, editor.editorModel.styleMap.visibleCount);
        editor.getView().findViewById(R.id.open_library).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        explorer = Robolectric.buildActivity(FileExplorerActivity.class, open).setup().get();
        clickFile(explorer, "funk.pcd");
        shadowOf(main).receiveResult(open, Activity.RESULT_OK, shadowOf(explorer).getResultIntent());
        // The empty layout is hidden once the opened library has loaded.
        idleUntil(() -> editor.emptyLibraryLayout.getVisibility() == View.GONE);
        assertEquals(2, editor.editorModel.styleMap.visibleCount);
        DrumStyle funk = (DrumStyle) editor.editorModel.styleMap.get(0);
        DrumStyle soul = (DrumStyle) editor.editorModel.styleMap.get(1);
        assertEquals("Funk", funk.title.toString());
        assertEquals("Soul", soul.title.toString());
        assertEquals(funk.list.inUseCount, soul.list.inUseCount);
        // Each channel of Soul still points at the same model as the matching one in Funk after
        // the save and reload.
        for (int i = 0; i < soul.list.inUseCount; i++) {
            assertEquals(funk.list.get(i).styleModelReference, soul.list.get(i).styleModelReference);
        }
    }

    @Test
    public void aMidiFileTheEngineCannotConvertReportsAnErrorAndKeepsTheLibrary() throws Exception
    {
        // The template gives a library with one style, the count that must survive the failed
        // import.
        openTemplate();
        pick(R.id.main_menu_list, "Import MIDI");
        assertTrue(ShadowDialog.getLatestDialog() instanceof BillingDialog);

        BillingManager.currentSubscription = 4;
        pick(R.id.main_menu_list, "Import MIDI");
        Intent pickMidi = shadowOf(main).getNextStartedActivity();
        assertEquals("audio/midi", pickMidi.getType());
        File midi = new File(main.getCacheDir(), "song.mid");
        // Only the four-byte MIDI header tag is written, with nothing after it, so the file cannot
        // be converted.
        try (FileOutputStream out = new FileOutputStream(midi)) { out.write("MThd".getBytes()); }
        shadowOf(main).receiveResult(pickMidi, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(midi)));
        // The error shows as an InfoDialog; the copied file in the cache and the single style show
        // the import got that far and the library is unchanged.
        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof InfoDialog);
        assertTrue(new File(main.getCacheDir(), "copied").isFile());
        assertEquals(1, editor.editorModel.styleMap.visibleCount);
    }

    @Test
    public void theEmptyEditorOffersNewOpenAndTemplateAndTheTemplateOpens() throws Exception
    {
        View empty = editor.getView().findViewById(R.id.library_empty_layout);
        // Each of the three buttons must be shown and have a size, not just exist in the layout.
        for (int id : new int[] {R.id.create_library, R.id.open_library, R.id.open_template}) {
            View button = empty.findViewById(id);
            assertTrue(button.isShown() && button.getWidth() > 0 && button.getHeight() > 0);
        }
        // Each button of the screen shows art of its own; the drum list button, touched, opens the drum list.
        View window = main.getWindow().getDecorView();
        // Art is compared only once no layout is pending, so every view has its final size.
        RunningApp.drawUntil(main, () -> !window.isLayoutRequested());
        RunningApp.assertOwnArt(window, new HashMap<>());
        RunningApp.touch(editor.drumListIcon);
        assertTrue(editor.drumListDialog.isShowing());
        openTemplate();
        assertEquals(View.VISIBLE, editor.contentLayout.getVisibility());
    }

    /** Opens the blank template that ships in the assets, as the first run copies it, from "Open template". */
    void openTemplate() throws Exception
    {
        // Copies the asset to the files directory, where Open template lists it; copyStream must
        // report success.
        File template = new File(main.getFilesDir(), "drumProjects/Blank.pcd");
        assertTrue(new AssetFileHelper(main).copyStream(template, main.getAssets().open("files/drumProjects/Blank.pcd")));
        editor.getView().findViewById(R.id.open_template).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        // getIntExtra gives 0 when the extra is missing, so an intent without file_r_id fails
        // here.
        assertEquals(23, open.getIntExtra("file_r_id", 0));
        FileExplorerActivity explorer = Robolectric.buildActivity(FileExplorerActivity.class, open).setup().get();
        clickFile(explorer, "Blank.pcd");
        shadowOf(main).receiveResult(open, Activity.RESULT_OK, shadowOf(explorer).getResultIntent());
        idleUntil(() -> editor.emptyLibraryLayout.getVisibility() == View.GONE);
        assertEquals(1, editor.editorModel.styleMap.visibleCount);
        // The template opens as the current, and only, style.
        DrumStyle blank = (DrumStyle) editor.editorModel.styleMap.currentItem();
        assertEquals("Blank", blank.title.toString());
        assertTrue(blank.list.inUseCount > 0);
    }

    static void clickFile(FileExplorerActivity explorer, String name) throws InterruptedException
    {
        // The tap goes to the row's content_layout, which row finds by the file's name in the
        // explorer's list.
        FileExplorerJobTest.row(explorer, name).findViewById(R.id.content_layout).performClick();
    }
}
