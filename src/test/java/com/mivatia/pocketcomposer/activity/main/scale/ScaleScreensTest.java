/*
 * Robolectric tests that drive the scale list and the scale details screens through the running
 * main activity. They cover search, filters, sorting, favorites, playback, renaming, mode order,
 * the chords pane and whether views fit the window. Every test starts from the list that
 * openScaleList shows. Tests that leave the list and come back reassign the list field from
 * showScaleList, so later checks read the fragment the nav host is showing now. Database checks
 * query scale_name directly through ComposerDatabase. Waits poll a condition with idleUntil or
 * drawUntil; only the swipes are followed by a fixed idleFor.
 */
package com.mivatia.pocketcomposer.activity.main.scale;

import static com.mivatia.pocketcomposer.RunningApp.idle;
import static com.mivatia.pocketcomposer.RunningApp.idleUntil;
import static com.mivatia.pocketcomposer.RunningApp.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Rect;
import android.view.View;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.mivatia.pcomposer.R;
import com.mivatia.pocketcomposer.RunningApp;
import com.mivatia.pocketcomposer.activity.main.MainActivity;
import com.mivatia.pocketcomposer.activity.main.chord.ChordJobsTest;
import com.mivatia.pocketcomposer.activity.main.details.ScaleDetailsFragment;
import com.mivatia.pocketcomposer.audio.AudioEngine;
import com.mivatia.pocketcomposer.widget.button.IconCapitalLetter;
import com.mivatia.pocketcomposer.widget.button.LabelButton;
import com.mivatia.pocketcomposer.widget.layout.coordinator.ExpandableChildrenLayout;
import com.mivatia.pocketcomposer.widget.list.HorizontalListView;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.composer.db.ComposerDatabase;
import app.scale.ScaleSettings;
import listmodel.ListItem;
import scale.ui.ScaleModel;

/**
 * The scale list (search, filters, favorite, play) and the scale details over the shipped
 * scale data.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ScaleScreensTest
{
    /**
     * Set by RunningApp.start before each test. The do-re-mi test sets it again after writing the
     * note language preference, so the list it opens is built by a freshly started activity.
     */
    private MainActivity main;
    /**
     * The scale list being shown. Lambdas read this field when they run, so a test that sets it
     * again must first copy it to a local if a wait has to keep the older instance.
     */
    private ScaleFragment list;

    /** Opens the scale list from the main menu and waits for its first load. */
    @Before
    public void openScaleList() throws Exception
    {
        main = RunningApp.start();
        list = showScaleList();
    }

    /**
     * Opens the scale screen the way the main menu does: a detached View carrying the action_scale
     * id is handed to onItemClicked.
     */
    private ScaleFragment showScaleList() throws Exception
    {
        View item = new View(main);
        item.setId(R.id.action_scale);
        main.onItemClicked(item);
        // The navigation has to settle before shown() asks the nav host for its primary fragment;
        // otherwise the cast could see the previous screen.
        idle();
        ScaleFragment shown = (ScaleFragment) shown();
        // The adapter can still be null right after navigating, so it is checked before its item
        // count, and the wait ends only once the first load has put rows in it.
        idleUntil(() -> shown.scaleAdapter != null && shown.scaleAdapter.items.size > 0);
        return shown;
    }

    @Test
    public void searchFavoriteAndPlay() throws Exception
    {
        // The unfiltered count, kept so the wait below can tell that the search has narrowed the
        // list.
        int all = list.scaleAdapter.items.size;
        list.searchPanelButton.performClick();
        list.searchEditText.setText("dorian");
        // The second row's view holder is also awaited, because playOneThenAnother below needs
        // both the first and the second row's player icon.
        idleUntil(() -> list.scaleAdapter.items.size > 0 && list.scaleAdapter.items.size < all
                && list.recyclerView.findViewHolderForAdapterPosition(1) != null);
        // Every remaining name must contain the search text, ignoring case; the failing name is
        // the assertion message.
        for (int i = 0; i < list.scaleAdapter.items.size; i++) {
            String name = ((ScaleModel) list.scaleAdapter.items.elements[i]).name.toString();
            assertTrue(name, name.toLowerCase().contains("dorian"));
        }

        // The row's letter toggles the favorite flag in the database.
        ScaleModel first = (ScaleModel) list.scaleAdapter.items.elements[0];
        // Read before the click, so the expected database value is the opposite: a favorite scale
        // should store 0 afterwards, any other scale 1.
        boolean favorite = first.favorite;
        View row = list.recyclerView.findViewHolderForAdapterPosition(0).itemView;
        // The row shows the scale's name between its letter and its icons.
        LabelButton label = row.findViewById(R.id.scale_name);
        assertEquals(first.name.toString(), label.getText().toString());
        // Both bounds are in the row's own coordinates, so the label's right edge must not reach
        // past the player icon's left edge.
        assertTrue(label.getWidth() > 0 && label.getRight() <= row.findViewById(R.id.player_icon).getLeft());
        row.findViewById(R.id.first_capital_letter_view).performClick();
        // queryInt gives -1 when no row matches, which fails either expectation, so a wrong nameId
        // cannot pass.
        SQLiteDatabase db = ComposerDatabase.getInstance(main).getReadableDatabase();
        assertEquals(favorite ? 0 : 1, queryInt(db, "SELECT favorite FROM scale_name WHERE id = ?",
                new String[]{String.valueOf(first.nameId)}));

        // The player icon shows that it plays, and hands that over to the next row's; a second touch stops it. It plays the scale.
        RunningApp.playOneThenAnother(row.findViewById(R.id.player_icon),
                list.recyclerView.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.player_icon));
        // After the hand-over test the first row's icon is touched once more, and the wait only
        // ends when the audio engine reports that it is playing.
        row.findViewById(R.id.player_icon).performClick();
        idleUntil(AudioEngine::nIsPlaying);

        // Back on the scale screen from another one, the search shows its text and lists its matches.
        int matches = list.scaleAdapter.items.size;
        // Going to the wheel screen uses the same detached-View route as showScaleList, just with
        // the action_wheel id.
        View wheel = new View(main);
        wheel.setId(R.id.action_wheel);
        main.onItemClicked(wheel);
        idle();
        // A local is used because the lambda below needs a fixed reference to this instance.
        ScaleFragment reopened = showScaleList();
        idleUntil(() -> reopened.scaleAdapter.items.size == matches);
        assertEquals("dorian", reopened.searchEditText.getText().toString());
        // isShown alone is not enough; the width check makes sure the restored search field is
        // actually laid out.
        assertTrue(reopened.searchEditText.isShown() && reopened.searchEditText.getWidth() > 0);
    }

    @Test
    public void unnamedScalesReadNoNameAndFilterLabelsDoWhatTheySay() throws Exception
    {
        // The scales without a name come after the named ones and read as blank, not "NULL".
        int all = list.scaleAdapter.items.size;
        // Walks forward while names are non-empty, which leaves named equal to the number of named
        // rows at the top; with 40 named scales followed by blanks, named is 40.
        int first = 0;
        while (name(list, first).length() > 0) first++;
        int named = first;
        // The upper bound proves that at least one unnamed scale is listed; the lower bound rules
        // out a list that has hardly loaded.
        assertTrue(named > 30 && named < all);
        // Every row after the first blank one must also be blank, which shows that the unnamed
        // scales are grouped at the end.
        for (int i = named; i < all; i++) assertEquals("", name(list, i));

        // "Starts with" keeps the names that start with the typed text.
        list.searchPanelButton.performClick();
        list.searchEditText.setText("dor");
        // The option is only picked once the typed text has narrowed the list, so the wait after
        // the pick checks the option and not just the search.
        idleUntil(() -> list.scaleAdapter.items.size < all);
        RunningApp.pick(list.searchOptionsList, "Starts with");
        // allNames is evaluated again on each poll; the size check is there because allNames is
        // true for an empty list.
        idleUntil(() -> list.scaleAdapter.items.size > 0 && allNames(list, n -> n.toLowerCase().startsWith("dor")));
        list.searchEditText.setText("");
        // Clearing the text must bring back every row before the filter panel is used, so the sort
        // is checked over the whole list.
        idleUntil(() -> list.scaleAdapter.items.size == all);

        // "Note count" sorts by the number of notes.
        list.filterPanelButton.performClick();
        idle();
        RunningApp.pick(list.orderByList, "Note count");
        // The count is checked too, so the sort has to reorder the rows without dropping any.
        idleUntil(() -> list.scaleAdapter.items.size == all && sortedByNoteCount(list));

        // Switching "Unnamed scales" off leaves the named scales only.
        SwitchCompat unnamed = list.noNameSwitch;
        assertEquals("Unnamed scales", unnamed.getText().toString());
        assertEquals("Other names", list.otherNameSwitch.getText().toString());
        unnamed.performClick();
        // Turning the switch off should leave exactly the rows that had a name before, the count
        // found by the scan at the top.
        idleUntil(() -> list.scaleAdapter.items.size == named);
        assertTrue(allNames(list, n -> n.length() > 0));
    }

    @Test
    public void detailsOfTwoScalesShowNameNotesIntervalsAndModes() throws Exception
    {
        // Two passes: the first opens the three panes, and the second checks that they are still
        // open for the next scale without touching them again.
        for (int position = 0; position < 2; position++) {
            ScaleModel scale = (ScaleModel) list.scaleAdapter.items.elements[position];
            list.recyclerView.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.details_icon).performClick();
            idle();
            ScaleDetailsFragment details = (ScaleDetailsFragment) shown();
            // Matching the shown name against the row's model keeps the wait from ending on
            // details still left over from the previous scale.
            idleUntil(() -> details.modesAdapter != null && details.modesAdapter.items.size > 0
                    && scale.name.toString().equals(details.scaleNameView.getText().toString()));
            // The name, the notes with their intervals, and the modes each open from their pane's
            // icon (once: the panes stay open for the next scale).
            ExpandableChildrenLayout name = details.getView().findViewById(R.id.expandable_pane_5);
            ExpandableChildrenLayout notes = details.getView().findViewById(R.id.expandable_pane_6);
            ExpandableChildrenLayout modes = details.getView().findViewById(R.id.expandable_pane_9);
            for (ExpandableChildrenLayout pane : new ExpandableChildrenLayout[] {name, notes, modes}) {
                // Checked before any pane is opened: each header icon has to have a height and fit
                // inside its pane, whether the pane is closed or open.
                assertTrue(pane.icon.isShown() && pane.icon.getHeight() > 0 && pane.icon.getBottom() <= pane.getHeight());
                if (position == 0) pane.icon.performClick();
            }
            // Frames are drawn until the name view, the notes view and the first mode row each lie
            // inside their pane; shows returns false while the mode row is still null.
            drawUntil(() -> shows(name, details.scaleNameView) && shows(notes, details.scaleDetailView)
                    && shows(modes, details.modesList.getChildAt(0)));
            // The scale's play and, swiped up into view, a mode's play each show that they play.
            if (position == 0) {
                RunningApp.playAndStop(details.playerIcon);
                View window = main.getWindow().getDecorView();
                // Drags from 100 px above the window's foot up to a third of its height to bring
                // the modes into view; idleFor then gives the scroll time to settle.
                RunningApp.swipe(window, window.getWidth() / 2f, window.getHeight() - 100, window.getHeight() / 3f);
                RunningApp.idleFor(500);
                RunningApp.playAndStop(details.modesList.getChildAt(0).findViewById(R.id.player_icon));
            }
            details.backButton.performClick();
            idle();
            // The list comes back after the back button, and the second row is awaited because the
            // next pass clicks row 1's details icon.
            list = showScaleList();
            idleUntil(() -> list.recyclerView.findViewHolderForAdapterPosition(1) != null);
        }
    }

    /** Finger drags on the rows reach the list's last row, which plays; it and the details it opens show down to the window's foot, where a swipe up only scrolls. */
    @Test
    public void theLastScaleIsShownWholeAndItsDetailsDownToTheFoot() throws Exception
    {
        View window = main.getWindow().getDecorView();
        int last = list.scaleAdapter.items.size - 1;
        LinearLayoutManager rows = (LinearLayoutManager) list.recyclerView.getLayoutManager();
        // Each drag starts near the window's foot. The loop stops once the last row is fully
        // visible, and after 200 drags it fails instead of looping forever.
        for (int drags = 0; rows.findLastCompletelyVisibleItemPosition() < last; drags++) {
            assertTrue("the list scrolls under a finger", drags < 200);
            RunningApp.swipe(window, window.getWidth() / 2f, window.getHeight() - 100, window.getHeight() / 3f);
            RunningApp.idleFor(500);
        }
        View row = list.recyclerView.findViewHolderForAdapterPosition(last).itemView;
        Rect seen = new Rect();
        // The whole row must be visible and its visible bottom must sit exactly at the window's
        // foot, so nothing is cut off below it.
        assertTrue(row.getGlobalVisibleRect(seen) && seen.height() == row.getHeight() && seen.bottom == window.getHeight());
        touch(row.findViewById(R.id.player_icon));
        idleUntil(AudioEngine::nIsPlaying);
        touch(row.findViewById(R.id.details_icon));
        ScaleDetailsFragment details = (ScaleDetailsFragment) shown();
        idleUntil(() -> details.modesAdapter != null && details.modesAdapter.items.size > 0);
        // The details view's visible part must also reach down to the window's foot.
        assertTrue(details.getView().getGlobalVisibleRect(seen) && seen.bottom == window.getHeight());
        // Starts 4 px above the window's foot and drags to mid-height; the test passes if this
        // swipe completes without throwing.
        RunningApp.swipe(window, window.getWidth() / 2f, window.getHeight() - 4, window.getHeight() / 2f);
    }

    @Test
    public void detailsChordsPaneNamesEachDegreesChordInItsPlace() throws Exception
    {
        int all = list.scaleAdapter.items.size;
        list.searchPanelButton.performClick();
        list.searchEditText.setText("minor");
        idleUntil(() -> list.scaleAdapter.items.size < all);
        // Each expected string ends in a space because the names are joined below with a space
        // after every chord, including the last one.
        String[][] scales = {
            {"Natural Minor", "Cm Ddim Eb Fm Gm Ab Bb "},
            {"Harmonic Minor", "Cm Ddim Ebaug Fm G Ab Bdim "}
        };
        for (String[] scale : scales) {
            int position = 0;
            while (!name(list, position).equals(scale[0])) position++;
            int row = position;
            list.recyclerView.scrollToPosition(row);
            idleUntil(() -> list.recyclerView.findViewHolderForAdapterPosition(row) != null);
            list.recyclerView.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.details_icon).performClick();
            idle();
            ScaleDetailsFragment details = (ScaleDetailsFragment) shown();
            idleUntil(() -> details.chordListAdapter != null && scale[0].equals(details.scaleNameView.getText().toString()));
            ExpandableChildrenLayout pane = details.getView().findViewById(R.id.expandable_pane_8);
            // The chords pane is opened only for the first scale; the second pass relies on it
            // staying open.
            if (scale == scales[0]) pane.icon.performClick();
            HorizontalListView chords = (HorizontalListView) details.chordListView;
            // Waits for exactly seven chords, one per degree, and for the chord list to lie inside
            // the pane.
            drawUntil(() -> shows(pane, chords) && chords.getAdapter().getCount() == 7);
            // Each degree's chord, by name, in a place as wide as its name.
            StringBuilder names = new StringBuilder();
            for (int i = 0; i < 7; i++) {
                ListItem item = chords.getAdapter().getItem(i);
                // The place given to a chord must be at least as wide as its measured text, which
                // shows that its name is not clipped.
                assertTrue(item.text.toString(), item.textWidth > 0 && item.layoutWidth >= item.textWidth);
                names.append(item.text).append(' ');
            }
            assertEquals(scale[1], names.toString());
            // The last degree's chord, picked, stays picked in the next scale's details.
            if (scale == scales[0]) {
                // Tapping item 6 must move the details' position to 6. The second scale then has
                // to open with item 6 in state 1, which the comment above reads as picked.
                RunningApp.tapItem(chords, 6);
                assertEquals(6, details.scaleModel.position);
            } else {
                assertEquals(1, chords.getAdapter().getItem(6).state);
            }
            details.backButton.performClick();
            idle();
            list = showScaleList();
        }
        // A scale with fewer chords then opens with its first chord picked.
        list.searchEditText.setText("pentatonic");
        // A local copy so the lambdas below keep this instance even though they are defined while
        // the list field could change.
        ScaleFragment pentatonic = list;
        idleUntil(() -> pentatonic.scaleAdapter.items.size > 0 && name(pentatonic, 0).contains("Pentatonic"));
        list.recyclerView.scrollToPosition(0);
        idleUntil(() -> pentatonic.recyclerView.findViewHolderForAdapterPosition(0) != null);
        list.recyclerView.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.details_icon).performClick();
        idle();
        ScaleDetailsFragment details = (ScaleDetailsFragment) shown();
        idleUntil(() -> details.chordListAdapter != null && name(pentatonic, 0).equals(details.scaleNameView.getText().toString()));
        ExpandableChildrenLayout pane = details.getView().findViewById(R.id.expandable_pane_8);
        HorizontalListView chords = (HorizontalListView) details.chordListView;
        drawUntil(() -> shows(pane, chords) && chords.getAdapter().getCount() > 0);
        // With fewer than seven chords, index 6 from the previous pick does not exist, so item 0
        // is expected to be picked instead.
        assertTrue(chords.getAdapter().getCount() < 7);
        assertEquals(1, chords.getAdapter().getItem(0).state);
    }

    /** The view is inside the pane's drawn part, with a size. */
    private static boolean shows(ExpandableChildrenLayout pane, View view)
    {
        // A missing view, or one not laid out yet (zero width or height), counts as not shown.
        if (view == null || view.getWidth() == 0 || view.getHeight() == 0) return false;
        int bottom = view.getHeight();
        // Adds the view's top and each ancestor's top up to the pane, which gives the view's
        // bottom in the pane's coordinates. For example, a view 20 high at top 30 inside a child
        // at top 100 gives 150, so it does not show in a pane 120 high. The view has to be a
        // descendant of the pane.
        for (View v = view; v != pane; v = (View) v.getParent()) bottom += v.getTop();
        return bottom <= pane.getHeight();
    }

    private void drawUntil(BooleanSupplier done) throws InterruptedException
    {
        // Draws through whichever activity main holds now, so the helper works again after the
        // activity is restarted.
        RunningApp.drawUntil(main, done);
    }

    private static String name(ScaleFragment list, int position)
    {
        // Gives the blank string for unnamed scales, which the scans above depend on.
        return ((ScaleModel) list.scaleAdapter.items.elements[position]).name.toString();
    }

    /**
     * True for an empty list, so callers also check that the size is above zero.
     */
    private static boolean allNames(ScaleFragment list, java.util.function.Predicate<String> test)
    {
        for (int i = 0; i < list.scaleAdapter.items.size; i++) {
            if (!test.test(name(list, i))) return false;
        }
        return true;
    }

    private static boolean sortedByNoteCount(ScaleFragment list)
    {
        // The notes are counted by splitting the pitch set's text on spaces, so "C D E" counts 3.
        // Counts must never drop from one row to the next; rows with equal counts may be in any
        // order.
        for (int i = 1; i < list.scaleAdapter.items.size; i++) {
            ScaleModel a = (ScaleModel) list.scaleAdapter.items.elements[i - 1];
            ScaleModel b = (ScaleModel) list.scaleAdapter.items.elements[i];
            if (a.pitchSet.toString().split(" ").length > b.pitchSet.toString().split(" ").length) return false;
        }
        return true;
    }

    private Fragment shown()
    {
        // The details screen and the list both come back as the nav host's primary navigation
        // fragment; callers cast it to the screen they expect.
        return main.navHostFragment.getChildFragmentManager().getPrimaryNavigationFragment();
    }

    @Test
    public void detailsFromTheListFavoriteRenameAndFirstMode() throws Exception
    {
        // A scale that is not the first of its modes.
        int p = 0;
        while (((ScaleModel) list.scaleAdapter.items.elements[p]).modeOrder < 2) p++;
        ScaleModel scale = (ScaleModel) list.scaleAdapter.items.elements[p];
        int position = p;
        list.recyclerView.scrollToPosition(position);
        idleUntil(() -> list.recyclerView.findViewHolderForAdapterPosition(position) != null);
        list.recyclerView.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.details_icon).performClick();
        idle();
        ScaleDetailsFragment fragment = (ScaleDetailsFragment) main.navHostFragment.getChildFragmentManager().getPrimaryNavigationFragment();
        // A non-empty mode order label means the details have finished loading this scale.
        idleUntil(() -> fragment.modesAdapter != null && fragment.modeOrderButton.getText() != null
                && fragment.modeOrderButton.getText().length() > 0);
        // Each pane of the details shows its header icon, closed or open.
        ExpandableChildrenLayout pane = fragment.getView().findViewById(R.id.expandable_pane_7);
        idleUntil(() -> pane.getHeight() > 0);
        // The pane's first child, its header, must have a height and end inside the pane.
        assertTrue(pane.getChildAt(0).getHeight() > 0 && pane.getChildAt(0).getBottom() <= pane.getHeight());
        // The staff's options, opened by their tab, turn off and on again.
        touch(pane.icon);
        HorizontalListView tabs = (HorizontalListView) fragment.staffOptionList;
        drawUntil(() -> shows(pane, tabs));
        // Tab 2 opens the second options list, which is awaited next.
        RunningApp.tapItem(tabs, 2);
        HorizontalListView options = (HorizontalListView) fragment.staffOtherOptionsList;
        drawUntil(() -> shows(pane, options));
        ScaleSettings staff = fragment.scaleModel;
        // The lambda maps an option row to the setting it should flip: row 0 to key signature, row
        // 1 to fit to content, and any other row to touch enabled.
        RunningApp.tapTurnsOverAndBack(options, 0, row -> row == 0 ? staff.staffKeySignature : row == 1 ? staff.fitToContent : staff.touchEnabled);
        SQLiteDatabase db = ComposerDatabase.getInstance(main).getReadableDatabase();
        String[] id = {String.valueOf(scale.nameId)};

        fragment.favoriteButton.performClick();
        // Expects the stored flag to be the opposite of the one the model held when the scale was
        // picked.
        idleUntil(() -> queryInt(db, "SELECT favorite FROM scale_name WHERE id = ?", id) == (scale.favorite ? 0 : 1));

        // Calls the menu handler directly with the rename item instead of opening the popup.
        fragment.onMenuItemClick(fragment.optionMenu.getMenu().findItem(R.id.scale_details_edit_name));
        fragment.renameDialog.editText.setText("Test Name");
        fragment.renameDialog.findViewById(R.id.ok).performClick();
        // Polls until the English name column holds the new name.
        idleUntil(() -> "Test Name".equals(queryString(db, "SELECT nameEN FROM scale_name WHERE id = ?", id)));

        // This mode becomes the first of its scale, and the modes are numbered from its code.
        fragment.setAsFirstModeButton.performClick();
        idleUntil(() -> queryInt(db, "SELECT mode_order FROM scale_name WHERE id = ?", id) == 1);
        // scale.code was read before the click; with a code of 12 the stored mode_code must be
        // 120000.
        assertEquals(scale.code * 10000, queryInt(db, "SELECT mode_code FROM scale_name WHERE id = ?", id));
    }

    private static int queryInt(SQLiteDatabase db, String sql, String[] args)
    {
        // The cursor is closed by try-with-resources; -1 means no row matched.
        try (Cursor cursor = db.rawQuery(sql, args)) {
            return cursor.moveToFirst() ? cursor.getInt(0) : -1;
        }
    }

    private static String queryString(SQLiteDatabase db, String sql, String[] args)
    {
        try (Cursor cursor = db.rawQuery(sql, args)) {
            // null means no row matched.
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    @Test
    public void theCountAndTheLanguageReadInFull() throws Exception
    {
        LabelButton count = list.scalesInfoButton, language = list.languageSelectorButton;
        drawUntil(() -> count.getText().length() > 0);
        // The count label has to agree with the number of rows loaded.
        assertEquals(list.scaleAdapter.items.size + " Scales found", count.getText().toString());
        assertEquals("En", language.getText().toString());
        for (LabelButton label : new LabelButton[] {count, language}) {
            // A label whose width is at least the text measured with its own paint shows its whole
            // text.
            assertTrue(label.isShown() && label.getWidth() >= label.paint.measureText(label.getText().toString()));
        }
        // Every button of the toolbar is inside the window; audio settings, touched there, open.
        View window = main.getWindow().getDecorView();
        // Checks only the horizontal bounds of every touchable in the toolbar, in window
        // coordinates.
        for (View button : list.getView().findViewById(R.id.toolbar).getTouchables()) {
            int[] at = new int[2];
            button.getLocationInWindow(at);
            assertTrue(at[0] >= 0 && at[0] + button.getWidth() <= window.getWidth());
        }
        touch(list.audioSettingIcon);
        // Touching the icon has to show the value dialog right away, with no extra idling.
        assertTrue(list.valueDialog.isShowing());
    }

    @Test
    public void inDoReMiTheKeyOfTheListAndTheDetailsReadsInFull() throws Exception
    {
        // commit writes synchronously, so the activity started next reads the new note language,
        // which the list's key should show as "Do".
        RunningApp.prefs().edit().putString("note_language", "1").commit();
        main = RunningApp.start();
        list = showScaleList();
        LabelButton key = list.getView().findViewById(R.id.scale_tonality);
        drawUntil(() -> !key.isLayoutRequested());
        ChordJobsTest.assertReadsInFull("Do", key);
        touch(key);
        // After this selection and its release the list's key is expected to read "Sol".
        main.audioHelper.onSelect(0, 7, false);
        main.audioHelper.onRelease();
        drawUntil(() -> !key.isLayoutRequested());
        ChordJobsTest.assertReadsInFull("Sol", key);
        touch(list.recyclerView.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.details_icon));
        // The details opened from the first row have to show the same key as the list.
        LabelButton detailsKey = shown().getView().findViewById(R.id.scale_tonality);
        drawUntil(() -> detailsKey.getText().length() > 0 && !detailsKey.isLayoutRequested());
        ChordJobsTest.assertReadsInFull("Sol", detailsKey);
    }

    @Test
    public void aFavoriteScaleRenamedKeepsItsLetterIcon() throws Exception
    {
        // The letter of the first row, touched, makes the scale a favorite; its details rename it.
        ScaleModel scale = (ScaleModel) list.scaleAdapter.items.elements[0];
        View row = list.recyclerView.findViewHolderForAdapterPosition(0).itemView;
        touch(row.findViewById(R.id.first_capital_letter_view));
        // Touching the letter has to set the flag on the model right away; the first scale is
        // expected not to be a favorite at the start.
        assertTrue(scale.favorite);
        touch(row.findViewById(R.id.details_icon));
        ScaleDetailsFragment details = (ScaleDetailsFragment) shown();
        idleUntil(() -> details.modesAdapter != null && details.optionMenu != null);
        details.onMenuItemClick(details.optionMenu.getMenu().findItem(R.id.scale_details_edit_name));
        details.renameDialog.editText.setText("Zest Name");
        details.renameDialog.findViewById(R.id.ok).performClick();
        SQLiteDatabase db = ComposerDatabase.getInstance(main).getReadableDatabase();
        idleUntil(() -> "Zest Name".equals(queryString(db, "SELECT nameEN FROM scale_name WHERE id = ?",
                new String[]{String.valueOf(scale.nameId)})));
        details.backButton.performClick();
        idle();

        // Back in the list, its row shows the favorite icon, and once touched again its new letter.
        list = showScaleList();
        int p = 0;
        while (!name(list, p).equals("Zest Name")) p++;
        int position = p;
        ((LinearLayoutManager) list.recyclerView.getLayoutManager()).scrollToPositionWithOffset(position, 0);
        // A one-element array lets the lambda keep the letter view it finds.
        IconCapitalLetter[] letter = new IconCapitalLetter[1];
        drawUntil(() -> list.recyclerView.findViewHolderForAdapterPosition(position) != null
                && (letter[0] = list.recyclerView.findViewHolderForAdapterPosition(position).itemView
                .findViewById(R.id.first_capital_letter_view)).isShown());
        // Before it is touched, the renamed favorite's row shows its favorite icon instead of its
        // letter.
        assertTrue(letter[0].iconShown && letter[0].icon != null);
        touch(letter[0]);
        // A second touch hides the icon and shows "Z", the first letter of the new name.
        assertTrue(!letter[0].iconShown && "Z".equals(letter[0].label));
    }
}
