/*
 * Stand-in for the app's own native audio engine, libpcomposer.
 *
 * The app's engine (a fluidsynth synthesizer with its sequencer, style player and MIDI
 * conversion) is not part of the sources. This file gives every `native` method of the
 * Java side a function with its JNI name and signature, so that the library loads and every
 * screen that plays or loads sound runs.
 *
 * What it does:
 * - keeps what it is given (driver settings, tempo, gain, reverb, polyphony, track settings,
 *   sound fonts and style libraries per slot) and answers from it as an engine would: a sound
 *   font load of an existing file returns a new font id packed with bank 0 (low 16 bits id, next
 *   16 bits bank, as AbsTrack unpacks it); a style library load of an existing file fills its
 *   slot and a delete empties it;
 * - reports playback through nIsPlaying and the packed nGetNotifier status: a play lasts a number
 *   of steps taken from what it was handed (a bar per chord of a progression or per bar of a
 *   sequence, a note per pitch of a scale, a sixteenth per step of a pattern, ...) at the tempo
 *   set; it moves on by a step at each notifier reading or when the step's time has passed,
 *   whichever comes first, and ends after its last step (the notifier sees it active at least
 *   once), unless it loops; nStop ends it;
 * - writes the bytes handed to nExportMidiProgression to the given file unchanged;
 * - answers false to both MIDI imports (the file could not be converted);
 * - with the environment variable PCOMPOSER_TRACE set, writes every call as one line (name and
 *   arguments) to standard error.
 *
 * What it does not do: it makes no sound, reads no sound font or style file, plays no sequence,
 * writes no MIDI file and converts no MIDI file.
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <unistd.h>

#define CLS_ENGINE(name) Java_com_mivatia_pocketcomposer_audio_AudioEngine_##name
#define CLS_TRACK(name) Java_com_mivatia_pocketcomposer_audio_AbsTrack_##name
#define LIBMGR(name) Java_com_mivatia_pocketcomposer_activity_main_librarymanager_##name

#define MAX_TRACKS 16
#define STYLE_INDEXES 32
#define STYLE_SLOTS 6
#define MAX_GROUPS 256
#define CHORD_RECORD 82 /* degree, span, 4 longs, int, 4 bytes, 5 longs */

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

/* driver */
static int driver_created;
static float tempo, gain, room_size, damping, reverb_level;
static int reverb, reverb_width, polyphony, period_size, periods, interpolation;

/* tracks, sound fonts, style libraries */
static long long track_settings[MAX_TRACKS];
static int track_volume[MAX_TRACKS], track_pan[MAX_TRACKS], track_sustain[MAX_TRACKS],
        track_type[MAX_TRACKS], track_font[MAX_TRACKS];
static int next_font_id;
static char *libraries[2][STYLE_INDEXES][STYLE_SLOTS];

/* sounding notes of nPress */
static long long pressed_low, pressed_high;

/* playback: kind is the notify state the Java side waits for (1 sequence, 2 pattern count,
 * 3 progression range, 4 chord channel); steps from `first` to `steps` - 1 */
static int playing, kind, loop, first, reads, steps, shown, count, range_start, range_end;
static double started_ms, step_ms;
static int group_count, group_sizes[MAX_GROUPS];

static void trace(const char *fmt, ...) {
    if (getenv("PCOMPOSER_TRACE") == NULL) {
        return;
    }
    va_list args;
    va_start(args, fmt);
    fputs("pcomposer: ", stderr);
    vfprintf(stderr, fmt, args);
    va_end(args);
}

static void trace_end(void) {
    if (getenv("PCOMPOSER_TRACE") != NULL) {
        fputs(")\n", stderr);
        fflush(stderr);
    }
}

static void trace_longs(JNIEnv *env, const char *separator, jlongArray array, jint used) {
    if (getenv("PCOMPOSER_TRACE") == NULL) {
        return;
    }
    fputs(separator, stderr);
    if (array == NULL) {
        fputs("null", stderr);
        return;
    }
    jsize length = (*env)->GetArrayLength(env, array);
    jint n = used < 0 || used > length ? length : used;
    jlong *values = (*env)->GetLongArrayElements(env, array, NULL);
    fputs("[", stderr);
    for (jint i = 0; i < n; i++) {
        fprintf(stderr, i == 0 ? "0x%llx" : " 0x%llx", (unsigned long long) values[i]);
    }
    fputs("]", stderr);
    (*env)->ReleaseLongArrayElements(env, array, values, JNI_ABORT);
}

static char *copy_path(JNIEnv *env, jstring path) {
    if (path == NULL) {
        return NULL;
    }
    const char *chars = (*env)->GetStringUTFChars(env, path, NULL);
    char *copy = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, path, chars);
    return copy;
}

static int valid_track(jint id) {
    return id >= 0 && id < MAX_TRACKS;
}

static char **library_slot(jint type, jint index, jint slot) {
    if (type < 0 || type > 1 || index < 0 || index >= STYLE_INDEXES || slot < 0 || slot >= STYLE_SLOTS) {
        return NULL;
    }
    return &libraries[type][index][slot];
}

static double now_ms(void) {
    struct timespec t;
    clock_gettime(CLOCK_MONOTONIC, &t);
    return t.tv_sec * 1000.0 + t.tv_nsec / 1e6;
}

/* Starts a play of the given kind with n steps (at least one) of the given beats each. */
static void start_play(int play_kind, int n, int looping, double beats_per_step) {
    playing = 1;
    kind = play_kind;
    loop = looping;
    first = 0;
    reads = 0;
    shown = 0;
    steps = n < 1 ? 1 : n;
    count = 0;
    range_start = 0;
    range_end = 0;
    started_ms = now_ms();
    step_ms = beats_per_step * 60000.0 / (tempo > 0 ? tempo : 120);
}

/* The step being played: moved on by the readings or by the time passed, whichever is further. */
static int position(void) {
    double elapsed = (now_ms() - started_ms) / step_ms;
    int timed = elapsed > steps ? steps : (int) elapsed;
    return first + (reads > timed ? reads : timed);
}

static int finished(void) {
    return !loop && position() >= steps;
}

/* The count (pattern step) or range (group and chord of a progression) of a step. */
static void report(int step) {
    step = loop ? step % steps : (step < steps ? step : steps - 1);
    if (kind == 2) {
        count = step;
    } else if (kind == 3) {
        int g = 0;
        while (g < group_count && step >= group_sizes[g]) {
            step -= group_sizes[g++];
        }
        range_start = g;
        range_end = step;
    }
}

/* ---------------------------------------------------------------- AudioEngine */

JNIEXPORT jboolean JNICALL CLS_ENGINE(nCreateDriver)(JNIEnv *env, jclass cls, jfloat t, jfloat g,
        jboolean r, jfloat room, jfloat damp, jfloat width, jfloat level, jint poly, jint buffer_size,
        jint buffer_count, jint interp) {
    trace("nCreateDriver(%g, %g, %d, %g, %g, %g, %g, %d, %d, %d, %d", t, g, r, room, damp, width, level,
            poly, buffer_size, buffer_count, interp);
    trace_end();
    pthread_mutex_lock(&lock);
    driver_created = 1;
    tempo = t;
    gain = g;
    reverb = r;
    room_size = room;
    damping = damp;
    reverb_width = (int) width;
    reverb_level = level;
    polyphony = poly;
    period_size = buffer_size;
    periods = buffer_count;
    interpolation = interp;
    pthread_mutex_unlock(&lock);
    return JNI_TRUE;
}

JNIEXPORT void JNICALL CLS_ENGINE(nDestroyDriver)(JNIEnv *env, jclass cls) {
    trace("nDestroyDriver(");
    trace_end();
    pthread_mutex_lock(&lock);
    driver_created = 0;
    playing = 0;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL CLS_ENGINE(nSetTempo)(JNIEnv *env, jclass cls, jfloat value) {
    trace("nSetTempo(%g", value);
    trace_end();
    tempo = value;
}

JNIEXPORT void JNICALL CLS_ENGINE(nSetGain)(JNIEnv *env, jclass cls, jfloat value) {
    trace("nSetGain(%g", value);
    trace_end();
    gain = value;
}

JNIEXPORT void JNICALL CLS_ENGINE(nSetReverb)(JNIEnv *env, jclass cls, jboolean value) {
    trace("nSetReverb(%d", value);
    trace_end();
    reverb = value;
}

JNIEXPORT void JNICALL CLS_ENGINE(nSetReverbRoomSize)(JNIEnv *env, jclass cls, jfloat value) {
    trace("nSetReverbRoomSize(%g", value);
    trace_end();
    room_size = value;
}

JNIEXPORT void JNICALL CLS_ENGINE(nSetReverbDamping)(JNIEnv *env, jclass cls, jfloat value) {
    trace("nSetReverbDamping(%g", value);
    trace_end();
    damping = value;
}

JNIEXPORT void JNICALL CLS_ENGINE(nSetReverbWidth)(JNIEnv *env, jclass cls, jint value) {
    trace("nSetReverbWidth(%d", value);
    trace_end();
    reverb_width = value;
}

JNIEXPORT void JNICALL CLS_ENGINE(nSetReverbLevel)(JNIEnv *env, jclass cls, jfloat value) {
    trace("nSetReverbLevel(%g", value);
    trace_end();
    reverb_level = value;
}

JNIEXPORT void JNICALL CLS_ENGINE(nSetPolyphony)(JNIEnv *env, jclass cls, jint value) {
    trace("nSetPolyphony(%d", value);
    trace_end();
    polyphony = value;
}

JNIEXPORT void JNICALL CLS_ENGINE(nSetPeriodSize)(JNIEnv *env, jclass cls, jint value) {
    trace("nSetPeriodSize(%d", value);
    trace_end();
    period_size = value;
}

JNIEXPORT void JNICALL CLS_ENGINE(nSetPeriods)(JNIEnv *env, jclass cls, jint value) {
    trace("nSetPeriods(%d", value);
    trace_end();
    periods = value;
}

JNIEXPORT void JNICALL CLS_ENGINE(nSetInterpolation)(JNIEnv *env, jclass cls, jint value) {
    trace("nSetInterpolation(%d", value);
    trace_end();
    interpolation = value;
}

JNIEXPORT void JNICALL CLS_ENGINE(nControllerChange)(JNIEnv *env, jclass cls, jint channel, jint param,
        jint value) {
    trace("nControllerChange(%d, %d, %d", channel, param, value);
    trace_end();
}

JNIEXPORT void JNICALL CLS_ENGINE(nStop)(JNIEnv *env, jclass cls) {
    trace("nStop(");
    trace_end();
    pthread_mutex_lock(&lock);
    playing = 0;
    pressed_low = pressed_high = 0;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jboolean JNICALL CLS_ENGINE(nIsPlaying)(JNIEnv *env, jclass cls) {
    trace("nIsPlaying(");
    trace_end();
    pthread_mutex_lock(&lock);
    jboolean result = playing && !finished() ? JNI_TRUE : JNI_FALSE;
    pthread_mutex_unlock(&lock);
    return result;
}

/* The sounding notes: bits 0-62 in the first mask, 63 and up in the second; velocity 0 or
 * empty masks release them. */
JNIEXPORT void JNICALL CLS_ENGINE(nPress)(JNIEnv *env, jclass cls, jlong low_mask, jlong high_mask,
        jint channel, jint velocity) {
    trace("nPress(0x%llx, 0x%llx, %d, %d", (unsigned long long) low_mask, (unsigned long long) high_mask,
            channel, velocity);
    trace_end();
    pthread_mutex_lock(&lock);
    pressed_low = velocity == 0 ? 0 : low_mask;
    pressed_high = velocity == 0 ? 0 : high_mask;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL CLS_ENGINE(nPlayChordChannel)(JNIEnv *env, jclass cls, jlong notes, jlong bass,
        jlong voicing, jlong note_count, jlong handle, jlong ch0, jlong ch1, jlong ch2, jlong ch3, jlong ch4,
        jint velocity, jint gate, jint swing, jint tick, jint octave) {
    trace("nPlayChordChannel(0x%llx, 0x%llx, 0x%llx, %lld, %lld, 0x%llx, 0x%llx, 0x%llx, 0x%llx, 0x%llx, "
            "%d, %d, %d, %d, %d", (unsigned long long) notes, (unsigned long long) bass,
            (unsigned long long) voicing, (long long) note_count, (long long) handle,
            (unsigned long long) ch0, (unsigned long long) ch1, (unsigned long long) ch2,
            (unsigned long long) ch3, (unsigned long long) ch4, velocity, gate, swing, tick, octave);
    trace_end();
    pthread_mutex_lock(&lock);
    start_play(4, 1, 0, 4);
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL CLS_ENGINE(nPlayEditorStyle)(JNIEnv *env, jclass cls, jlong song, jlong file,
        jlong pattern, jlongArray midi, jint used, jint mode, jint base_chord, jint inv_chord, jint base_note,
        jint play_id, jboolean looping) {
    trace("nPlayEditorStyle(0x%llx, 0x%llx, 0x%llx", (unsigned long long) song, (unsigned long long) file,
            (unsigned long long) pattern);
    trace_longs(env, ", ", midi, used);
    if (getenv("PCOMPOSER_TRACE") != NULL) {
        fprintf(stderr, ", %d, %d, %d, %d, %d, %d, %d", used, mode, base_chord, inv_chord, base_note,
                play_id, looping);
    }
    trace_end();
    pthread_mutex_lock(&lock);
    start_play(1, 4, looping, 1);
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL CLS_ENGINE(nPlayAudioPreview)(JNIEnv *env, jclass cls, jlong song, jlong sequence,
        jlong style, jlongArray midi, jint used, jint mode, jint base_chord, jint inv_chord, jint base_note,
        jint play_id, jboolean looping, jint start_tick, jint end_tick) {
    trace("nPlayAudioPreview(0x%llx, 0x%llx, 0x%llx", (unsigned long long) song,
            (unsigned long long) sequence, (unsigned long long) style);
    trace_longs(env, ", ", midi, used);
    if (getenv("PCOMPOSER_TRACE") != NULL) {
        fprintf(stderr, ", %d, %d, %d, %d, %d, %d, %d, %d, %d", used, mode, base_chord, inv_chord, base_note,
                play_id, looping, start_tick, end_tick);
    }
    trace_end();
    pthread_mutex_lock(&lock);
    start_play(1, 4, looping, 1);
    pthread_mutex_unlock(&lock);
}

/* A pattern of `length` ticks (96 a beat) plays one step (a sixteenth, 24 ticks) per reading,
 * from the step given last (-1 = from the start), and reports the step as its count. */
JNIEXPORT void JNICALL CLS_ENGINE(nPlayEditorPattern)(JNIEnv *env, jclass cls, jlongArray midi,
        jint events, jboolean looping, jint length, jint from_step) {
    trace("nPlayEditorPattern(");
    trace_longs(env, "", midi, events);
    if (getenv("PCOMPOSER_TRACE") != NULL) {
        fprintf(stderr, ", %d, %d, %d, %d", events, looping, length, from_step);
    }
    trace_end();
    pthread_mutex_lock(&lock);
    start_play(2, length / 24, looping, 0.25);
    if (from_step > 0 && from_step < steps) {
        first = from_step;
    }
    report(first);
    pthread_mutex_unlock(&lock);
}

/* A sequence plays one reading per bar from startBar to endBar; a scale (mode 2) is a pitch mask
 * played from its root (startBar), one reading per note and one for the octave. */
JNIEXPORT void JNICALL CLS_ENGINE(nPlaySequence)(JNIEnv *env, jclass cls, jlong song, jlong style,
        jlong sequence, jint mode, jint start_bar, jint end_bar, jint repeat, jboolean fast_start) {
    trace("nPlaySequence(0x%llx, 0x%llx, 0x%llx, %d, %d, %d, %d, %d", (unsigned long long) song,
            (unsigned long long) style, (unsigned long long) sequence, mode, start_bar, end_bar, repeat,
            fast_start);
    trace_end();
    pthread_mutex_lock(&lock);
    start_play(1, mode == 2 ? __builtin_popcountll(song & 0xfff) + 1 : end_bar - start_bar + 1, 0, 4);
    range_start = start_bar;
    range_end = end_bar;
    pthread_mutex_unlock(&lock);
}

/* The progression blob (little-endian): state long, group count, start group, start chord; per
 * group its style, chord count and chord records. It plays one chord per reading and reports
 * the group and chord being played as its range. */
JNIEXPORT void JNICALL CLS_ENGINE(nPlayProgression)(JNIEnv *env, jclass cls, jbyteArray matrix, jint size,
        jboolean looping) {
    jbyte *data = (*env)->GetByteArrayElements(env, matrix, NULL);
    if (getenv("PCOMPOSER_TRACE") != NULL) {
        trace("nPlayProgression([");
        for (jint i = 0; i < size; i++) {
            fprintf(stderr, "%02x", (unsigned char) data[i]);
        }
        fprintf(stderr, "], %d, %d", size, looping);
        trace_end();
    }
    pthread_mutex_lock(&lock);
    group_count = 0;
    int start_group = 0, start_chord = 0;
    if (size >= 11) {
        int groups = (unsigned char) data[8];
        start_group = (unsigned char) data[9];
        start_chord = (unsigned char) data[10];
        int pos = 11;
        for (int g = 0; g < groups && g < MAX_GROUPS && pos + 2 <= size; g++) {
            int chords = (unsigned char) data[pos + 1];
            pos += 2;
            int complete = 0;
            while (complete < chords && pos + CHORD_RECORD <= size) {
                pos += CHORD_RECORD;
                complete++;
            }
            group_sizes[group_count++] = complete;
            if (complete < chords) {
                break;
            }
        }
    }
    int total = 0;
    for (int g = 0; g < group_count; g++) {
        total += group_sizes[g];
    }
    start_play(3, total, looping, 4);
    if (start_group >= group_count || start_chord >= group_sizes[start_group]) {
        start_group = 0;
        start_chord = 0;
    }
    /* the chords before the start chord are not played */
    first = start_chord;
    for (int g = 0; g < start_group; g++) {
        first += group_sizes[g];
    }
    report(first);
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseByteArrayElements(env, matrix, data, JNI_ABORT);
}

JNIEXPORT void JNICALL CLS_ENGINE(nUpdateProgressionLoop)(JNIEnv *env, jclass cls, jboolean looping) {
    trace("nUpdateProgressionLoop(%d", looping);
    trace_end();
    pthread_mutex_lock(&lock);
    if (kind == 3) {
        loop = looping;
    }
    pthread_mutex_unlock(&lock);
}

/* Writes the first `length` bytes it was handed to fileName. */
JNIEXPORT void JNICALL CLS_ENGINE(nExportMidiProgression)(JNIEnv *env, jclass cls, jstring file_name,
        jbyteArray data, jlong h0, jlong h1, jlong h2, jlong h3, jlong h4, jint length, jint bpm) {
    char *path = copy_path(env, file_name);
    trace("nExportMidiProgression(%s, [%d bytes], %lld, %lld, %lld, %lld, %lld, %d, %d", path ? path : "null",
            length, (long long) h0, (long long) h1, (long long) h2, (long long) h3, (long long) h4, length, bpm);
    trace_end();
    if (path == NULL || data == NULL) {
        free(path);
        return;
    }
    jsize available = (*env)->GetArrayLength(env, data);
    jint n = length < 0 ? 0 : (length > available ? available : length);
    jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
    FILE *out = fopen(path, "wb");
    if (out != NULL) {
        fwrite(bytes, 1, (size_t) n, out);
        fclose(out);
    }
    (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
    free(path);
}

/* ---------------------------------------------------------------- AbsTrack */

JNIEXPORT void JNICALL CLS_TRACK(nSetTrackVolume)(JNIEnv *env, jobject self, jint track, jint value) {
    trace("nSetTrackVolume(%d, %d", track, value);
    trace_end();
    if (valid_track(track)) track_volume[track] = value;
}

JNIEXPORT void JNICALL CLS_TRACK(nSetTrackPan)(JNIEnv *env, jobject self, jint track, jint value) {
    trace("nSetTrackPan(%d, %d", track, value);
    trace_end();
    if (valid_track(track)) track_pan[track] = value;
}

JNIEXPORT void JNICALL CLS_TRACK(nSetTrackSustain)(JNIEnv *env, jobject self, jint track, jint value) {
    trace("nSetTrackSustain(%d, %d", track, value);
    trace_end();
    if (valid_track(track)) track_sustain[track] = value;
}

JNIEXPORT void JNICALL CLS_TRACK(nSetTrackType)(JNIEnv *env, jobject self, jint track, jint value) {
    trace("nSetTrackType(%d, %d", track, value);
    trace_end();
    if (valid_track(track)) track_type[track] = value;
}

/* An existing file gets a new font id, returned with bank 0 in bits 16-31. A missing file keeps
 * the font id the track had (passed as `previous`). */
JNIEXPORT jint JNICALL CLS_TRACK(nSetTrackSoundFont)(JNIEnv *env, jobject self, jstring path, jint track,
        jint previous, jboolean apply) {
    char *file = copy_path(env, path);
    trace("nSetTrackSoundFont(%s, %d, %d, %d", file ? file : "null", track, previous, apply);
    trace_end();
    jint result = previous & 0xffff;
    pthread_mutex_lock(&lock);
    if (file != NULL && access(file, R_OK) == 0) {
        result = ++next_font_id & 0xffff;
        if (valid_track(track)) track_font[track] = result;
    }
    pthread_mutex_unlock(&lock);
    free(file);
    return result;
}

JNIEXPORT void JNICALL CLS_TRACK(nSetTrackSettings)(JNIEnv *env, jobject self, jlong settings, jint track) {
    trace("nSetTrackSettings(0x%llx, %d", (unsigned long long) settings, track);
    trace_end();
    if (!valid_track(track)) return;
    pthread_mutex_lock(&lock);
    track_settings[track] = settings;
    track_volume[track] = (int) (settings & 127);
    track_pan[track] = (int) ((settings >> 7) & 127);
    track_sustain[track] = (int) ((settings >> 21) & 127);
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL CLS_TRACK(nRemoveTrackSoundFont)(JNIEnv *env, jobject self, jint font_id, jint bank) {
    trace("nRemoveTrackSoundFont(%d, %d", font_id, bank);
    trace_end();
    pthread_mutex_lock(&lock);
    for (int i = 0; i < MAX_TRACKS; i++) {
        if (track_font[i] == font_id) track_font[i] = 0;
    }
    pthread_mutex_unlock(&lock);
}

/* Empties the style slots of the track's kind and style index. */
JNIEXPORT void JNICALL CLS_TRACK(nResetLibrary)(JNIEnv *env, jobject self, jint track, jint pref_index) {
    trace("nResetLibrary(%d, %d", track, pref_index);
    trace_end();
    if (!valid_track(track)) return;
    pthread_mutex_lock(&lock);
    int type = (int) ((track_settings[track] >> 38) & 31) == 0 ? 0 : 1;
    int index = (int) ((track_settings[track] >> 43) & 31);
    for (int slot = 0; slot < STYLE_SLOTS; slot++) {
        char **entry = library_slot(type, index, slot);
        if (entry != NULL) {
            free(*entry);
            *entry = NULL;
        }
    }
    pthread_mutex_unlock(&lock);
}

/* ---------------------------------------------------------------- AudioSyncNotifier */

/* bits 0-11 count, 32-43 and 44-55 range, 56-59 notify state, 61 active. A reading reports
 * the step being played and moves the play on to the next one; after the last step the play
 * ends, once the notifier has seen it active. */
JNIEXPORT jlong JNICALL Java_com_mivatia_pocketcomposer_audio_AudioSyncNotifier_nGetNotifier(JNIEnv *env,
        jobject self) {
    pthread_mutex_lock(&lock);
    int active = 0;
    if (playing) {
        if (!finished()) {
            int step = position();
            report(step);
            reads = step - first + 1;
            active = 1;
        } else if (!shown) {
            report(steps - 1);
            active = 1;
        } else {
            playing = 0;
        }
        shown |= active;
    }
    jlong value = ((jlong) active << 61) | ((jlong) (kind & 15) << 56) | ((jlong) (range_end & 4095) << 44)
            | ((jlong) (range_start & 4095) << 32) | (jlong) (count & 4095);
    pthread_mutex_unlock(&lock);
    trace("nGetNotifier() = 0x%llx", (unsigned long long) value);
    if (getenv("PCOMPOSER_TRACE") != NULL) {
        fputs("\n", stderr);
    }
    return value;
}

/* ---------------------------------------------------------------- library managers */

JNIEXPORT jboolean JNICALL LIBMGR(DrumLibraryManager_nImportMidi)(JNIEnv *env, jobject self,
        jstring copied, jstring converted, jint drum_selection, jint time_signature, jint channel) {
    char *from = copy_path(env, copied), *to = copy_path(env, converted);
    trace("nImportMidi(%s, %s, %d, %d, %d", from ? from : "null", to ? to : "null", drum_selection,
            time_signature, channel);
    trace_end();
    free(from);
    free(to);
    return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL LIBMGR(CreatorLibraryManager_nImportStyleMidi)(JNIEnv *env, jobject self,
        jstring copied, jstring converted, jint track, jint library, jint level) {
    char *from = copy_path(env, copied), *to = copy_path(env, converted);
    trace("nImportStyleMidi(%s, %s, %d, %d, %d", from ? from : "null", to ? to : "null", track, library,
            level);
    trace_end();
    free(from);
    free(to);
    return JNI_FALSE;
}

JNIEXPORT void JNICALL LIBMGR(StyleLibraryAdapter_nDeleteLibrary)(JNIEnv *env, jobject self, jint type,
        jint index, jint slot) {
    trace("nDeleteLibrary(%d, %d, %d", type, index, slot);
    trace_end();
    pthread_mutex_lock(&lock);
    char **entry = library_slot(type == 0 ? 0 : 1, index, slot);
    if (entry != NULL) {
        free(*entry);
        *entry = NULL;
    }
    pthread_mutex_unlock(&lock);
}

/* An existing file fills the slot (track type 0 = pattern tracks, else instrument tracks). */
JNIEXPORT void JNICALL LIBMGR(StyleManager_nLoadLibrary)(JNIEnv *env, jclass cls, jstring path, jint type,
        jint index, jint slot) {
    char *file = copy_path(env, path);
    trace("nLoadLibrary(%s, %d, %d, %d", file ? file : "null", type, index, slot);
    trace_end();
    pthread_mutex_lock(&lock);
    char **entry = library_slot(type == 0 ? 0 : 1, index, slot);
    if (entry != NULL && file != NULL && access(file, R_OK) == 0) {
        free(*entry);
        *entry = file;
        file = NULL;
    }
    pthread_mutex_unlock(&lock);
    free(file);
}
