package com.mivatia.pocketcomposer.activity.main.chord;

import static com.mivatia.pocketcomposer.RunningApp.idle;
import static com.mivatia.pocketcomposer.RunningApp.idleFor;
import static com.mivatia.pocketcomposer.RunningApp.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.Fragment;

import com.mivatia.pcomposer.R;
import com.mivatia.pocketcomposer.RunningApp;
import com.mivatia.pocketcomposer.activity.main.MainActivity;
import com.mivatia.pocketcomposer.activity.main.harmony.HarmonySettingsFragment;
import com.mivatia.pocketcomposer.activity.main.scale.ScaleFragment;
import com.mivatia.pocketcomposer.audio.AudioEngine;
import com.mivatia.pocketcomposer.widget.button.LabelButton;
import com.mivatia.pocketcomposer.widget.chordbuilder.ChordBView;
import com.mivatia.pocketcomposer.widget.layout.ButtonLinearLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.chord.Chord;
import app.chord.ChordCache;
import app.dialog.PitchWheelDialog;
import app.harmony.ScaleModelCompact;
import bravaro.BravaRoGenerator;
import scale.ui.ScaleModel;

/** The chord screen (J9, J11), the screen the app starts on when it was the last one used. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ChordJobsTest
{
    private MainActivity main;
    private ChordFragment chord;

    @Before
    public void openChordScreen() throws Exception
    {
        // The chord screen was the last one used, so the app starts on it.
        RunningApp.prefs().edit().putInt("nav_id3", 1).commit();
        main = RunningApp.start();
        chord = (ChordFragment) shown();
    }

    @Test
    public void pickTonalityAndBassAndPlayTheChord() throws Exception
    {
        Chord current = ChordCache.current;
        // Tonality: the bass keeps its distance from the root.
        int distance = (current.bassIndex - current.tonalityIndex + 12) % 12;
        chord.tonalityButton.performClick();
        PitchWheelDialog picker = main.audioHelper;
        assertTrue(picker.isShowing());
        picker.onSelect(0, 7, false);
        picker.onRelease();
        idle();
        assertEquals(7, current.tonalityIndex);
        assertEquals((7 + distance) % 12, current.bassIndex);

        // Bass: a slash chord on the picked note.
        chord.bassButton.performClick();
        assertTrue(picker.isShowing());
        picker.onSelect(0, 2, false);
        picker.onRelease();
        idle();
        assertEquals(2, current.bassIndex);
        assertEquals(7, current.tonalityIndex);

        // The player icon plays the chord; a second tap stops it.
        chord.playerButton.performClick();
        assertTrue(chord.chordState.playing);
        long end = System.currentTimeMillis() + 10_000;
        while (!AudioEngine.nIsPlaying() && System.currentTimeMillis() < end) Thread.sleep(5);
        assertTrue(AudioEngine.nIsPlaying());
        chord.playerButton.performClick();
        assertFalse(chord.chordState.playing);
    }

    @Test
    public void harmonyFunctionScaleIsReplacedAndSaved() throws Exception
    {
        chord.harmonySettingButton.performClick();
        idle();
        HarmonySettingsFragment settings = (HarmonySettingsFragment) shown();
        idleUntil(() -> settings.recyclerView.findViewHolderForAdapterPosition(3) != null);
        settings.recyclerView.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.replace_btn).performClick();
        idle();

        // The scale list opens in pick mode; a tap on a row picks its scale and goes back to the settings.
        ScaleFragment scales = (ScaleFragment) shown();
        idleUntil(() -> scales.scaleAdapter != null && scales.scaleAdapter.items.size > 1
                && scales.recyclerView.findViewHolderForAdapterPosition(1) != null);
        ButtonLinearLayout row = scales.recyclerView.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.content_layout);
        ScaleModel picked = (ScaleModel) scales.scaleAdapter.items.get(row.getValue());
        LabelButton label = row.findViewById(R.id.scale_name);
        assertEquals(picked.name.toString(), label.getText().toString());
        assertTrue(label.getWidth() > 0);
        row.performClick();
        idle();
        assertTrue(shown() instanceof HarmonySettingsFragment);
        ScaleModelCompact function = ((ScaleModelCompact[]) BravaRoGenerator.getInstance().settings)[3];
        assertEquals(picked.nameId, function.nameId);

        // Leaving the settings saves each function's scale (once their view is gone, after the exit animation).
        shown().getView().findViewById(R.id.back_button).performClick();
        idleFor(1000);
        assertTrue(shown() instanceof ChordFragment);
        assertEquals(picked.nameId, main.preferences.getInt(function.tag, -1));
    }

    @Test
    public void builderTapsBuildTheChord() throws Exception
    {
        // The screen opens on a major triad, which shows no element; a tap on "m" makes it minor,
        // a tap on "7" a minor seventh, a second tap on "m" takes the third back: a dominant seventh.
        ChordBView builder = chord.chordBuilderView;
        assertEquals(0L, builder.selection.selectedMask);
        tapElement(builder, 1);
        assertEquals(0x2L, ChordCache.current.symbolCode);
        assertEquals(0x4041L, ChordCache.current.intervalCode);
        tapElement(builder, 5);
        assertEquals(0x42L, ChordCache.current.symbolCode);
        assertEquals(0x104041L, ChordCache.current.intervalCode);
        tapElement(builder, 1);
        assertEquals(0x40L, ChordCache.current.symbolCode);
        assertEquals(0x104101L, ChordCache.current.intervalCode);
        assertEquals(1L << 5, builder.selection.selectedMask);
    }

    /** A tap on the builder's cell that shows the element (row of ChordBView.symbolVariants). */
    private static void tapElement(ChordBView builder, int element)
    {
        int cell = 0;
        while (builder.cellElements[cell] != element) cell++;
        RunningApp.tap(builder, builder.cellCenterX(cell), builder.cellCenterY(cell));
    }

    private Fragment shown()
    {
        return main.navHostFragment.getChildFragmentManager().getPrimaryNavigationFragment();
    }
}
