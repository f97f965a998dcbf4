/*
 * Reaches dialogs and popups that other tests leave alone and checks each one's layout and one
 * effect: transposing, cutting, pasting and adding a named section on the progression line, saving
 * a new guitar tuning to the database, picking drum instruments for a style, and renaming a file
 * from the explorer's row menu. Every test starts its own activity through RunningApp.start. The
 * static helpers click and found fail with the resource name of the missing view, and click idles
 * after each tap so the next step sees its result. drumEditor opens the drum editor for the last
 * two tests.
 */
package com.mivatia.pocketcomposer.activity.main;

import static com.mivatia.pocketcomposer.RunningApp.idle;
import static com.mivatia.pocketcomposer.RunningApp.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import com.mivatia.pcomposer.R;
import com.mivatia.pocketcomposer.RunningApp;
import com.mivatia.pocketcomposer.activity.fileexplorer.FileExplorerActivity;
import com.mivatia.pocketcomposer.activity.fileexplorer.FileExplorerJobTest;
import com.mivatia.pocketcomposer.activity.fileexplorer.FileExplorerPopupMenu;
import com.mivatia.pocketcomposer.activity.main.editor.EditorFragment;
import com.mivatia.pocketcomposer.activity.main.editor.InstrumentSelectDialog;
import com.mivatia.pocketcomposer.activity.tuning.TuningActivity;
import com.mivatia.pocketcomposer.activity.tuning.TuningNewActivity;
import com.mivatia.pocketcomposer.widget.button.IconButton;
import com.mivatia.pocketcomposer.widget.chordprogressionbuilder.BribeNorLayoutView;
import com.mivatia.pocketcomposer.widget.list.HorizontalListView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import app.bravaro.ChordList;
import app.bravaro.TimelineChord;
import app.bribenor.BribeNorController;
import app.bribenor.ProgressionLineTest;
import app.chart2.StringedSection;
import app.composer.db.ComposerDatabase;
import app.cyrorio.DrumStyle;
import app.dialog.GrooveTextInputDialog;
import app.dialog.TextInputDialog;
import app.io.ProjectDirectories;

/** The tool screens no job test opens: progression-line dialog and popups, new tuning, drum picker, explorer row menu. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ToolScreensTest
{
    /** Clicks the view of that id under root, which must be there. */
    static void click(View root, int id)
    {
        View view = root.findViewById(id);
        // The id's entry name is the failure message, so a missing view is reported by name.
        assertNotNull(root.getResources().getResourceEntryName(id), view);
        // performClick returns false when the view has no click listener, so this also fails on a
        // view that does nothing.
        assertTrue(view.performClick());
        idle();
    }

    /** Asserts every view of these ids is in root. */
    static void found(View root, int... ids)
    {
        // Only presence is checked, not visibility or size.
        for (int id : ids) assertNotNull(root.getResources().getResourceEntryName(id), root.findViewById(id));
    }

    @Test
    public void progressionLineTransposesCutsPastesAndAddsASection() throws Exception
    {
        MainActivity main = RunningApp.start();
        BribeNorController controller = ProgressionLineTest.openTemplate(main);
        BribeNorLayoutView line = controller.progressionViewRef.get();
        View root = main.getWindow().getDecorView();
        // beatMapper holds the line's chords; its visibleCount is what cut and paste change below.
        ChordList chords = line.timelineView.beatMapper;
        click(root, R.id.progression_line_add_chord);
        click(root, R.id.progression_line_add_chord);
        // An added chord is left unselected; edit mode selects the first.
        click(root, R.id.edit_mode);
        TimelineChord chord = (TimelineChord) chords.get(0);
        // The starting key; after the transpose the expected key is (tonality + 2) % 12, so 11
        // wraps round to 1.
        int tonality = chord.shape.tonalityIndex;

        // ProgressionMenu on its transpose page: the second row moves the selected chord up two semitones.
        click(root, R.id.progression_menu);
        // The transpose entry opens historyPopup, which holds the transpose list next to undo and
        // redo.
        assertTrue(controller.progressionMenuDialog.findViewById(R.id.prog_menu_transpose).performClick());
        idle();
        assertTrue(controller.historyPopup.isShowing());
        View popup = controller.historyPopup.panel;
        found(popup, R.id.timeline_menu_option_coordinator_layout, R.id.popup_title, R.id.progression_undo, R.id.progression_redo);
        HorizontalListView transpose = popup.findViewById(R.id.transpose_list);
        assertEquals(View.VISIBLE, transpose.getVisibility());
        // x is the list's two start paddings plus the full width of item 0 and the spacing, then
        // half of item 1, which is the centre of the second item; y is the list's middle.
        RunningApp.tap(transpose, transpose.paddingStart + transpose.startPadding + transpose.getAdapter().getItem(0).layoutWidth
                + transpose.itemSpacing + transpose.getAdapter().getItem(1).layoutWidth / 2f, transpose.getHeight() / 2f);
        assertEquals((tonality + 2) % 12, chord.shape.tonalityIndex);

        // ToolbarMenu: cut takes the selected chord out, the popup's paste puts it back.
        click(root, R.id.progression_toolbar_menu);
        assertTrue(controller.toolbarMenuPopup.isShowing());
        found(controller.toolbarMenuPopup.panel, R.id.prog_menu_copy, R.id.timeline_select_all, R.id.timeline_duplicate, R.id.progression_line_delete);
        click(controller.toolbarMenuPopup.panel, R.id.prog_menu_cut);
        // Of the two chords added, one is left after the cut.
        assertEquals(1, chords.visibleCount);
        click(root, R.id.progression_toolbar_menu);
        click(controller.toolbarMenuPopup.panel, R.id.prog_menu_paste);
        assertEquals(2, chords.visibleCount);
        // The pasted chord may land before or after the remaining one, so either position may hold
        // the transposed key.
        assertTrue(((TimelineChord) chords.get(0)).shape.tonalityIndex == (tonality + 2) % 12
                || ((TimelineChord) chords.get(1)).shape.tonalityIndex == (tonality + 2) % 12);

        // GrooveTextInputDialog: a named section is added.
        click(root, R.id.progression_line_add_groove);
        GrooveTextInputDialog dialog = line.grooveLayout.dialog;
        assertTrue(dialog.isShowing());
        found(dialog.contentView, R.id.title, R.id.text, R.id.groove_group, R.id.cancel);
        dialog.editText.setText("Verse");
        click(dialog.contentView, R.id.ok);
        assertFalse(dialog.isShowing());
        assertEquals(2, line.grooves.visibleCount);
    }

    @Test
    public void aNewTuningIsSavedIntoTheTuningTable() throws Exception
    {
        MainActivity main = RunningApp.start();
        // Switching to the guitar makes instrumentController a StringedSection, which the cast
        // relies on.
        click(main.bottomSection, R.id.change_to_guitar);
        StringedSection guitar = (StringedSection) main.instrumentController;
        // Waits for the tuning list to fill before edit_tuning is tapped.
        idleUntil(() -> guitar.adapter.items.size > 0);
        click(guitar.bottomSection.getRootView(), R.id.edit_tuning);
        // The tuning screen is started for a result, so the test waits until that request has been
        // recorded.
        idleUntil(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
        TuningActivity tunings = Robolectric.buildActivity(TuningActivity.class, shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
        // The new-tuning button gets its listener only once the screen has loaded, and click()
        // fails on a view without one, so the test waits first.
        idleUntil(() -> tunings.newTuningButton.hasOnClickListeners());
        click(tunings.getWindow().getDecorView(), R.id.new_tuning);
        Intent create = shadowOf(tunings).getNextStartedActivityForResult().intent;
        assertEquals(TuningNewActivity.class.getName(), create.getComponent().getClassName());

        TuningNewActivity screen = Robolectric.buildActivity(TuningNewActivity.class, create).setup().get();
        idleUntil(() -> screen.okButton.hasOnClickListeners());
        View root = screen.getWindow().getDecorView();
        found(root, R.id.toolbar, R.id.instrument_name, R.id.title_new_activity, R.id.tuning_strings, R.id.short_drone_string,
                R.id.scale_length_slider, R.id.string_spacing_n_slider, R.id.string_spacing_b_slider, R.id.option_menu, R.id.close);
        // Index 0 of the pitch indexes is the one half_step_up is checked to raise by one.
        int low = screen.tuningView.getPitchIndexes()[0];
        click(root, R.id.half_step_up);
        assertEquals(low + 1, screen.tuningView.getPitchIndexes()[0]);
        click(root, R.id.scale_length_icon_help);
        assertEquals(View.VISIBLE, screen.scaleLengthHelp.getVisibility());

        screen.nameEdit.setText("Half up");
        click(root, R.id.ok);
        // OK saves and finishes the screen; waiting for finishing makes the new row readable.
        idleUntil(screen::isFinishing);
        // The cursor is closed by the try block, and the name is bound as a query parameter.
        try (Cursor row = ComposerDatabase.getInstance(main).getReadableDatabase()
                .rawQuery("SELECT custom FROM tuning WHERE name = ?", new String[] {"Half up"})) {
            assertTrue(row.moveToFirst());
            // moveToFirst fails if no row was saved, so both the insert and its custom flag are
            // checked.
            assertEquals(1, row.getInt(0));
        }
    }

    /** The drum editor, opened from the navigation dialog, with a new library of one style. */
    static EditorFragment drumEditor(MainActivity main)
    {
        // Created first so the tests can list and write project files in it.
        new File(ProjectDirectories.getInstance(main).drumProjectsDir.toString()).mkdirs();
        // Unlike menu() in MenuJobsTest, this finds the button anywhere in the window and does not
        // check the popup state.
        click(main.getWindow().getDecorView(), R.id.navigator_menu);
        click(main.menuHelper.contentView, R.id.action_editor);
        return (EditorFragment) main.navHostFragment.getChildFragmentManager().getPrimaryNavigationFragment();
    }

    @Test
    public void drumInstrumentPickerSetsTheStyleInstruments() throws Exception
    {
        MainActivity main = RunningApp.start();
        EditorFragment editor = drumEditor(main);
        click(editor.getView(), R.id.create_library);
        // Calls the spinner callback directly with position 0, which is expected to open a
        // TextInputDialog for the new style's name.
        editor.onItemSelected(editor.getView().findViewById(R.id.style_manager_menu_list), null, null, 0);
        TextInputDialog name = (TextInputDialog) ShadowDialog.getLatestDialog();
        name.editText.setText("Rock");
        click(name.contentView, R.id.ok);
        // The style just created is the map's current item, the one the picker writes to below.
        DrumStyle style = (DrumStyle) editor.editorModel.styleMap.currentItem();

        click(editor.getView(), R.id.drum_list_icon);
        InstrumentSelectDialog dialog = editor.drumListDialog;
        assertTrue(dialog.isShowing());
        found(dialog.contentView, R.id.deselect_all, R.id.close);
        // The names read in full, each on one line, and close and OK show their icons.
        assertTrue(dialog.instrumentRecycler.getChildCount() > 0);
        // Every laid-out row's name must fit on a single line.
        for (int i = 0; i < dialog.instrumentRecycler.getChildCount(); i++) {
            TextView label = dialog.instrumentRecycler.getChildAt(i).findViewById(R.id.name);
            assertEquals(label.getText().toString(), 1, label.getLineCount());
        }
        for (int id : new int[] {R.id.close, R.id.ok}) {
            IconButton button = dialog.contentView.findViewById(id);
            assertTrue(button.icon != null && button.isShown() && button.getWidth() > 0);
        }
        // An unspecified measure then a large layout box make the recycler bind rows, so position
        // 0 has a view holder.
        dialog.instrumentRecycler.measure(0, 0);
        dialog.instrumentRecycler.layout(0, 0, 1000, 4000);
        View row = dialog.instrumentRecycler.findViewHolderForAdapterPosition(0).itemView;
        found(row, R.id.instrument_image, R.id.name, R.id.instrument_midi_pitch, R.id.instrument_midi_index);
        // selectedMask holds one bit per instrument id, and tapping a row flips its bit.
        long before = dialog.adapter.selectedMask;
        click(row, R.id.content_layout);
        // Row 0 stands for slot 0, so its bit is 1L shifted by that slot's id; id 3 gives 8, and
        // XOR with the old mask flips just that bit.
        long bit = 1L << editor.editorModel.instrumentSlots[0].id;
        assertEquals(before ^ bit, dialog.adapter.selectedMask);
        click(dialog.contentView, R.id.ok);
        assertFalse(dialog.isShowing());
        // OK writes the same mask to the style and to the editor's drum selection.
        assertEquals(before ^ bit, style.instruments);
        assertEquals(before ^ bit, editor.editorModel.drumSelection);
    }

    @Test
    public void explorerRowMenuShowsTheSizeAndRenames() throws Exception
    {
        MainActivity main = RunningApp.start();
        EditorFragment editor = drumEditor(main);
        File root = new File(ProjectDirectories.getInstance(main).drumProjectsDir.toString());
        // The file holds five bytes, so the size label reads in bytes.
        try (FileOutputStream out = new FileOutputStream(new File(root, "rock.pcd"))) { out.write("alpha".getBytes()); }
        click(editor.getView(), R.id.open_library);
        // The open-library tap records an explorer intent; the activity is built from it by hand.
        FileExplorerActivity explorer = Robolectric.buildActivity(FileExplorerActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();

        click(FileExplorerJobTest.row(explorer, "rock.pcd"), R.id.menu_icon);
        FileExplorerPopupMenu menu = explorer.fileAdapter.popupMenu;
        assertTrue(menu.isShowing());
        // Size and date are filled in after the popup shows, so the test waits for the size text.
        idleUntil(() -> menu.sizeLabel.getText().toString().contains(" B"));
        assertNotEquals("", menu.modifiedLabel.getText().toString());

        click(menu.panel, R.id.rename_layout);
        assertFalse(menu.isShowing());
        TextInputDialog rename = (TextInputDialog) ShadowDialog.getLatestDialog();
        // The rename field shows the name without its .pcd extension, and the extension is kept on
        // the renamed file.
        assertEquals("rock", rename.editText.getText().toString());
        rename.editText.setText("jazz");
        click(rename.contentView, R.id.ok);
        assertTrue(new File(root, "jazz.pcd").isFile());
        assertFalse(new File(root, "rock.pcd").exists());
    }
}
