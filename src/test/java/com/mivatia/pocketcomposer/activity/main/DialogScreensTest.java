/*
 * Opens each of the app's dialogs and popups from the app's start the way a user reaches it, then
 * checks its views and what its answer changes in the models or the database. The screens reached
 * are the first-use screen, the navigation menu, the wheel's scale strip, the scale details menu,
 * the drum editor's style manager, the harmony palette slot and a long press on the chord builder.
 * Each test but the first sets main from RunningApp.start, and screen, menu and queryInt read it.
 * The @After hook puts back the static subscription the palette test raises, so later tests run
 * unpaid.
 */
package com.mivatia.pocketcomposer.activity.main;

import static com.mivatia.pocketcomposer.RunningApp.idle;
import static com.mivatia.pocketcomposer.RunningApp.idleFor;
import static com.mivatia.pocketcomposer.RunningApp.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.mivatia.pcomposer.R;
import com.mivatia.pocketcomposer.RunningApp;
import com.mivatia.pocketcomposer.activity.firstAppUse.FirstAppUseActivity;
import com.mivatia.pocketcomposer.activity.main.chord.ChordFragment;
import com.mivatia.pocketcomposer.activity.main.details.ScaleDetailsFragment;
import com.mivatia.pocketcomposer.activity.main.editor.EditorFragment;
import com.mivatia.pocketcomposer.activity.main.harmony.HarmonyFragment;
import com.mivatia.pocketcomposer.activity.main.harmony.HarmonyParamsLibraryView;
import com.mivatia.pocketcomposer.activity.main.harmony.PaletteDialog;
import com.mivatia.pocketcomposer.activity.main.wheel.WheelFragment;
import com.mivatia.pocketcomposer.widget.button.LabelButton;
import com.mivatia.pocketcomposer.widget.chordbuilder.ChordBSelectorView;
import com.mivatia.pocketcomposer.widget.chordbuilder.ChordBView;
import com.mivatia.pocketcomposer.widget.list.ListViewBase;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import app.billing.BillingManager;
import app.composer.db.ComposerDatabase;
import app.dialog.ScaleEditDialog;
import app.dialog.TextInputDialog;
import app.dialog.YesNoDialog;
import app.fenrolin.FenroLinDialog;
import app.harmony.FilterSettings;
import app.harmony.HarmonyStyle;
import app.io.ProjectDirectories;
import app.scale.ScaleItem;
import app.scale.ScaleOptionList;
import app.stroke.ChordBuilderSelector;
import ui.whatsnew.WhatIsNewDialog;

/** The app's dialogs and popups, each opened from the app's start the way the user opens it (issue 11). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DialogScreensTest
{
    /**
     * Set at the start of each test that uses the helpers; whatIsNewFromTheFirstStart leaves it
     * unset and calls none of them.
     */
    private MainActivity main;

    @After
    public void unpaidAgain()
    {
        // currentSubscription is static and outlives a test within the process, so the paid value
        // set by the palette test is reset after every test.
        BillingManager.currentSubscription = -1;
    }

    private Fragment screen()
    {
        // The nav host's primary navigation fragment is the screen currently shown; the tests cast
        // it to the fragment class they expect.
        return main.navHostFragment.getChildFragmentManager().getPrimaryNavigationFragment();
    }

    /** The navigation menu from the shown screen's toolbar button, then one of its items. */
    private void menu(int item)
    {
        // The menu is opened from the current screen's toolbar button; idle lets the dialog show
        // before its item is found in contentView.
        screen().getView().findViewById(R.id.navigator_menu).performClick();
        idle();
        main.menuHelper.contentView.findViewById(item).performClick();
        // Lets 300 ms of looper time pass so the chosen screen is in place before the caller reads
        // screen().
        idleFor(300);
    }

    @Test
    public void whatIsNewFromTheFirstStart() throws Exception
    {
        RunningApp.newProcess();
        FirstAppUseActivity first = Robolectric.buildActivity(FirstAppUseActivity.class).setup().get();
        first.findViewById(R.id.what_is_new).performClick();
        WhatIsNewDialog dialog = (WhatIsNewDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertNotNull(dialog.webView);
        // The shadow WebView records the last URL passed to it; this asserts the bundled page was
        // asked for.
        assertEquals("file:///android_asset/whats_new/index.html", shadowOf(dialog.webView).getLastLoadedUrl());
        dialog.findViewById(R.id.close).performClick();
        assertFalse(dialog.isShowing());
        // The setup goes on meanwhile; let it end before the next test.
        idleUntil(() -> first.progressStep == 6);
    }

    @Test
    public void loadingDialogUntilTheEngineIsReadyAndTheNavigationMenuCloses() throws Exception
    {
        main = RunningApp.start();
        // The first start in a process shows the loading dialog; the ready engine closes it.
        assertTrue(ShadowDialog.getShownDialogs().contains(main.welcomeDialog));
        assertNotNull(main.welcomeDialog.loadingView);
        assertFalse(main.welcomeDialog.isShowing());

        screen().getView().findViewById(R.id.navigator_menu).performClick();
        idle();
        NavigationDialog menu = main.menuHelper;
        assertTrue(menu.isShowing());
        for (int id : new int[] {R.id.action_harmony_modal, R.id.action_wheel, R.id.action_chord, R.id.action_scale,
                R.id.action_editor, R.id.billing_subscription_btn, R.id.general_settings_btn, R.id.about_this,
                R.id.help_menu_btn, R.id.lessons_menu_btn, R.id.join_facebook, R.id.join_twitter,
                R.id.feedback_menu_btn, R.id.style_creator}) {
            // Every one of the fourteen items must have a click listener attached.
            assertTrue(menu.contentView.findViewById(id).hasOnClickListeners());
        }
        menu.contentView.findViewById(R.id.close).performClick();
        assertFalse(menu.isShowing());
        // Closing the menu without a choice leaves the wheel as the shown screen.
        assertTrue(screen() instanceof WheelFragment);
    }

    @Test
    public void scaleSelectionFromTheWheelStripEditButton() throws Exception
    {
        main = RunningApp.start();
        WheelFragment wheel = (WheelFragment) screen();
        // The wheel's scale strip starts open.
        idleFor(1000);
        // The adapter position equal to items.size, one past the last scale, is the row clicked as
        // the strip's edit button.
        int end = wheel.scaleListAdapter.items.size;
        RecyclerView strip = wheel.scaleListRecycler;
        strip.scrollToPosition(end);
        // Scrolling is asynchronous, so the view holder is polled for before its item view is
        // clicked.
        idleUntil(() -> strip.findViewHolderForAdapterPosition(end) != null);
        strip.findViewHolderForAdapterPosition(end).itemView.performClick();
        idle();

        FenroLinDialog dialog = wheel.scaleEditDialog;
        assertTrue(dialog.isShowing());
        for (int id : new int[] {R.id.scale_name, R.id.scale_options, R.id.close, R.id.more_scale_button, R.id.deselect_all, R.id.list}) {
            assertNotNull(dialog.findViewById(id));
        }
        // Two bound rows are needed: the first for the tick, both for the play check.
        idleUntil(() -> dialog.adapter.items.size > 1 && dialog.scaleRecycler.findViewHolderForAdapterPosition(1) != null);
        // The row's tick takes the scale off (or onto) the wheel's list, in the database.
        ScaleItem first = (ScaleItem) dialog.adapter.items.get(0);
        boolean selected = first.selected;
        View row = dialog.scaleRecycler.findViewHolderForAdapterPosition(0).itemView;
        for (int id : new int[] {R.id.content_layout, R.id.scale_name, R.id.scale_pitches, R.id.player_icon}) {
            assertNotNull(row.findViewById(id));
        }
        row.findViewById(R.id.selectable_icon).performClick();
        // The tick flips the stored flag: a selected scale reads 0 afterwards, an unselected one
        // 1; a missing row gives -1 and fails.
        assertEquals(selected ? 0 : 1, queryInt("SELECT selected FROM scale_name WHERE id = " + first.id));
        RunningApp.playOneThenAnother(row.findViewById(R.id.player_icon),
                dialog.scaleRecycler.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.player_icon));

        dialog.findViewById(R.id.close).performClick();
        assertFalse(dialog.isShowing());
        idle();
        // After the close, the wheel drops its reference to the dialog.
        assertNull(wheel.scaleEditDialog);
    }

    @Test
    public void intervalEditorFromTheScaleDetailsMenu() throws Exception
    {
        main = RunningApp.start();
        WheelFragment wheel = (WheelFragment) screen();
        // The wheel's scale strip starts open.
        idleFor(1000);
        // The selected position is used as the strip's adapter position, so the details icon of
        // the current scale's row is clicked.
        int selected = main.settings.colorPrimary.selectedPosition;
        wheel.scaleListRecycler.findViewHolderForAdapterPosition(selected).itemView.findViewById(R.id.details_icon).performClick();
        idle();
        ScaleDetailsFragment details = (ScaleDetailsFragment) screen();
        // Waits until the details screen has its modes adapter and a non-empty mode order label,
        // so its menu acts on loaded data.
        idleUntil(() -> details.modesAdapter != null && details.modeOrderButton.getText() != null
                && details.modeOrderButton.getText().length() > 0);

        details.getView().findViewById(R.id.option_menu).performClick();
        idle();
        // The menu item is invoked by id rather than by tapping its row.
        details.optionMenu.getMenu().performIdentifierAction(R.id.scale_details_edit_intervals, 0);
        idle();
        ScaleEditDialog dialog = details.intervalsDialog;
        assertTrue(dialog.isShowing());
        for (int id : new int[] {R.id.close, R.id.ok, R.id.scale_name_label, R.id.scale_content, R.id.edit_type,
                R.id.item_option_to_modify, R.id.edit_all}) {
            assertNotNull(dialog.findViewById(id));
        }
        // The second interval is swapped for another spelling of its pitch, and OK saves the scale.
        int id = dialog.scaleModel.nameId;
        int before = dialog.scaleModel.intervalCode;
        ScaleOptionList intervals = (ScaleOptionList) dialog.scaleContentList.getAdapter();
        // The second interval is selected in the dialog's own handler, which fills optionList with
        // that interval's spellings.
        dialog.onItemSelected(dialog.scaleContentList, intervals, intervals.getItem(1), 1);
        ScaleOptionList options = (ScaleOptionList) dialog.optionList.getAdapter();
        int other = 0;
        while (options.getItem(other).state != 0) other++;
        dialog.onItemSelected(dialog.optionList, options, options.getItem(other), other);
        int after = dialog.scaleModel.intervalCode;
        assertNotEquals(before, after);
        dialog.findViewById(R.id.ok).performClick();
        assertFalse(dialog.isShowing());
        // The save reaches the database asynchronously, so the stored interval code is polled
        // until it equals the new one.
        idleUntil(() -> queryInt("SELECT interval_code FROM scale_name WHERE id = " + id) == after);
    }

    @Test
    public void removeStyleQuestionYesRemovesAndNoKeeps() throws Exception
    {
        main = RunningApp.start();
        // The drum projects folder must exist before the editor makes a library in it.
        new java.io.File(ProjectDirectories.getInstance(main).drumProjectsDir.toString()).mkdirs();
        menu(R.id.action_editor);
        EditorFragment editor = (EditorFragment) screen();
        editor.getView().findViewById(R.id.create_library).performClick();
        ListViewBase styles = editor.getView().findViewById(R.id.style_manager_menu_list);
        RunningApp.pick(styles, "New style");
        TextInputDialog name = (TextInputDialog) ShadowDialog.getLatestDialog();
        name.editText.setText("Rock");
        name.contentView.findViewById(R.id.ok).performClick();
        idle();
        // The visible count with Rock in it is the baseline for both answers.
        int count = editor.editorModel.styleMap.visibleCount;

        // The answer's button, where the dialog drew it, does what the answer says.
        for (String answer : new String[] {"No", "Yes"}) {
            RunningApp.pick(styles, "Remove");
            YesNoDialog question = (YesNoDialog) ShadowDialog.getLatestDialog();
            assertEquals("Remove this style? This cannot be undone.", question.summaryView.getText().toString());
            LabelButton button = question.contentView.findViewById(R.id.ok);
            // The ok button is taken first; if its label is not the answer, the cancel button is
            // used, and the next line checks that the chosen label matches. For "No" with ok
            // labelled "Yes", cancel is used and must read "No".
            if (!answer.equals(button.getText().toString())) button = question.contentView.findViewById(R.id.cancel);
            assertEquals(answer, button.getText().toString());
            assertTrue(button.isShown() && button.getWidth() > 0);
            // A real tap at the button's centre, not performClick, so the button must be where it
            // is drawn.
            RunningApp.tap(button, button.getWidth() / 2f, button.getHeight() / 2f);
            assertFalse(question.isShowing());
            // "No" keeps the count; "Yes" leaves one fewer, count - 1.
            assertEquals(answer.equals("Yes") ? count - 1 : count, editor.editorModel.styleMap.visibleCount);
        }
    }

    @Test
    public void paletteFromTheHarmonyPaletteSlot() throws Exception
    {
        main = RunningApp.start();
        // Set before the harmony screen opens; the @After hook resets it.
        BillingManager.currentSubscription = 4;
        menu(R.id.action_harmony_modal);
        HarmonyFragment harmony = (HarmonyFragment) screen();
        // Waits for the palette adapter, the wheel's scales and a laid-out style strip, since the
        // tap below uses the strip's width and offsets.
        idleUntil(() -> harmony.paletteAdapter != null && harmony.wheelAdapter.items.size > 0
                && harmony.paramsLibraryView.getWidth() > 0);

        // A palette style: the style strip is dragged to it and it is tapped.
        HarmonyParamsLibraryView styles = harmony.paramsLibraryView;
        int index = 0;
        while (((HarmonyStyle) styles.items.get(index)).getGroup() != 3) index++;
        HarmonyStyle palette = (HarmonyStyle) styles.items.get(index);
        // The strip is scrolled by the style's distance from the current offset; the tap x is
        // computed again from the offset after the scroll, giving the middle of the style's span
        // wherever the scroll ended.
        styles.scrollByDelta(palette.position - styles.scrollOffset);
        RunningApp.tap(styles, palette.position - styles.scrollOffset + palette.duration / 2f, styles.getHeight() / 2f);
        // The tapped style becomes the strip's cursor item.
        assertEquals(index, styles.items.cursor);
        RecyclerView slots = harmony.paletteRecyclerView;
        assertEquals(View.VISIBLE, slots.getVisibility());
        idleUntil(() -> slots.findViewHolderForAdapterPosition(1) != null);

        // The second slot's button opens the palette; a row puts its scale in that slot.
        slots.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.select_scale_icon).performClick();
        idle();
        PaletteDialog dialog = harmony.harmonyController;
        assertTrue(dialog.isShowing());
        assertNotNull(dialog.findViewById(R.id.delete_scale_btn));
        idleUntil(() -> dialog.recyclerView.findViewHolderForAdapterPosition(0) != null);
        // The palette's first row is expected to carry the wheel's first scale, so that scale's
        // name and interval code are what the slot must receive.
        ScaleItem scale = (ScaleItem) harmony.wheelAdapter.items.get(0);
        dialog.recyclerView.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.content_view).performClick();
        idle();
        assertFalse(dialog.isShowing());
        // The second slot was the one opened, so layers[1] holds the chosen scale.
        FilterSettings layer = palette.layers[1];
        assertFalse(layer.enabled);
        assertEquals(scale.name.toString(), layer.name.toString());
        // The layer's key mask is the scale's interval code as it stands.
        assertEquals(scale.intervalCode, layer.filterParams.keyMask);
    }

    @Test
    public void spellingPopupFromAHoldOnTheChordBuilder() throws Exception
    {
        main = RunningApp.start();
        menu(R.id.action_chord);
        ChordBView builder = ((ChordFragment) screen()).chordBuilderView;
        // A hold on the minor element ("m", "min", "-") opens its spellings.
        int cell = 0;
        while (builder.cellElements[cell] != 1) cell++;
        // Both events share down time t, so they form one gesture.
        long t = SystemClock.uptimeMillis();
        float x = builder.cellCenterX(cell), y = builder.cellCenterY(cell);
        builder.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Waiting past longPressTimeout makes the hold a long press, and the popup shows before
        // the finger lifts.
        idleFor(ChordBView.longPressTimeout + 100);
        ChordBuilderSelector popup = builder.popup;
        assertTrue(popup.isShowing());
        builder.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        // Lifting the finger must not close the popup.
        assertTrue(popup.isShowing());

        // A tap on the second spelling picks it and closes the popup.
        ChordBSelectorView selector = popup.chordBSelector;
        assertNotNull(selector);
        // The minor element has three spellings.
        assertEquals(3, selector.itemCount);
        // x = contentLeft + itemWidth * 1.5 is the middle of the second item (index 1); y is the
        // middle of the first row below the paddings.
        RunningApp.tap(selector, selector.contentLeft + selector.itemWidth * 1.5f,
                selector.paddingTop + selector.verticalPadding + selector.rowHeight / 2f);
        assertFalse(popup.isShowing());
        // Element 1 now uses spelling 1, the one tapped.
        assertEquals(1, builder.selectedVariants[1]);
    }

    private int queryInt(String sql)
    {
        // The cursor is closed by try-with-resources; a query with no row returns -1.
        try (Cursor cursor = ComposerDatabase.getInstance(main).getReadableDatabase().rawQuery(sql, null)) {
            return cursor.moveToFirst() ? cursor.getInt(0) : -1;
        }
    }
}
