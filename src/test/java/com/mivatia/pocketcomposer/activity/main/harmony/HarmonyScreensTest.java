/*
 * Robolectric tests that drive the running MainActivity through the harmony screen and its style
 * library the way a user does. openHarmony sets a static subscription level, opens the screen
 * through the activity's own menu handler, and waits until the chart is laid out and holds chords.
 * Each test then acts through taps, holds and clicks, and checks shared static state:
 * ChordCache.current, AudioEngine, the style bits, and the saved preferences. The @After method
 * resets the subscription so the level never carries into another test.
 */
package com.mivatia.pocketcomposer.activity.main.harmony;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mivatia.pcomposer.R;
import com.mivatia.pocketcomposer.RunningApp;
import com.mivatia.pocketcomposer.activity.main.MainActivity;
import com.mivatia.pocketcomposer.audio.AudioEngine;
import com.mivatia.pocketcomposer.widget.list.FilterAdapter;
import com.mivatia.pocketcomposer.widget.list.HorizontalListView;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import app.audiopanel.PlayerParams;
import app.billing.BillingManager;
import app.chord.Chord;
import app.chord.ChordCache;
import app.dialog.TextInputDialog;
import app.fenrolin.FenroLinDialog;
import app.harmony.HarmonyChord;
import app.harmony.HarmonyGroup;
import app.harmony.HarmonyLibrary;
import app.harmony.HarmonyParamsSheet;
import app.harmony.HarmonyStyle;
import app.scale.ScaleItem;

/**
 * The harmony chart, on a paid level set here, and the harmony-style library (saved
 * under "har_par_p"), opened from the main menu as the user does.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class HarmonyScreensTest
{
    private MainActivity main;

    @Before
    public void startMain() throws Exception
    {
        main = RunningApp.start();
    }

    @After
    public void unpaidAgain()
    {
        // currentSubscription is static and outlives the activity, so it is put back to -1 after
        // every test.
        BillingManager.currentSubscription = -1;
    }

    /** Opens the harmony screen and waits until its controls are wired and its chart shows chords. */
    private HarmonyFragment openHarmony() throws Exception
    {
        // The level is set before the menu click so the screen opens under it.
        BillingManager.currentSubscription = 4;
        menuItem(R.id.action_harmony_modal);
        HarmonyFragment fragment = (HarmonyFragment) main.navHostFragment.getChildFragmentManager().getPrimaryNavigationFragment();
        // Waits for four things: layout (width above zero), a wired edit button, a measured
        // content height and a non-empty chart. Tests that tap or read cells before this would
        // find an empty chart.
        RunningApp.idleUntil(() -> fragment.harmonyView != null && fragment.harmonyView.getWidth() > 0
                && fragment.editParamsButton.hasOnClickListeners() && fragment.harmonyView.contentHeight > 0
                && chartHasChords(fragment.harmonyView));
        return fragment;
    }

    private static boolean chartHasChords(HarmonyView view)
    {
        // The chart cache is read as HarmonyGroup[]; null slots and empty groups are skipped, and
        // one non-empty group is enough.
        for (HarmonyGroup group : (HarmonyGroup[]) view.chartModel.cache.h) {
            if (group != null && group.size > 0) return true;
        }
        return false;
    }

    private void menuItem(int id)
    {
        // A new View carrying the menu id is handed to onItemClicked, so the activity's own click
        // handling runs; idle lets the navigation finish.
        View item = new View(main);
        item.setId(id);
        main.onItemClicked(item);
        RunningApp.idle();
    }

    @Test
    public void cellTapAppliesThatChord() throws Exception
    {
        HarmonyView view = openHarmony().harmonyView;
        // The first row that holds a chord (a grade with no chords takes an empty row).
        float x = view.itemHeight + view.cellWidth / 2;
        float y = view.itemHeight / 2f;
        int[] probe = new int[2];
        // hitTest writes the row into probe[0], and a negative row means no chord there. y steps
        // down one itemHeight at a time until it hits a chord or passes the view's height. x skips
        // a band one itemHeight wide and lands mid-cell: with itemHeight 40 and cellWidth 60, x =
        // 70.
        for (view.hitTest(probe, x, y); probe[0] < 0 && y < view.getHeight(); view.hitTest(probe, x, y)) {
            y += view.itemHeight;
        }
        RunningApp.tap(view, x, y);

        // After the tap, hitResult holds the group index and the element index within that group.
        int[] cell = view.hitResult;
        assertTrue(cell[0] >= 0);
        HarmonyChord tapped = (HarmonyChord) ((HarmonyGroup[]) view.chartModel.cache.h)[cell[0]].elements[cell[1]];
        // The tap must make the tapped chord the current one, so its tonality, index and scale
        // interval code are compared.
        Chord chord = ChordCache.current;
        assertEquals(tapped.tonality, chord.tonality);
        assertEquals(tapped.tonalityIndex, chord.tonalityIndex);
        assertEquals(tapped.scaleIntervalCode, chord.scaleIntervalCode);
        assertTrue(chord.degreeInfo.length() > 0);
    }

    @Test
    public void everyBuiltInStyleOpensItsParameters() throws Exception
    {
        HarmonyFragment fragment = openHarmony();
        HarmonyLibrary library = fragment.harmonyState.library;
        String[] groups = main.getResources().getStringArray(R.array.harmony_scale_search);
        // Only the first visibleCount entries are styles on show; elements may be longer.
        for (int i = 0; i < library.visibleCount; i++) {
            HarmonyStyle style = (HarmonyStyle) library.elements[i];
            // The press selects the style, so the edit button then opens the sheet for that style.
            fragment.paramsLibraryView.onItemPressed(style, i);
            fragment.editParamsButton.performClick();
            RunningApp.idle();
            HarmonyParamsSheet sheet = fragment.paramsDialog;
            assertTrue(style.name.toString(), sheet.isShowing());
            // The type shown is the style's group: "Dom Sec" is a secondary dominant style.
            assertEquals(groups[style.getGroup()], sheet.scaleSearchButton.getText().toString());
            // The sheet is dismissed and the app idled before the next style, so each check reads
            // a sheet opened for its own style.
            sheet.dismiss();
            RunningApp.idle();
        }
        // Pins the built-in order: entry 5 must belong to the secondary-dominant group.
        assertEquals("Secondary dominants", groups[((HarmonyStyle) library.elements[5]).getGroup()]);
    }

    @Test
    public void styleLibraryNewRenameDuplicateDeleteIsSaved() throws Exception
    {
        HarmonyFragment fragment = openHarmony();
        // Counts are checked relative to the starting count, so the test does not depend on how
        // many styles are built in.
        int count = fragment.harmonyState.library.visibleCount;
        fragment.editParamsButton.performClick();
        RunningApp.idle();
        HarmonyParamsSheet sheet = fragment.paramsDialog;
        assertTrue(sheet.isShowing());

        sheet.findViewById(R.id.harmony_params_new).performClick();
        RunningApp.idle();
        assertEquals(count + 1, fragment.harmonyState.library.visibleCount);

        sheet.findViewById(R.id.harmony_params_rename).performClick();
        RunningApp.idle();
        // The rename button opens a TextInputDialog, which is the latest dialog shown.
        TextInputDialog rename = (TextInputDialog) ShadowDialog.getLatestDialog();
        rename.editText.setText("My Style");
        rename.findViewById(R.id.ok).performClick();
        RunningApp.idle();

        sheet.findViewById(R.id.harmony_params_duplicate).performClick();
        RunningApp.idle();
        assertEquals(count + 2, fragment.harmonyState.library.visibleCount);

        sheet.findViewById(R.id.harmony_params_delete).performClick();
        RunningApp.idle();
        // Delete asks for confirmation; OK on that dialog removes the duplicate, leaving count +
        // 1.
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        RunningApp.idle();
        assertEquals(count + 1, fragment.harmonyState.library.visibleCount);

        // Leaving the screen saves the library.
        sheet.dismiss();
        menuItem(R.id.action_wheel);
        // The saved text begins with the style count in angle brackets. With 8 styles at the start
        // it must begin "<9>". Saving happens once the screen is left, hence the wait.
        RunningApp.idleUntil(() -> RunningApp.prefs().getString("har_par_p", "").startsWith("<" + (count + 1) + ">"));
        String saved = RunningApp.prefs().getString("har_par_p", "");
        assertTrue(saved, saved.contains("<My Style>"));
    }

    /**
     * On the "Parallels" style, picked in the style library: a hold on a parallel takes its column out of the chart
     * and a second brings it back; in the style's sheet, a tap turns an option off or on, the other options that
     * are on staying on, and a hold on a chord type or grade leaves that row alone on.
     */
    @Test
    public void optionsTurnOnAndOffByATapAndAHoldKeepsOneOrDropsAParallel() throws Exception
    {
        HarmonyFragment fragment = openHarmony();
        RunningApp.touch(main.findViewById(R.id.show_progression_line_icon));
        HarmonyParamsLibraryView library = fragment.paramsLibraryView;
        // Frames until the style library has slid into the window and stopped there.
        int[] at = new int[2];
        // A one-element array lets the lambda keep the previous y. Starting at -1 means the first
        // frame never counts as stopped.
        int[] last = {-1};
        RunningApp.drawUntil(main, () -> {
            library.getLocationInWindow(at);
            boolean still = at[1] == last[0];
            last[0] = at[1];
            return still;
        });
        HarmonyStyle style = (HarmonyStyle) fragment.harmonyState.library.elements[3];
        assertEquals("Parallels", style.name.toString());
        chartWillUpdate();
        // The tap lands mid-item in window coordinates. With at[0] = 0, position 300, duration 100
        // and scrollOffset 120, x = 300 + 50 - 120 = 230.
        RunningApp.tap(main.getWindow().getDecorView(), at[0] + style.position + style.duration / 2f - library.scrollOffset,
                at[1] + library.getHeight() / 2f);
        HarmonyView chart = fragment.harmonyView;
        // Ready once the parallels list shows more than one entry and the chart has one column per
        // entry.
        RunningApp.idleUntil(() -> fragment.parallelsScaleList.isShown() && fragment.parallelsListAdapter.getCount() > 1
                && chart.columnCount == fragment.parallelsListAdapter.getCount());

        int columns = chart.columnCount;
        FilterAdapter.FilterItem second = fragment.parallelsListAdapter.getItem(1);
        // The parallel's bit in the style index is 1 shifted by its scale's sortOrder; sortOrder 3
        // gives 8.
        int parallel = 1 << fragment.harmonyState.scaleList.get(second.index).sortOrder;
        // The first hold clears the bit and drops a column; the second sets it again and restores
        // the column count.
        for (int hold = 1; hold <= 2; hold++) {
            chartWillUpdate();
            RunningApp.holdItem(fragment.parallelsScaleList, 1);
            boolean out = hold == 1;
            assertEquals(out, (style.getIndex() & parallel) == 0);
            RunningApp.idleUntil(() -> chart.columnCount == (out ? columns - 1 : columns));
        }

        RunningApp.touch(fragment.editParamsButton);
        HarmonyParamsSheet sheet = fragment.paramsDialog;
        assertTrue(sheet.isShowing());
        RunningApp.idleFor(500);
        HorizontalListView grades = (HorizontalListView) sheet.gradeBitsList;
        HorizontalListView types = (HorizontalListView) sheet.chordTypeList;
        // Each predicate reads the style bit for a row. A grade row maps to accent bit row, and a
        // chord-type row maps to symbol bit row + 3, so type row 1 is bit 4.
        RunningApp.tapTurnsOverAndBack(grades, 0, row -> (style.getAccent() & 1 << row) != 0);
        RunningApp.tapTurnsOverAndBack((HorizontalListView) sheet.panelSettingsList, 0,
                row -> (row == 0 ? style.isHighlighted() : style.isLocked()) == 1);
        RunningApp.tapTurnsOverAndBack(types, 1, row -> (style.getSymbolCode() & 1 << row + 3) != 0);

        Bitmap before = RunningApp.drawing(chart);
        chartWillUpdate();
        // A hold on type row 2 leaves only bit 2 + 3 = 5 on, so the symbol code is 32. The hold on
        // grade 4 likewise leaves an accent of 16.
        RunningApp.holdItem(types, 2);
        assertEquals(1 << 5, style.getSymbolCode());
        // The chart is redrawn until its bitmap differs from the earlier one.
        RunningApp.idleUntil(() -> !before.sameAs(RunningApp.drawing(chart)));
        RunningApp.holdItem(grades, 4);
        assertEquals(1 << 4, style.getAccent());
        for (HorizontalListView list : new HorizontalListView[] {types, grades}) {
            for (int row = 0; row < list.getAdapter().getCount(); row++) {
                // After both holds, only the held row of each list has state 1.
                assertEquals(row == (list == types ? 2 : 4) ? 1 : 0, list.getAdapter().getItem(row).state);
            }
        }
    }

    /** The chart takes no update that comes within 100 ms, of real time, of the one before. */
    private static void chartWillUpdate() throws InterruptedException
    {
        // Thread.sleep passes real time, which Robolectric's idle clock does not; 150 ms clears
        // the 100 ms gap.
        Thread.sleep(150);
    }

    /** The scale strip, and a row of its edit dialog, play the scale that the row shows until a second touch stops it. */
    @Test
    public void theScaleStripAndItsEditDialogPlayTheirScales() throws Exception
    {
        HarmonyFragment fragment = openHarmony();
        RecyclerView strip = fragment.scaleListRecyclerView;
        RunningApp.idleUntil(() -> strip.findViewHolderForAdapterPosition(1) != null);
        RunningApp.touch(strip.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.scale_name));
        // Touching the scale name brings up the row's player icon, which is awaited before
        // playing.
        RunningApp.idleUntil(() -> strip.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.player_icon) != null);
        playsItsScale(strip.findViewHolderForAdapterPosition(1).itemView, (ScaleItem) fragment.wheelAdapter.items.get(1));

        // Position items.size is one past the last scale item; the holder there is touched to open
        // the scale dialog.
        int end = fragment.wheelAdapter.items.size;
        strip.scrollToPosition(end);
        RunningApp.idleUntil(() -> strip.findViewHolderForAdapterPosition(end) != null);
        RunningApp.idleFor(500);
        RunningApp.touch(strip.findViewHolderForAdapterPosition(end).itemView);
        FenroLinDialog dialog = fragment.scaleDialog;
        assertTrue(dialog.isShowing());
        RunningApp.idleUntil(() -> dialog.adapter.items.size > 0 && dialog.scaleRecycler.findViewHolderForAdapterPosition(0) != null);
        // The dialog opens scrolled to the strip's scale; a row in the middle of it.
        LinearLayoutManager rows = (LinearLayoutManager) dialog.scaleRecycler.getLayoutManager();
        // The middle of the fully visible rows: first 3 and last 9 give row 6.
        int row = (rows.findFirstCompletelyVisibleItemPosition() + rows.findLastCompletelyVisibleItemPosition()) / 2;
        playsItsScale(dialog.scaleRecycler.findViewHolderForAdapterPosition(row).itemView, (ScaleItem) dialog.adapter.items.get(row));
    }

    private static void playsItsScale(View row, ScaleItem scale) throws Exception
    {
        // playAndStop starts playback and then stops it with a second touch, so the engine must
        // end up idle.
        RunningApp.playAndStop(row.findViewById(R.id.player_icon));
        assertFalse(AudioEngine.nIsPlaying());
        // The engine was handed the scale's notes.
        Field sent = AudioEngine.class.getDeclaredField("playerParams");
        sent.setAccessible(true);
        assertNotEquals(0, scale.scaleCode);
        assertEquals(scale.scaleCode, ((PlayerParams) sent.get(null)).songHandle);
    }
}
