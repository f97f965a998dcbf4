package com.mivatia.pocketcomposer.activity.main.scale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.mivatia.pcomposer.R;
import com.mivatia.pocketcomposer.activity.main.MainActivity;
import com.mivatia.pocketcomposer.activity.main.details.ScaleDetailsFragment;
import com.mivatia.pocketcomposer.audio.AudioEngine;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.composer.db.ComposerDatabase;
import app.composer.db.FilterState;
import app.harmony.ScaleModelCompact;
import app.io.ProjectDirectories;
import app.main.AppSettings;
import bravaro.BravaRoGenerator;
import scale.ui.ScaleModel;
import scale.ui.ScaleSettings;
import text.buffer.GrowableList;

/**
 * J12 (scale list, its filter and its pick mode for a harmony function) and J13 (scale details)
 * on the main screen, over the shipped scale data.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ScaleScreensTest
{
    private MainActivity main;

    @Before
    public void startMain() throws Exception
    {
        AppSettings.instance = null;
        ProjectDirectories.instance = null;
        ComposerDatabase.instance = null;
        ScaleSettings.instance = null;
        AudioEngine.isReady = false;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        prefs.edit().putInt("CURRENT_VERSION", 334).commit();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idleUntil(() -> AudioEngine.isReady);
    }

    private Fragment navigate(int destination, Bundle args) throws Exception
    {
        main.navController.navigate(destination, args);
        shadowOf(Looper.getMainLooper()).idle();
        return main.navHostFragment.getChildFragmentManager().getPrimaryNavigationFragment();
    }

    @Test
    public void scaleListFiltersByNoteCountAndPitches() throws Exception
    {
        ScaleFragment fragment = (ScaleFragment) navigate(R.id.action_scale, null);
        idleUntil(() -> fragment.scaleAdapter != null && fragment.scaleAdapter.items.size > 0);

        FilterState filter = fragment.scaleState.filter;
        fragment.scaleState.withFilter = true;
        fragment.scaleState.filterMatch = false;
        filter.rangeLow = filter.rangeHigh = 5;
        filter.interval = 12;
        filter.pitchMask = 145;
        filter.matchOtherName = true;
        filter.noName = false;
        GrowableList<ScaleModel> list = new GrowableList<>(16);
        fragment.scaleAdapter.loadItems(list);

        // The note-count range goes to SQL as parameters, the pitch filter is applied in code.
        SQLiteDatabase db = ComposerDatabase.getInstance(main).getReadableDatabase();
        Cursor count = db.rawQuery("SELECT count(*) FROM scale JOIN scale_name ON scale.scale_code = scale_name.scale_code"
                + " WHERE scale.note_count = ? AND (scale.scale_code & 145) = 145", new String[]{"5"});
        count.moveToFirst();
        assertTrue(count.getInt(0) > 0);
        assertEquals(count.getInt(0), list.size);
        count.close();
        for (int i = 0; i < list.size; i++) {
            assertEquals(145, ((ScaleModel) list.elements[i]).code & 145);
        }
    }

    @Test
    public void pickModeTapSetsTheHarmonyFunctionScaleAndGoesBack() throws Exception
    {
        navigate(R.id.harmonySettingsFragment, null);
        Bundle args = new Bundle();
        args.putInt("s_l_job", 2);
        args.putInt("s_p_e_pos", 3);
        args.putInt("s_pick_f_1", 0);
        args.putInt("s_pick_f_2", 0);
        ScaleFragment fragment = (ScaleFragment) navigate(R.id.action_scale, args);
        idleUntil(() -> fragment.scaleAdapter != null && fragment.scaleAdapter.items.size > 1
                && fragment.recyclerView.findViewHolderForAdapterPosition(1) != null);

        ScaleModel picked = (ScaleModel) fragment.scaleAdapter.items.elements[1];
        fragment.recyclerView.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.content_layout).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        ScaleModelCompact[] functions = (ScaleModelCompact[]) BravaRoGenerator.getInstance().settings;
        assertEquals(picked.nameId, functions[3].nameId);
        assertNotEquals(R.id.action_scale, main.navController.getCurrentDestination().getId());
    }

    @Test
    public void searchFavoriteAndPlayFromTheMenu() throws Exception
    {
        View item = new View(main);
        item.setId(R.id.action_scale);
        main.onItemClicked(item);
        shadowOf(Looper.getMainLooper()).idle();
        ScaleFragment fragment = (ScaleFragment) main.navHostFragment.getChildFragmentManager().getPrimaryNavigationFragment();
        idleUntil(() -> fragment.scaleAdapter != null && fragment.scaleAdapter.items.size > 0);
        settle();
        int all = fragment.scaleAdapter.items.size;

        // Each change reloads the list; the test lets each load show, as a user would.
        fragment.searchPanelButton.performClick();
        settle();
        fragment.searchEditText.setText("dorian");
        idleUntil(() -> fragment.scaleAdapter.items.size > 0 && fragment.scaleAdapter.items.size < all
                && fragment.recyclerView.findViewHolderForAdapterPosition(0) != null);
        for (int i = 0; i < fragment.scaleAdapter.items.size; i++) {
            String name = ((ScaleModel) fragment.scaleAdapter.items.elements[i]).name.toString();
            assertTrue(name, name.toLowerCase().contains("dorian"));
        }

        // The row's letter toggles the favorite flag in the database.
        ScaleModel first = (ScaleModel) fragment.scaleAdapter.items.elements[0];
        boolean favorite = first.favorite;
        View row = fragment.recyclerView.findViewHolderForAdapterPosition(0).itemView;
        row.findViewById(R.id.first_capital_letter_view).performClick();
        SQLiteDatabase db = ComposerDatabase.getInstance(main).getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT favorite FROM scale_name WHERE id = ?", new String[]{String.valueOf(first.nameId)});
        cursor.moveToFirst();
        assertEquals(favorite ? 0 : 1, cursor.getInt(0));
        cursor.close();

        // The player icon plays the scale.
        row.findViewById(R.id.player_icon).performClick();
        idleUntil(AudioEngine::nIsPlaying);
    }

    @Test
    public void detailsFromTheListFavoriteRenameAndFirstMode() throws Exception
    {
        ScaleFragment list = (ScaleFragment) navigate(R.id.action_scale, null);
        idleUntil(() -> list.scaleAdapter != null && list.scaleAdapter.items.size > 0);
        // A scale that is not the first of its modes.
        int p = 0;
        while (((ScaleModel) list.scaleAdapter.items.elements[p]).modeOrder < 2) p++;
        ScaleModel scale = (ScaleModel) list.scaleAdapter.items.elements[p];
        int position = p;
        list.recyclerView.scrollToPosition(position);
        idleUntil(() -> list.recyclerView.findViewHolderForAdapterPosition(position) != null);
        list.recyclerView.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.details_icon).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ScaleDetailsFragment fragment = (ScaleDetailsFragment) main.navHostFragment.getChildFragmentManager().getPrimaryNavigationFragment();
        idleUntil(() -> fragment.modesAdapter != null && fragment.modeOrderButton.getText() != null
                && fragment.modeOrderButton.getText().length() > 0);
        SQLiteDatabase db = ComposerDatabase.getInstance(main).getReadableDatabase();
        String[] id = {String.valueOf(scale.nameId)};

        fragment.favoriteButton.performClick();
        idleUntil(() -> queryInt(db, "SELECT favorite FROM scale_name WHERE id = ?", id) == (scale.favorite ? 0 : 1));

        fragment.onMenuItemClick(fragment.optionMenu.getMenu().findItem(R.id.scale_details_edit_name));
        fragment.renameDialog.editText.setText("Test Name");
        fragment.renameDialog.findViewById(R.id.ok).performClick();
        idleUntil(() -> "Test Name".equals(queryString(db, "SELECT nameEN FROM scale_name WHERE id = ?", id)));

        // This mode becomes the first of its scale, and the modes are numbered from its code.
        fragment.setAsFirstModeButton.performClick();
        idleUntil(() -> queryInt(db, "SELECT mode_order FROM scale_name WHERE id = ?", id) == 1);
        assertEquals(scale.code * 10000, queryInt(db, "SELECT mode_code FROM scale_name WHERE id = ?", id));
    }

    private static int queryInt(SQLiteDatabase db, String sql, String[] args)
    {
        try (Cursor cursor = db.rawQuery(sql, args)) {
            return cursor.moveToFirst() ? cursor.getInt(0) : -1;
        }
    }

    private static String queryString(SQLiteDatabase db, String sql, String[] args)
    {
        try (Cursor cursor = db.rawQuery(sql, args)) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    /** Lets the list loads already asked for finish and show. */
    private static void settle() throws InterruptedException
    {
        for (int i = 0; i < 50; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void idleUntil(BooleanSupplier done) throws InterruptedException
    {
        long end = System.currentTimeMillis() + 60_000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
