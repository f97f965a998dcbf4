/*
 * Bridges the UI to a native synth library: it holds the engine settings as static fields, loads
 * and saves them through SharedPreferences, and forwards each change to a matching native call.
 * create() must run first, since it builds the one-thread pool, starts the native driver and fills
 * the track manager's instrument and pattern tracks on that thread, then marks the engine ready on
 * the UI thread. Playback either hands a PlayerParams to the pool or packs a chord progression
 * into a shared byte buffer for the native side. The buffer is shared by playBribeNor and
 * exportMidiBribeNor, and one call's data replaces the other's.
 */
package com.mivatia.pocketcomposer.audio;

import app.audiopanel.InstrumentTrack;
import app.audiopanel.PatternTrack;
import app.audiopanel.PlayerParams;
import app.audiopanel.PlayerParamsPool;
import app.audiopanel.TrackManager;
import app.bravaro.GrooveList;
import app.bravaro.ProgressionHolder;
import app.bravaro.TimelineChord;
import app.bravaro.TimelineGroove;
import app.cyrorio.ItemList;
import style.persist.ProjectCodec;
import text.buffer.TextBuffer;
import threads.Task;
import threads.TaskPool;

import android.content.SharedPreferences;
import android.media.AudioManager;

import androidx.annotation.Keep;

import com.mivatia.pcomposer.R;
import com.mivatia.pocketcomposer.activity.main.MainActivity;

import java.lang.ref.WeakReference;

/**
 * Bridge between the UI and the native fluidsynth audio engine.
 **/
@Keep
public class AudioEngine {

    /* Native handlers */
    /* Fluidsynth interpolation methods */
    public static final int FLUID_INTERP_NONE = 0;
    public static final int FLUID_INTERP_LINEAR = 1;
    public static final int FLUID_INTERP_4THORDER = 4;
    public static final int FLUID_INTERP_7THORDER = 7;

    /* Fluidsynth state modifiers */
    public static final int FLUID_SYNTH_MODIFY_ALL_CHANNELS = -1;

    /* Fluidsynth controller parameters */
    public static final int CONTROLLER_BANK_SELECT = 0; // coarse
    public static final int CONTROLLER_MOD_WHEEL = 1; // coarse
    public static final int CONTROLLER_BANK_SELECT_LSB = 32; // fine
    public static final int CONTROLLER_ENTER_DATA_MSB = 6; // coarse
    public static final int CONTROLLER_VOLUME = 7; // coarse
    public static final int CONTROLLER_BALANCE = 8; // coarse
    public static final int CONTROLLER_PAN = 10; // coarse
    public static final int CONTROLLER_SUSTAIN_SWITCH = 64; // coarse
    public static final int CONTROLLER_HOLD_2_PEDAL = 69;
    public static final int CONTROLLER_PORTAMENTO_SWITCH = 65; // coarse
    public static final int CONTROLLER_LEGATO_SWITCH = 68;
    public static final int CONTROLLER_SOSTENUTO_SWITCH = 66; // coarse
    public static final int CONTROLLER_SOFT_PEDAL_SWITCH = 67; // coarse

    public static final int CONTROLLER_ALL_SOUND_OFF = 120; // coarse
    public static final int CONTROLLER_RESET_CONTROLLERS = 121; // coarse
    public static final int CONTROLLER_ALL_NOTES_OFF = 123; // coarse
    public static final int CONTROLLER_OMNI_OFF = 124; // coarse
    public static final int CONTROLLER_OMNI_ON = 125; // coarse
    public static final int CONTROLLER_MONO_ON_POLY_OFF = 126;
    public static final int CONTROLLER_POLY_ON_MONO_OFF = 127;

    public static final int CONTROLLER_SELECT_NRPN_LSB = 98;
    public static final int CONTROLLER_SELECT_NRPN_MSB = 99;
    public static final int CONTROLLER_ENTER_DATA_LSB = 38;
    public static final int CONTROLLER_SELECT_RPN_LSB = 100;
    public static final int CONTROLLER_SELECT_RPN_MSB = 101;


    /** Polyphony constant reference **/
    public static final int[] polyphony_preset = {16, 32, 48, 64, 128, 256, 512};
    /**
     * Like polyphony_preset, these arrays are looked up by the stored index fields below, so any
     * saved index must stay within its array's length or create() throws while starting the
     * driver.
     */
    public static final int[] period_size_preset = {64, 128, 256, 512, 1024, 2048, 4096, 8192};
    public static final int[] periods_preset = {2, 4, 8, 12, 16, 24, 32, 48, 64};
    public static final int[] interpolation_preset = {FLUID_INTERP_NONE, FLUID_INTERP_LINEAR, FLUID_INTERP_4THORDER, FLUID_INTERP_7THORDER};


    /**
     * Written by savePrefs but read back only in create(), not in loadPrefs.
     */
    public static final String LIBRARY_ID = "scl_lib_id";
    public static final String STYLE_ID = "scl_sty_id";

    public static final String AUDIO_REVERB = "AudioReverb";
    public static final String AUDIO_REVERB_ROOM = "AudioReverbRoom";
    public static final String AUDIO_REVERB_DAMPING = "AudioReverbDamping";
    public static final String AUDIO_REVERB_WIDTH = "AudioReverbWidth";
    public static final String AUDIO_REVERB_LEVEL = "AudioReverbLevel";

    public static final String ACTIVE_OPTION = "a_ch_option_p";
    public static final String ACTIVE_CHANNEL = "a_channel_p";

    // audio engine settings
    private static final String POLY_INDEX = "aud_pol_ind";
    private static final String PERIOD_S_INDEX = "a_per_s_ind";
    private static final String PERIOD_INDEX = "a_per_ind";
    private static final String INTER_INDEX = "aud_int_ind";
    private static final String EXPANDED_CHILDREN = "au_expanded_children";
    private static final String SOUND_GAIN = "sound_gain";
    private static final String SOUND_TEMPO = "sound_tempo";
    private static final String LISTEN_CHANGES = "a_lis_cha";

    /**
     * Null until create() runs; it has a single worker, so tasks submitted to it run one at a time
     * in submission order.
     */
    public static TaskPool threadPool;
    public static final TrackManager trackManager = new TrackManager();

    /**
     * Ring of four reusable PlayerParams handed out by getPlayerParams.
     */
    private static final PlayerParamsPool paramList = new PlayerParamsPool();

    /**
     * Created on first use by playBribeNor or exportMidiBribeNor; both rewrite its cache from the
     * start, so only the latest progression is kept.
     */
    public static ProgressionHolder bribeNorBridge;
    public static boolean listenToChanges = true;
    public static int expandedChildren = 0x0;

    public static int trackOnAudioDialog = 0;
    public static int managerTypeOnAudioPanel = 0;

    public static ProjectCodec libraryManagerDelegate = new ProjectCodec();

    // audio engine settings
    public static float maxGain = 2;
    /**
     * Gain applied while another app ducks this one; maxGain is left untouched so that regaining
     * focus can restore it.
     */
    private static final float attenuatedGain = 0.2f;
    public static int tempo = 75;
    public static int libraryId = 0;
    public static int styleId = 3;
    public static boolean isReverb = false;
    public static float reverbRoomSize = (float) 0.2;
    public static float reverbDamping = (float) 0.1;
    public static float reverbWidth = (float) 1;
    public static float reverbLevel = (float) 0.9;
    public static int polyphonyIndex = 4;       // 128 
    public static int interpolationIndex = 2;   // 4 point
    public static int periodSizeIndex = 0;      // 64
    public static int periodIndex = 4;          // 16

    /**
     * Set only on the UI thread once create() has started the driver and built every track.
     */
    public static boolean isReady = false;
    /** The main activity last created, which the engine-ready callback goes to. */
    public static WeakReference<MainActivity> mainActivity;

    /**
     * Last params given to playSequence or playSequenceFromWorkerThread; the task reads this field
     * when it runs on the pool thread, not when it was submitted.
     */
    private static PlayerParams playerParams;
    /**
     * The same task object is resubmitted for every sequence play, and each run sends the current
     * playerParams fields to the native player with fastStart off.
     */
    private static final Task playSequenceTask = new Task() {
        @Override
        public void execute(Task task) {
            nPlaySequence(
                    playerParams.songHandle,
                    playerParams.styleHandle,
                    playerParams.sequenceHandle,
                    playerParams.mode,
                    playerParams.startBar,
                    playerParams.endBar,
                    playerParams.repeatCount,
                    false
            );
        }

        // The pool's work is done in execute; this run body is left empty, as in the other tasks
        // here.
        @Override
        public void run() {

        }
    };

    /* Native methods */
    public static native void nUpdateProgressionLoop(boolean stop);

    public static native void nSetReverb(boolean reverb);

    public static native void nSetReverbRoomSize(float value);

    public static native void nSetReverbDamping(float value);

    public static native void nSetReverbWidth(int value);

    public static native void nSetReverbLevel(float value);

    public static native void nSetGain(float value);

    public static native void nSetPolyphony(int polyphonyLevel);

    public static native void nSetPeriodSize(int periodSize);

    public static native void nSetPeriods(int periods);

    public static native void nSetInterpolation(int interpolationLevel);


    /* Native controller methods */
    public static native void nControllerChange(int channel, int param, int value);

    private static native void nStop();

    public static native boolean nIsPlaying();

    public static native void nPress(long songHandle, long trackHandle, int channel, int key);

    public static native void nPlayChordChannel(
            long songHandle,
            long fileHandle,
            long channelHandle0,
            long channelHandle1,
            long channelHandle2,
            long channelHandle3,
            long channelHandle4,
            long channelHandle5,
            long channelHandle6,
            long channelHandle7,
            int channel,
            int root, int baseChord, int invChord,
            int baseNote);

    public static native void nPlayEditorStyle(
            long songHandle,
            long fileHandle,
            long patternHandle,
            long[] midiPtns,
            int channel, int mode, int baseChord, int invChord,
            int baseNote, int playId, boolean loop);

    public static native void nPlayAudioPreview(
            long songHandle,
            long sequenceHandle, long styleHandle, long[] midiPtrs,
            int channel, int mode, int baseChord, int invChord,
            int baseNote, int playId, boolean loop, int startTick, int endTick
    );

    private static native void nPlayEditorPattern(long[] midiPtrs,
                                                  int baseNote, boolean loop, int startTick, int endTick);

    private static native void nPlaySequence(
            long songHandle,
            long styleHandle, long sequenceHandle, int channelHandle, int fromPatternId, int toPatternId,
            int barGroups, boolean fastStart);

    private static native void nPlayProgression(byte[] matrix, int size, boolean fastStart);

    private static native boolean nCreateDriver(float tempo, float gain, boolean reverb, float roomSize,
                                                float damping, float reverbWidth, float reverbLevel, int synthPolyphony, int bufferSize, int bufferCount, int interp);

    private static native void nSetTempo(float value);

    private static native void nDestroyDriver();

    private static native void nExportMidiProgression(String fileName, byte[] data,
                                                      long firstHandle, long secondHandle,
                                                      long thirdHandle,
                                                      long fourthHandle, long fifthHandle,
                                                      int length, int bpm);

    /**
     * Builds the engine in order: preferences, native driver, sound font names, then tracks. All
     * of this runs on the pool thread, so the caller returns at once. Readiness is signalled later
     * on the UI thread through isReady and the activity held in mainActivity.
     */
    public static void create(SharedPreferences prefs, MainActivity context) {

        // audio engine execution runs in its own thread
        threadPool = new TaskPool(1);
        // Later submissions such as playSequenceTask queue behind this one on the single worker,
        // so they only run after the driver and tracks exist.
        threadPool.submit(new Task() {
            @Override
            public void execute(Task task) {

                // Must come before nCreateDriver so the driver starts with the saved gain, tempo,
                // reverb and buffer settings rather than the field defaults.
                loadPrefs(prefs);

                // Each read falls back to the field's current value when the key is absent.
                libraryId = prefs.getInt(LIBRARY_ID, libraryId);
                styleId = prefs.getInt(STYLE_ID, styleId);

                // Indices map to real values. With the defaults, polyphonyIndex 4 gives 128
                // voices, periodSizeIndex 0 gives 64, periodIndex 4 gives 16, and
                // interpolationIndex 2 gives FLUID_INTERP_4THORDER, which is 4.
                nCreateDriver(tempo, maxGain, isReverb, reverbRoomSize, reverbDamping, reverbWidth, reverbLevel,
                        polyphony_preset[polyphonyIndex], period_size_preset[periodSizeIndex], periods_preset[periodIndex], interpolation_preset[interpolationIndex]);

                // The same key savePrefs writes as five comma-joined names.
                String savedFonts = prefs.getString("tm_soundF_def", null);
                TrackManager.functionNames = context.getResources().getStringArray(R.array.channel_function_equivalent_names);
                if (savedFonts != null) {
                    // String.split drops trailing empty parts, so "a,b,,," yields two names and
                    // leaves slots 2 to 5 with whatever they held. Empty parts in the middle, as
                    // in "a,,b", do set their slot to null.
                    String[] fontNames = savedFonts.split(",");
                    for (int i = 0; i < fontNames.length; i++) {
                        if (!fontNames[i].isEmpty()) {
                            TrackManager.soundFonts[i] = new TextBuffer(fontNames[i]);
                        } else {
                            TrackManager.soundFonts[i] = null;
                        }
                    }
                } else {
                    // if doesn't exist, sets a default preset
                    TextBuffer[] soundFonts = TrackManager.soundFonts;
                    // Slot 5 is always null in this preset and is never written by savePrefs.
                    soundFonts[0] = new TextBuffer("000-Grand Piano.sf2");
                    soundFonts[1] = new TextBuffer("026-GM Strum.sf2");
                    soundFonts[2] = new TextBuffer("128-00-Standard.sf2");
                    soundFonts[3] = new TextBuffer("032-AcousticBass.sf2");
                    soundFonts[4] = new TextBuffer("098-Crystal.sf2");
                    soundFonts[5] = null;
                }

                // Instrument tracks 0 to 4 and pattern tracks 0 to 3 are built only after the
                // driver and functionNames are set. Only pattern tracks 0 to 2 get a list of file
                // names; pattern track 3 and the instrument tracks get null.
                trackManager.instrumentTracks[0] = new InstrumentTrack(context, prefs, null, AbsTrack.packSettings(100, 64, 0, 0, 0, 15, 1, 0), 0, 0);
                trackManager.instrumentTracks[1] = new InstrumentTrack(context, prefs, null, AbsTrack.packSettings(100, 64, 0, 0, 1, 15, 1, 1), 1, 1);
                trackManager.instrumentTracks[2] = new InstrumentTrack(context, prefs, null, AbsTrack.packSettings(100, 64, 0, 0, 2, 15, 1, 2), 2, 2);
                trackManager.instrumentTracks[3] = new InstrumentTrack(context, prefs, null, AbsTrack.packSettings(100, 64, 0, 0, 3, 15, 1, 3), 3, 3);
                trackManager.instrumentTracks[4] = new InstrumentTrack(context, prefs, null, AbsTrack.packSettings(100, 64, 0, 0, 4, 15, 1, 4), 4, 4);
                trackManager.patternTracks[0] = new PatternTrack(context, prefs,
                        new String[]{"Arpeggios st.pcs", "Block st.pcs", "Arpeggios sw.pcs", "Block sw.pcs"},
                        AbsTrack.packSettings(100, 64, 0, 64, 5, 0, 0, 0), 5, 7);
                trackManager.patternTracks[1] = new PatternTrack(context, prefs,
                        new String[]{"Arpeggios st.pcs", "Block st.pcs", "Arpeggios sw.pcs", "Block sw.pcs"},
                        AbsTrack.packSettings(100, 64, 25, 0, 6, 1, 0, 1), 6, 8);
                trackManager.patternTracks[2] = new PatternTrack(context, prefs, new String[]{"scales01.pcs"},
                        AbsTrack.packSettings(100, 64, 0, 0, 7, 5, 0, 2), 7, 10);
                trackManager.patternTracks[3] = new PatternTrack(context, prefs, null, AbsTrack.packSettings(100, 64, 0, 0, 8, 2, 2, 0), 8, 9);

                // Readiness and every view update are moved to the UI thread; the pool thread only
                // posts this runnable.
                context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Set even when no activity is left to notify, so later callers still see
                        // the engine as started.
                        isReady = true;
                        // Not the activity that started the engine: it may have been recreated since.
                        MainActivity context = mainActivity.get();
                        // mainActivity must already be assigned by now, since only its referent is
                        // checked for null.
                        if (context == null) return;
                        if (context.welcomeDialog != null && context.welcomeDialog.isShowing()) {
                            context.welcomeDialog.dismiss();
                        }
                        context.instrumentController.refreshLayout();

                        // The listener is held weakly, so it may be gone even when the activity is
                        // alive.
                        if (context.currentListener != null) {
                            MainActivity.ActivityListener listener = context.currentListener.get();
                            if (listener != null) {
                                listener.onAttached(context);
                            }
                        }
                    }
                });
            }

            @Override
            public void run() {

            }
        });

    }

    /**
     * Every mode except 2 clears the sync listeners before playback. The params are then queued
     * behind any earlier pool work.
     */
    public static void playSequence(PlayerParams aParams) {
        if (aParams.mode != 2) {
            AudioSyncNotifier.getInstance().resetListeners();
        }
        playerParams = aParams;
        threadPool.submit(playSequenceTask);
    }

    /**
     * Same as playSequence but never resets the sync listeners, whatever the mode.
     */
    public static void playSequenceFromWorkerThread(PlayerParams params) {
        playerParams = params;
        threadPool.submit(playSequenceTask);
    }

    /**
     * Steps the cursor through 0, 1, 2, 3 and back, creating each slot's object on first use. A
     * caller gets one of four recycled objects, so a fifth call returns the first again. For
     * example, cursor 3 gives (3 + 1) & 3 = 0; addition binds tighter than &.
     */
    public static PlayerParams getPlayerParams() {
        paramList.cursor = paramList.cursor + 1 & 3;
        if (paramList.items[paramList.cursor] == null) {
            paramList.items[paramList.cursor] = new PlayerParams();
        }
        return paramList.items[paramList.cursor];
    }


    /**
     * Unlike playSequence, this calls the native player directly on the caller's thread rather
     * than through the pool.
     */
    public static void playEditorPattern(long[] firstMidiPtr, int channel, boolean loop, int startTick, int endTick) {

        AudioSyncNotifier notifier = AudioSyncNotifier.getInstance();
        // The notifier's fields are set before posting it to its handler, so it reads phase 2 and
        // state 0 when it runs.
        notifier.phase = 2;
        notifier.state = 0;
        notifier.handler.post(notifier);

        nPlayEditorPattern(firstMidiPtr, channel, loop, startTick, endTick);
    }

    /**
     * Packs the progression into the shared cache and hands it to the native player. The header is
     * the packed track state, the visible group count, and the start group and chord; then each
     * group's active index and chord count, each followed by that many chord records. loop is
     * passed as the native fastStart flag.
     */
    public static void playBribeNor(GrooveList groupList, int variation, boolean loop) {

        if (bribeNorBridge == null) {
            bribeNorBridge = new ProgressionHolder();
        }
        ProgressionHolder mnBridge = bribeNorBridge;
        // Rewinds the shared buffer so each call writes from offset zero over the previous
        // contents.
        if (mnBridge.cache.writePos > 0) {
            mnBridge.cache.writePos = 0;
        }

        // write a long to byte matrix, then use again the same variable for the rest of the data
        mnBridge.cache.writeLong(trackManager.packState());

        mnBridge.cache.writeByte(groupList.visibleCount);
        // A non-negative variation packs the start position: low 12 bits for the group and the
        // next 12 bits for the chord. For example, (3 << 12) | 5 = 12293 gives group 5 and chord
        // 3. A chord position is written only when that group exists; otherwise 0 is written.
        if (variation > -1) {
            int groupPos = variation & 0xfff;
            TimelineGroove groupEntry = (TimelineGroove) groupList.get(groupPos);

            mnBridge.cache.writeByte(groupPos);
            if (groupEntry == null) {
                mnBridge.cache.writeByte(0);
            } else {
                int chordPos = (variation >> 12) & 0xfff;
                mnBridge.cache.writeByte(chordPos);
            }
        } else {
            // With no variation, start at the list's own cursors; a missing group or a negative
            // chord cursor falls back to chord 0.
            mnBridge.cache.writeByte(groupList.cursor);
            TimelineGroove groupEntry = (TimelineGroove) groupList.get(groupList.cursor);

            if (groupEntry == null) {
                mnBridge.cache.writeByte(0);
            } else if (groupEntry.chords.cursor < 0) {
                mnBridge.cache.writeByte(0);
            } else {
                mnBridge.cache.writeByte(groupEntry.chords.cursor);
            }
        }

        // a missing group or chord ends the whole serialization
        groups:
        for (int i = 0; i < groupList.visibleCount; i++) {
            TimelineGroove entry = (TimelineGroove) groupList.get(i);
            if (entry == null) {
                break;
            }
            // The counts are written before the inner loop, so they stay in the buffer even if a
            // later null entry stops the loop early.
            mnBridge.cache.writeByte((byte) entry.activeIndex);

            ItemList chordList = entry.chords;
            mnBridge.cache.writeByte(chordList.visibleCount);

            for (int j = 0; j < chordList.visibleCount; j++) {

                TimelineChord slot = (TimelineChord) chordList.get(j);
                if (slot == null) {
                    break groups;
                }

                // Chord record order: active index, span count, then four longs, one int, three
                // bytes, the muted flag, and five channel cells. The native reader depends on this
                // exact order.
                mnBridge.cache.writeByte(slot.activeIndex);
                mnBridge.cache.writeByte(slot.spanCount);

                mnBridge.cache.writeLong(slot.shape.voicingCode);
                mnBridge.cache.writeLong(slot.shape.pitches1);
                mnBridge.cache.writeLong(slot.shape.pitches2);
                // scaleIntervalCode takes precedence; intervalCode is sent only when it is 0.
                mnBridge.cache.writeLong(slot.shape.scaleIntervalCode == 0 ? slot.shape.intervalCode : slot.shape.scaleIntervalCode);
                mnBridge.cache.writeInt(slot.shape.code);
                mnBridge.cache.writeByte(slot.shape.tonalityIndex);
                mnBridge.cache.writeByte(slot.shape.bassIndex);
                // Octave and its offset are summed into one byte.
                mnBridge.cache.writeByte(slot.shape.octave + slot.shape.octaveOffset);
                mnBridge.cache.writeByte(slot.muted ? 1 : 0);

                for (int k = 0; k < 5; k++) {
                    mnBridge.cache.writeLong(slot.shape.channel.cells[k]);
                }
            }
        }

        // Only the first writePos bytes are meaningful; the rest of the buffer may hold older
        // data.
        nPlayProgression((byte[]) mnBridge.cache.buffer, mnBridge.cache.writePos, loop);
    }


    /**
     * Each value falls back to its field's current value when the key is missing, so calling this
     * twice on the same preferences changes nothing. libraryId and styleId are not read here.
     */
    public static void loadPrefs(SharedPreferences prefs) {

        expandedChildren = prefs.getInt(EXPANDED_CHILDREN, 0);
        trackOnAudioDialog = prefs.getInt(ACTIVE_CHANNEL, 0);
        managerTypeOnAudioPanel = prefs.getInt(ACTIVE_OPTION, 0);

        maxGain = prefs.getFloat(SOUND_GAIN, maxGain);
        tempo = prefs.getInt(SOUND_TEMPO, tempo);

        isReverb = prefs.getBoolean(AUDIO_REVERB, isReverb);
        reverbRoomSize = prefs.getFloat(AUDIO_REVERB_ROOM, reverbRoomSize);
        reverbDamping = prefs.getFloat(AUDIO_REVERB_DAMPING, reverbDamping);
        reverbWidth = prefs.getFloat(AUDIO_REVERB_WIDTH, reverbWidth);
        reverbLevel = prefs.getFloat(AUDIO_REVERB_LEVEL, reverbLevel);

        polyphonyIndex = prefs.getInt(POLY_INDEX, polyphonyIndex);
        interpolationIndex = prefs.getInt(INTER_INDEX, interpolationIndex);

        periodSizeIndex = prefs.getInt(PERIOD_S_INDEX, periodSizeIndex);
        periodIndex = prefs.getInt(PERIOD_INDEX, periodIndex);

        listenToChanges = prefs.getBoolean(LISTEN_CHANGES, listenToChanges);
    }

    /**
     * Writes everything loadPrefs and create read back, including each pattern and instrument
     * track's own settings. Slots left null are skipped.
     */
    public static void savePrefs(SharedPreferences.Editor edit) {
        // sound font names are stored as a comma separated list
        TextBuffer fontList = new TextBuffer(16);
        // Exactly five names are joined, slot 5 excluded. A null slot becomes an empty part, so
        // nulls at 1 and 4 give "a,,c,d,", which create turns back into null for slot 1.
        for (int i = 0; i < 5; i++) {
            if (i > 0) {
                fontList.writeString(",", false);
            }
            // Each slot is checked separately, so a null in one slot does not stop the others
            // being written.
            TextBuffer[] soundFonts = TrackManager.soundFonts;
            if (soundFonts[i] != null) {
                fontList.writeBuffer(soundFonts[i], false);
            } else {
                fontList.writeString("", false);
            }
        }
        edit.putString("tm_soundF_def", fontList.toString());
        // Pattern tracks come before instrument tracks; each track writes its own keys, so the
        // order does not decide any value.
        for (int i = 0; i < 4; i++) {
            if (trackManager.patternTracks[i] != null) {
                trackManager.patternTracks[i].saveSettings(edit);
            }
        }
        for (int i = 0; i < 5; i++) {
            if (trackManager.instrumentTracks[i] != null) {
                trackManager.instrumentTracks[i].saveSettings(edit);
            }
        }

        // maxGain is saved rather than any ducked gain, because ducking never changes the field.
        edit.putFloat(SOUND_GAIN, maxGain);
        edit.putInt(ACTIVE_CHANNEL, trackOnAudioDialog);
        edit.putInt(ACTIVE_OPTION, managerTypeOnAudioPanel);
        edit.putInt(SOUND_TEMPO, tempo);
        edit.putInt(EXPANDED_CHILDREN, expandedChildren);
        edit.putBoolean(AUDIO_REVERB, isReverb);
        edit.putFloat(AUDIO_REVERB_ROOM, reverbRoomSize);
        edit.putFloat(AUDIO_REVERB_DAMPING, reverbDamping);
        edit.putFloat(AUDIO_REVERB_WIDTH, reverbWidth);
        edit.putFloat(AUDIO_REVERB_LEVEL, reverbLevel);

        edit.putInt(POLY_INDEX, polyphonyIndex);
        edit.putInt(INTER_INDEX, interpolationIndex);
        edit.putInt(PERIOD_S_INDEX, periodSizeIndex);
        edit.putInt(PERIOD_INDEX, periodIndex);

        // These two ids are restored only in create().
        edit.putInt(LIBRARY_ID, libraryId);
        edit.putInt(STYLE_ID, styleId);
        edit.putBoolean(LISTEN_CHANGES, listenToChanges);
    }

    /**
     * Each setter updates the saved field first, then the native engine, so savePrefs stores what
     * the engine was last told.
     */
    public static void setReverb(boolean value) {
        isReverb = value;
        nSetReverb(value);
    }

    /**
     * The slider value is scaled by a tenth, so 7 gives a room size of 0.7.
     */
    public static void setReverbRoomSize(int value) {
        reverbRoomSize = (float) value / 10;
        nSetReverbRoomSize(reverbRoomSize);
    }

    public static void setReverbDamping(int value) {
        reverbDamping = (float) value / 10;
        nSetReverbDamping(reverbDamping);
    }

    /**
     * Width is stored unscaled: 5 is kept as 5.0 and the raw int goes to the native call.
     */
    public static void setReverbWidth(int value) {
        reverbWidth = (float) value;
        nSetReverbWidth(value);
    }

    /**
     * Scaled like room size and damping: 9 gives 0.9.
     */
    public static void setReverbLevel(int value) {
        reverbLevel = (float) value / 10;
        nSetReverbLevel(reverbLevel);
    }

    /**
     * Also the value restored when audio focus returns.
     */
    public static void setGain(float vol) {
        maxGain = vol;
        nSetGain(vol);
    }

    /**
     * Stored as an int bpm, while the driver itself takes a float.
     */
    public static void setTempo(int bpm) {
        tempo = bpm;
        nSetTempo(bpm);
    }

    /**
     * Calls the native stop on the caller's thread rather than through the pool.
     */
    public static void stop() {
        nStop();
    }

    /**
     * Same layout as playBribeNor, but it always starts from the current cursors and
     * adds each group's title after its chord count.
     */
    public static void exportMidiBribeNor(GrooveList groupList, String uri) {

        // Created lazily in the same way as playBribeNor.
        if (bribeNorBridge == null) {
            bribeNorBridge = new ProgressionHolder();
        }
        // All five instrument tracks must exist before export, because their handles are read at
        // the end.
        ProgressionHolder mnBridge = bribeNorBridge;
        // The buffer is shared with playBribeNor, so this overwrites any progression
        // written there.
        if (mnBridge.cache.writePos > 0) {
            mnBridge.cache.writePos = 0;
        }

        // write a long to byte matrix, then use again the same variable for the rest of the data
        mnBridge.cache.writeLong(trackManager.packState());

        // Header matches playBribeNor except that the start position always comes from the list's
        // cursors.
        mnBridge.cache.writeByte(groupList.visibleCount);

        mnBridge.cache.writeByte(groupList.cursor);
        TimelineGroove groupEntry = (TimelineGroove) groupList.get(groupList.cursor);

        if (groupEntry == null) {
            mnBridge.cache.writeByte(0);
        } else if (groupEntry.chords.cursor < 0) {
            mnBridge.cache.writeByte(0);
        } else {
            mnBridge.cache.writeByte(groupEntry.chords.cursor);
        }


        // a missing group or chord ends the whole serialization
        groups:
        for (int i = 0; i < groupList.visibleCount; i++) {
            TimelineGroove entry = (TimelineGroove) groupList.get(i);
            if (entry == null) {
                break;
            }
            // Per group: active index, chord count, then the title, then its chords.
            mnBridge.cache.writeByte((byte) entry.activeIndex);

            ItemList chordList = entry.chords;
            mnBridge.cache.writeByte(chordList.visibleCount);

            // the title is copied byte by byte straight into the buffer
            TextBuffer title = entry.title;
            ((byte[]) mnBridge.cache.buffer)[mnBridge.cache.writePos++] = (byte) (title.length & 0xff);
            // One byte holds the length and one byte each character, keeping only the low 8 bits.
            // A 300-character title stores 44 as its length, and a character above 0xFF keeps only
            // its low byte.
            for (int tt = 0; tt < title.length; tt++) {
                ((byte[]) mnBridge.cache.buffer)[mnBridge.cache.writePos++] = (byte) (title.chars[tt] & 0xff);
            }

            // Chord records match playBribeNor's layout exactly.
            for (int j = 0; j < chordList.visibleCount; j++) {

                TimelineChord slot = (TimelineChord) chordList.get(j);
                if (slot == null) {
                    break groups;
                }

                mnBridge.cache.writeByte(slot.activeIndex);
                mnBridge.cache.writeByte(slot.spanCount);

                mnBridge.cache.writeLong(slot.shape.voicingCode);
                mnBridge.cache.writeLong(slot.shape.pitches1);
                mnBridge.cache.writeLong(slot.shape.pitches2);
                mnBridge.cache.writeLong(slot.shape.scaleIntervalCode == 0 ? slot.shape.intervalCode : slot.shape.scaleIntervalCode);
                mnBridge.cache.writeInt(slot.shape.code);
                mnBridge.cache.writeByte(slot.shape.tonalityIndex);
                mnBridge.cache.writeByte(slot.shape.bassIndex);
                mnBridge.cache.writeByte(slot.shape.octave + slot.shape.octaveOffset);
                mnBridge.cache.writeByte(slot.muted ? 1 : 0);

                for (int k = 0; k < 5; k++) {
                    mnBridge.cache.writeLong(slot.shape.channel.cells[k]);
                }
            }
        }

        // Export receives the five instrument track handles and the current tempo along with the
        // buffer and its used length.
        nExportMidiProgression(uri, (byte[]) mnBridge.cache.buffer,
                trackManager.instrumentTracks[0].handle,
                trackManager.instrumentTracks[1].handle,
                trackManager.instrumentTracks[2].handle,
                trackManager.instrumentTracks[3].handle,
                trackManager.instrumentTracks[4].handle,
                mnBridge.cache.writePos, tempo);
    }

    /**
     * Buckets maxGain into icon levels: 0 gives 0, 1.0 gives 1, the default 2 gives 2, and 3.5
     * gives 3. A negative gain falls into bucket 1.
     */
    public static int getVolumeIcon() {
        if (maxGain == 0) {
            return 0;
        } else if (maxGain < 1.5) {
            return 1;
        } else if (maxGain < 3) {
            return 2;
        }
        return 3;
    }

    // adjust sound gain to attenuation factor
    public static void onAudioFocusChange(int focusChange) {
        // Focus codes not listed here are ignored.
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                nSetGain(maxGain);
                break;
            // Lowers the native gain only, so a later AUDIOFOCUS_GAIN restores maxGain.
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                nSetGain(attenuatedGain);
                break;
            // A permanent or transient loss stops playback instead of lowering the volume.
            case AudioManager.AUDIOFOCUS_LOSS:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                nStop();
                break;
        }
    }

    static {
        // Runs once, when the class is first initialized, before any native method here can be
        // called.
        try {
            System.loadLibrary("pcomposer");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
