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
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.mivatia.pcomposer.R;
import com.mivatia.pocketcomposer.RunningApp;
import com.mivatia.pocketcomposer.activity.fileexplorer.FileExplorerActivity;
import com.mivatia.pocketcomposer.activity.fileexplorer.FileExplorerJobTest;
import com.mivatia.pocketcomposer.activity.main.MainActivity;
import com.mivatia.pocketcomposer.activity.main.wheel.WheelFragment;
import com.mivatia.pocketcomposer.audio.AudioEngine;
import com.mivatia.pocketcomposer.widget.button.IconButton;
import com.mivatia.pocketcomposer.widget.chordprogressionbuilder.BribeNorLayoutView;
import com.mivatia.pocketcomposer.widget.chordprogressionbuilder.BribeNorView;
import com.mivatia.pocketcomposer.widget.chordprogressionbuilder.GrooveLayoutView;
import com.mivatia.pocketcomposer.widget.cynenor.ChordWView;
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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import androidx.recyclerview.widget.RecyclerView;

import app.billing.BillingManager;
import app.bravaro.ChordList;
import app.bravaro.TimelineChord;
import app.bravaro.TimelineGroove;
import app.dialog.GrooveTextInputDialog;
import app.dialog.ListDialog;
import app.io.AssetFileHelper;

/** The progression line, run from the app's start on the chord wheel. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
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
    }

    /** Opens the template, as most tests begin. */
    private void template() throws Exception
    {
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
        template();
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

    /** On the wheel, chord and harmony screens, the line's play button plays the line and shows so until a second touch stops it. */
    @Test
    public void playTheProgressionAndPreviewAChord() throws Exception
    {
        template();
        addChords(2);
        // The playhead animates every frame while the progression plays: frames wait for the clock.
        ShadowChoreographer.setPaused(true);
        // The harmony screen is a paid one.
        BillingManager.currentSubscription = 4;
        for (int screen : new int[] {R.id.action_wheel, R.id.action_chord, R.id.action_harmony_modal}) {
            if (screen != R.id.action_wheel) {
                View item = new View(main);
                item.setId(screen);
                main.onItemClicked(item);
                drawFrames();
                // The line, open on the wheel, opens here too, its toolbar inside the window.
                assertTrue(main.findViewById(R.id.show_progression_line_icon).isSelected());
                assertOnScreen(controller.mainToolbar);
            }
            drawFrames();
            IconButton play = controller.playButton;
            Bitmap stopped = RunningApp.art(play);
            RunningApp.touch(play);
            framesUntil(() -> controller.state.playState == 2);
            assertTrue(AudioEngine.bribeNorBridge.cache.writePos > 11);
            assertTrue(AudioEngine.nIsPlaying());
            assertFalse(stopped.sameAs(RunningApp.art(play)));
            RunningApp.touch(play);
            drawFrames();
            assertEquals(0, controller.state.playState);
            assertFalse(AudioEngine.nIsPlaying());
            assertTrue(stopped.sameAs(RunningApp.art(play)));
            // One touch on the line button closes the line, a second opens it again.
            for (boolean open : new boolean[] {false, true}) {
                tapOnScreen(R.id.show_progression_line_icon);
                RunningApp.idleFor(16);
                int[] at = new int[2];
                controller.mainToolbar.getLocationInWindow(at);
                assertEquals(open, at[1] >= main.findViewById(R.id.toolbar).getHeight());
                assertEquals(open, main.findViewById(R.id.show_progression_line_icon).isSelected());
            }
        }
        BillingManager.currentSubscription = -1;

        // On the mixer's channel tab, the channel player sounds the active chord alone, showing so until the engine
        // reports its end.
        tapOnScreen(R.id.show_instrument);
        tapOnScreen(R.id.edit_mode);
        RunningApp.tapItem(main.findViewById(R.id.general_tab_list), 1);
        drawFrames();
        IconButton channel = controller.playerChannelButton;
        Bitmap silent = RunningApp.art(channel);
        RunningApp.touch(channel);
        framesUntil(() -> controller.state.channelPlayState == 2 && !silent.sameAs(RunningApp.art(channel)));
        framesUntil(() -> controller.state.channelPlayState == 0 && silent.sameAs(RunningApp.art(channel)));
    }

    @Test
    public void mixerChannelsMuteSoloAndStyleByTouch() throws Exception
    {
        template();
        addChords(1);
        // With the instrument panel open, edit mode opens the mixer section above it: its buttons show icons, and the
        // channel tabs a row of their own; the tabs, buttons and strips take the touches where the window shows them.
        tapOnScreen(R.id.show_instrument);
        assertEquals(2, main.bottomSection.currentSection);
        tapOnScreen(R.id.edit_mode);
        assertTrue(controller.bottomSection.currentSection > 0);
        assertNotNull(((IconButton) main.findViewById(R.id.progression_mixer)).icon);
        assertNotNull(((IconButton) main.findViewById(R.id.show_mixer)).icon);
        HorizontalListView tabs = (HorizontalListView) main.findViewById(R.id.general_tab_list);
        assertOnScreen(tabs);
        RunningApp.tapItem(tabs, 1);
        int channel = controller.state.channel;
        assertEquals(0, channel);
        app.audiopanel.TrackManager tracks = AudioEngine.trackManager;
        boolean muted = tracks.isMuted(channel);
        assertOnScreen(main.findViewById(R.id.prog_mute_icon));
        tapOnScreen(R.id.prog_mute_icon);
        assertNotEquals(muted, tracks.isMuted(channel));
        assertEquals(tracks.isMuted(channel), controller.muteButton.isSelected());
        tapOnScreen(R.id.prog_solo_icon);
        assertTrue(tracks.isSolo(channel));

        // The channel gets a function, then a style library from its strip's "+", then a style.
        tapOnScreen(R.id.channel_function);
        ListDialog functions = (ListDialog) ShadowDialog.getLatestDialog();
        functions.recyclerView.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.content_view).performClick();
        drawFrames();
        assertEquals(0, tracks.instrumentTracks[channel].getInstrumentIndex());
        assertTrue(new AssetFileHelper(main).copyStream(new File(main.getFilesDir(), "styles/keys/Block st.pcs"),
                main.getAssets().open("files/styles/keys/Block st.pcs")));
        RecyclerView libraries = main.findViewById(R.id.style_library2);
        assertOnScreen(libraries);
        libraries.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.add_icon).performClick();
        Intent open = shadowOf(main).getNextStartedActivityForResult().intent;
        FileExplorerActivity explorer = Robolectric.buildActivity(FileExplorerActivity.class, open).setup().get();
        FileExplorerJobTest.row(explorer, "Block st.pcs").findViewById(R.id.content_layout).performClick();
        shadowOf(main).receiveResult(open, Activity.RESULT_OK, shadowOf(explorer).getResultIntent());
        HorizontalListView styles = (HorizontalListView) main.findViewById(R.id.progression_style_list);
        RunningApp.idleUntil(() -> styles.getAdapter().getCount() > 1);
        drawFrames();
        assertOnScreen(styles);
        RunningApp.tapItem(styles, 1);
        assertEquals(1, ((TimelineChord) chords().get(0)).shape.channel.cells[channel] & 0xff);
        // The mixer closed by its button reads closed, and the panel, still open, shows above the row again.
        tapOnScreen(R.id.progression_mixer);
        assertFalse(main.findViewById(R.id.progression_mixer).isSelected());
        assertEquals(2, main.bottomSection.currentSection);
    }

    /** With the mixer closed, the line's bottom row shows its menu, mixer button and play; the mixer button opens and closes the mixer, one tap each. */
    @Test
    public void theMixerButtonOpensAndClosesTheMixer() throws Exception
    {
        template();
        addChords(1);
        drawFrames();
        for (int id : new int[] {R.id.progression_toolbar_menu, R.id.progression_mixer, R.id.progression_line_play_icon2}) {
            assertOnScreen(main.findViewById(id));
        }
        // Edit mode opens the mixer; then each tap on the mixer button, where it is drawn, closes or opens it.
        tapOnScreen(R.id.edit_mode);
        assertTrue(controller.bottomSection.currentSection > 0);
        tapOnScreen(R.id.progression_mixer);
        assertEquals(0, controller.bottomSection.currentSection);
        assertOnScreen(main.findViewById(R.id.progression_line_play_icon2));
        tapOnScreen(R.id.progression_mixer);
        assertTrue(controller.bottomSection.currentSection > 0);
        tapOnScreen(R.id.progression_mixer);
        assertEquals(0, controller.bottomSection.currentSection);

        // The open mixer's handle dragged down, let go just above its row, closes it: the button reads
        // closed, and again opens the mixer with one tap and closes it with the next.
        tapOnScreen(R.id.progression_mixer);
        dragMixerTo(main.getWindow().getDecorView().getHeight() - controller.bottomSection.sectionOffsets.data[0] - 16);
        View mixer = main.findViewById(R.id.progression_mixer);
        assertFalse(mixer.isSelected());
        tapOnScreen(R.id.progression_mixer);
        assertTrue(controller.bottomSection.currentSection > controller.bottomSection.collapsedSection && mixer.isSelected());
        tapOnScreen(R.id.progression_mixer);
        assertFalse(controller.bottomSection.currentSection > controller.bottomSection.collapsedSection || mixer.isSelected());
    }

    /** A finger on the mixer's handle draws it down, slowly, until the sheet's top is at top, holds, and lets go. */
    private void dragMixerTo(int top)
    {
        View root = main.getWindow().getDecorView();
        float x = root.getWidth() / 2f, y = controller.bottomSection.getTop() + 12;
        long t = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        while (controller.bottomSection.getTop() < top) {
            root.dispatchTouchEvent(MotionEvent.obtain(t, t += 16, MotionEvent.ACTION_MOVE, x, y += 4, 0));
        }
        root.dispatchTouchEvent(MotionEvent.obtain(t, t += 300, MotionEvent.ACTION_MOVE, x, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
        drawFrames();
    }

    /** A finger on the middle of the view where the window shows it, then frames drawn. */
    private void tapOnScreen(int id)
    {
        RunningApp.touch(main.findViewById(id));
        drawFrames();
    }

    /**
     * On a first start, with the start menu shown (the line's own toolbar hidden with it), the chords tapped into the empty
     * line are the section's, and play in the line's bottom row sends them.
     */
    @Test
    public void firstStartTappedChordsArePlayed() throws Exception
    {
        controller = main.screenState;
        RunningApp.idleUntil(() -> controller.isReady && controller.progressionViewRef != null && controller.progressionViewRef.get() != null);
        click(R.id.show_progression_line_icon);
        line = controller.progressionViewRef.get();
        assertEquals(View.VISIBLE, controller.presetInitialMenu.getVisibility());
        BribeNorView timeline = line.timelineView;
        for (int i = 0; i < 2; i++) {
            RunningApp.tap(timeline, timeline.gridOffset + timeline.pixelsPerBeat * (i + 0.5f), (timeline.rowTop + timeline.rowBottom) / 2f);
        }
        assertEquals(2, chords().visibleCount);
        assertEquals(2, ((TimelineGroove) controller.state.soundPool.currentItem()).chords.visibleCount);
        ShadowChoreographer.setPaused(true);
        tapOnScreen(R.id.progression_line_play_icon2);
        framesUntil(() -> controller.state.playState == 2);
        // The engine gets one section (byte 8) whose chord count (byte 12) is the two tapped.
        byte[] sent = (byte[]) AudioEngine.bribeNorBridge.cache.buffer;
        assertEquals(1, sent[8]);
        assertEquals(2, sent[12]);
    }

    /** A section added by name is shown, and the chords added next go into it. */
    @Test
    public void aNamedNewSectionTakesTheChordsAddedNext() throws Exception
    {
        template();
        addChords(1);
        click(R.id.progression_line_add_groove);
        GrooveTextInputDialog dialog = (GrooveTextInputDialog) line.grooveLayout.dialog;
        assertTrue(dialog.isShowing());
        dialog.editText.setText("Bridge B");
        assertTrue(dialog.findViewById(R.id.ok).performClick());
        RunningApp.idle();
        assertEquals(2, line.grooves.visibleCount);
        TimelineGroove bridge = (TimelineGroove) line.grooves.currentItem();
        assertEquals("Bridge B", bridge.title.toString());
        addChords(2);
        assertEquals(2, bridge.chords.visibleCount);
        assertEquals(1, ((TimelineGroove) line.grooves.get(0)).chords.visibleCount);
        assertTrue(chords() == bridge.chords);
    }

    /** Undo steps back one edit at a time, across a paste and a duplicate; a duplicate with nothing selected is no edit. */
    @Test
    public void undoStepsBackOneEditAtATime() throws Exception
    {
        template();
        addChords(3);
        click(R.id.edit_mode);
        toolbar(R.id.timeline_select_all);
        toolbar(R.id.prog_menu_copy);
        click(R.id.prog_menu_paste_2);
        assertEquals(6, chords().visibleCount);
        click(R.id.edit_mode);
        toolbar(R.id.timeline_duplicate);
        assertEquals(7, chords().visibleCount);
        click(R.id.progression_line_cancel_actions);
        assertEquals(0, chords().selectedCount);
        toolbar(R.id.timeline_duplicate);
        assertEquals(7, chords().visibleCount);
        menu(R.id.prog_menu_history);
        for (int count : new int[] {6, 3, 2, 1, 0}) {
            controller.historyPopup.undoButton.performClick();
            RunningApp.idle();
            assertEquals(count, chords().visibleCount);
        }
        controller.historyPopup.redoButton.performClick();
        RunningApp.idle();
        assertEquals(1, chords().visibleCount);
    }

    /** With more sections than the screen holds and the row scrolled back to the first, an undo leaves the row there. */
    @Test
    public void undoLeavesTheSectionRowWhereItWasScrolled() throws Exception
    {
        template();
        GrooveLayoutView sections = line.grooveLayout;
        for (int i = 0; i < 12 && sections.contentWidth <= sections.viewWidth; i++) {
            addChords(1);
            click(R.id.progression_line_add_groove);
            sections.dialog.editText.setText("Part " + i);
            assertTrue(sections.dialog.findViewById(R.id.ok).performClick());
            RunningApp.idle();
        }
        assertTrue(sections.contentWidth > sections.viewWidth);
        addChords(1);
        sections.scroller.startScroll(sections.scrollOffset, 0, -sections.scrollOffset, 0, 100);
        sectionFrames(sections, 300);
        assertEquals(0, sections.scrollOffset);
        menu(R.id.prog_menu_history);
        controller.historyPopup.undoButton.performClick();
        RunningApp.idle();
        sectionFrames(sections, 500);
        assertEquals(0, sections.scrollOffset);
    }

    private static void sectionFrames(GrooveLayoutView sections, int millis)
    {
        for (int t = 0; t < millis; t += 16) {
            RunningApp.idleFor(16);
            sections.computeScroll();
        }
    }

    /** An edit after an undo drops the undone step: undo and redo then go one edit at a time, and stop at the ends. */
    @Test
    public void anEditAfterAnUndoIsTheNextStep() throws Exception
    {
        template();
        addChords(2);
        menu(R.id.prog_menu_history);
        View undo = controller.historyPopup.undoButton;
        View redo = controller.historyPopup.redoButton;
        undo.performClick();
        RunningApp.idle();
        assertEquals(1, chords().visibleCount);
        addChords(1);
        for (int count : new int[] {1, 0}) {
            undo.performClick();
            RunningApp.idle();
            assertEquals(count, chords().visibleCount);
        }
        for (int count : new int[] {1, 2, 2}) {
            redo.performClick();
            RunningApp.idle();
            assertEquals(count, chords().visibleCount);
        }
        assertFalse(redo.isEnabled());
        undo.performClick();
        RunningApp.idle();
        assertEquals(1, chords().visibleCount);
    }

    /** C, Am, F and G picked on the wheel, each added in turn, give the line C Am F G. */
    @Test
    public void chordsPickedOnTheWheelAreAddedInOrder() throws Exception
    {
        template();
        WheelFragment wheel = (WheelFragment) main.navHostFragment.getChildFragmentManager().getPrimaryNavigationFragment();
        ChordWView view = wheel.cyneNor;
        int[] roots = {0, 9, 5, 7};
        long[] picked = new long[4];
        for (int i = 0; i < 4; i++) {
            int slot = 0;
            while (view.outerWheel.slotOffsets[(slot + view.rotationOffset) % 12] != roots[i]) slot++;
            double r = view.outerRadius - (view.labelHeight + view.textHeight) / 2.0;
            double a = Math.toRadians(slot * 30);
            RunningApp.tap(view, (float) (view.centerX + r * Math.sin(a)), (float) (view.centerY - r * Math.cos(a)));
            assertEquals(roots[i], app.chord.ChordCache.current.tonalityIndex);
            picked[i] = app.chord.ChordCache.current.intervalCode;
            click(R.id.progression_line_add_chord);
        }
        assertEquals(4, chords().visibleCount);
        for (int i = 0; i < 4; i++) {
            TimelineChord chord = (TimelineChord) chords().get(i);
            assertEquals(roots[i], chord.shape.tonalityIndex);
            assertEquals(picked[i], chord.shape.intervalCode);
        }
    }

    @Test
    public void saveAndOpenAProject() throws Exception
    {
        template();
        // Unpaid: save is refused.
        BillingManager.currentSubscription = -1;
        click(R.id.quick_save_icon);
        File file = new File(main.getDir("user", 0), "song.pcf");
        assertFalse(file.exists());

        BillingManager.currentSubscription = 2;
        addChords(2);
        // The opened template is no save target: quick save asks for a name, and the template stays as shipped.
        File template = new File(main.getFilesDir(), "songProjects/Blank.pcf");
        long size = template.length();
        click(R.id.quick_save_icon);
        Intent save = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(2, save.getIntExtra("file_e_m", 0));
        assertEquals(24, save.getIntExtra("file_r_id", 0));
        RunningApp.idleFor(500);
        assertEquals(size, template.length());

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
        template();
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

    /**
     * Draws the window for half a second of frames, the clock moving on 16 ms a frame: Robolectric draws none,
     * and the bottom sections settle and their pages fade only as they draw.
     */
    private void drawFrames()
    {
        View root = main.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 30; i++) {
            RunningApp.idleFor(16);
            root.draw(canvas);
        }
    }

    /** The view is laid out with a size, inside the window. */
    private void assertOnScreen(View view)
    {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        View root = main.getWindow().getDecorView();
        assertTrue(view.isShown() && view.getWidth() > 0 && view.getHeight() > 0);
        assertTrue(at[0] + "," + at[1] + " " + view.getWidth() + "x" + view.getHeight() + " in " + root.getWidth() + "x" + root.getHeight(), at[0] >= 0 && at[0] + view.getWidth() <= root.getWidth() && at[1] >= 0 && at[1] + view.getHeight() <= root.getHeight());
    }
}
