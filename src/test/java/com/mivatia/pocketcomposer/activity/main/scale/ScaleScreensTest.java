package com.mivatia.pocketcomposer.activity.main.scale;

import static com.mivatia.pocketcomposer.RunningApp.idle;
import static com.mivatia.pocketcomposer.RunningApp.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;

import com.mivatia.pcomposer.R;
import com.mivatia.pocketcomposer.RunningApp;
import com.mivatia.pocketcomposer.activity.main.MainActivity;
import com.mivatia.pocketcomposer.activity.main.details.ScaleDetailsFragment;
import com.mivatia.pocketcomposer.audio.AudioEngine;
import com.mivatia.pocketcomposer.widget.button.LabelButton;
import com.mivatia.pocketcomposer.widget.layout.coordinator.ExpandableChildrenLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.composer.db.ComposerDatabase;
import scale.ui.ScaleModel;

/** J12 (the scale list: search, favorite, play) and J13 (scale details) over the shipped scale data. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ScaleScreensTest
{
    private MainActivity main;
    private ScaleFragment list;

    /** Opens the scale list from the main menu and waits for its first load. */
    @Before
    public void openScaleList() throws Exception
    {
        main = RunningApp.start();
        View item = new View(main);
        item.setId(R.id.action_scale);
        main.onItemClicked(item);
        idle();
        list = (ScaleFragment) main.navHostFragment.getChildFragmentManager().getPrimaryNavigationFragment();
        idleUntil(() -> list.scaleAdapter != null && list.scaleAdapter.items.size > 0);
    }

    @Test
    public void searchFavoriteAndPlay() throws Exception
    {
        int all = list.scaleAdapter.items.size;
        list.searchPanelButton.performClick();
        list.searchEditText.setText("dorian");
        idleUntil(() -> list.scaleAdapter.items.size > 0 && list.scaleAdapter.items.size < all
                && list.recyclerView.findViewHolderForAdapterPosition(0) != null);
        for (int i = 0; i < list.scaleAdapter.items.size; i++) {
            String name = ((ScaleModel) list.scaleAdapter.items.elements[i]).name.toString();
            assertTrue(name, name.toLowerCase().contains("dorian"));
        }

        // The row's letter toggles the favorite flag in the database.
        ScaleModel first = (ScaleModel) list.scaleAdapter.items.elements[0];
        boolean favorite = first.favorite;
        View row = list.recyclerView.findViewHolderForAdapterPosition(0).itemView;
        // The row shows the scale's name between its letter and its icons.
        LabelButton label = row.findViewById(R.id.scale_name);
        assertEquals(first.name.toString(), label.getText().toString());
        assertTrue(label.getWidth() > 0 && label.getRight() <= row.findViewById(R.id.player_icon).getLeft());
        row.findViewById(R.id.first_capital_letter_view).performClick();
        SQLiteDatabase db = ComposerDatabase.getInstance(main).getReadableDatabase();
        assertEquals(favorite ? 0 : 1, queryInt(db, "SELECT favorite FROM scale_name WHERE id = ?",
                new String[]{String.valueOf(first.nameId)}));

        // The player icon plays the scale.
        row.findViewById(R.id.player_icon).performClick();
        idleUntil(AudioEngine::nIsPlaying);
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
        idleUntil(() -> fragment.modesAdapter != null && fragment.modeOrderButton.getText() != null
                && fragment.modeOrderButton.getText().length() > 0);
        // Each pane of the details shows its header icon, closed or open.
        ExpandableChildrenLayout pane = fragment.getView().findViewById(R.id.expandable_pane_7);
        idleUntil(() -> pane.getHeight() > 0);
        assertTrue(pane.getChildAt(0).getHeight() > 0 && pane.getChildAt(0).getBottom() <= pane.getHeight());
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
}
