package app.bribenor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;

import com.mivatia.pcomposer.R;
import com.mivatia.pocketcomposer.RunningApp;
import com.mivatia.pocketcomposer.activity.fileexplorer.FileExplorerActivity;
import com.mivatia.pocketcomposer.activity.fileexplorer.FileExplorerJobTest;
import com.mivatia.pocketcomposer.activity.main.MainActivity;
import com.mivatia.pocketcomposer.audio.AudioEngine;
import com.mivatia.pocketcomposer.widget.chordprogressionbuilder.BribeNorLayoutView;
import com.mivatia.pocketcomposer.widget.list.HorizontalListView;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;

import app.billing.BillingManager;
import app.bravaro.ChordList;
import app.bravaro.TimelineChord;
import app.io.AssetFileHelper;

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
        main = RunningApp.start();
        controller = openTemplate(main);
        line = controller.progressionViewRef.get();
        assertEquals(1, line.grooves.visibleCount);
        assertEquals(0, chords().visibleCount);
    }

    /**
     * Opens the progression line on a first start: it shows the start menu (template / open / recent)
     * and no toolbar; the user opens the template from row 0, picked in the file explorer, which brings
     * up the toolbar on its section.
     */
    public static BribeNorController openTemplate(MainActivity main) throws Exception
    {
        // The template the first run copied from the assets into the files directory.
        assertTrue(new AssetFileHelper(main).copyStream(new File(main.getFilesDir(), "songProjects/Blank.pcf"),
                main.getAssets().open("files/songProjects/Blank.pcf")));
        BribeNorController controller = main.screenState;
        RunningApp.idleUntil(() -> controller.isReady && controller.progressionViewRef != null && controller.progressionViewRef.get() != null);
        assertTrue(main.findViewById(R.id.show_progression_line_icon).performClick());
        RunningApp.idle();
        assertEquals(View.GONE, controller.mainToolbar.getVisibility());
        HorizontalListView start = (HorizontalListView) controller.presetInitialMenu;
        RunningApp.tap(start, start.paddingStart + start.startPadding + start.getAdapter().getItem(0).layoutWidth / 2f, start.getHeight() / 2f);
        Intent open = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(20, open.getIntExtra("file_r_id", 0));
        FileExplorerActivity explorer = Robolectric.buildActivity(FileExplorerActivity.class, open).setup().get();
        FileExplorerJobTest.row(explorer, "Blank.pcf").findViewById(R.id.content_layout).performClick();
        shadowOf(main).receiveResult(open, Activity.RESULT_OK, shadowOf(explorer).getResultIntent());
        RunningApp.idleUntil(() -> controller.mainToolbar.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, controller.presetInitialMenu.getVisibility());
        return controller;
    }

    private void click(int id)
    {
        View view = main.findViewById(id);
        if (view == null) view = controller.progressionMenuDialog.findViewById(id);
        assertNotNull(main.getResources().getResourceEntryName(id), view);
        assertTrue(view.performClick());
        RunningApp.idle();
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
        RunningApp.idle();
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
    public void buildAProgressionDeleteUndoRedoCopyPaste() throws Exception
    {
        addChords(3);
        assertEquals(3, chords().visibleCount);
        assertEquals(app.chord.ChordCache.current.intervalCode, ((TimelineChord) chords().get(2)).shape.intervalCode);

        // Edit mode selects a chord; delete removes it once its animation ends.
        click(R.id.edit_mode);
        assertEquals(1, chords().selectedCount);
        toolbar(R.id.progression_line_delete);
        framesUntil(() -> chords().visibleCount == 2);

        menu(R.id.prog_menu_history);
        controller.historyPopup.undoButton.performClick();
        RunningApp.idle();
        assertEquals(3, chords().visibleCount);
        controller.historyPopup.redoButton.performClick();
        RunningApp.idle();
        assertEquals(2, chords().visibleCount);

        // Back in edit mode, select all widens the selection to every chord; copy it and paste it back.
        click(R.id.edit_mode);
        toolbar(R.id.timeline_select_all);
        assertEquals(2, chords().selectedCount);
        toolbar(R.id.prog_menu_copy);
        assertEquals(View.VISIBLE, controller.pasteButton.getVisibility());
        click(R.id.prog_menu_paste_2);
        assertEquals(4, chords().visibleCount);
    }

    @Test
    public void playTheProgressionAndPreviewAChord() throws Exception
    {
        addChords(2);
        // The playhead animates every frame while the progression plays: frames wait for the clock.
        ShadowChoreographer.setPaused(true);
        click(R.id.progression_line_play_icon);
        framesUntil(() -> controller.state.playState == 2);
        assertTrue(AudioEngine.bribeNorBridge.cache.writePos > 11);
        assertTrue(AudioEngine.nIsPlaying());
        click(R.id.progression_line_play_icon);
        assertEquals(0, controller.state.playState);
        assertFalse(AudioEngine.nIsPlaying());

        // The channel player sounds the active chord alone.
        click(R.id.edit_mode);
        click(R.id.player_channel_icon);
        assertEquals(2, controller.state.channelPlayState);
        // The engine plays it and reports its end.
        framesUntil(() -> controller.state.channelPlayState == 0);
    }

    @Test
    public void mixerChannelsMuteAndSolo()
    {
        click(R.id.progression_mixer);
        assertEquals(0x20, controller.state.mixerSection & 0x20);
        // The bottom sections draw, the instrument panel's switch icons with them.
        View panel = main.sectionContainer;
        panel.draw(new Canvas(Bitmap.createBitmap(panel.getWidth(), panel.getHeight(), Bitmap.Config.ARGB_8888)));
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
        RunningApp.idleUntil(() -> file.length() > 0);

        menu(R.id.prog_menu_new);
        assertNotEquals(count, chords().visibleCount);
        main.playbackController.setRecentFile(file.getAbsolutePath());
        RunningApp.idleUntil(() -> chords().visibleCount == count);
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
        RunningApp.idleUntil(() -> file.length() > 0);
        assertEquals(Files.size(new File(main.getCacheDir(), "exported").toPath()), file.length());
    }

    /**
     * Waits while frames pass, the clock moving on 16 ms a frame: Robolectric draws none, so the timeline's
     * computeScroll, which animates it, is called here; with the choreographer paused, a pending layout holds
     * posted work back until a frame passes.
     */
    private void framesUntil(BooleanSupplier done) throws InterruptedException
    {
        RunningApp.idleUntil(() -> {
            RunningApp.idleFor(16);
            line.timelineView.computeScroll();
            return done.getAsBoolean();
        });
    }
}
