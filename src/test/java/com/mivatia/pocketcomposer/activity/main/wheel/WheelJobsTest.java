package com.mivatia.pocketcomposer.activity.main.wheel;

import static com.mivatia.pocketcomposer.RunningApp.idle;
import static com.mivatia.pocketcomposer.RunningApp.idleFor;
import static com.mivatia.pocketcomposer.RunningApp.idleUntil;
import static com.mivatia.pocketcomposer.RunningApp.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.mivatia.pocketcomposer.RunningApp;
import com.mivatia.pcomposer.R;
import com.mivatia.pocketcomposer.activity.main.MainActivity;
import com.mivatia.pocketcomposer.audio.AudioEngine;
import com.mivatia.pocketcomposer.widget.cynenor.ChordWView;
import com.mivatia.pocketcomposer.widget.cynenor.LiveChordModel;
import com.mivatia.pocketcomposer.widget.ChordFullListView;
import com.mivatia.pocketcomposer.widget.list.HorizontalListView;
import android.widget.RadioButton;
import androidx.recyclerview.widget.RecyclerView;
import app.chords.ChordNotes;
import app.sheet.CollapsibleLayout;
import app.dialog.PitchWheelDialog;
import app.scale.ScaleItem;
import wheelconfig.InnerFunctionPopup;
import wheelconfig.SettingsDialog;

import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.chord.ChordCache;
import data.scale.ScaleTables;

/** The chord wheel screen (J4-J8), run from the app's start. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class WheelJobsTest
{
    private MainActivity main;
    private WheelFragment wheel;

    @Before
    public void startApp() throws Exception
    {
        main = RunningApp.start();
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
    public void chooseTheWheelsScaleFromTheStripAndPlayIt() throws Exception
    {
        wheel.scaleListBtn.performClick();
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

        // The player icon of the chosen scale plays it.
        idleUntil(() -> list.findViewHolderForAdapterPosition(1) != null
                && list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.player_icon) != null);
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.player_icon).performClick();
        assertEquals(chosen.id, main.settings.colorSecondary.selectedId);
        // The sequence goes to the engine from the audio thread.
        long end = System.currentTimeMillis() + 10_000;
        while (!AudioEngine.nIsPlaying() && System.currentTimeMillis() < end) Thread.sleep(5);
        assertTrue(AudioEngine.nIsPlaying());
    }

    @Test
    public void fullChordListPlaysTheChordOnTheRootTapped() throws Exception
    {
        wheel.expandToolBtn.performClick();
        openOnScreen(wheel.chordListFullLayout);
        ChordFullListView full = wheel.chordListView;
        assertEquals(wheel.wheelState.currentChord, full.currentChord);
        tap(full, full.getPaddingLeft() + full.cellWidth() * 2.5f, full.getHeight() / 2f);
        assertEquals(2, ChordCache.current.tonalityIndex);
        assertEquals(wheel.wheelState.currentChord, ChordCache.current.scaleIntervalCode);
        assertTrue(ChordCache.current.intervalCode != 0);

        wheel.allChordsBtn.performClick();
        assertTrue(wheel.wheelState.allChords);
        assertTrue(full.allChords);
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

        wheel.functionQuickSelector.performClick();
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
        View screen = main.getWindow().getDecorView();
        Bitmap frame = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        idleUntil(() -> {
            screen.draw(new Canvas(frame));
            return layout.getTransitionProgress() == 1f;
        });
        assertTrue(layout.getHeight() > 0);
        assertEquals(layout.getChildAt(layout.getChildCount() - 1).getBottom(), layout.getHeight());
    }

    /** Taps the middle of the outer ring at the given slot, counted clockwise from the top. */
    private static void tapRing(ChordWView view, int slot)
    {
        double r = view.outerRadius - (view.labelHeight + view.textHeight) / 2.0;
        double a = Math.toRadians(slot * 30);
        tap(view, (float) (view.centerX + r * Math.sin(a)), (float) (view.centerY - r * Math.cos(a)));
    }
}
