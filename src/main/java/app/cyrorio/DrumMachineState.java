/*
 * Holds the drum machine's shared state: 34 instrument symbol bitmaps, 61 StyleModel slots, style
 * libraries, Notifier wrappers around a style library and a channel, and playback, MIDI and
 * pattern settings. The constructor sets defaults, loads the bitmaps and creates styleHelper. It
 * must run before loadPreferences or saveTo, because both read and write styleHelper's time
 * signature and quantize fields. saveTo writes ten values under short keys and loadPreferences
 * reads the same ten keys back, so a key renamed in one method must be renamed in the other.
 */
package app.cyrorio;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;

import text.buffer.Notifier;
import app.drawing.DrawableCache;
import app.main.PreferenceItem;
import grid.GridConfig;

public class DrumMachineState extends PreferenceItem {

    public static DrumMachineState instance;

    /**
     * Each symbol's index is fixed by the order in which the constructor loads the PNG files.
     */
    public final Bitmap[] symbolBitmaps;

    public final StyleModel[] instrumentSlots;
    public GridConfig styleHelper;
    public StyleDrumLibrary cyroRio;
    public StyleDrumLibrary styleMap;

    public Notifier<StyleDrumLibrary> styleList;
    public Notifier<CyroRioChannel> channelList;

    public boolean loopEnabled;
    public int drumSelectionIndex;
    public long drumSelection;
    public int midiTimeSignature;

    public boolean playing;
    public boolean recording;
    public int midiInstrumentChannel;
    public boolean dirty;

    public int currentStep;

    public int childrenExp;
    public int genPatternSeconds;
    public boolean modified;
    public boolean quantized;

    public DrumMachineState(Context context) {
        modified = false;
        drumSelectionIndex = 0;
        midiTimeSignature = 0;
        midiInstrumentChannel = 9;
        dirty = false;
        childrenExp = 0;
        drumSelection = 0L;
        symbolBitmaps = new Bitmap[34];
        instrumentSlots = new StyleModel[61];
        channelList = new Notifier<>(new CyroRioChannel());
        styleList = new Notifier<>(new StyleDrumLibrary(16), true);
        loopEnabled = true;
        playing = false;
        recording = false;
        currentStep = 0;
        genPatternSeconds = 2;
        quantized = false;
        styleMap = new StyleDrumLibrary(16);
        // All 34 loads share one try block. If a load throws, the stack trace is printed, that
        // slot and every later slot stay null, and construction goes on.
        try {
            symbolBitmaps[0] = DrawableCache.loadCachedBitmap("surdo.png", context);
            symbolBitmaps[1] = DrawableCache.loadCachedBitmap("castanets.png", context);
            symbolBitmaps[2] = DrawableCache.loadCachedBitmap("bell_tree.png", context);
            symbolBitmaps[3] = DrawableCache.loadCachedBitmap("jingle_bell.png", context);
            symbolBitmaps[4] = DrawableCache.loadCachedBitmap("shaker.png", context);
            symbolBitmaps[5] = DrawableCache.loadCachedBitmap("triangle.png", context);
            symbolBitmaps[6] = DrawableCache.loadCachedBitmap("cuica.png", context);
            symbolBitmaps[7] = DrawableCache.loadCachedBitmap("wood_black.png", context);
            symbolBitmaps[8] = DrawableCache.loadCachedBitmap("claves.png", context);
            symbolBitmaps[9] = DrawableCache.loadCachedBitmap("guiro.png", context);
            symbolBitmaps[10] = DrawableCache.loadCachedBitmap("whistle.png", context);
            symbolBitmaps[11] = DrawableCache.loadCachedBitmap("maracas.png", context);
            symbolBitmaps[12] = DrawableCache.loadCachedBitmap("cabasa.png", context);
            symbolBitmaps[13] = DrawableCache.loadCachedBitmap("agogo.png", context);
            symbolBitmaps[14] = DrawableCache.loadCachedBitmap("timbale.png", context);
            symbolBitmaps[15] = DrawableCache.loadCachedBitmap("conga.png", context);
            symbolBitmaps[16] = DrawableCache.loadCachedBitmap("bongo.png", context);
            symbolBitmaps[17] = DrawableCache.loadCachedBitmap("cymbal_crash.png", context);
            symbolBitmaps[18] = DrawableCache.loadCachedBitmap("vibra_slap.png", context);
            symbolBitmaps[19] = DrawableCache.loadCachedBitmap("cowbell.png", context);
            symbolBitmaps[20] = DrawableCache.loadCachedBitmap("tambourine.png", context);
            symbolBitmaps[21] = DrawableCache.loadCachedBitmap("tom.png", context);
            symbolBitmaps[22] = DrawableCache.loadCachedBitmap("hit_hat.png", context);
            symbolBitmaps[23] = DrawableCache.loadCachedBitmap("floor_tom.png", context);
            symbolBitmaps[24] = DrawableCache.loadCachedBitmap("snare.png", context);
            symbolBitmaps[25] = DrawableCache.loadCachedBitmap("hand_clap.png", context);
            symbolBitmaps[26] = DrawableCache.loadCachedBitmap("side_stick.png", context);
            symbolBitmaps[27] = DrawableCache.loadCachedBitmap("bass_drum.png", context);
            symbolBitmaps[28] = DrawableCache.loadCachedBitmap("metronome.png", context);
            symbolBitmaps[29] = DrawableCache.loadCachedBitmap("square_click.png", context);
            symbolBitmaps[30] = DrawableCache.loadCachedBitmap("sticks.png", context);
            symbolBitmaps[31] = DrawableCache.loadCachedBitmap("scratch.png", context);
            symbolBitmaps[32] = DrawableCache.loadCachedBitmap("slap.png", context);
            symbolBitmaps[33] = DrawableCache.loadCachedBitmap("high_q.png", context);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Created after the try block, so a failed bitmap load does not leave styleHelper null.
        styleHelper = new GridConfig();
    }

    @Override
    public void saveTo(SharedPreferences.Editor editor) {
        // Only these ten values persist; playing, recording, dirty, modified, quantized and
        // currentStep are not written here.
        editor.putLong("drum_sel", drumSelection);
        editor.putInt("style_beat", styleHelper.timeSignatureNumerator);
        editor.putInt("style_b_div", styleHelper.beatQuantize);
        editor.putInt("style_b_div_ind", styleHelper.beatQuantizeIndex);
        editor.putInt("imp_map",drumSelectionIndex);
        editor.putInt("midi_t_sig",midiTimeSignature);
        editor.putInt("midi_i_ch",midiInstrumentChannel);
        editor.putInt("gen_pa_sec",genPatternSeconds);
        editor.putInt("CHILDREN_Exp",childrenExp);
        editor.putBoolean("drum_ed_loop", loopEnabled);
    }

    public void loadPreferences(SharedPreferences prefs) {
        // When a key is missing, each value falls back to its current field value, except
        // drumSelection, which falls back to the fixed 231936L, and loopEnabled, which falls back
        // to true. Example: with no stored prefs right after construction, midiInstrumentChannel
        // stays 9 and genPatternSeconds stays 2.
        drumSelection = prefs.getLong("drum_sel", 231936L);
        // The styleHelper fields fall back to whatever GridConfig's constructor set.
        styleHelper.timeSignatureNumerator = prefs.getInt("style_beat", styleHelper.timeSignatureNumerator);
        drumSelectionIndex = prefs.getInt("imp_map", drumSelectionIndex);
        midiTimeSignature = prefs.getInt("midi_t_sig", midiTimeSignature);
        midiInstrumentChannel = prefs.getInt("midi_i_ch", midiInstrumentChannel);
        styleHelper.beatQuantize = prefs.getInt("style_b_div", styleHelper.beatQuantize);
        styleHelper.beatQuantizeIndex = prefs.getInt("style_b_div_ind", styleHelper.beatQuantizeIndex);
        loopEnabled = prefs.getBoolean("drum_ed_loop", true);
        childrenExp = prefs.getInt("CHILDREN_Exp", childrenExp);
        genPatternSeconds = prefs.getInt("gen_pa_sec", genPatternSeconds);
    }
}
