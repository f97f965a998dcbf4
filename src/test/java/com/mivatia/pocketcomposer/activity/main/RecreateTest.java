package com.mivatia.pocketcomposer.activity.main;

import static com.mivatia.pocketcomposer.RunningApp.idleFor;
import static com.mivatia.pocketcomposer.RunningApp.idleUntil;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.Fragment;

import java.lang.reflect.Field;

import com.mivatia.pocketcomposer.RunningApp;
import com.mivatia.pocketcomposer.activity.main.wheel.WheelFragment;
import com.mivatia.pocketcomposer.audio.AudioEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** The main screen recreated (rotation, night mode) while the audio engine still loads. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class RecreateTest
{
    @Test
    public void recreatedWhileEngineLoads() throws Exception
    {
        RunningApp.newProcess();
        RunningApp.prefs().edit().putInt("CURRENT_VERSION", 334).commit();
        ActivityController<MainActivity> controller;
        MainActivity first;
        // The engine thread first reads its settings from the preferences; holding their lock keeps
        // it loading until the activity is recreated.
        Field lock = RunningApp.prefs().getClass().getDeclaredField("mLock");
        lock.setAccessible(true);
        synchronized (lock.get(RunningApp.prefs())) {
            controller = Robolectric.buildActivity(MainActivity.class).setup();
            first = controller.get();
            assertFalse(AudioEngine.isReady);
            controller.recreate();
        }
        idleUntil(() -> AudioEngine.isReady);
        idleFor(500);

        MainActivity main = controller.get();
        assertNotSame(first, main);
        assertFalse(main.isDestroyed());
        Fragment shown = main.navHostFragment.getChildFragmentManager().getPrimaryNavigationFragment();
        assertTrue(String.valueOf(shown), shown instanceof WheelFragment && shown.isVisible());
        // The progression line is attached to the new activity's wheel.
        assertTrue(main.screenState.isReady);
        assertTrue(main.screenState.progressionViewRef.get().isAttachedToWindow());
    }
}
