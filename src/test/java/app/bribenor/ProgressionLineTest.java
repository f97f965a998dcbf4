package app.bribenor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import androidx.preference.PreferenceManager;

import com.mivatia.pcomposer.R;
import com.mivatia.pocketcomposer.activity.main.MainActivity;
import com.mivatia.pocketcomposer.audio.AudioEngine;
import com.mivatia.pocketcomposer.widget.chordprogressionbuilder.BribeNorLayoutView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import app.billing.BillingManager;
import app.bravaro.ChordList;
import app.bravaro.TimelineChord;
import app.composer.db.ComposerDatabase;
import app.dialog.GrooveTextInputDialog;
import app.io.ProjectDirectories;

/** The progression line (J16-J20), run from the app's start on the chord wheel. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ProgressionLineTest
{
    private MainActivity main;
    private BribeNorController controller;
    private BribeNorLayoutView line;

    @Before
    public void startApp() throws Exception
    {
        app.main.AppSettings.instance = null;
        ProjectDirectories.instance = null;
        ComposerDatabase.instance = null;
        BillingManager.instance = null;
        AudioEngine.isReady = false;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        prefs.edit().putInt("CURRENT_VERSION", 334).commit();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idleUntil(() -> AudioEngine.isReady);
        controller = main.screenState;
        idleUntil(() -> controller.isReady && controller.progressionViewRef != null && controller.progressionViewRef.get() != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        line = controller.progressionViewRef.get();
        click(R.id.show_progression_line_icon);
    }

    private void click(int id)
    {
        View view = main.findViewById(id);
        if (view == null) view = controller.progressionMenuDialog.findViewById(id);
        assertNotNull(main.getResources().getResourceEntryName(id), view);
        assertTrue(view.performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void menu(int id)
    {
        click(R.id.progression_menu);
        assertTrue(controller.progressionMenuDialog.isShowing());
        click(id);
    }

    /** An item of the progression-line toolbar popup. */
    private void toolbar(int id)
    {
        click(R.id.progression_toolbar_menu);
        assertTrue(controller.toolbarMenuPopup.isShowing());
        assertTrue(controller.toolbarMenuPopup.panel.findViewById(id).performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ChordList chords()
    {
        return line.timelineView.beatMapper;
    }

    /** Adds n chords with the add-chord button. */
    private void addChords(int n)
    {
        for (int i = 0; i < n; i++) click(R.id.progression_line_add_chord);
    }

    @Test
    public void buildAProgression()
    {
        int start = chords().visibleCount;
        addChords(2);
        assertEquals(start + 2, chords().visibleCount);
        TimelineChord added = (TimelineChord) chords().get(chords().visibleCount - 1);
        assertEquals(app.chord.ChordCache.current.intervalCode, added.shape.intervalCode);

        // A new section through its name dialog.
        int grooves = line.grooves.visibleCount;
        click(R.id.progression_line_add_groove);
        GrooveTextInputDialog dialog = (GrooveTextInputDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.editText.setText("Verse");
        dialog.findViewById(R.id.ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(grooves + 1, line.grooves.visibleCount);
    }

    @Test
    public void playTheProgressionAndPreviewAChord() throws Exception
    {
        addChords(2);
        // The playhead animates every frame while the progression plays: frames wait for the clock.
        ShadowChoreographer.setPaused(true);
        click(R.id.progression_line_play_icon);
        idleUntil(() -> controller.state.playState == 2);
        assertTrue(AudioEngine.bribeNorBridge.cache.writePos > 11);
        assertTrue(AudioEngine.nIsPlaying());
        click(R.id.progression_line_play_icon);
        assertEquals(0, controller.state.playState);
        assertFalse(AudioEngine.nIsPlaying());

        // The channel player sounds the active chord alone.
        click(R.id.edit_mode);
        click(R.id.player_channel_icon);
        assertEquals(2, controller.state.channelPlayState);
        idleUntil(AudioEngine::nIsPlaying);
    }

    @Test
    public void mixerChannelsMuteAndSolo()
    {
        click(R.id.progression_mixer);
        assertEquals(0x20, controller.state.mixerSection & 0x20);
        int channel = controller.state.channel;
        app.audiopanel.TrackManager tracks = AudioEngine.trackManager;
        boolean muted = tracks.isMuted(channel);
        click(R.id.prog_mute_icon);
        assertNotEquals(muted, tracks.isMuted(channel));
        assertEquals(tracks.isMuted(channel), controller.muteButton.isSelected());
        click(R.id.prog_solo_icon);
        assertTrue(tracks.isSolo(channel));
        click(R.id.progression_mixer);
        assertEquals(0, controller.state.mixerSection & 0x20);
    }

    @Test
    public void saveAndOpenAProject() throws Exception
    {
        // Unpaid: save is refused.
        BillingManager.currentSubscription = -1;
        click(R.id.quick_save_icon);
        File file = new File(main.getDir("user", 0), "song.pcf");
        assertFalse(file.exists());

        BillingManager.currentSubscription = 2;
        addChords(2);
        int count = chords().visibleCount;
        controller.state.soundPool.titleBuffer.writeString(file.getAbsolutePath(), true);
        click(R.id.quick_save_icon);
        idleUntil(() -> file.length() > 0);

        menu(R.id.prog_menu_new);
        assertNotEquals(count, chords().visibleCount);
        main.playbackController.setRecentFile(file.getAbsolutePath());
        idleUntil(() -> chords().visibleCount == count);
    }

    @Test
    public void exportMidi() throws Exception
    {
        addChords(2);
        BillingManager.currentSubscription = 2;
        menu(R.id.prog_menu_export_midi);
        assertNull(shadowOf(main).getNextStartedActivityForResult());

        BillingManager.currentSubscription = 4;
        menu(R.id.prog_menu_export_midi);
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, pick.getAction());
        assertEquals("audio/midi", pick.getType());
        File file = new File(main.getCacheDir(), "out.mid");
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        idleUntil(() -> file.length() > 0);
        assertEquals(Files.size(new File(main.getCacheDir(), "exported").toPath()), file.length());
    }

    /** Waits as frames pass; the timeline animates in computeScroll, which a drawn frame calls. */
    private void idleUntil(BooleanSupplier done)
    {
        long end = System.currentTimeMillis() + 60_000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (line != null) line.timelineView.computeScroll();
        }
    }
}
