package com.mivatia.pocketcomposer.activity.main.wheel;

import static com.mivatia.pocketcomposer.RunningApp.idle;
import static com.mivatia.pocketcomposer.RunningApp.idleFor;
import static com.mivatia.pocketcomposer.RunningApp.idleUntil;
import static com.mivatia.pocketcomposer.RunningApp.tap;
import static com.mivatia.pocketcomposer.RunningApp.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.mivatia.pocketcomposer.RunningApp;
import com.mivatia.pcomposer.R;
import com.mivatia.pocketcomposer.activity.main.MainActivity;
import com.mivatia.pocketcomposer.audio.AudioEngine;
import com.mivatia.pocketcomposer.widget.cynenor.ChordWView;
import com.mivatia.pocketcomposer.widget.cynenor.LiveChordModel;
import com.mivatia.pocketcomposer.widget.ChordFullListView;
import com.mivatia.pocketcomposer.widget.button.IconButton;
import com.mivatia.pocketcomposer.widget.button.SymbolView;
import com.mivatia.pocketcomposer.widget.list.HorizontalListView;
import android.widget.RadioButton;
import androidx.recyclerview.widget.RecyclerView;
import app.chords.ChordNotes;
import app.sheet.CollapsibleLayout;
import app.dialog.SymbolDialog;
import chord.SymbolT;
import app.dialog.PitchWheelDialog;
import app.scale.ScaleItem;
import wheelconfig.InnerFunctionPopup;
import wheelconfig.SettingsDialog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.bribenor.ProgressionLineTest;
import app.chord.ChordCache;
import data.scale.ScaleTables;

/** The chord wheel screen and the chord's name in the instrument panel, run from the app's start. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class WheelJobsTest
{
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    private WheelFragment wheel;

    @Before
    public void startApp() throws Exception
    {
        controller = RunningApp.startController();
        shown();
    }

    private void shown() throws InterruptedException
    {
        main = controller.get();
        wheel = (WheelFragment) main.navHostFragment.getChildFragmentManager().getPrimaryNavigationFragment();
        idleUntil(() -> wheel.settingsDialog != null);
    }

    @Test
    public void pickAChordOnTheWheelAndHearIt() throws Exception
    {
        ChordWView view = wheel.cyneNor;
        LiveChordModel outer = view.outerWheel;
        // The twelve slots hold the twelve notes, and the scale's slots differently named chords.
        Set<Integer> notes = new HashSet<>();
        Set<String> labels = new HashSet<>();
        for (int i = 0; i < 12; i++) {
            notes.add(outer.slotOffsets[i]);
            if (outer.notes[i] > -1) labels.add(outer.labelViews[i].toString());
        }
        assertEquals(12, notes.size());
        assertEquals(Integer.bitCount(ScaleTables.state.activeMask), labels.size());

        // A tap on the outer ring's second slot picks its chord.
        tapRing(view, 1);
        int root = outer.slotOffsets[(1 + view.rotationOffset) % 12];
        assertEquals(outer.chordData.notes[(root - view.selectedValue + 12) % 12], ChordCache.current.scaleIntervalCode);
        assertEquals(root, ChordCache.current.tonalityIndex);
        idleUntil(() -> wheel.chordListAdapter.items.size > 0);

        // A tap on the first chord of the row builds that chord on the picked root.
        idleFor(500);
        HorizontalListView row = wheel.chordSelector;
        WheelAdapter.WheelItem first = (WheelAdapter.WheelItem) wheel.chordListAdapter.items.elements[0];
        tap(row, row.paddingStart + row.startPadding + 1, row.getHeight() / 2f);
        assertEquals(first.offset, ChordCache.current.tonalityIndex);
        assertTrue(ChordCache.current.intervalCode != 0);
    }

    @Test
    public void setTheKeyFromThePicker() throws Exception
    {
        wheel.labelButton.performClick();
        idle();
        PitchWheelDialog picker = main.audioHelper;
        assertTrue(picker.isShowing());
        // The user drags to F on the tonic arc and lets go.
        picker.onSelect(0, 5, false);
        picker.onRelease();
        idle();
        assertEquals(5, ScaleTables.state.step);
        assertEquals(5, wheel.cyneNor.selectedValue);
        assertEquals(5, wheel.cyneNor.outerWheel.slotOffsets[wheel.cyneNor.rotationOffset]);
        assertEquals(ChordNotes.noteNames[ChordNotes.chordTable[ChordNotes.rowIndex][5]], wheel.labelButton.getText().toString());
    }

    @Test
    public void afterATemplateEachLetterOnTheWheelIsWhatItsSlotPlays() throws Exception
    {
        // D# harmonic minor: the wheel turned till D# is at the top, the scale picked from the strip.
        ChordWView view = wheel.cyneNor;
        int slot = 0;
        while (view.outerWheel.slotOffsets[(slot + view.rotationOffset) % 12] != 3) slot++;
        turnRingToTop(view, slot);
        assertEquals(3, ScaleTables.state.step);
        RecyclerView list = wheel.scaleListRecycler;
        list.scrollToPosition(5);
        drawUntil(() -> list.findViewHolderForAdapterPosition(5) != null);
        touch(list.findViewHolderForAdapterPosition(5).itemView.findViewById(R.id.scale_name));
        ScaleItem picked = (ScaleItem) wheel.scaleListAdapter.items.get(5);
        assertEquals("Harmonic Minor", picked.name.toString());
        assertEquals(picked.intervalCode, ScaleTables.state.keyMask);
        // The blank template is in C major, whose first chord's label is drawn at the top.
        ProgressionLineTest.openTemplate(main);
        drawUntil(() -> view.angleAnimator.progress == 1f);
        assertEquals("C", wheel.labelButton.getText().toString());
        assertEquals("IM7", view.outerWheel.labelViews[0].toString());
        String[] letters = new String[12];
        float ring = view.outerRadius - view.labelHeight - view.textHeight;
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint)
            {
                double a = Math.toDegrees(Math.atan2(x - view.centerX, view.centerY - y));
                if (Math.hypot(x - view.centerX, y - view.centerY) > ring) letters[(int) Math.round(a / 30 + 12) % 12] = text;
            }
        });
        assertEquals("C", letters[0]);
        for (slot = 0; slot < 12; slot++) {
            if (view.outerWheel.notes[slot] < 0) continue;
            tapRing(view, slot);
            assertEquals(letters[slot], ChordNotes.noteNames[ChordNotes.chordTable[ChordNotes.rowIndex][ChordCache.current.tonalityIndex]]);
        }
    }

    @Test
    public void chooseTheWheelsScaleFromTheStripAndPlayIt() throws Exception
    {
        // The strip starts open on a fresh install.
        openOnScreen(wheel.scaleListLayout);
        ScaleListAdapter adapter = wheel.scaleListAdapter;
        assertTrue(adapter.items.size > 1);
        RecyclerView list = wheel.scaleListRecycler;
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(1);
        View name = holder.itemView.findViewById(R.id.scale_name);
        name.performClick();
        idle();
        ScaleItem chosen = (ScaleItem) adapter.items.get(1);
        assertEquals(chosen.intervalCode, ScaleTables.state.keyMask);
        assertEquals(Integer.bitCount(ScaleTables.state.activeMask), Integer.bitCount(wheel.cyneNor.outerWheel.chordMask));

        // The player icon of the chosen scale shows that it plays until a second touch stops it.
        idleUntil(() -> list.findViewHolderForAdapterPosition(1) != null
                && list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.player_icon) != null);
        RunningApp.playAndStop(list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.player_icon));
        // It plays the scale.
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.player_icon).performClick();
        assertEquals(chosen.id, main.settings.colorSecondary.selectedId);
        // The sequence goes to the engine from the audio thread.
        long end = System.currentTimeMillis() + 10_000;
        while (!AudioEngine.nIsPlaying() && System.currentTimeMillis() < end) Thread.sleep(5);
        assertTrue(AudioEngine.nIsPlaying());
    }

    @Test
    public void theScaleStripStaysAsTheUserLeftIt() throws Exception
    {
        // Closed by the user, it is closed after a recreate; opened, it is open at the next start.
        touch(wheel.scaleListBtn);
        drawUntil(() -> wheel.scaleListLayout.getTransitionProgress() == 0f);
        controller.recreate();
        shown();
        assertEquals(0f, wheel.scaleListLayout.getTransitionProgress(), 0f);
        touch(wheel.scaleListBtn);
        openOnScreen(wheel.scaleListLayout);
        controller.pause().stop().destroy();
        controller = RunningApp.startController();
        shown();
        openOnScreen(wheel.scaleListLayout);
    }

    @Test
    public void fullChordListPlaysTheChordOnTheRootTapped() throws Exception
    {
        // A tap on the seventh degree (slot 5, by fifths) makes a chord whose type the full list
        // plays on other roots.
        pickOnWheel(5);
        int type = ChordCache.current.code;
        int notes = Long.bitCount(ChordCache.current.intervalCode);
        assertTrue(notes >= 3);
        touch(wheel.expandToolBtn);
        openOnScreen(wheel.chordListFullLayout);
        ChordFullListView full = wheel.chordListView;
        assertEquals(wheel.wheelState.currentChord, full.currentChord);
        int outside = -1;
        int picked = 0;
        for (int root = 1; root < 12; root++) {
            if (!full.isShown(root)) {
                outside = root;
            } else if (picked < 2) {
                picked++;
                tap(full, full.getPaddingLeft() + full.cellWidth() * (root + 0.5f), full.getHeight() / 2f);
                assertEquals(root, ChordCache.current.tonalityIndex);
                assertEquals(root, full.root);
                assertEquals(root, full.bass);
                assertEquals(wheel.wheelState.currentChord, ChordCache.current.scaleIntervalCode);
                assertEquals(type, ChordCache.current.code);
                assertEquals(notes, Long.bitCount(ChordCache.current.intervalCode));
            }
        }

        // A root outside the scale shows and plays only with all chords.
        byte last = ChordCache.current.tonalityIndex;
        tap(full, full.getPaddingLeft() + full.cellWidth() * (outside + 0.5f), full.getHeight() / 2f);
        assertEquals(last, ChordCache.current.tonalityIndex);
        // The all-chords toggle, touched where drawn, looks on.
        Bitmap off = RunningApp.art(wheel.allChordsIcon);
        touch(wheel.allChordsBtn);
        assertTrue(wheel.wheelState.allChords);
        assertTrue(full.allChords && full.isShown(outside));
        assertTrue(!off.sameAs(RunningApp.art(wheel.allChordsIcon)));
        tap(full, full.getPaddingLeft() + full.cellWidth() * (outside + 0.5f), full.getHeight() / 2f);
        assertEquals(outside, ChordCache.current.tonalityIndex);
    }

    @Test
    public void theChordsNameReadsAfterAWheelTapAndAVariantIsPicked() throws Exception
    {
        SymbolView name = main.instrumentController.symbolView;
        main.findViewById(R.id.show_instrument).performClick();
        drawUntil(() -> bottomOf(name) <= main.getWindow().getDecorView().getHeight());
        int root = pickOnWheel(1);
        String rootName = ChordNotes.noteNames[ChordNotes.chordTable[ChordNotes.rowIndex][root]];
        idleUntil(() -> rootName.equals(name.mainBuffer.toString()));
        assertReadsInFull(name);

        // The chord row of the full list offers the root's variants: a tap on the second picks it.
        touch(wheel.expandToolBtn);
        openOnScreen(wheel.chordListFullLayout);
        WheelAdapter.WheelItem second = (WheelAdapter.WheelItem) wheel.chordListAdapter.items.elements[1];
        assertTrue(second.layoutWidth > 0);
        RunningApp.tapItem(wheel.chordSelector, 1);
        assertEquals(second.position, ChordCache.current.code);
        assertEquals(root, ChordCache.current.tonalityIndex);
        assertEquals(ChordCache.current.symbolCode, name.symbolData.symbolCode);
        assertReadsInFull(name);
    }

    @Test
    public void theProgressionLineOpensAndCloses() throws Exception
    {
        View line = wheel.getView().findViewById(R.id.bribeNorLayoutView);
        View toolbar = wheel.getView().findViewById(R.id.toolbar);
        BooleanSupplier open = () -> bottomOf(line) > bottomOf(toolbar);
        BooleanSupplier closed = () -> bottomOf(line) <= bottomOf(toolbar);
        wheel.toggleProgButton.performClick();
        drawUntil(open);
        wheel.toggleProgButton.performClick();
        drawUntil(closed);
        // A drag down on the toolbar opens it, and a drag up on the wheel folds it away.
        View window = main.getWindow().getDecorView();
        RunningApp.swipe(window, window.getWidth() / 2f, bottomOf(toolbar) - 10, window.getHeight() - 100);
        drawUntil(open);
        View chordWheel = wheel.getView().findViewById(R.id.chordWView);
        RunningApp.swipe(window, window.getWidth() / 2f, bottomOf(chordWheel) - chordWheel.getHeight() / 4f, bottomOf(toolbar));
        drawUntil(closed);
        // Back closes it too, after the scale strip, which starts open.
        wheel.toggleProgButton.performClick();
        drawUntil(open);
        main.onBackPressed();
        drawUntil(() -> wheel.scaleListLayout.getTransitionProgress() == 0f);
        main.onBackPressed();
        drawUntil(closed);
        // Closed, it sits behind the toolbar: nothing of it shows beside the toolbar's row of wheel tools.
        Bitmap shot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(shot));
        int[] at = new int[2];
        wheel.expandToolBtn.getLocationInWindow(at);
        for (int x = at[0] + wheel.expandToolBtn.getWidth(); x < shot.getWidth(); x++) {
            assertEquals(main.getColor(R.color.app_background), shot.getPixel(x, at[1] + wheel.expandToolBtn.getHeight() / 2));
        }
    }

    private void drawUntil(BooleanSupplier done) throws InterruptedException
    {
        RunningApp.drawUntil(main, done);
    }

    @Test
    public void everyIconButtonShowsArtOfItsOwn() throws Exception
    {
        assertOwnArt();
        // The line open on a project, in edit mode with its mixer open; then, the line closed, the chord screen
        // picked from the menu, and the line opened there.
        ProgressionLineTest.openTemplate(main);
        View edit = main.findViewById(R.id.edit_mode);
        drawUntil(() -> wheel.panelLayout.dragHelper.getViewDragState() == 0 && bottomOf(edit) > bottomOf(wheel.expandToolBtn));
        touch(edit);
        drawUntil(() -> main.screenState.bottomSection.currentSection > 0);
        assertOwnArt();
        touch(wheel.toggleProgButton);
        drawUntil(() -> wheel.panelLayout.dragHelper.getViewDragState() == 0 && bottomOf(edit) <= bottomOf(wheel.expandToolBtn));
        touch(wheel.navigatorButton);
        View chordItem = main.menuHelper.contentView.findViewById(R.id.action_chord);
        tap(chordItem, chordItem.getWidth() / 2f, chordItem.getHeight() / 2f);
        idleUntil(() -> main.findViewById(R.id.harmony_function_add_chords) != null);
        touch(main.findViewById(R.id.show_progression_line_icon));
        View suggestions = main.findViewById(R.id.harmony_function_add_chords);
        drawUntil(() -> bottomOf(suggestions) > bottomOf(main.findViewById(R.id.toolbar)));
        assertOwnArt();
    }

    /**
     * Every icon button drawn inside the window (list rows aside) shows an icon, and no two show the same
     * picture, but for the line's two play buttons, which both play it.
     */
    private void assertOwnArt() throws InterruptedException
    {
        idleFor(500);
        drawUntil(() -> true);
        List<IconButton> buttons = new ArrayList<>();
        iconButtons(main.getWindow().getDecorView(), buttons);
        List<Bitmap> pictures = new ArrayList<>();
        for (IconButton button : buttons) {
            String name = main.getResources().getResourceEntryName(button.getId());
            assertNotNull(name, button.icon);
            Bitmap picture = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
            button.icon.setBounds(0, 0, 48, 48);
            button.icon.draw(new Canvas(picture));
            for (int i = 0; i < pictures.size(); i++) {
                String other = main.getResources().getResourceEntryName(buttons.get(i).getId());
                assertTrue(name + " looks like " + other, !picture.sameAs(pictures.get(i))
                        || (name + other).matches("progression_line_play_icon2?progression_line_play_icon2?"));
            }
            pictures.add(picture);
        }
        assertTrue(buttons.size() > 10);
    }

    private void iconButtons(View view, List<IconButton> found)
    {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        View window = main.getWindow().getDecorView();
        if (!view.isShown() || view instanceof RecyclerView) return;
        if (view instanceof IconButton && at[1] >= 0 && at[1] + view.getHeight() <= window.getHeight()) found.add((IconButton) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) iconButtons(((ViewGroup) view).getChildAt(i), found);
        }
    }

    @Test
    public void chordsPickedBySymbolOnTwoRoots() throws Exception
    {
        SymbolView name = main.instrumentController.symbolView;
        main.findViewById(R.id.show_instrument).performClick();
        drawUntil(() -> bottomOf(name) <= main.getWindow().getDecorView().getHeight());
        SymbolDialog dialog = main.symbolDialog;
        RecyclerView rows = dialog.recyclerView;
        // The key's root on the wheel, then a row of the symbols its chord can be read as.
        for (int[] pick : new int[][] {{10, 0}, {10, 1}, {4, 2}}) {
            int root = pick[0], row = pick[1];
            wheel.labelButton.performClick();
            main.audioHelper.onSelect(0, root, false);
            main.audioHelper.onRelease();
            idle();
            pickOnWheel(0);
            tap(name, 5, name.getHeight() / 2f);
            assertTrue(dialog.isShowing());
            idleUntil(() -> dialog.adapter.symbols.size > row
                    && ((SymbolT) dialog.adapter.symbols.elements[0]).bassIndex == root
                    && rows.findViewHolderForAdapterPosition(row) != null);
            for (int i = 0; i < rows.getChildCount(); i++) {
                assertReadsInFull((SymbolView) rows.getChildAt(i));
            }
            SymbolT symbol = (SymbolT) dialog.adapter.symbols.elements[row];
            View picked = rows.findViewHolderForAdapterPosition(row).itemView;
            tap(picked, 5, picked.getHeight() / 2f);
            assertTrue(!dialog.isShowing());
            assertEquals(symbol.tonalityIndex, ChordCache.current.tonalityIndex);
            assertEquals(symbol.code, ChordCache.current.code);
            assertEquals(symbol.symbolCode, name.symbolData.symbolCode);
        }
    }

    @Test
    public void wheelSettingsAndInnerFunctionChangeTheWheel() throws Exception
    {
        wheel.settingsIcon.performClick();
        SettingsDialog settings = wheel.settingsDialog;
        assertTrue(settings.isShowing());
        // "Scale" order: the scale's notes take the first slots in pitch order.
        ((RadioButton) settings.orderGroup.getChildAt(0)).performClick();
        assertEquals(-1, wheel.wheelState.order);
        LiveChordModel outer = wheel.cyneNor.outerWheel;
        assertEquals(-1, outer.stepSize);
        assertEquals(0, outer.notes[0]);
        assertEquals(2, outer.notes[1]);
        assertEquals(4, outer.notes[2]);

        touch(wheel.functionQuickSelector);
        InnerFunctionPopup popup = wheel.innerFunctionPopup;
        assertTrue(popup.isShowing());
        ((RadioButton) popup.functionGroup.getChildAt(2)).performClick();
        assertEquals(2, wheel.wheelState.innerFunction);
        assertEquals(2, wheel.cyneNor.getInnerFunction());
        assertTrue(wheel.cyneNor.innerWheel.chordMask != 0);
        assertTrue(!popup.isShowing());
    }

    /** Draws the screen frame by frame, as the device does, until the layout is open at its full height. */
    private void openOnScreen(CollapsibleLayout layout) throws InterruptedException
    {
        drawUntil(() -> layout.getTransitionProgress() == 1f);
        assertTrue(layout.getHeight() > 0);
        assertEquals(layout.getChildAt(layout.getChildCount() - 1).getBottom(), layout.getHeight());
    }

    /** Taps the outer ring's slot and waits for the chord row's pick; returns the slot's root. */
    private int pickOnWheel(int slot) throws InterruptedException
    {
        ChordWView view = wheel.cyneNor;
        int root = view.outerWheel.slotOffsets[(slot + view.rotationOffset) % 12];
        tapRing(view, slot);
        WheelAdapter row = wheel.chordListAdapter;
        idleUntil(() -> {
            if (row.items.size == 0) return false;
            WheelAdapter.WheelItem picked = (WheelAdapter.WheelItem) row.items.elements[row.selectedIndices[0]];
            return picked.offset == root && ChordCache.current.code == picked.position;
        });
        return root;
    }

    /** The name's view is as high as its text and as wide as its parts. */
    private static void assertReadsInFull(SymbolView name)
    {
        assertTrue(name.getHeight() >= name.mainPaint.textHeight);
        assertTrue(name.getWidth() >= name.mainPaint.textWidth + name.leftPaint.textWidth + name.rightPaint.textWidth);
    }

    private static int bottomOf(View view)
    {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        return at[1] + view.getHeight();
    }

    /** A finger put on the outer ring at the slot and moved along it, counter-clockwise, to the top. */
    private static void turnRingToTop(ChordWView view, int slot)
    {
        double r = view.outerRadius - (view.labelHeight + view.textHeight) / 2.0;
        long t = SystemClock.uptimeMillis();
        for (int a = slot * 30; a >= -10; a -= 10) {
            double rad = Math.toRadians(Math.max(a, 0));
            int action = a == slot * 30 ? MotionEvent.ACTION_DOWN : a < 0 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 400 - a, action,
                    (float) (view.centerX + r * Math.sin(rad)), (float) (view.centerY - r * Math.cos(rad)), 0));
        }
        idle();
    }

    /** Taps the middle of the outer ring at the given slot, counted clockwise from the top. */
    private static void tapRing(ChordWView view, int slot)
    {
        double r = view.outerRadius - (view.labelHeight + view.textHeight) / 2.0;
        double a = Math.toRadians(slot * 30);
        tap(view, (float) (view.centerX + r * Math.sin(a)), (float) (view.centerY - r * Math.cos(a)));
    }
}
