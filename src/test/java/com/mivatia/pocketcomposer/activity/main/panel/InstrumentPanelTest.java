package com.mivatia.pocketcomposer.activity.main.panel;

import static com.mivatia.pocketcomposer.RunningApp.idle;
import static com.mivatia.pocketcomposer.RunningApp.idleFor;
import static com.mivatia.pocketcomposer.RunningApp.idleUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.graphics.ColorUtils;
import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.mivatia.pcomposer.R;
import com.mivatia.pocketcomposer.RunningApp;
import com.mivatia.pocketcomposer.activity.StringedPosition.StringedPositionActivity;
import com.mivatia.pocketcomposer.activity.capo.CapoActivity;
import com.mivatia.pocketcomposer.activity.chartFilter.ChartFilterParamSettingsActivity;
import com.mivatia.pocketcomposer.activity.main.MainActivity;
import com.mivatia.pocketcomposer.activity.main.wheel.WheelFragment;
import com.mivatia.pocketcomposer.activity.tuning.TuningActivity;
import com.mivatia.pocketcomposer.activity.tuning.TuningNewActivity;
import com.mivatia.pocketcomposer.audio.AudioEngine;
import com.mivatia.pocketcomposer.widget.button.IconButton;
import com.mivatia.pocketcomposer.widget.button.SymbolView;
import com.mivatia.pocketcomposer.widget.cynenor.ChordWView;
import com.mivatia.pocketcomposer.widget.instrument.piano.PianoView;
import com.mivatia.pocketcomposer.widget.layout.coordinator.ExpandableChildrenLayout;
import com.mivatia.pocketcomposer.widget.list.HorizontalListView;
import com.mivatia.pocketcomposer.widget.instrument.stringed.StringedView;
import com.mivatia.pocketcomposer.widget.slider.RangeSliderView;
import com.mivatia.pocketcomposer.widget.slider.SliderView;
import com.mivatia.pocketcomposer.widget.slider.circularslider.TempoRangeView;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import java.util.function.IntPredicate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.audiopanel.AudioPanelDialog;
import app.chart.ChartTCodec;
import app.chart2.StringedSection;
import app.chord.ChordCache;
import app.dialog.ListDialog;
import app.dialog.SymbolDialog;
import app.main.AppSettings;
import app.model.IntTriple;
import app.piano.PianoSection;
import app.scale.ScaleItem;
import chord.SymbolT;
import listmodel.ListItem;
import tables.BitTables;
import ui.view.ChordParams;

/** The instrument panel under the main screen (piano, guitar and their dialogs and screens). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class InstrumentPanelTest
{
    private MainActivity main;

    @Before
    public void startMain() throws Exception
    {
        RunningApp.installFirstRunFiles();
        main = RunningApp.start();
    }

    /** The pitch classes of the current chord, as played (absolute, bit 0 = C). */
    private static int chordPitches()
    {
        return ChordCache.voicingMask(ChordCache.current.voicingCode);
    }

    /** A finger down and up on the middle of a view the window shows: it lands on whatever is on top there. */
    private static void touch(View view)
    {
        assertTrue(view.isShown() && view.getWidth() > 0 && view.getHeight() > 0);
        RunningApp.touch(view);
    }

    /** Frames pass, the window drawn every 16 ms (Robolectric draws none itself), until done. */
    private void framesUntil(BooleanSupplier done) throws InterruptedException
    {
        framesUntil(main.getWindow().getDecorView(), done);
    }

    private static void framesUntil(View root, BooleanSupplier done) throws InterruptedException
    {
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        idleUntil(() -> {
            idleFor(16);
            root.draw(new Canvas(bitmap));
            return done.getAsBoolean();
        });
    }

    /** The eye at the foot of the screen lifts the instrument panel up to its keyboard or fretboard. */
    private void openPanel() throws InterruptedException
    {
        touch(main.findViewById(R.id.show_instrument));
        framesUntil(() -> main.sectionContainer.dragHelper.getViewDragState() == 0);
        assertEquals(2, main.bottomSection.currentSection);
    }

    /** Touches an icon of the panel's toolbar that slides one of the option panels in above it. */
    private void showOptions(int icon) throws InterruptedException
    {
        touch(main.bottomSection.findViewById(icon));
        framesUntil(() -> main.panelLayout.slideAnimator.progress >= 1f);
    }

    /** Taps the middle of the wheel's outer ring at the given slot, counted clockwise from the top. */
    private void tapRing(int slot)
    {
        WheelFragment wheel = (WheelFragment) main.navHostFragment.getChildFragmentManager().getPrimaryNavigationFragment();
        ChordWView view = wheel.cyneNor;
        double r = view.outerRadius - (view.labelHeight + view.textHeight) / 2.0;
        double a = Math.toRadians(slot * 30);
        RunningApp.tap(view, (float) (view.centerX + r * Math.sin(a)), (float) (view.centerY - r * Math.cos(a)));
    }

    /** The user taps a chord in the wheel's chord list; returns its pitch classes. */
    private int tapWheelChord(int position) throws Exception
    {
        WheelFragment wheel = (WheelFragment) main.navHostFragment.getChildFragmentManager().getPrimaryNavigationFragment();
        idleUntil(() -> wheel.chordListAdapter.items.size > position);
        wheel.onItemSelected(wheel.chordSelector, wheel.chordListAdapter, (ListItem) wheel.chordListAdapter.items.elements[position], position);
        int mask = chordPitches();
        idle();
        return mask;
    }

    @Test
    public void instrumentFollowsTheChordOnPianoAndGuitar() throws Exception
    {
        assertTrue(main.instrumentController instanceof PianoSection);
        int first = tapWheelChord(0);
        assertTrue(Integer.bitCount(first) >= 3);

        main.bottomSection.findViewById(R.id.change_to_guitar).performClick();
        idle();
        assertTrue(main.instrumentController instanceof StringedSection);
        StringedSection guitar = (StringedSection) main.instrumentController;
        idleUntil(() -> guitar.adapter.items.size > 0 && shapesPlay(guitar, first));

        int second = tapWheelChord(1);
        // The second chord holds the first (a triad, then its seventh chord): the strip has
        // changed once a shape sounds the added note.
        assertEquals(first, first & second);
        assertNotEquals(first, second);
        idleUntil(() -> guitar.adapter.items.size > 0 && shapesPlay(guitar, second) && !shapesPlay(guitar, first));

        main.bottomSection.findViewById(R.id.change_to_piano).performClick();
        idle();
        assertTrue(main.instrumentController instanceof PianoSection);
        PianoSection piano = (PianoSection) main.instrumentController;
        long keys = piano.pianoView.chordTransposer.chordNotes.lowBits;
        assertEquals(chordPitches(), keys >>> (Long.numberOfTrailingZeros(keys) / 12 * 12));
    }

    @Test
    public void pianoAndGuitarDrawTheirKeysAndATapPlaysTheKeyTapped() throws Exception
    {
        tapWheelChord(0);
        openPanel();
        PianoView piano = ((PianoSection) main.instrumentController).pianoView;
        assertTrue(piano.scale > 0);
        // A finger on the lower part of the white key in the middle, where the open panel draws
        // it (above the progression line's closed row), presses that key.
        int white = (int) ((piano.getWidth() / 2f + piano.scrollX) / piano.scale);
        int note = white / 7 * 12 + new int[] {0, 2, 4, 5, 7, 9, 11}[white % 7];
        int[] at = new int[2];
        piano.getLocationInWindow(at);
        long t = SystemClock.uptimeMillis();
        piano.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN,
                at[0] + (white + 0.5f) * piano.scale - piano.scrollX, at[1] + piano.getHeight() * 0.9f, 0));
        assertTrue(piano.chordTransposer.selectedNotes.contains(note));
        assertEquals(1, Long.bitCount(piano.chordTransposer.selectedNotes.lowBits) + Long.bitCount(piano.chordTransposer.selectedNotes.highBits));

        main.bottomSection.findViewById(R.id.change_to_guitar).performClick();
        idle();
        StringedView guitar = ((StringedSection) main.instrumentController).stringedView;
        idleUntil(() -> guitar.getWidth() > 0);
        // The frets are spread over the fretboard's width.
        assertTrue(guitar.minFretSpacing > 0);
    }

    @Test
    public void panelOpensByTouchAndStaysOpenWhenTheGuitarLoads() throws Exception
    {
        openPanel();
        int shown = main.sectionContainer.getHeight() - main.bottomSection.getTop();
        View piano = main.bottomSection.findViewById(R.id.pianoView);
        assertTrue(piano.isShown() && piano.getHeight() > 0 && piano.getBottom() <= shown);

        PrintStream err = System.err;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setErr(new PrintStream(printed, true));
        try {
            touch(main.bottomSection.findViewById(R.id.change_to_guitar));
            StringedSection guitar = (StringedSection) main.instrumentController;
            idleUntil(() -> guitar.adapter.items.size > 0 && guitar.adapter.recyclerView.getChildCount() > 0);
            framesUntil(() -> main.sectionContainer.dragHelper.getViewDragState() == 0);
        } finally {
            System.setErr(err);
        }
        assertEquals("", printed.toString());
        assertEquals(2, main.bottomSection.currentSection);
        assertTrue(main.bottomSection.getTop() < main.sectionContainer.getHeight() - main.bottomSection.sectionOffsets.data[1]);
        assertTrue(main.bottomSection.findViewById(R.id.stringedView).isShown());
    }

    @Test
    public void scalesThatFitTheChordHoldItAndAPickMarksItsNotes() throws Exception
    {
        openPanel();
        RecyclerView list = main.sectionContainer.findViewById(R.id.chord_scale_list);
        // C major seventh, then A minor seventh: two roots.
        for (int slot : new int[] {0, 3}) {
            tapRing(slot);
            int root = ChordCache.current.tonalityIndex;
            if (main.panelLayout.activeView != main.panelLayout.getChildAt(1)) showOptions(R.id.chord_info_icon);
            // The list starts with only its "more" button; a tap loads the scales holding the chord.
            idleUntil(() -> main.presenter.items.size == 0 && list.findViewHolderForAdapterPosition(0) != null);
            touch(list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.chord_scale_more_button));
            idleUntil(() -> main.presenter.items.size > 1 && list.findViewHolderForAdapterPosition(1) != null);
            int chord = chordPitches();
            for (int i = 0; i < main.presenter.items.size; i++) {
                int scale = ((ScaleItem) main.presenter.items.elements[i]).scaleCode;
                // The scale as the instrument shows it, on the chord's root.
                int rooted = (scale << root | scale >>> (12 - root)) & 0xfff;
                assertEquals(chord, rooted & chord);
            }
            ScaleItem item = (ScaleItem) main.presenter.items.elements[1];
            // A finger on the scale's name picks the row.
            touch(list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.scale_name));
            assertEquals(item.intervalCode, ChordCache.current.scaleIntervalCode);
            // The piano marks the scale's own notes, counted from the chord's root.
            assertEquals(item.scaleCode, ((PianoSection) main.instrumentController).pianoView.chordTransposer.scaleState.activeMask);
            RunningApp.playOneThenAnother(list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.player_icon),
                    list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.player_icon));
        }
    }

    /** The chord-info and settings panes hide the wheel under them; the settings rows turn their option off and on. */
    @Test
    public void panesCoverTheScreenAndTheSettingsTurnOffAndOn() throws Exception
    {
        openPanel();
        showOptions(R.id.chord_info_icon);
        assertPanelHidesTheScreen();
        showOptions(R.id.instrument_styles_icon);
        HorizontalListView settings = main.sectionContainer.findViewById(R.id.instrument_manager_settings_list);
        RunningApp.tapItem(((PianoSection) main.instrumentController).menuOptionList, 3);
        // Half a second of frames: the settings rows fade in and move to their places.
        long end = SystemClock.uptimeMillis() + 500;
        framesUntil(() -> settings.isShown() && SystemClock.uptimeMillis() > end);
        assertPanelHidesTheScreen();
        AppSettings app = AppSettings.instance;
        RunningApp.tapTurnsOverAndBack(settings, 0, row -> row == 0 ? app.hapticFeedback : app.keepScreenOn);
    }

    /** The panel, drawn alone, is opaque all over its place, and the window shows that there (near enough: a shade may fall on it). */
    private void assertPanelHidesTheScreen()
    {
        View panel = main.panelLayout;
        int[] alone = pixels(panel);
        View root = main.getWindow().getDecorView();
        int[] window = pixels(root);
        int[] at = new int[2];
        panel.getLocationInWindow(at);
        assertTrue(panel.getHeight() > 0);
        for (int y = 0; y < panel.getHeight(); y++) {
            for (int x = 0; x < panel.getWidth(); x++) {
                int pixel = alone[y * panel.getWidth() + x];
                assertEquals(x + "," + y, 0xff, Color.alpha(pixel));
                int shown = window[(at[1] + y) * root.getWidth() + at[0] + x];
                for (int shift = 0; shift < 24; shift += 8) {
                    assertEquals(x + "," + y, pixel >> shift & 0xff, shown >> shift & 0xff, 8);
                }
            }
        }
    }

    private static int[] pixels(View view)
    {
        int[] pixels = new int[view.getWidth() * view.getHeight()];
        RunningApp.drawing(view).getPixels(pixels, 0, view.getWidth(), 0, 0, view.getWidth(), view.getHeight());
        return pixels;
    }

    @Test
    public void symbolDialogPicksAChordBySymbol() throws Exception
    {
        tapWheelChord(0);
        SymbolView symbolView = main.instrumentController.symbolView;
        symbolView.listener.onClick(symbolView);
        idle();
        SymbolDialog dialog = main.symbolDialog;
        assertTrue(dialog.isShowing());
        idleUntil(() -> dialog.adapter.symbols.size > 1 && dialog.recyclerView.findViewHolderForAdapterPosition(1) != null);
        SymbolT symbol = (SymbolT) dialog.adapter.symbols.elements[1];
        SymbolView row = (SymbolView) dialog.recyclerView.findViewHolderForAdapterPosition(1).itemView;
        row.listener.onClick(row);
        idle();
        assertFalse(dialog.isShowing());
        assertEquals(symbol.tonalityIndex, ChordCache.current.tonalityIndex);
    }

    /** The pitch classes the fretboard marks as the chord (its finger frets). */
    private static int markedPitches(StringedView board)
    {
        int marked = 0;
        for (int string = 0; string < BitTables.stringCount; string++) {
            for (int fret = 0; fret < 25; fret++) {
                if ((((int[]) board.stringedState.fingerMask.bits)[string] >> fret & 1) != 0) marked |= 1 << (BitTables.openPitches[string] + fret) % 12;
            }
        }
        return marked;
    }

    /** The middle of where the board puts a string's fret, in the window, or null where it shows none. */
    private static float[] placeOf(StringedView board, int string, int fret)
    {
        ChordParams hit = new ChordParams(4);
        float x = 0, y = 0, n = 0;
        for (int px = 0; px < board.getWidth(); px += 4) {
            for (int py = 0; py < board.getHeight(); py += 4) {
                board.hitTestString(px, py, hit);
                if (hit.stringIndex == string && hit.fretIndex == fret) { x += px; y += py; n++; }
            }
        }
        int[] at = new int[2];
        board.getLocationInWindow(at);
        return n == 0 ? null : new float[] {at[0] + x / n, at[1] + y / n};
    }

    @Test
    public void fretboardMarksTheChordAndFretTapsSoundTheirNotesAndJoinTheChord() throws Exception
    {
        openPanel();
        touch(main.bottomSection.findViewById(R.id.change_to_guitar));
        // The swap button puts the fretboard above the chord strip, in view at this height.
        touch(main.bottomSection.findViewById(R.id.swap_order_of_sections));
        StringedSection guitar = (StringedSection) main.instrumentController;
        StringedView board = guitar.stringedView;
        idleUntil(() -> guitar.adapter.items.size > 0);
        framesUntil(() -> main.sectionContainer.dragHelper.getViewDragState() == 0);
        // The board draws the chord's notes as dots in the note colour.
        assertEquals(chordPitches(), markedPitches(board));
        View window = board.getRootView();
        Bitmap drawn = RunningApp.drawing(window);
        int[] at = new int[2];
        board.getLocationInWindow(at);
        int[] pixels = new int[board.getWidth() * (window.getHeight() - at[1])];
        drawn.getPixels(pixels, 0, board.getWidth(), at[0], at[1], board.getWidth(), window.getHeight() - at[1]);
        assertTrue(Arrays.stream(pixels).filter(p -> p == board.primaryNotePaint.getColor()).count() > 100);

        // A fret of the highest string and the fret two up on the next, both in view (either hand).
        int low = 1;
        while (placeOf(board, 0, low) == null || placeOf(board, 1, low + 2) == null) low++;
        for (int[] place : new int[][] {{0, low}, {1, low + 2}}) {
            float x = placeOf(board, place[0], place[1])[0], y = placeOf(board, place[0], place[1])[1];
            assertTrue(x < window.getWidth() && y < main.sectionContainer.getHeight());
            int pitch = BitTables.openPitches[place[0]] + place[1];
            long t = SystemClock.uptimeMillis();
            window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
            // The finger sounds the one note under it: the set the engine's nPress is handed.
            assertTrue(ChartTCodec.chordConstants.contains(pitch));
            assertEquals(1, Long.bitCount(ChartTCodec.chordConstants.lowBits) + Long.bitCount(ChartTCodec.chordConstants.highBits));
            window.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
            idle();
            assertTrue((chordPitches() >> pitch % 12 & 1) != 0);
        }
        // The chord is what the board now marks, the two tapped notes among it.
        assertEquals(markedPitches(board), chordPitches());
    }

    @Test
    public void guitarsPianoButtonIsOnScreenAndItsPianoOpensAsFarAsItCan() throws Exception
    {
        tapWheelChord(0);
        openPanel();
        touch(main.bottomSection.findViewById(R.id.change_to_guitar));
        StringedSection guitar = (StringedSection) main.instrumentController;
        idleUntil(() -> guitar.adapter.items.size > 0);
        // The guitar's panel open in full, past its fourth section (the piano has three).
        main.sectionContainer.snapSectionTo(main.bottomSection, 4);
        framesUntil(() -> main.sectionContainer.dragHelper.getViewDragState() == 0);
        assertEquals(4, main.bottomSection.currentSection);

        View button = main.bottomSection.findViewById(R.id.change_to_piano);
        int[] at = new int[2];
        button.getLocationInWindow(at);
        assertTrue(at[0] + button.getWidth() <= main.sectionContainer.getWidth());
        touch(button);
        framesUntil(() -> main.sectionContainer.dragHelper.getViewDragState() == 0);
        PianoView keys = ((PianoSection) main.instrumentController).pianoView;
        assertEquals(3, main.bottomSection.currentSection);
        keys.getLocationInWindow(at);
        assertTrue(keys.getHeight() > 0 && at[1] + keys.getHeight() <= main.sectionContainer.getHeight());
        long marked = keys.chordTransposer.chordNotes.lowBits;
        assertEquals(chordPitches(), marked >>> (Long.numberOfTrailingZeros(marked) / 12 * 12));
    }

    @Test
    public void everyIconOfPianoAndGuitarPanelsHasArtOfItsOwn() throws Exception
    {
        openPanel();
        java.util.List<Bitmap> seen = new java.util.ArrayList<>();
        java.util.List<String> names = new java.util.ArrayList<>();
        for (int instrument = 0; instrument < 2; instrument++) {
            java.util.List<IconButton> icons = new java.util.ArrayList<>();
            collectIcons(main.bottomSection, icons);
            // The eye at the foot of the screen sits beside the panel.
            if (instrument == 0) icons.add(main.findViewById(R.id.show_instrument));
            for (IconButton icon : icons) {
                String name = icon.getResources().getResourceEntryName(icon.getId());
                assertTrue(name + " draws nothing", icon.icon != null);
                // The icon as the button draws it, at the size of the button.
                Bitmap art = Bitmap.createBitmap(icon.getWidth(), icon.getHeight(), Bitmap.Config.ARGB_8888);
                icon.onDraw(new Canvas(art));
                assertFalse(name + " draws nothing", art.sameAs(Bitmap.createBitmap(art.getWidth(), art.getHeight(), Bitmap.Config.ARGB_8888)));
                for (int i = 0; i < seen.size(); i++) {
                    // The same control on both panels may keep its art; two controls may not share one.
                    assertTrue(name + " looks like " + names.get(i), name.equals(names.get(i)) || !art.sameAs(seen.get(i)));
                }
                seen.add(art);
                names.add(name);
            }
            if (instrument == 0) touch(main.bottomSection.findViewById(R.id.change_to_guitar));
            assertTrue(main.instrumentController instanceof StringedSection);
        }
    }

    private static void collectIcons(View view, java.util.List<IconButton> icons)
    {
        if (view instanceof IconButton) icons.add((IconButton) view);
        if (view instanceof android.view.ViewGroup && !(view instanceof RecyclerView)) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) collectIcons(((android.view.ViewGroup) view).getChildAt(i), icons);
        }
    }

    /** A finger drags the slider's thumb to x along its track. */
    private static void drag(SliderView slider, float x)
    {
        drag(slider, slider.thumbX, x, slider.trackY);
    }

    /** A finger down at from, moved along to x, and lifted. */
    private static void drag(View view, float from, float x, float y)
    {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, (from + x) / 2, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Opens a pane of the audio dialog by a touch on its header. */
    private static void openPane(AudioPanelDialog dialog, int id) throws InterruptedException
    {
        ExpandableChildrenLayout pane = dialog.rootView.findViewById(id);
        touch(pane.getChildAt(0));
        framesUntil(dialog.getWindow().getDecorView(), () -> pane.getTransitionProgress() >= 1f);
    }

    @Test
    public void audioSettingsReachTheEngineAndTheDialogClosesWithItsIcon() throws Exception
    {
        WheelFragment wheel = (WheelFragment) main.navHostFragment.getChildFragmentManager().getPrimaryNavigationFragment();
        touch(wheel.audioSettingIcon);
        AudioPanelDialog dialog = wheel.valueDialog;
        assertTrue(dialog.isShowing());

        int tempo = AudioEngine.tempo == 120 ? 121 : 120;
        assertTrue(dialog.tempoRange.setValueChecked(tempo));
        assertEquals(tempo, AudioEngine.tempo);

        // The volume thumb dragged to the middle of its track: half the gain range.
        openPane(dialog, R.id.expandable_pane_1);
        // The tempo dial's number, label and + and - read on its black track.
        TempoRangeView dial = dialog.tempoRange;
        for (int color : new int[] {dial.textPaint.getColor(), dial.valuePaint.getColor(), dial.labelPaint.getColor()}) {
            assertTrue(ColorUtils.calculateContrast(color, dial.trackPaint.getColor()) >= 4.5);
        }
        SliderView volume = dialog.volumeSlider;
        drag(volume, (volume.minX + volume.maxX) / 2f);
        assertEquals(5f, AudioEngine.maxGain, 0.15f);

        openPane(dialog, R.id.expandable_pane_3);
        boolean reverb = AudioEngine.isReverb;
        touch(dialog.reverbEnableButton);
        assertEquals(!reverb, AudioEngine.isReverb);
        SliderView level = dialog.reverbLevelSlider;
        drag(level, level.minX);
        assertEquals(0f, AudioEngine.reverbLevel, 0f);

        // The instrument button lists the sound fonts; the one picked goes to the track.
        touch(dialog.instrumentButton);
        ListDialog fonts = dialog.fileChooser;
        assertTrue(fonts.isShowing());
        idleUntil(() -> fonts.recyclerView.findViewHolderForAdapterPosition(0) != null);
        String font = fonts.labels[0];
        touch(fonts.recyclerView.findViewHolderForAdapterPosition(0).itemView);
        assertFalse(fonts.isShowing());
        assertEquals(font, dialog.currentTrack().soundFont.toString());

        // "Listen to changes", swiped up into view, turns off and on again.
        openPane(dialog, R.id.expandable_pane_4);
        View window = dialog.getWindow().getDecorView();
        RunningApp.swipe(window, window.getWidth() / 2f, window.getHeight() - 100, window.getHeight() / 3f);
        framesUntil(window, () -> {
            int[] at = new int[2];
            dialog.audioSettingsList.getLocationInWindow(at);
            return at[1] + dialog.audioSettingsList.getHeight() <= window.getHeight();
        });
        RunningApp.tapTurnsOverAndBack((HorizontalListView) dialog.audioSettingsList, 0, row -> AudioEngine.listenToChanges);

        touch(dialog.rootView.findViewById(R.id.close));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void audioDialogPanesOpenFromTheirHeaders() throws Exception
    {
        WheelFragment wheel = (WheelFragment) main.navHostFragment.getChildFragmentManager().getPrimaryNavigationFragment();
        wheel.audioSettingIcon.performClick();
        idle();
        View screen = wheel.valueDialog.getWindow().getDecorView();
        ExpandableChildrenLayout tracks = screen.findViewById(R.id.expandable_pane_2);
        ExpandableChildrenLayout reverb = screen.findViewById(R.id.expandable_pane_3);
        // Closed, each pane shows its header icon; a tap on it opens that pane alone, frame by frame.
        View header = tracks.getChildAt(0);
        assertTrue(header.getHeight() > 0 && header.getBottom() <= tracks.getHeight() && header.getWidth() < screen.getWidth());
        header.performClick();
        Bitmap frame = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        idleUntil(() -> {
            screen.draw(new Canvas(frame));
            return tracks.getTransitionProgress() == 1f;
        });
        assertTrue(tracks.getHeight() >= tracks.getChildAt(tracks.getChildCount() - 1).getBottom());
        assertEquals(0f, reverb.getTransitionProgress(), 0f);
        assertEquals(tracks.getTop() + tracks.getChildAt(tracks.getChildCount() - 1).getBottom(), reverb.getTop());
    }

    @Test
    public void aStylePickedForThePianoIsThePianosAndShows() throws Exception
    {
        tapWheelChord(0);
        openPanel();
        PianoSection piano = (PianoSection) main.instrumentController;
        showOptions(R.id.instrument_styles_icon);
        View library = main.sectionContainer.findViewById(R.id.style_library);
        // The menu's first entry, the instrument's library strip, shows alone.
        assertTrue(library.isShown() && piano.menuOptionList.isShown());
        assertFalse(piano.styleList.isShown());
        assertFalse(main.sectionContainer.findViewById(R.id.instrument_manager_settings_list).isShown());

        // "Styles" shows the style list in place of the strip.
        piano.onItemSelected(piano.menuOptionList, null, null, 2);
        framesUntil(() -> !library.isShown());
        assertTrue(piano.styleList.isShown());
        idleUntil(() -> piano.styleListAdapter.items.size > 1);

        // A style of that list is the piano's own, shows as picked and replays the current chord.
        int engineStyle = AudioEngine.styleId;
        RunningApp.engineCaughtUp();
        AudioEngine.stop();
        piano.onItemSelected(piano.styleList, piano.styleListAdapter, null, 1);
        assertEquals(1, piano.settings.styleId);
        assertEquals(engineStyle, AudioEngine.styleId);
        assertEquals(1, piano.styleListAdapter.getItem(1).state);
        idleUntil(AudioEngine::nIsPlaying);
    }

    /** Opens a guitar sub-screen with its button, presses its OK and hands the result back. */
    private <A extends Activity> void openAndConfirm(StringedSection guitar, int button, Class<A> screen, int ok, ScreenAction<A> action) throws Exception
    {
        guitar.bottomSection.getRootView().findViewById(button).performClick();
        idleUntil(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(screen.getName(), request.getComponent().getClassName());
        A activity = Robolectric.buildActivity(screen, request).setup().get();
        idleFor(500);
        action.run(activity);
        if (ok != 0) {
            // The screens bind their buttons from a task on the worker; OK works once that ran.
            idleUntil(() -> activity.findViewById(ok).isEnabled() && activity.findViewById(ok).hasOnClickListeners());
            activity.findViewById(ok).performClick();
        } else {
            activity.onBackPressed();
        }
        assertTrue(activity.isFinishing());
        shadowOf(main).receiveResult(request, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
        idle();
    }

    interface ScreenAction<A> { void run(A activity) throws Exception; }

    @Test
    public void guitarSubScreensReturnTheirSettings() throws Exception
    {
        tapWheelChord(0);
        main.bottomSection.findViewById(R.id.change_to_guitar).performClick();
        StringedSection guitar = (StringedSection) main.instrumentController;
        idleUntil(() -> guitar.adapter.items.size > 0);

        // Tuning: a new tuning, its strings a half step above the default ones, made and chosen;
        // the fretboard and the chord shapes follow it.
        int[] made = new int[BitTables.stringCount];
        openAndConfirm(guitar, R.id.edit_tuning, TuningActivity.class, R.id.ok_button, tuning -> {
            idleUntil(() -> tuning.tuningAdapter.items.size > 1 && tuning.tuningList.findViewHolderForAdapterPosition(1) != null);
            assertTrue(tuning.tuningList.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tuning_name).getWidth() > 0);
            idleUntil(() -> tuning.newTuningButton.hasOnClickListeners());
            touch(tuning.newTuningButton);
            Intent create = shadowOf(tuning).getNextStartedActivityForResult().intent;
            TuningNewActivity screen = Robolectric.buildActivity(TuningNewActivity.class, create).setup().get();
            idleUntil(() -> screen.okButton.hasOnClickListeners());
            touch(screen.findViewById(R.id.half_step_up));
            System.arraycopy(screen.tuningView.getPitchIndexes(), 0, made, 0, made.length);
            screen.nameEdit.setText("Half up");
            touch(screen.okButton);
            // The worker finishes the screen, then stores the new row's id: the result is read after both.
            idleUntil(() -> screen.isFinishing() && screen.tuningState.tuningState.instrumentId >= 0);
            shadowOf(tuning).receiveResult(create, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
            idle();
        });
        idleUntil(() -> BitTables.openPitches[0] == made[0]);
        assertArrayEquals(made, Arrays.copyOf(BitTables.openPitches, made.length));
        idleUntil(() -> guitar.adapter.items.size > 0 && shapesPlay(guitar, chordPitches()));

        // Capo at the third fret, its knob dragged there: the shapes stop no string at or below it.
        assertTrue(lowestStoppedFret(guitar) <= 3);
        openAndConfirm(guitar, R.id.capo, CapoActivity.class, R.id.ok, capo -> {
            idleUntil(() -> capo.stringedView != null && capo.noteRangeView.getWidth() > 0);
            RangeSliderView range = capo.noteRangeView;
            float from = range.thumbPositions[0] - range.knobRadius;
            drag(range, from, from + range.trackMin + 3 * range.pixelsPerStep - range.thumbPositions[0], range.trackY);
            // A string of the partial capo turns on and off while another stays on; the capo ends as it began.
            HorizontalListView strings = (HorizontalListView) capo.partialCapoList;
            IntPredicate held = row -> (((IntTriple) capo.stateHolder.i).third & 1 << row) != 0;
            RunningApp.tapItem(strings, 0);
            assertTrue(held.test(0));
            RunningApp.tapTurnsOverAndBack(strings, 1, held);
            RunningApp.tapItem(strings, 0);
            assertFalse(held.test(0));
        });
        idleUntil(() -> BitTables.markerFret == 3);
        idleUntil(() -> guitar.adapter.items.size > 0 && lowestStoppedFret(guitar) > 3 && shapesPlay(guitar, chordPitches()));

        // Hand position: another hand configuration reaches the chart settings and the fretboard.
        int hand = guitar.stringedState.minFret == 0 ? 1 : 0;
        openAndConfirm(guitar, R.id.more_stringed_setting, StringedPositionActivity.class, R.id.ok,
                position -> {
                    idleUntil(() -> position.bassLocationList != null);
                    position.onItemSelected(position.handConfigList, null, null, hand);
                });
        assertEquals(hand, guitar.stringedState.minFret);
        assertEquals(hand, guitar.stringedView.handConfiguration);

        // Chart filter: "only open chords" is switched on and read back into the voicing options.
        assertFalse(guitar.stringedState.fretboardState.options.restrictSpan);
        openAndConfirm(guitar, R.id.filter_chart, ChartFilterParamSettingsActivity.class, 0, filter -> {
            PreferenceFragmentCompat settings = (PreferenceFragmentCompat) filter.getSupportFragmentManager().findFragmentById(R.id.settings);
            settings.findPreference("onlyOpenChord").performClick();
        });
        idleUntil(() -> guitar.stringedState.fretboardState.options.restrictSpan);
    }

    @Test
    public void withACapoTheStripsFirstShapeStillPlaysTheChord() throws Exception
    {
        // G major from the wheel's ring.
        tapRing(1);
        int chord = chordPitches();
        int root = ChordCache.current.tonalityIndex;
        main.bottomSection.findViewById(R.id.change_to_guitar).performClick();
        StringedSection guitar = (StringedSection) main.instrumentController;
        idleUntil(() -> guitar.adapter.items.size > 0);
        openAndConfirm(guitar, R.id.capo, CapoActivity.class, R.id.ok, capo -> {
            idleUntil(() -> capo.stringedView != null && capo.noteRangeView.getWidth() > 0);
            RangeSliderView range = capo.noteRangeView;
            float from = range.thumbPositions[0] - range.knobRadius;
            drag(range, from, from + range.trackMin + 3 * range.pixelsPerStep - range.thumbPositions[0], range.trackY);
        });
        // The shapes move above the capo and the first one plays; its open strings sound at the
        // capo, so the chord and its root stay (E G G# B, rooted on E, when read as bare strings).
        idleUntil(() -> BitTables.markerFret == 3 && guitar.adapter.items.size > 0 && lowestStoppedFret(guitar) > 3
                && ChordCache.current.chart.tab == guitar.adapter.chordAt(0).tab);
        assertEquals(chord, chordPitches());
        assertEquals(root, ChordCache.current.tonalityIndex);
        // The fretboard marks each string the shape sounds at its fret, an open one at the capo
        // (once its refresh has run).
        framesUntil(() -> {
            long tab = ChordCache.current.chart.tab;
            for (int string = 0; string < BitTables.stringCount; string++, tab >>= 6) {
                int fret = (int) (tab & 0x3f) - 2;
                if ((fret < 0 ? 0 : 1 << Math.max(fret, 3)) != ((int[]) guitar.stringedView.stringedState.fingerMask.bits)[string]) return false;
            }
            return true;
        });
    }

    /** The lowest fret any shape of the guitar's chart strip stops a string at (0, open, is the capo). */
    static int lowestStoppedFret(StringedSection guitar)
    {
        int lowest = 99;
        for (int i = 0; i < guitar.adapter.items.size; i++) {
            long tab = guitar.adapter.chordAt(i).tab;
            for (int string = 0; string < BitTables.stringCount; string++, tab >>= 6) {
                int fret = (int) (tab & 0x3f) - 2;
                if (fret > 0) lowest = Math.min(lowest, fret);
            }
        }
        return lowest;
    }

    /** Whether every chord shape in the guitar's chart strip sounds only notes of the chord. */
    static boolean shapesPlay(StringedSection guitar, int chordMask)
    {
        for (int i = 0; i < guitar.adapter.items.size; i++) {
            long tab = guitar.adapter.chordAt(i).tab;
            int notes = 0;
            for (int string = 0; string < BitTables.stringCount; string++, tab >>= 6) {
                int fret = (int) (tab & 0x3f) - 2;
                if (fret >= 0) notes |= 1 << (BitTables.openPitches[string] + (fret == 0 ? BitTables.firstFrets[string] : fret)) % 12;
            }
            if (notes == 0 || (notes & ~chordMask) != 0) return false;
        }
        return true;
    }
}
