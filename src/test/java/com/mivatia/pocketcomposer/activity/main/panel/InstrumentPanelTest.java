package com.mivatia.pocketcomposer.activity.main.panel;

import static com.mivatia.pocketcomposer.RunningApp.idle;
import static com.mivatia.pocketcomposer.RunningApp.idleFor;
import static com.mivatia.pocketcomposer.RunningApp.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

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
import com.mivatia.pocketcomposer.audio.AudioEngine;
import com.mivatia.pocketcomposer.widget.button.SymbolView;
import com.mivatia.pocketcomposer.widget.instrument.piano.PianoView;
import com.mivatia.pocketcomposer.widget.layout.coordinator.ExpandableChildrenLayout;
import com.mivatia.pocketcomposer.widget.instrument.stringed.StringedView;
import com.mivatia.pocketcomposer.widget.slider.SliderView;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.audiopanel.AudioPanelDialog;
import app.chart2.StringedSection;
import app.chord.ChordCache;
import app.dialog.SymbolDialog;
import app.piano.PianoSection;
import app.scale.ScaleItem;
import app.tuning.TuningModel;
import chord.SymbolT;
import listmodel.ListItem;
import tables.BitTables;
import threads.Task;

/** J21-J26: the instrument panel under the main screen (piano, guitar and their dialogs and screens). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class InstrumentPanelTest
{
    private MainActivity main;

    @Before
    public void startMain() throws Exception
    {
        main = RunningApp.start();
    }

    /** The user taps a chord in the wheel's chord list; returns its pitch classes. */
    private int tapWheelChord(int position) throws Exception
    {
        WheelFragment wheel = (WheelFragment) main.navHostFragment.getChildFragmentManager().getPrimaryNavigationFragment();
        idleUntil(() -> wheel.chordListAdapter.items.size > position);
        wheel.onItemSelected(wheel.chordSelector, wheel.chordListAdapter, (ListItem) wheel.chordListAdapter.items.elements[position], position);
        int mask = ChordCache.getChordMask();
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
        assertEquals(ChordCache.getChordMask(), keys >>> (Long.numberOfTrailingZeros(keys) / 12 * 12));
    }

    @Test
    public void pianoAndGuitarDrawTheirKeysAndATapPlaysTheKeyTapped() throws Exception
    {
        tapWheelChord(0);
        PianoView piano = ((PianoSection) main.instrumentController).pianoView;
        assertTrue(piano.scale > 0);
        // A finger on the lower part of the white key in the middle presses that key.
        int white = (int) ((piano.getWidth() / 2f + piano.scrollX) / piano.scale);
        int note = white / 7 * 12 + new int[] {0, 2, 4, 5, 7, 9, 11}[white % 7];
        long t = SystemClock.uptimeMillis();
        piano.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, (white + 0.5f) * piano.scale - piano.scrollX, piano.getHeight() * 0.9f, 0));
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
    public void scalesThatFitTheChordSetTheInstrumentScale() throws Exception
    {
        tapWheelChord(0);
        RecyclerView list = main.sectionContainer.findViewById(R.id.chord_scale_list);
        // The list starts with only its "more" button; a tap loads the scales holding the chord.
        idleUntil(() -> list.findViewHolderForAdapterPosition(0) != null);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.chord_scale_more_button).performClick();
        idleUntil(() -> main.presenter.items.size > 1 && list.findViewHolderForAdapterPosition(1) != null);
        int chord = ChordCache.getChordMask();
        for (int i = 0; i < main.presenter.items.size; i++) {
            assertEquals(chord, ((ScaleItem) main.presenter.items.elements[i]).scaleCode & chord);
        }
        ScaleItem item = (ScaleItem) main.presenter.items.elements[1];
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.item_layout).performClick();
        idle();
        assertEquals(item.scaleCode, ChordCache.current.scaleIntervalCode);
        assertEquals(item.scaleCode, ((PianoSection) main.instrumentController).pianoView.chordTransposer.scaleState.keyMask);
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

    @Test
    public void audioSettingsReachTheEngine() throws Exception
    {
        WheelFragment wheel = (WheelFragment) main.navHostFragment.getChildFragmentManager().getPrimaryNavigationFragment();
        wheel.audioSettingIcon.performClick();
        idle();
        AudioPanelDialog dialog = wheel.valueDialog;
        assertTrue(dialog.isShowing());

        int tempo = AudioEngine.tempo == 120 ? 121 : 120;
        assertTrue(dialog.tempoRange.setValueChecked(tempo));
        assertEquals(tempo, AudioEngine.tempo);

        // Drags the volume thumb to the far left: no gain.
        SliderView volume = dialog.volumeSlider;
        float x = volume.thumbX;
        int y = volume.trackY;
        long t = SystemClock.uptimeMillis();
        volume.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        volume.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x / 2, y, 0));
        volume.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 0, y, 0));
        volume.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 0, y, 0));
        assertEquals(0f, AudioEngine.maxGain, 0f);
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
    public void accompanimentStylePlaysTheChord() throws Exception
    {
        tapWheelChord(0);
        PianoSection piano = (PianoSection) main.instrumentController;
        main.bottomSection.findViewById(R.id.instrument_styles_icon).performClick();
        idle();
        assertEquals(main.panelLayout.getChildAt(5), main.panelLayout.activeView);

        // A style of the piano's own list replays the current chord with it.
        engineCaughtUp();
        AudioEngine.stop();
        piano.onItemSelected(piano.styleList, piano.styleListAdapter, null, 2);
        assertEquals(2, piano.settings.styleId);
        idleUntil(AudioEngine::nIsPlaying);
        AudioEngine.stop();

        // The engine-wide style list (menu entry 1) sets the engine's style and plays it.
        piano.onItemSelected(piano.menuOptionList, null, null, 1);
        piano.onItemSelected(piano.styleList, piano.styleListAdapter, null, 1);
        assertEquals(1, AudioEngine.styleId);
        idleUntil(AudioEngine::nIsPlaying);
    }

    /** Waits until the engine's thread has run every call queued so far, so no earlier play starts after a stop. */
    private static void engineCaughtUp() throws InterruptedException
    {
        AtomicBoolean done = new AtomicBoolean();
        AudioEngine.threadPool.submit(new Task() {
            @Override public void execute(Task task) { done.set(true); }
            @Override public void run() {}
        });
        idleUntil(done::get);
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

        // Tuning: pick another guitar tuning; its strings come back to the fretboard.
        int[] strings = BitTables.openPitches.clone();
        openAndConfirm(guitar, R.id.edit_tuning, TuningActivity.class, R.id.ok_button, tuning -> {
            idleUntil(() -> tuning.tuningAdapter.items.size > 1 && tuning.tuningList.findViewHolderForAdapterPosition(1) != null);
            int other = ((TuningModel) tuning.tuningAdapter.items.elements[0]).tuningId == 0 ? 1 : 0;
            View row = tuning.tuningList.findViewHolderForAdapterPosition(other).itemView;
            assertTrue(row.findViewById(R.id.tuning_name).getWidth() > 0);
            row.findViewById(R.id.content_layout).performClick();
        });
        idleUntil(() -> !Arrays.equals(strings, BitTables.openPitches));

        // Capo at the third fret.
        openAndConfirm(guitar, R.id.capo, CapoActivity.class, R.id.ok, capo -> {
            idleUntil(() -> capo.stringedView != null);
            capo.onRangeChangeFinished(capo.noteRangeView, 3, capo.noteRangeView.rightValue);
        });
        idleUntil(() -> BitTables.markerFret == 3);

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

    /** Whether every chord shape in the guitar's chart strip sounds only notes of the chord. */
    static boolean shapesPlay(StringedSection guitar, int chordMask)
    {
        for (int i = 0; i < guitar.adapter.items.size; i++) {
            long tab = guitar.adapter.chordAt(i).tab;
            int notes = 0;
            for (int string = 0; string < BitTables.stringCount; string++, tab >>= 6) {
                int fret = (int) (tab & 0x3f) - 2;
                if (fret >= 0) notes |= 1 << (BitTables.openPitches[string] + fret) % 12;
            }
            if (notes == 0 || (notes & ~chordMask) != 0) return false;
        }
        return true;
    }
}
