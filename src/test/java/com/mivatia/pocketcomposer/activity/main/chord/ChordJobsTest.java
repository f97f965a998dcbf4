package com.mivatia.pocketcomposer.activity.main.chord;

import static com.mivatia.pocketcomposer.RunningApp.idle;
import static com.mivatia.pocketcomposer.RunningApp.idleFor;
import static com.mivatia.pocketcomposer.RunningApp.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.fragment.app.Fragment;

import com.mivatia.pcomposer.R;
import com.mivatia.pocketcomposer.AppConfig;
import com.mivatia.pocketcomposer.RunningApp;
import com.mivatia.pocketcomposer.activity.main.MainActivity;
import com.mivatia.pocketcomposer.activity.main.harmony.HarmonySettingsFragment;
import com.mivatia.pocketcomposer.activity.main.scale.ScaleFragment;
import com.mivatia.pocketcomposer.audio.AudioEngine;
import com.mivatia.pocketcomposer.widget.button.LabelButton;
import com.mivatia.pocketcomposer.widget.chordbuilder.ChordBView;
import com.mivatia.pocketcomposer.widget.chordprogressionbuilder.BribeNorView;
import com.mivatia.pocketcomposer.widget.button.SymbolView;
import com.mivatia.pocketcomposer.widget.layout.ButtonLinearLayout;
import com.mivatia.pocketcomposer.widget.list.HorizontalListView;

import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.bravaro.ChordList;
import app.bravaro.TimelineChord;
import app.chord.Chord;
import app.chord.ChordCache;
import app.chords.ChordNotes;
import app.dialog.PitchWheelDialog;
import app.harmony.ScaleModelCompact;
import bravaro.BravaRoGenerator;
import scale.ui.ScaleModel;
import threads.Task;

/** The chord screen (chord editing and suggestions), the screen the app starts on when it was the last one used. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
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

        // The player icon shows that it plays until the chord ends.
        RunningApp.playAndStop(chord.playerButton);
        assertFalse(chord.chordState.playing);
        // It plays the chord; a second tap stops it.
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
        idleUntil(() -> settings.recyclerView.findViewHolderForAdapterPosition(0) != null);
        // A swipe up from the window's foot scrolls the list (the chord screen's line, left behind, takes no touch);
        // the last function's row shows whole, down to the foot, and its Replace is touched where it is drawn.
        View window = main.getWindow().getDecorView();
        RunningApp.swipe(window, window.getWidth() / 2f, window.getHeight() - 4, window.getHeight() / 2f);
        int last = settings.recyclerView.getAdapter().getItemCount() - 1;
        settings.recyclerView.scrollToPosition(last);
        idleUntil(() -> settings.recyclerView.findViewHolderForAdapterPosition(last) != null);
        View lastRow = settings.recyclerView.findViewHolderForAdapterPosition(last).itemView;
        android.graphics.Rect seen = new android.graphics.Rect();
        assertTrue(lastRow.getGlobalVisibleRect(seen) && seen.height() == lastRow.getHeight() && seen.bottom == window.getHeight());
        View replace = lastRow.findViewById(R.id.replace_btn);
        RunningApp.touch(replace);

        // The scale list opens in pick mode; a tap on a row picks its scale and goes back to the settings.
        ScaleFragment scales = (ScaleFragment) shown();
        idleUntil(() -> scales.scaleAdapter != null && scales.scaleAdapter.items.size > 1
                && scales.recyclerView.findViewHolderForAdapterPosition(1) != null);
        ScaleModelCompact function = ((ScaleModelCompact[]) BravaRoGenerator.getInstance().settings)[last];
        int before = function.intervalCode;
        // A row whose scale differs from the function's.
        int position = 0;
        while (((ScaleModel) scales.scaleAdapter.items.get(position)).intervalCode == before) position++;
        int shownPosition = position;
        scales.recyclerView.scrollToPosition(shownPosition);
        idleUntil(() -> scales.recyclerView.findViewHolderForAdapterPosition(shownPosition) != null);
        ButtonLinearLayout row = scales.recyclerView.findViewHolderForAdapterPosition(shownPosition).itemView.findViewById(R.id.content_layout);
        ScaleModel picked = (ScaleModel) scales.scaleAdapter.items.get(row.getValue());
        LabelButton label = row.findViewById(R.id.scale_name);
        assertEquals(picked.name.toString(), label.getText().toString());
        assertTrue(label.getWidth() > 0);
        row.performClick();
        idle();
        assertTrue(shown() instanceof HarmonySettingsFragment);
        assertEquals(picked.nameId, function.nameId);
        assertEquals(picked.intervalCode, function.intervalCode);

        // Leaving the settings saves each function's scale (once their view is gone, after the exit animation).
        shown().getView().findViewById(R.id.back_button).performClick();
        idleFor(1000);
        assertTrue(shown() instanceof ChordFragment);
        assertEquals(picked.nameId, main.preferences.getInt(function.tag, -1));

        // After a restart the function suggests from the picked scale, not from its default one.
        BravaRoGenerator.instance = null;
        main = RunningApp.start();
        ScaleModelCompact restored = ((ScaleModelCompact[]) BravaRoGenerator.getInstance().settings)[last];
        idleUntil(() -> restored.nameId == picked.nameId && restored.intervalCode == picked.intervalCode);
    }

    @Test
    public void suggestionsCopiedToTheLineReadInTheirPlaces() throws Exception
    {
        chord.progressionLineButton.performClick();
        BribeNorView line = main.screenState.progressionViewRef.get().timelineView;
        drawUntil(() -> chord.bribeNor.getList().visibleCount > 2 && line.isShown() && chord.addChordsButton.isShown());
        ChordList suggestions = chord.bribeNor.getList();
        int count = suggestions.visibleCount;

        View add = chord.addChordsButton;
        RunningApp.tap(add, add.getWidth() / 2f, add.getHeight() / 2f);
        drawUntil(() -> !line.smoothAnimator.isInProgress());
        ChordList added = line.beatMapper;
        assertEquals(count, added.visibleCount);
        for (int i = 0; i < count; i++) {
            TimelineChord copy = (TimelineChord) added.elements[i];
            TimelineChord source = (TimelineChord) suggestions.elements[i];
            // Unselected, in its own cell, with its name fitting the cell.
            assertEquals(0, copy.flags & 2);
            assertEquals(i, copy.position);
            assertEquals(source.shape.code, copy.shape.code);
            assertTrue(copy.noteText.length > 0 && copy.noteText.index < line.pixelsPerBeat);
        }
    }

    @Test
    public void noteNamesReadInFullInDoReMiWithFlats() throws Exception
    {
        RunningApp.prefs().edit().putString("note_language", "1").putInt("note_enharmonic", 1).commit();
        // A new process: no picker left open by an earlier test is reopened.
        ChordState.instance = null;
        main = RunningApp.start();
        chord = (ChordFragment) shown();
        LabelButton key = chord.getView().findViewById(R.id.scale_tonality);
        // The line opens the row of the tonality and bass buttons under the toolbar.
        chord.progressionLineButton.performClick();
        View toolbar = chord.getView().findViewById(R.id.toolbar);
        drawUntil(() -> {
            int[] at = new int[2];
            chord.bassButton.getLocationInWindow(at);
            return chord.bassButton.isShown() && at[1] >= toolbar.getBottom();
        });
        PitchWheelDialog picker = main.audioHelper;
        for (LabelButton button : new LabelButton[] {chord.tonalityButton, chord.bassButton}) {
            button.performClick();
            picker.onSelect(0, 10, false);
            picker.onRelease();
            idle();
        }
        drawUntil(() -> !chord.bassButton.isLayoutRequested());
        assertReadsInFull("Do", key);
        assertReadsInFull("Sib", chord.tonalityButton);
        assertReadsInFull("Sib", chord.bassButton);
    }

    /** The button holds the name, and its width holds the name's drawn width. */
    public static void assertReadsInFull(String name, LabelButton button)
    {
        assertEquals(name, button.getText().toString());
        assertFalse(button.getText().truncated);
        assertTrue(button.paint.measureText(name) <= button.getWidth() - button.getPaddingLeft() - button.getPaddingRight());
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

    /** A drag on the toolbar opens the sections above the builder; a drag on the builder then brings its lowest cells above the line's row, where a tap reaches them. */
    @Test
    public void underOpenSectionsTheBuilderScrollsItsLowestCellsAboveTheLine() throws Exception
    {
        View window = main.getWindow().getDecorView();
        View toolbar = chord.getView().findViewById(R.id.toolbar);
        int[] at = new int[2];
        toolbar.getLocationInWindow(at);
        int closedTop = chord.scrollView.getTop();
        RunningApp.swipe(window, window.getWidth() / 2f, at[1] + toolbar.getHeight() / 2f, window.getHeight() - 100);
        RunningApp.drawUntil(main, () -> chord.collapsingLayout.dragHelper.getViewDragState() == 0);
        int openTop = chord.scrollView.getTop();
        assertTrue(openTop > closedTop + window.getHeight() / 2);

        ChordBView builder = chord.chordBuilderView;
        int cell = ChordBView.cellCount - 1;
        while (builder.cellElements[cell] < 0) cell--;
        RunningApp.swipe(window, window.getWidth() / 2f, window.getHeight() - 200, window.getHeight() - 600);
        RunningApp.drawUntil(main, () -> chord.collapsingLayout.dragHelper.getViewDragState() == 0);
        assertEquals(openTop, chord.scrollView.getTop());
        builder.getLocationInWindow(at);
        int[] row = new int[2];
        main.findViewById(R.id.timeline_more_tool_section).getLocationInWindow(row);
        assertTrue(at[1] + builder.cellCenterY(cell) + builder.cellHeight / 2 <= row[1]);
        long selected = builder.selection.selectedMask;
        RunningApp.tap(window, at[0] + builder.cellCenterX(cell), at[1] + builder.cellCenterY(cell));
        assertTrue(builder.selection.selectedMask != selected);
    }

    @Test
    public void suggestionsShowAndEachChordTypeGivesItsOwnChords() throws Exception
    {
        // The chord's name reads in the instrument panel.
        SymbolView name = main.instrumentController.symbolView;
        main.findViewById(R.id.show_instrument).performClick();
        drawUntil(() -> {
            int[] at = new int[2];
            name.getLocationInWindow(at);
            return at[1] + name.getHeight() <= main.getWindow().getDecorView().getHeight();
        });
        assertEquals(ChordNotes.noteNames[ChordCache.current.tonality], name.mainBuffer.toString());
        assertTrue(name.getHeight() >= name.mainPaint.textHeight);
        assertTrue(name.getWidth() >= name.mainPaint.textWidth + name.leftPaint.textWidth + name.rightPaint.textWidth);

        // The line icon opens the panel with the suggestion lists on screen, once it has settled.
        View toolbar = chord.getView().findViewById(R.id.toolbar);
        View[] lists = {chord.functionList, chord.subFunctionList, chord.chordsTypeList, chord.bribeNor};
        chord.progressionLineButton.performClick();
        drawUntil(() -> {
            if (chord.collapsingLayout.dragHelper.getViewDragState() != 0) return false;
            for (View list : lists) {
                int[] at = new int[2];
                list.getLocationInWindow(at);
                if (at[0] != 0 || at[1] < toolbar.getBottom() || list.getWidth() == 0 || list.getHeight() == 0) return false;
            }
            return true;
        });

        // Each chord type suggests its own chords.
        Set<String> suggestions = new HashSet<>();
        for (int type = 0; type < 3; type++) {
            RunningApp.tapItem((HorizontalListView) chord.chordsTypeList, type);
            awaitWorker();
            ChordList line = chord.bribeNor.beatMapper;
            StringBuilder chords = new StringBuilder();
            for (int i = 0; i < line.visibleCount; i++) {
                chords.append(Integer.toHexString(((TimelineChord) line.elements[i]).shape.code)).append(' ');
            }
            assertTrue(line.visibleCount > 1);
            assertTrue(chords.toString(), suggestions.add(chords.toString()));
        }

        // A second tap closes the panel.
        chord.progressionLineButton.performClick();
        drawUntil(() -> {
            int[] at = new int[2];
            chord.bribeNor.getLocationInWindow(at);
            return at[1] + chord.bribeNor.getHeight() <= toolbar.getBottom();
        });
    }

    /** Waits until the worker has run what was queued on it before. */
    private static void awaitWorker() throws InterruptedException
    {
        boolean[] done = {false};
        AppConfig.getInstance().taskRunner.submit(new Task() {
            @Override
            public void execute(Task task)
            {
                done[0] = true;
            }

            @Override
            public void run() {}
        });
        idleUntil(() -> done[0]);
    }

    private void drawUntil(BooleanSupplier done) throws InterruptedException
    {
        RunningApp.drawUntil(main, done);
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
