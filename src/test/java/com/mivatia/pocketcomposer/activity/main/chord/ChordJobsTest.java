package com.mivatia.pocketcomposer.activity.main.chord;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.mivatia.pcomposer.R;
import com.mivatia.pocketcomposer.activity.main.MainActivity;
import com.mivatia.pocketcomposer.activity.main.harmony.HarmonySettingsFragment;
import com.mivatia.pocketcomposer.activity.main.scale.ScaleFragment;
import com.mivatia.pocketcomposer.audio.AudioEngine;
import com.mivatia.pocketcomposer.widget.layout.ButtonLinearLayout;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.chord.Chord;
import app.chord.ChordCache;
import app.composer.db.ComposerDatabase;
import app.dialog.PitchWheelDialog;
import app.io.ProjectDirectories;
import app.main.AppSettings;
import bravaro.BravaRoGenerator;
import scale.ui.ScaleModel;
import app.harmony.ScaleModelCompact;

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
        AppSettings.instance = null;
        ProjectDirectories.instance = null;
        ComposerDatabase.instance = null;
        AudioEngine.isReady = false;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // The chord screen was the last one used, so the app starts on it.
        prefs.edit().putInt("CURRENT_VERSION", 334).putInt("nav_id3", 1).commit();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idleUntil(() -> AudioEngine.isReady);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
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
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(7, current.tonalityIndex);
        assertEquals((7 + distance) % 12, current.bassIndex);

        // Bass: a slash chord on the picked note.
        chord.bassButton.performClick();
        assertTrue(picker.isShowing());
        picker.onSelect(0, 2, false);
        picker.onRelease();
        shadowOf(Looper.getMainLooper()).idle();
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

    private Fragment shown()
    {
        return main.navHostFragment.getChildFragmentManager().getPrimaryNavigationFragment();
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
