package com.mivatia.pocketcomposer.activity.creator;

import static com.mivatia.pocketcomposer.RunningApp.idle;
import static com.mivatia.pocketcomposer.RunningApp.idleUntil;
import static com.mivatia.pocketcomposer.RunningApp.touch;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.mivatia.pocketcomposer.RunningApp;
import com.mivatia.pcomposer.R;
import com.mivatia.pocketcomposer.activity.fileexplorer.FileExplorerActivity;
import com.mivatia.pocketcomposer.activity.fileexplorer.FileExplorerJobTest;
import com.mivatia.pocketcomposer.activity.main.MainActivity;
import com.mivatia.pocketcomposer.widget.button.IconButton;
import com.mivatia.pocketcomposer.widget.button.LabelButton;
import com.mivatia.pocketcomposer.widget.stylecreatormachine.StyleCreatorView;
import com.mivatia.pocketcomposer.widget.layout.coordinator.ExpandableChildrenLayout;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import app.dialog.TextInputDialog;
import app.creator.style.ChildItem;
import app.dialog.YesNoDialog;
import app.io.ProjectDirectories;
import style.persist.ProjectCodec;
import style.persist.StyleLibraryInfo;

/** A chord-pattern style made in the style creator is saved as a .pcs the codec reads back. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StyleCreatorTest
{
    @Test
    public void aNewStyleSavedThroughTheExplorerIsAStyleLibraryFile() throws Exception
    {
        ActivityCreator creator = start();
        // The style manager's lists are on screen with the option lists at the bottom; closing the
        // manager from its header icon leaves the grid the room between them.
        View content = creator.findViewById(R.id.content_view);
        View options = creator.findViewById(R.id.option_list);
        idleUntil(() -> options.getHeight() > 0);
        assertTrue(creator.findViewById(R.id.style_manager_menu_list).getHeight() > 0);
        assertTrue(options.getBottom() <= content.getHeight());
        ExpandableChildrenLayout manager = creator.findViewById(R.id.style_manager_layout);
        creator.findViewById(R.id.style_manager_icon).performClick();
        Bitmap frame = Bitmap.createBitmap(content.getWidth(), content.getHeight(), Bitmap.Config.ARGB_8888);
        idleUntil(() -> {
            content.draw(new Canvas(frame));
            return manager.getTransitionProgress() == 0f;
        });
        View grid = creator.findViewById(R.id.style_creator_view);
        assertEquals(manager.getBottom(), grid.getTop());
        assertEquals(options.getTop(), grid.getBottom());
        assertTrue(grid.getHeight() > content.getHeight() / 3);
        // Each button of the screen and its Move pane shows art of its own; "modify from current", touched, shows its state.
        View window = creator.getWindow().getDecorView();
        RunningApp.assertOwnArt(window, new HashMap<>());
        IconButton modify = creator.findViewById(R.id.modify_from_current);
        Bitmap before = RunningApp.art(modify);
        touch(modify);
        assertFalse(before.sameAs(RunningApp.art(modify)));

        newStyle(creator);
        assertEquals(1, creator.appState.library.visibleCount);

        File saved = saveAs(creator, "ballads");
        ByteBuffer bytes = ByteBuffer.wrap(Files.readAllBytes(saved.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        StyleLibraryInfo info = new ProjectCodec().readStyleLibraryInfo(bytes, saved.getPath());
        assertNotNull(info);
        assertEquals(1, info.count);
        assertEquals("Ballad", info.styles[0].data.toString());

        // The player shows another picture while the style plays.
        IconButton player = creator.findViewById(R.id.player_icon);
        Bitmap stopped = RunningApp.art(player);
        touch(player);
        assertTrue(creator.appState.locked);
        assertFalse(stopped.sameAs(RunningApp.art(player)));
    }

    @Test
    public void anEditIsKeptOrDroppedAsTheUnsavedChangesQuestionIsAnswered() throws Exception
    {
        ActivityCreator creator = start();
        StyleCreatorView grid = newStyleGrid(creator);
        // Edits: a tap on the empty grid adds a note, then the Move page's right arrow moves it.
        long before = -1;
        for (int edit : new int[] {R.id.style_creator_view, R.id.move_right}) {
            touch(creator.findViewById(edit));
            assertEquals(1, grid.blocks.inUse);
            long edited = ((ChildItem) grid.blocks.elements[0]).params;
            assertTrue(edited != before);
            before = edited;
            String item = edit == R.id.move_right ? "Close" : "Open";
            for (String answer : new String[] {"No", "Yes"}) {
                pick(creator, R.id.main_menu_list, item);
                YesNoDialog question = (YesNoDialog) ShadowDialog.getLatestDialog();
                assertTrue(question.isShowing());
                assertEquals("There are unsaved changes. Discard them and continue?", question.summaryView.getText().toString());
                View button = question.contentView.findViewById(answer.equals("Yes") ? R.id.ok : R.id.cancel);
                assertEquals(answer, ((LabelButton) button).getText().toString());
                RunningApp.tap(button, button.getWidth() / 2f, button.getHeight() / 2f);
                assertEquals(edited, ((ChildItem) grid.blocks.elements[0]).params);
                // Yes goes on: Open to the explorer, Close hides the grid.
                assertEquals(answer + item, answer.equals("Yes") && item.equals("Open"), shadowOf(creator).getNextStartedActivity() != null);
                assertEquals(answer + item, answer.equals("Yes") && item.equals("Close"), grid.getVisibility() == View.GONE);
            }
        }
    }

    @Test
    public void aSavedStyleOpensAgainWithAllItsBlocks() throws Exception
    {
        ActivityCreator creator = start();
        StyleCreatorView grid = newStyleGrid(creator);
        // Taps on the empty grid add a block, selected, and the next one ends the selection: three blocks, saved as Tango.
        for (int i = 1; i <= 6; i++) RunningApp.tap(grid, grid.getWidth() * i / 7f, grid.getHeight() / 2f);
        assertEquals(3, shownBlocks(grid));
        File saved = saveAs(creator, "tango");
        byte[] bytes = Files.readAllBytes(saved.toPath());

        // A block tapped away, then discarded by Close and Yes: Open reads the file's three blocks, and Save writes them as they were.
        RunningApp.tap(grid, grid.getWidth() / 7f, grid.getHeight() / 2f);
        assertEquals(2, shownBlocks(grid));
        pick(creator, R.id.main_menu_list, "Close");
        YesNoDialog question = (YesNoDialog) ShadowDialog.getLatestDialog();
        question.contentView.findViewById(R.id.ok).performClick();
        open(creator, "tango.pcs");
        assertEquals(3, shownBlocks(grid));
        saved.delete();
        pick(creator, R.id.main_menu_list, "Save");
        idleUntil(() -> saved.length() > 0);
        assertArrayEquals(bytes, Files.readAllBytes(saved.toPath()));

        // After "New library", Open shows the three blocks too.
        pick(creator, R.id.main_menu_list, "New library");
        open(creator, "tango.pcs");
        assertEquals(3, shownBlocks(grid));
    }

    /** The grid of a new style, Ballad; the style manager, closed from its icon, leaves the grid its room. */
    private static StyleCreatorView newStyleGrid(ActivityCreator creator) throws Exception
    {
        newStyle(creator);
        touch(creator.findViewById(R.id.style_manager_icon));
        RunningApp.drawUntil(creator, () -> ((ExpandableChildrenLayout) creator.findViewById(R.id.style_manager_layout)).getTransitionProgress() == 0f);
        return creator.styleCreatorView;
    }

    /** The blocks of the grid's style that are not marked removed. */
    private static int shownBlocks(StyleCreatorView grid)
    {
        int shown = 0;
        for (int i = 0; i < grid.blocks.inUse; i++) {
            if ((((ChildItem) grid.blocks.elements[i]).flags & 1) == 0) shown++;
        }
        return shown;
    }

    /** Save as: the explorer asks for a name; the result comes back to the creator, which writes the file. */
    private static File saveAs(ActivityCreator creator, String name) throws Exception
    {
        pick(creator, R.id.main_menu_list, "Save as");
        Intent save = shadowOf(creator).getNextStartedActivity();
        assertEquals(FileExplorerActivity.class.getName(), save.getComponent().getClassName());
        FileExplorerActivity explorer = Robolectric.buildActivity(FileExplorerActivity.class, save).setup().get();
        explorer.saveText.setText(name);
        explorer.findViewById(R.id.done_edit_icon).performClick();
        shadowOf(creator).receiveResult(save, Activity.RESULT_OK, shadowOf(explorer).getResultIntent());
        idleUntil(() -> creator.appState.library.title.toString().endsWith("/" + name + ".pcs"));
        File saved = new File(creator.appState.library.title.toString());
        // The file is written on a worker thread.
        idleUntil(() -> saved.length() > 0);
        return saved;
    }

    /** Open: the file's row touched in the explorer; the creator loads it. */
    private static void open(ActivityCreator creator, String file) throws Exception
    {
        java.util.function.BooleanSupplier shown = () -> creator.styleCreatorView.getVisibility() == View.VISIBLE
                && creator.appState.library.visibleCount > 0;
        assertFalse(shown.getAsBoolean());
        pick(creator, R.id.main_menu_list, "Open");
        Intent open = shadowOf(creator).getNextStartedActivity();
        FileExplorerActivity explorer = Robolectric.buildActivity(FileExplorerActivity.class, open).setup().get();
        FileExplorerJobTest.row(explorer, file).findViewById(R.id.content_layout).performClick();
        shadowOf(creator).receiveResult(open, Activity.RESULT_OK, shadowOf(explorer).getResultIntent());
        idleUntil(shown);
    }

    /** The style creator, from the main screen's menu. */
    private static ActivityCreator start() throws Exception
    {
        MainActivity main = RunningApp.start();
        // The style folders, as the first run makes them.
        for (Object dir : ProjectDirectories.getInstance(main).styleDirs) new File(dir.toString()).mkdirs();
        main.menuHelper.show();
        main.menuHelper.contentView.findViewById(R.id.style_creator).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        ActivityCreator creator = Robolectric.buildActivity(ActivityCreator.class, started).setup().get();
        idle();
        return creator;
    }

    /** A new library holding a new style, Ballad. */
    private static void newStyle(ActivityCreator creator)
    {
        pick(creator, R.id.main_menu_list, "New library");
        pick(creator, R.id.style_manager_menu_list, "New style");
        TextInputDialog name = (TextInputDialog) ShadowDialog.getLatestDialog();
        name.editText.setText("Ballad");
        name.contentView.findViewById(R.id.ok).performClick();
        idle();
    }

    static void pick(ActivityCreator creator, int listId, String title)
    {
        RunningApp.pick(creator.findViewById(listId), title);
    }
}
