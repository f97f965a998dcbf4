package app.audiopanel;

import app.chart2.ChartSettings;
import app.chord.Chord;
import com.mivatia.pocketcomposer.activity.main.MainPanelController;
import com.mivatia.pocketcomposer.audio.AudioEngine;

/**
 * What AudioEngine.playSequence hands to nPlaySequence: the notes (songHandle), the style cell
 * (styleHandle), the library or base note (sequenceHandle), the channel mode, the bar range and
 * the repeat count. Mode 2 keeps the sync listener its caller has just set.
 */
public class PlayerParams {
    public long songHandle, styleHandle, sequenceHandle;
    public int mode, startBar, endBar, repeatCount;

    /** A scale or chord as a note mask, played from step for beats beats. */
    public void configure(MainPanelController panel, long notes, int step, int beats) {
        songHandle = notes;
        styleHandle = AudioEngine.styleId;
        sequenceHandle = AudioEngine.libraryId;
        mode = 2;
        startBar = step;
        endBar = beats;
        repeatCount = 0;
    }

    /** A scale as its pitch mask, played from root at level. */
    public void set(MainPanelController panel, long notes, int root, int level) {
        configure(panel, notes, root, level);
    }

    /** The stringed instrument's current chord, strummed as the chart settings say. */
    public void configure(ChartSettings settings, Chord chord) {
        songHandle = chord.voicingCode;
        styleHandle = AudioEngine.styleId;
        sequenceHandle = chord.octave;
        mode = 8;
        startBar = settings.strumStyle;
        endBar = settings.strumSpeed;
        repeatCount = 0;
    }
}
