/*
 * Drives the file explorer as the drum editor's open-library button starts it, against a real
 * folder: a file and a folder are written into the drum projects directory, then the test checks
 * icon art, the row label, the size popup, copy and cancel, copy and paste into the folder,
 * delete, and the way back through the path bar. The explorer field is set by the test and read by
 * the instance helpers, so it must be assigned before drawnRow, clipboard or row is called.
 * drawnRow waits for real window draws, while the static row forces a layout itself. Both find a
 * row through listed, which matches the adapter item's file name.
 */
package com.mivatia.pocketcomposer.activity.fileexplorer;

import static com.mivatia.pocketcomposer.RunningApp.idle;
import static com.mivatia.pocketcomposer.RunningApp.idleUntil;
import static com.mivatia.pocketcomposer.RunningApp.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.mivatia.pocketcomposer.RunningApp;
import com.mivatia.pcomposer.R;
import com.mivatia.pocketcomposer.widget.button.LabelButton;
import com.mivatia.pocketcomposer.activity.main.MainActivity;
import com.mivatia.pocketcomposer.widget.button.IconButton;
import com.mivatia.pocketcomposer.widget.layout.ButtonLinearLayout;
import com.mivatia.pocketcomposer.widget.list.HorizontalListView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import app.dialog.YesNoDialog;
import app.io.ExplorerState;
import app.io.ProjectDirectories;

/** The in-app explorer, opened from the drum editor, lists the library folder and copies and deletes files. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class FileExplorerJobTest
{
    /**
     * Assigned in the test from the built activity; drawnRow, clipboard and row(String) all
     * dereference it.
     */
    FileExplorerActivity explorer;

    @Test
    public void theExplorerListsCopiesIntoAFolderAndDeletes() throws Exception
    {
        // Clears the static ExplorerState before any explorer exists, so this run does not begin
        // with what an earlier test in the same process left there.
        ExplorerState.instance = null;
        MainActivity main = RunningApp.start();
        File root = new File(ProjectDirectories.getInstance(main).drumProjectsDir.toString());
        // The "old" folder and rock.pcd are the two entries the explorer is later awaited to list.
        new File(root, "old").mkdirs();
        // 1536 bytes, shown as 1.50 KB.
        String rockText = "alpha" + " ".repeat(1531);
        // The text is all ASCII, so its 1536 characters give 1536 bytes on disk; the copy is later
        // read back and compared against this same string.
        try (FileOutputStream out = new FileOutputStream(new File(root, "rock.pcd"))) { out.write(rockText.getBytes()); }

        // A plain View with the editor action's id goes through the main activity's item handler,
        // reaching the screen whose open_library button starts the explorer.
        View item = new View(main);
        item.setId(R.id.action_editor);
        main.onItemClicked(item);
        idle();
        main.findViewById(R.id.open_library).performClick();
        // Robolectric only records the started intent, so the explorer is built from it here by
        // hand.
        Intent open = shadowOf(main).getNextStartedActivity();
        explorer = Robolectric.buildActivity(FileExplorerActivity.class, open).setup().get();
        // The listing fills asynchronously; two items means both the folder and the file are in.
        idleUntil(() -> explorer.fileAdapter.items.size == 2);

        // Each icon button shows art of its own, a file's and a folder's icon too.
        View rock = drawnRow("rock.pcd"), old = drawnRow("old");
        IconButton select = rock.findViewById(R.id.selectable_icon);
        // Constant states are compared rather than drawables, so two buttons drawn from the same
        // art fail the check even when they hold separate Drawable objects.
        List<Drawable.ConstantState> art = new ArrayList<>();
        for (View button : new View[] {explorer.findViewById(R.id.close), explorer.findViewById(R.id.add_new_folder),
                explorer.findViewById(R.id.option_menu), explorer.findViewById(R.id.done_edit_icon),
                explorer.findViewById(R.id.cancelOp), rock.findViewById(R.id.file_icon), rock.findViewById(R.id.menu_icon),
                select, old.findViewById(R.id.file_icon)}) {
            Drawable icon = ((IconButton) button).icon;
            assertTrue(icon != null && !art.contains(icon.getConstantState()));
            art.add(icon.getConstantState());
            // Only cancelOp may be hidden here; every other button must be shown and have a width.
            assertTrue(button.getId() == R.id.cancelOp || button.isShown() && button.getWidth() > 0);
        }

        // Each row shows its file's name before its icons.
        LabelButton label = rock.findViewById(R.id.tuning_name);
        assertEquals("rock.pcd", label.getText().toString());
        // The label must have room and end at or before the select icon, so the name is never
        // drawn under the icon.
        assertTrue(label.getWidth() > 0 && label.getRight() <= select.getLeft());
        // The row's menu shows the file's size.
        touch(rock.findViewById(R.id.menu_icon));
        FileExplorerPopupMenu menu = explorer.fileAdapter.popupMenu;
        // Polled, because the size text is filled after the menu opens; the match is exact,
        // surrounding spaces included.
        idleUntil(() -> " 1.50 KB ".equals(menu.sizeLabel.getText().toString()));
        menu.dismiss();

        // Copy then Cancel ends paste mode: the clipboard hides and the select boxes show again.
        touch(select);
        clipboard("Copy");
        clipboard("Cancel");
        RunningApp.drawUntil(explorer, () -> explorer.clipboardList.getVisibility() == View.GONE);
        // Fetched again because the list redrew after Cancel and the earlier row view may no
        // longer be the one on screen.
        select = drawnRow("rock.pcd").findViewById(R.id.selectable_icon);
        assertTrue(select.isShown() && select.getWidth() > 0);

        // Select rock.pcd at its drawn icon, which then looks selected; copy, walk into old/ and paste there.
        touch(select);
        assertEquals(View.VISIBLE, explorer.clipboardList.getVisibility());
        // The selected icon's art must differ from all nine recorded ones, so selection visibly
        // changes the drawable.
        assertTrue(select.icon != null && !art.contains(select.icon.getConstantState()));
        clipboard("Copy");
        // Touching the folder's name walks into old/, which starts empty; after Paste it holds one
        // item, the copy.
        touch(drawnRow("old").findViewById(R.id.tuning_name));
        clipboard("Paste");
        File copy = new File(root, "old/rock.pcd");
        idleUntil(() -> explorer.fileAdapter.items.size == 1 && copy.isFile());
        assertEquals(rockText, new String(Files.readAllBytes(copy.toPath())));
        // The original stays in place, so Paste copied rather than moved.
        assertTrue(new File(root, "rock.pcd").isFile());

        // The path bar shows "Root" and "old" side by side.
        HorizontalListView path = explorer.navigationPathList;
        RunningApp.drawUntil(explorer, () -> path.getAdapter().getCount() == 2);
        assertEquals("old", path.getAdapter().getItem(1).text.toString());
        // Both path items must have been laid out with a width, i.e. really shown side by side.
        assertTrue(path.getAdapter().getItem(0).layoutWidth > 0 && path.getAdapter().getItem(1).layoutWidth > 0);

        // Delete the copy, confirmed in the dialog.
        touch(drawnRow("rock.pcd").findViewById(R.id.selectable_icon));
        clipboard("Delete");
        YesNoDialog confirm = (YesNoDialog) ShadowDialog.getLatestDialog();
        confirm.contentView.findViewById(R.id.ok).performClick();
        // Waits for the file to be gone and the progress layout hidden, so the delete job has
        // finished and not just started.
        idleUntil(() -> !copy.exists() && explorer.progressLayout.getVisibility() == View.GONE);
        assertTrue(new File(root, "rock.pcd").isFile());

        // "Root" in the path bar leads back.
        RunningApp.tapItem(path, 0);
        // Back at the root, the folder and rock.pcd make two items again.
        idleUntil(() -> explorer.fileAdapter.items.size == 2);

        explorer.findViewById(R.id.close).performClick();
        assertTrue(explorer.isFinishing());
    }

    /** The row showing the file named, as the window draws the list. */
    View drawnRow(String name) throws InterruptedException
    {
        // A one-element array lets the lambda hand the found row out of drawUntil.
        View[] row = new View[1];
        RunningApp.drawUntil(explorer, () -> (row[0] = listed(explorer, name)) != null);
        return row[0];
    }

    void clipboard(String title)
    {
        RunningApp.pick(explorer.clipboardList, title);
    }

    /**
     * Shorthand for the static row on this test's explorer.
     */
    View row(String name) throws InterruptedException
    {
        return row(explorer, name);
    }

    /** The row showing the file named, after laying the list out. */
    public static View row(FileExplorerActivity explorer, String name) throws InterruptedException
    {
        // An empty adapter would leave nothing to lay out, so the items are awaited first.
        idleUntil(() -> explorer.fileAdapter.items.size > 0);
        RecyclerView files = explorer.findViewById(R.id.filesRecyclerView);
        // Measure specs of 0 are UNSPECIFIED, and the fixed 1000 by 4000 layout gives the
        // RecyclerView room to bind its rows without a window draw.
        files.measure(0, 0);
        files.layout(0, 0, 1000, 4000);
        View row = listed(explorer, name);
        // Fails with the missing name instead of returning null to the caller.
        if (row == null) throw new AssertionError(name + " not listed");
        return row;
    }

    /**
     * Only rows the RecyclerView currently has attached are searched; a row scrolled out or not
     * yet bound is not found.
     */
    private static View listed(FileExplorerActivity explorer, String name)
    {
        RecyclerView files = explorer.findViewById(R.id.filesRecyclerView);
        for (int i = 0; i < files.getChildCount(); i++) {
            View row = files.getChildAt(i);
            ButtonLinearLayout content = row.findViewById(R.id.content_layout);
            // The instanceof check also skips rows without a content layout (null); the layout's
            // value is used as the adapter index to get the row's file.
            if (content instanceof ButtonLinearLayout
                    && explorer.fileAdapter.items.get(content.getValue()).file.getName().equals(name)) {
                return row;
            }
        }
        return null;
    }
}
