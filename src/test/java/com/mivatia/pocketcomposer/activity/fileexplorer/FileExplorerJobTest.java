package com.mivatia.pocketcomposer.activity.fileexplorer;

import static com.mivatia.pocketcomposer.RunningApp.idle;
import static com.mivatia.pocketcomposer.RunningApp.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.mivatia.pocketcomposer.RunningApp;
import com.mivatia.pcomposer.R;
import com.mivatia.pocketcomposer.widget.button.LabelButton;
import com.mivatia.pocketcomposer.activity.main.MainActivity;
import com.mivatia.pocketcomposer.widget.button.IconButton;
import com.mivatia.pocketcomposer.widget.layout.ButtonLinearLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.dialog.YesNoDialog;
import app.io.ExplorerState;
import app.io.ProjectDirectories;

/** J30: the in-app explorer, opened from the drum editor, lists the library folder and copies and deletes files. */
@RunWith(RobolectricTestRunner.class)
public class FileExplorerJobTest
{
    FileExplorerActivity explorer;

    @Test
    public void theExplorerListsCopiesIntoAFolderAndDeletes() throws Exception
    {
        ExplorerState.instance = null;
        MainActivity main = RunningApp.start();
        File root = new File(ProjectDirectories.getInstance(main).drumProjectsDir.toString());
        new File(root, "old").mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(root, "rock.pcd"))) { out.write("alpha".getBytes()); }

        View item = new View(main);
        item.setId(R.id.action_editor);
        main.onItemClicked(item);
        idle();
        main.findViewById(R.id.open_library).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        explorer = Robolectric.buildActivity(FileExplorerActivity.class, open).setup().get();
        idleUntil(() -> explorer.fileAdapter.items.size == 2);
        for (int id : new int[] {R.id.close, R.id.done_edit_icon}) {
            IconButton button = explorer.findViewById(id);
            assertTrue(button.icon != null && button.isShown() && button.getWidth() > 0);
        }

        // Each row shows its file's name before its icons.
        LabelButton label = row("rock.pcd").findViewById(R.id.tuning_name);
        assertEquals("rock.pcd", label.getText().toString());
        assertTrue(label.getWidth() > 0 && label.getRight() <= row("rock.pcd").findViewById(R.id.selectable_icon).getLeft());

        // Select rock.pcd, copy, walk into old/ and paste there.
        row("rock.pcd").findViewById(R.id.selectable_icon).performClick();
        assertEquals(View.VISIBLE, explorer.clipboardList.getVisibility());
        clipboard("Copy");
        row("old").findViewById(R.id.content_layout).performClick();
        clipboard("Paste");
        File copy = new File(root, "old/rock.pcd");
        idleUntil(() -> explorer.fileAdapter.items.size == 1 && copy.isFile());
        assertEquals("alpha", new String(Files.readAllBytes(copy.toPath())));
        assertTrue(new File(root, "rock.pcd").isFile());

        // Delete the copy, confirmed in the dialog.
        row("rock.pcd").findViewById(R.id.selectable_icon).performClick();
        clipboard("Delete");
        YesNoDialog confirm = (YesNoDialog) ShadowDialog.getLatestDialog();
        confirm.contentView.findViewById(R.id.ok).performClick();
        idleUntil(() -> !copy.exists());
        assertTrue(new File(root, "rock.pcd").isFile());

        explorer.findViewById(R.id.close).performClick();
        assertTrue(explorer.isFinishing());
    }

    void clipboard(String title)
    {
        RunningApp.pick(explorer.clipboardList, title);
    }

    View row(String name) throws InterruptedException
    {
        return row(explorer, name);
    }

    /** The row showing the file named, after laying the list out. */
    public static View row(FileExplorerActivity explorer, String name) throws InterruptedException
    {
        idleUntil(() -> explorer.fileAdapter.items.size > 0);
        RecyclerView files = explorer.findViewById(R.id.filesRecyclerView);
        files.measure(0, 0);
        files.layout(0, 0, 1000, 4000);
        for (int i = 0; i < files.getChildCount(); i++) {
            View row = files.getChildAt(i);
            ButtonLinearLayout content = row.findViewById(R.id.content_layout);
            if (content instanceof ButtonLinearLayout
                    && explorer.fileAdapter.items.get(content.getValue()).file.getName().equals(name)) {
                return row;
            }
        }
        throw new AssertionError(name + " not listed");
    }
}
