/*
 * Loads and saves a project as a chain of tagged, length-prefixed blocks in a ByteBuffer. It
 * copies tempo, zoom, scale selection, tuning tables, the groove and chord timeline, instrument
 * tracks and section template lists between that buffer and shared application state. save opens
 * each block with beginBlock, which leaves a four-byte hole for the length, and closes it with
 * patchBlockLength, which fills the hole once the body is written. load checks each tag, reads the
 * fields its format version knows, then jumps to the recorded block end, so unread trailing bytes
 * are skipped. A version byte in the first block picks one of four read paths: 1, 2, 3, and a last
 * one for every other value, including the 4 that save writes. Text goes through readString and
 * writeString as a signed length byte followed by two-byte chars, and pixel-based values are
 * divided by screen density on save and multiplied back on load.
 */
package app.project;

import android.content.Context;
import android.database.Cursor;

import app.audiopanel.InstrumentTrack;
import app.chart2.ChartSettings;
import app.chord.Chord;
import app.bravaro.ChordList;
import app.bravaro.GrooveList;
import app.bravaro.Preset;
import app.bravaro.PresetList;
import app.bravaro.SongSections;
import app.bravaro.TimelineChord;
import app.bravaro.TimelineGroove;
import app.composer.db.ComposerDatabase;
import app.main.AppSettings;
import app.model.IntTriple;
import app.tuning.TuningModel;
import app.cyrorio.ItemList;
import style.persist.StyleLibraryInfo;
import tables.BitTables;
import text.buffer.GrowableList;
import text.buffer.TextBuffer;
import util.DebugLog;
import app.notes.NoteNames;

import com.mivatia.pocketcomposer.AppConfig;
import com.mivatia.pocketcomposer.audio.AbsTrack;
import com.mivatia.pocketcomposer.audio.AudioEngine;

import data.scale.ScaleTables;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Its only per-instance state is the slots list; load and save otherwise read and write
 * singletons, static tables and the controller passed in.
 */
public class ProjectSerializer {
    /**
     * Written by save as the body of the header block, which is the version byte that load
     * branches on.
     */
    public static final int C1_VERSION = 4;

    /**
     * Static, so each constructor call rewrites the same five packed values; load uses them only
     * for version 1 files, which store no track settings.
     */
    public static final long[] trackPresets = new long[5];

    /**
     * Holders passed to every track reload during load; load empties the list before the first
     * reload.
     */
    public GrowableList<CacheHolder> slots = new GrowableList<>(5);

    public ProjectSerializer() {
        // One packed preset per instrument track index 0 to 4, built through
        // AbsTrack.packSettings.
        trackPresets[0] = AbsTrack.packSettings(80, 64, 98, 0, 0, 4, 1, 0);
        trackPresets[1] = AbsTrack.packSettings(85, 64, 0, 64, 1, 0, 1, 1);
        trackPresets[2] = AbsTrack.packSettings(90, 64, 25, 32, 2, 1, 1, 2);
        trackPresets[3] = AbsTrack.packSettings(95, 64, 32, 0, 3, 3, 1, 3);
        trackPresets[4] = AbsTrack.packSettings(100, 64, 0, 0, 4, 2, 1, 4);
        // Five holders, the same as the number of instrument tracks that load walks.
        for(int i = 0; i < 5; i++) {
            slots.add(new CacheHolder());
        }
    }

    // Every block starts with a four-byte tag followed by its length; the block limit
    // is counted from the position right after the length field.
    public boolean load(ExternalFileController files, ByteBuffer in, String filename) {
        // Scale factor between stored values and on-screen pixels, used on groove durations, text
        // indexes and template durations.
        float density = AppConfig.getInstance().density;
        AppSettings p = AppSettings.getInstance();
        // The header tag is checked before anything is changed; a mismatch returns false with no
        // state touched.
        if (in.getInt() != 1348691560) {
            return false;
        }
        int length = in.getInt();
        int limit = in.position() + length;
        // A zero-length header has no version byte and counts as version 1. save writes a one-byte
        // body, so its length reads 1. get() is signed, so a stored byte above 127 comes back
        // negative and falls to the last branch.
        int version = (length != 0) ? in.get() : 1;
        // These section settings hold the lock state that several branches read and write.
        SongSections p2 = app.bribenor.AppSettings.getInstance().clock;
        // Version 1 has no lock flag, no scale fields, no chord root or octave, and no stored
        // track settings.
        if (version == 1) {
            ((Buffer) in).position(limit);
            if (in.getInt() != 1164867176) {
                return false;
            }
            // Java evaluates the left operand first, so in.position() is taken after getInt has
            // consumed the length field. Swapping the operands would put the block end four bytes
            // too early.
            int innerLimit = in.getInt() + in.position();
            // Version 1 files are always loaded unlocked.
            p2.setLocked(false);
            AudioEngine.setTempo(in.getInt());
            p.zoomLevel = in.get();
            ((Buffer) in).position(innerLimit);
            if (in.getInt() != 1400137576) {
                return false;
            }
            // save leaves this block empty when no ChartSettings instance exists, and a zero
            // length keeps the current tuning.
            int tuningLength = in.getInt();
            int innerLimit2 = in.position() + tuningLength;
            if (tuningLength > 0) {
                files.store.customTuning = true;
                // project and audioBridge are created as a pair here and in save; the reads below
                // need both.
                if (files.project == null) {
                    files.project = new TuningModel();
                    files.audioBridge = new IntTriple();
                }
                // readByteArray keeps only as many entries as each table holds and still consumes
                // the rest.
                readByteArray(in, BitTables.primary);
                readByteArray(in, BitTables.secondary);
                BitTables.flags = in.getLong();
                files.audioBridge.third = in.getInt();
                files.audioBridge.first = in.get();
                files.audioBridge.second = in.get();
                // The first of two shortString bytes is written as 5 or -1. Its result is
                // overwritten by the last byte of the block, which holds 1 or 0.
                files.project.shortString = in.get() == 5;
                readString(in, files.project.name);
                readString(in, files.project.tuning);
                files.project.tuningId = in.getInt();
                files.project.instrumentId = in.getInt();
                files.project.stringLength = in.getInt();
                files.project.stringSpaceFirst = in.getFloat();
                files.project.stringSpaceLast = in.getFloat();
                files.project.custom = in.get() == 1;
                files.project.shortString = in.get() == 1;
            }
            ((Buffer) in).position(innerLimit2);
            if (in.getInt() != 1198683756) {
                return false;
            }
            int innerLimit3 = in.getInt() + in.position();
            GrooveList sounds = app.bribenor.AppSettings.getInstance().soundPool;
            // The loaded file's name is written into the groove list title; with no name the title
            // is reset.
            if (filename != null) {
                sounds.titleBuffer.writeString(filename, true);
            }
            else {
                sounds.titleBuffer.reset();
            }
            // Version 1 reads all five header bytes that save writes: count, maxChords, anchor and
            // two cursor copies.
            sounds.setCount(in.get());
            sounds.maxChords = in.get();
            sounds.anchorIndex = in.get();
            sounds.cursor = in.get();
            // The stored anchor and first cursor are dropped, and only the fifth header byte ends
            // up as cursor.
            sounds.anchorIndex = -1;
            sounds.cursor = -1;
            sounds.cursor = in.get();
            ((Buffer) in).position(innerLimit3);
            // Each groove is followed by its chord-list header and then its chords, the same order
            // save writes. The loop runs over visibleCount as setCount left it.
            for (int iGroove = 0; iGroove < sounds.visibleCount; iGroove++) {
                TimelineGroove streams = (TimelineGroove) sounds.get(iGroove);
                // Grooves and chords share this tag value, so the place in the stream, not the
                // tag, says which kind of block this is.
                if (in.getInt() != 1198683749) {
                    return false;
                }
                int grooveLength = in.getInt();
                int innerLimit4 = in.position() + grooveLength;
                streams.position = in.getInt();
                // The stored flags are consumed and then replaced by 0, so loaded grooves start
                // with no flag bits set.
                streams.flags = in.getInt();
                streams.flags = 0;
                streams.activeIndex = in.get();
                // Rounded back to pixels. Example: a stored 75 at density 2.0 gives 75 * 2.0 + 0.5
                // = 150.5, truncated to 150.
                streams.duration = (int) ((((float) in.getInt()) * density) + 0.5f);
                readString(in, streams.title);
                ((Buffer) in).position(innerLimit4);
                if (in.getInt() != 1130918508) {
                    return false;
                }
                int innerLimit5 = in.getInt() + in.position();
                // A groove without a chord list gets a new ChordList before its count is set.
                if (streams.chords == null) {
                    streams.chords = new ChordList();
                }
                streams.chords.setCount(in.get());
                streams.chords.anchorIndex = in.get();
                streams.chords.cursor = in.get();
                // The stored chord cursor is consumed and reset to -1; anchorIndex keeps the
                // stored value.
                streams.chords.cursor = -1;
                ((Buffer) in).position(innerLimit5);
                // Each chord has three blocks in a row: chord fields, shape and voices.
                for (int iChord = 0; iChord < streams.chords.visibleCount; iChord++) {
                    TimelineChord timelineChord = (TimelineChord) streams.chords.get(iChord);
                    if (in.getInt() != 1198683749) {
                        return false;
                    }
                    int innerLimit6 = in.getInt() + in.position();
                    timelineChord.position = in.getInt();
                    // Chord flags are not stored and start at 0.
                    timelineChord.flags = 0;
                    timelineChord.activeIndex = in.get();
                    // Chord duration is read unscaled, unlike groove duration, which is scaled by
                    // density.
                    timelineChord.duration = in.getInt();
                    timelineChord.extraFlags = in.get();
                    timelineChord.spanCount = in.get();
                    // Version 1 chord blocks hold no rootNote or octave bytes, so these get -1 and
                    // 0, and muted is the byte right after spanCount.
                    timelineChord.rootNote = -1;
                    timelineChord.octave = 0;
                    timelineChord.muted = in.get() == 1;
                    // Each text's index is a pixel value that save divides by density. It is
                    // stored just before the text and scaled back the same way as the groove
                    // duration.
                    timelineChord.noteText.index = (int) ((((float) in.getInt()) * density) + 0.5f);
                    readString(in, timelineChord.noteText);
                    timelineChord.romanText.index = (int) ((((float) in.getInt()) * density) + 0.5f);
                    readString(in, timelineChord.romanText);
                    ((Buffer) in).position(innerLimit6);
                    if (in.getInt() != 1130914932) {
                        return false;
                    }
                    int innerLimit7 = in.getInt() + in.position();
                    // The shape block holds three strings, eight longs, five ints and then the
                    // single bytes. Versions before 4 read nine of those bytes, because
                    // octaveOffset is missing.
                    readString(in, timelineChord.shape.degreeInfo);
                    readString(in, timelineChord.shape.symbol);
                    readString(in, timelineChord.shape.omission);
                    timelineChord.shape.intervalCode = in.getLong();
                    timelineChord.shape.symbolCode = in.getLong();
                    timelineChord.shape.omissionIntervalCode = in.getLong();
                    Chord shape = timelineChord.shape;
                    // Version 1 replaces the stored omission interval code with the interval code
                    // just read.
                    shape.omissionIntervalCode = shape.intervalCode;
                    timelineChord.shape.voicingCode = in.getLong();
                    timelineChord.shape.chart.tab = in.getLong();
                    timelineChord.shape.chart.fingering = in.getLong();
                    timelineChord.shape.pitches1 = in.getLong();
                    timelineChord.shape.pitches2 = in.getLong();
                    timelineChord.shape.params = in.getInt();
                    timelineChord.shape.code = in.getInt();
                    // tonality is stored as a four-byte int and narrowed back to a byte here.
                    timelineChord.shape.tonality = (byte) in.getInt();
                    timelineChord.shape.chart.firstPitchFret = in.getInt();
                    timelineChord.shape.chart.fretUsedDistance = in.getInt();
                    Chord chord = timelineChord.shape;
                    byte id = in.get();
                    chord.voicingId = id;
                    // voicing id 7 is read as 8
                    if (id == 7) {
                        chord.voicingId = (byte) (id + 1);
                    }
                    timelineChord.shape.intervalCount = in.get();
                    timelineChord.shape.voicingPitchesCount = in.get();
                    timelineChord.shape.octave = in.get();
                    // octaveOffset has no byte before version 4 and is reset to 0.
                    timelineChord.shape.octaveOffset = 0;
                    timelineChord.shape.tonalityIndex = in.get();
                    timelineChord.shape.bass = in.get();
                    timelineChord.shape.bassIndex = in.get();
                    timelineChord.shape.theme = in.get();
                    timelineChord.shape.type = in.get();
                    ((Buffer) in).position(innerLimit7);
                    if (in.getInt() != 1130916980) {
                        return false;
                    }
                    int innerLimit8 = in.getInt() + in.position();
                    // save writes a count of 5 followed by that many longs.
                    byte voiceCount = in.get();
                    // Reading stops at the smaller of the stored count and the cells array; any
                    // longs left over are skipped by the jump to innerLimit8.
                    for (int iVoice = 0; iVoice < voiceCount && iVoice < timelineChord.shape.channel.cells.length; iVoice++) {
                        timelineChord.shape.channel.cells[iVoice] = in.getLong();
                        // Example: spanCount 3 clears the six-bit field and sets bits 46 and 47 in
                        // every cell read for this chord.
                        long[] values = timelineChord.shape.channel.cells;
                        // bits 46-51 take the chord's span count
                        values[iVoice] = values[iVoice] & ~0xfc00000000000L | (long) timelineChord.spanCount << 46;
                    }
                    ((Buffer) in).position(innerLimit8);
                }
            }
            // The track header holds the number of style slots per track and whether track records
            // follow it.
            if (in.getInt() != 1279411289) {
                return false;
            }
            int innerLimit9 = in.getInt() + in.position();
            // Capped at 6, the slot count that save writes for each track.
            int styleCount = Math.min(in.get(), 6);
            // Mirrors includeTracks from save; only 1 means track records follow, and any other
            // value ends the load here with success.
            byte hasTracks = in.get();
            ((Buffer) in).position(innerLimit9);
            // One char buffer is reused for every style path in this load and grows only when a
            // path is longer.
            char[] buffer = new char[16];
            // slots is emptied before any track reloads, and every reload receives the same list.
            this.slots.clear();
            if (hasTracks == 1) {
                for (int trackIndex = 0; trackIndex < 5; trackIndex++) {
                    InstrumentTrack t = AudioEngine.trackManager.instrumentTracks[trackIndex];
                    // Version 1 stores no track settings or sound font, so each track gets the
                    // constructor's preset for its index and a reset sound font.
                    t.applySettings(trackPresets[trackIndex]);
                    t.soundFont.reset();
                    t.reload(files.activity, this.slots);
                    for (int styleIndex = 0; styleIndex < styleCount; styleIndex++) {
                        // Each slot starts with a presence byte, and only a 1 is followed by a
                        // path.
                        if (in.get() == 1) {
                            // The path has writeString's layout, a length byte then two-byte
                            // chars, but is decoded here into the local buffer so setStyle gets a
                            // String.
                            byte pathLength = in.get();
                            if (pathLength - buffer.length > 0) {
                                int oldLength = buffer.length;
                                // The buffer grows to 1.5 times its size, or to the path length if
                                // that is larger. Example: with 16 chars, a 20-char path gives 24
                                // and a 40-char path gives 40.
                                int newLength = (oldLength >> 1) + oldLength;
                                if (newLength - pathLength < 0) {
                                    newLength = pathLength;
                                }
                                buffer = Arrays.copyOf(buffer, newLength);
                            }
                            for (int j = 0; j < pathLength; j++) {
                                buffer[j] = in.getChar();
                            }
                            // Track 0's paths are still read to keep the stream aligned, but in
                            // version 1 only tracks 1 to 4 receive them.
                            if (trackIndex != 0) {
                                t.setStyle(pathLength == 0 ? "" : String.copyValueOf(buffer, 0, pathLength), styleIndex);
                            }
                        }
                    }
                }
            }
        }
        else if (version != 2) {
            // Version 3 stores the lock flag first, and both its scale fields and its template
            // lists depend on that flag.
            if (version == 3) {
                ((Buffer) in).position(limit);
                if (in.getInt() != 1164867176) {
                    return false;
                }
                int innerLimit10 = in.getInt() + in.position();
                // The lock state has to come from the file before sectionLocked is tested below
                // and at the end of this branch.
                p2.setLocked(in.get() == 1);
                AudioEngine.setTempo(in.getInt());
                p.zoomLevel = in.get();
                if (!p2.sectionLocked) {
                    // Step, selected scales and colour id are present only when the project was
                    // saved unlocked, the same test save uses.
                    ScaleTables.setStep(in.get());
                    // Consumes a count and that many scale ids from this block and writes the
                    // selection to the database.
                    restoreSelectedScales(files.activity, in);
                    p.colorPrimary.selectedId = in.getInt();
                }
                ((Buffer) in).position(innerLimit10);
                if (in.getInt() != 1400137576) {
                    return false;
                }
                int tuningLength2 = in.getInt();
                int innerLimit11 = in.position() + tuningLength2;
                // Same tuning layout as version 1, applied only when the block is not empty.
                if (tuningLength2 > 0) {
                    files.store.customTuning = true;
                    if (files.project == null) {
                        files.project = new TuningModel();
                        files.audioBridge = new IntTriple();
                    }
                    readByteArray(in, BitTables.primary);
                    readByteArray(in, BitTables.secondary);
                    BitTables.flags = in.getLong();
                    files.audioBridge.third = in.getInt();
                    files.audioBridge.first = in.get();
                    files.audioBridge.second = in.get();
                    files.project.shortString = in.get() == 5;
                    readString(in, files.project.name);
                    readString(in, files.project.tuning);
                    files.project.tuningId = in.getInt();
                    files.project.instrumentId = in.getInt();
                    files.project.stringLength = in.getInt();
                    files.project.stringSpaceFirst = in.getFloat();
                    files.project.stringSpaceLast = in.getFloat();
                    files.project.custom = in.get() == 1;
                    files.project.shortString = in.get() == 1;
                }
                ((Buffer) in).position(innerLimit11);
                if (in.getInt() != 1198683756) {
                    return false;
                }
                int innerLimit12 = in.getInt() + in.position();
                GrooveList sounds2 = app.bribenor.AppSettings.getInstance().soundPool;
                if (filename != null) {
                    sounds2.titleBuffer.writeString(filename, true);
                }
                else {
                    sounds2.titleBuffer.reset();
                }
                // Version 3 reads three header bytes, and the third becomes cursor. anchorIndex is
                // reset to -1, and the jump skips the remaining bytes.
                sounds2.setCount(in.get());
                sounds2.maxChords = in.get();
                sounds2.anchorIndex = -1;
                sounds2.cursor = -1;
                sounds2.cursor = in.get();
                ((Buffer) in).position(innerLimit12);
                // Same groove and chord walk as version 1, except that chords now carry rootNote
                // and octave.
                for (int iGroove2 = 0; iGroove2 < sounds2.visibleCount; iGroove2++) {
                    TimelineGroove streams2 = (TimelineGroove) sounds2.get(iGroove2);
                    if (in.getInt() != 1198683749) {
                        return false;
                    }
                    int grooveLength2 = in.getInt();
                    int innerLimit13 = in.position() + grooveLength2;
                    streams2.position = in.getInt();
                    streams2.flags = in.getInt();
                    streams2.flags = 0;
                    streams2.activeIndex = in.get();
                    streams2.duration = (int) ((((float) in.getInt()) * density) + 0.5f);
                    readString(in, streams2.title);
                    ((Buffer) in).position(innerLimit13);
                    if (in.getInt() != 1130918508) {
                        return false;
                    }
                    int innerLimit14 = in.getInt() + in.position();
                    if (streams2.chords == null) {
                        streams2.chords = new ChordList();
                    }
                    streams2.chords.setCount(in.get());
                    streams2.chords.anchorIndex = in.get();
                    streams2.chords.cursor = in.get();
                    streams2.chords.cursor = -1;
                    ((Buffer) in).position(innerLimit14);
                    for (int iChord2 = 0; iChord2 < streams2.chords.visibleCount; iChord2++) {
                        TimelineChord timelineChord2 = (TimelineChord) streams2.chords.get(iChord2);
                        if (in.getInt() != 1198683749) {
                            return false;
                        }
                        int innerLimit15 = in.getInt() + in.position();
                        timelineChord2.position = in.getInt();
                        timelineChord2.flags = 0;
                        timelineChord2.activeIndex = in.get();
                        timelineChord2.duration = in.getInt();
                        timelineChord2.extraFlags = in.get();
                        timelineChord2.spanCount = in.get();
                        // From version 2 on, the chord block stores rootNote and octave before the
                        // muted byte.
                        timelineChord2.rootNote = in.get();
                        timelineChord2.octave = in.get();
                        timelineChord2.muted = in.get() == 1;
                        timelineChord2.noteText.index = (int) ((((float) in.getInt()) * density) + 0.5f);
                        readString(in, timelineChord2.noteText);
                        timelineChord2.romanText.index = (int) ((((float) in.getInt()) * density) + 0.5f);
                        readString(in, timelineChord2.romanText);
                        ((Buffer) in).position(innerLimit15);
                        if (in.getInt() != 1130914932) {
                            return false;
                        }
                        int innerLimit16 = in.getInt() + in.position();
                        readString(in, timelineChord2.shape.degreeInfo);
                        readString(in, timelineChord2.shape.symbol);
                        readString(in, timelineChord2.shape.omission);
                        timelineChord2.shape.intervalCode = in.getLong();
                        timelineChord2.shape.symbolCode = in.getLong();
                        timelineChord2.shape.omissionIntervalCode = in.getLong();
                        timelineChord2.shape.voicingCode = in.getLong();
                        timelineChord2.shape.chart.tab = in.getLong();
                        timelineChord2.shape.chart.fingering = in.getLong();
                        timelineChord2.shape.pitches1 = in.getLong();
                        timelineChord2.shape.pitches2 = in.getLong();
                        timelineChord2.shape.params = in.getInt();
                        timelineChord2.shape.code = in.getInt();
                        timelineChord2.shape.tonality = (byte) in.getInt();
                        timelineChord2.shape.chart.firstPitchFret = in.getInt();
                        timelineChord2.shape.chart.fretUsedDistance = in.getInt();
                        Chord shape2 = timelineChord2.shape;
                        byte id2 = in.get();
                        shape2.voicingId = id2;
                        // Versions 1 to 3 all turn voicing id 7 into 8, and the intervalCode copy
                        // is done only in version 1.
                        if (id2 == 7) {
                            shape2.voicingId = (byte) (id2 + 1);
                        }
                        timelineChord2.shape.intervalCount = in.get();
                        timelineChord2.shape.voicingPitchesCount = in.get();
                        timelineChord2.shape.octave = in.get();
                        timelineChord2.shape.octaveOffset = 0;
                        timelineChord2.shape.tonalityIndex = in.get();
                        timelineChord2.shape.bass = in.get();
                        timelineChord2.shape.bassIndex = in.get();
                        timelineChord2.shape.theme = in.get();
                        timelineChord2.shape.type = in.get();
                        ((Buffer) in).position(innerLimit16);
                        if (in.getInt() != 1130916980) {
                            return false;
                        }
                        int innerLimit17 = in.getInt() + in.position();
                        byte voiceCount2 = in.get();
                        // From version 2 on, cells are kept exactly as stored, with no span-count
                        // bits patched in.
                        for (int iVoice2 = 0; iVoice2 < voiceCount2 && iVoice2 < timelineChord2.shape.channel.cells.length; iVoice2++) {
                            timelineChord2.shape.channel.cells[iVoice2] = in.getLong();
                        }
                        ((Buffer) in).position(innerLimit17);
                    }
                }
                if (in.getInt() != 1279411289) {
                    return false;
                }
                int innerLimit18 = in.getInt() + in.position();
                int styleCount2 = Math.min(in.get(), 6);
                byte hasTracks2 = in.get();
                ((Buffer) in).position(innerLimit18);
                char[] buffer2 = new char[16];
                // Emptied before the reloads, as in version 1.
                this.slots.clear();
                if (hasTracks2 == 1) {
                    for (int trackIndex2 = 0; trackIndex2 < 5; trackIndex2++) {
                        InstrumentTrack t2 = AudioEngine.trackManager.instrumentTracks[trackIndex2];
                        // From version 2 on, each track's packed settings and sound font come from
                        // the file, and reload is called after both are set.
                        t2.applySettings(in.getLong());
                        readString(in, t2.soundFont);
                        t2.reload(files.activity, this.slots);
                        for (int styleIndex2 = 0; styleIndex2 < styleCount2; styleIndex2++) {
                            if (in.get() == 1) {
                                byte pathLength2 = in.get();
                                if (pathLength2 - buffer2.length > 0) {
                                    int oldLength2 = buffer2.length;
                                    int newLength2 = (oldLength2 >> 1) + oldLength2;
                                    if (newLength2 - pathLength2 < 0) {
                                        newLength2 = pathLength2;
                                    }
                                    buffer2 = Arrays.copyOf(buffer2, newLength2);
                                }
                                for (int j2 = 0; j2 < pathLength2; j2++) {
                                    buffer2[j2] = in.getChar();
                                }
                                // Every track, including track 0, receives its style paths.
                                t2.setStyle(pathLength2 == 0 ? "" : String.copyValueOf(buffer2, 0, pathLength2), styleIndex2);
                            }
                        }
                    }
                }
                // Template lists exist only for locked sections, and save writes them under the
                // same test.
                if (p2.sectionLocked) {
                    if (in.getInt() != 1280591954) {
                        DebugLog.warn(this, " LIBRARY_TEMPLATE_HEADER not Found");
                        return false;
                    }
                    // The block length is read and discarded. The lists are parsed field by field
                    // with no jump to the block end, so their layout has to match save byte for
                    // byte.
                    in.getInt();
                    // Signed byte; save writes sections.size in one byte.
                    byte listCount = in.get();
                    for (int iList = 0; iList < listCount; iList++) {
                        // A list returned by peekNext is reused; when it returns null, a new list
                        // with capacity 16 is made.
                        PresetList slotTemplateList = p2.sections.peekNext();
                        if (slotTemplateList == null) {
                            slotTemplateList = new PresetList(16);
                        }
                        slotTemplateList.setCount(in.get());
                        // Each list carries a name string after its template count.
                        readString(in, slotTemplateList.buffer);
                        // Templates are taken straight from elements after setCount, so setCount
                        // has to leave that many Preset objects in place.
                        for (int iTemplate = 0; iTemplate < slotTemplateList.visibleCount; iTemplate++) {
                            Preset slotTemplate = (Preset) slotTemplateList.elements[iTemplate];
                            // Exactly five chord cells per template, matching save's loop.
                            for (int iValue = 0; iValue < 5; iValue++) {
                                slotTemplate.chordData.cells[iValue] = in.getLong();
                            }
                            slotTemplate.rowSpan = in.getInt();
                            slotTemplate.position = in.getInt();
                            slotTemplate.flags = 0;
                            // Scaled from stored units to pixels with the same rounding as groove
                            // durations.
                            slotTemplate.duration = (int) ((((float) in.getInt()) * density) + 0.5f);
                            readString(in, slotTemplate.title);
                        }
                        // Each parsed list is appended to sections in file order.
                        p2.sections.add(slotTemplateList);
                    }
                }
            }
            else {
                ((Buffer) in).position(limit);
                if (in.getInt() != 1164867176) {
                    return false;
                }
                int innerLimit28 = in.getInt() + in.position();
                p2.setLocked(in.get() == 1);
                AudioEngine.setTempo(in.getInt());
                p.zoomLevel = in.get();
                if (!p2.sectionLocked) {
                    ScaleTables.setStep(in.get());
                    restoreSelectedScales(files.activity, in);
                    p.colorPrimary.selectedId = in.getInt();
                }
                ((Buffer) in).position(innerLimit28);
                if (in.getInt() != 1400137576) {
                    return false;
                }
                int tuningLength4 = in.getInt();
                int innerLimit29 = in.position() + tuningLength4;
                // A stored tuning is applied only while tuningEnabled is set; otherwise its body
                // is skipped whole through innerLimit29.
                if (tuningLength4 > 0 && ExternalFileController.tuningEnabled) {
                    files.store.customTuning = true;
                    if (files.project == null) {
                        files.project = new TuningModel();
                        files.audioBridge = new IntTriple();
                    }
                    readByteArray(in, BitTables.primary);
                    readByteArray(in, BitTables.secondary);
                    BitTables.flags = in.getLong();
                    files.audioBridge.third = in.getInt();
                    files.audioBridge.first = in.get();
                    files.audioBridge.second = in.get();
                    files.project.shortString = in.get() == 5;
                    readString(in, files.project.name);
                    readString(in, files.project.tuning);
                    files.project.tuningId = in.getInt();
                    files.project.instrumentId = in.getInt();
                    files.project.stringLength = in.getInt();
                    files.project.stringSpaceFirst = in.getFloat();
                    files.project.stringSpaceLast = in.getFloat();
                    files.project.custom = in.get() == 1;
                    files.project.shortString = in.get() == 1;
                }
                ((Buffer) in).position(innerLimit29);
                if (in.getInt() != 1198683756) {
                    return false;
                }
                int innerLimit30 = in.getInt() + in.position();
                GrooveList sounds4 = app.bribenor.AppSettings.getInstance().soundPool;
                if (filename != null) {
                    sounds4.titleBuffer.writeString(filename, true);
                }
                else {
                    sounds4.titleBuffer.reset();
                }
                sounds4.setCount(in.get());
                sounds4.maxChords = in.get();
                sounds4.anchorIndex = -1;
                // The stored anchor byte is skipped, so the next byte, the first cursor copy,
                // becomes cursor.
                in.get();
                sounds4.cursor = in.get();
                ((Buffer) in).position(innerLimit30);
                for (int iGroove4 = 0; iGroove4 < sounds4.visibleCount; iGroove4++) {
                    TimelineGroove streams4 = (TimelineGroove) sounds4.get(iGroove4);
                    if (in.getInt() != 1198683749) {
                        return false;
                    }
                    int grooveLength4 = in.getInt();
                    int innerLimit31 = in.position() + grooveLength4;
                    streams4.position = in.getInt();
                    streams4.flags = in.getInt();
                    streams4.flags = 0;
                    streams4.activeIndex = in.get();
                    streams4.duration = (int) ((((float) in.getInt()) * density) + 0.5f);
                    readString(in, streams4.title);
                    ((Buffer) in).position(innerLimit31);
                    if (in.getInt() != 1130918508) {
                        return false;
                    }
                    int innerLimit32 = in.getInt() + in.position();
                    if (streams4.chords == null) {
                        streams4.chords = new ChordList();
                    }
                    // The chord-list header is handled as in earlier versions: count, stored
                    // anchor, and the cursor reset to -1.
                    streams4.chords.setCount(in.get());
                    streams4.chords.anchorIndex = in.get();
                    streams4.chords.cursor = in.get();
                    streams4.chords.cursor = -1;
                    ((Buffer) in).position(innerLimit32);
                    for (int iChord4 = 0; iChord4 < streams4.chords.visibleCount; iChord4++) {
                        TimelineChord timelineChord4 = (TimelineChord) streams4.chords.get(iChord4);
                        if (in.getInt() != 1198683749) {
                            return false;
                        }
                        int innerLimit33 = in.getInt() + in.position();
                        timelineChord4.position = in.getInt();
                        timelineChord4.flags = 0;
                        timelineChord4.activeIndex = in.get();
                        timelineChord4.duration = in.getInt();
                        timelineChord4.extraFlags = in.get();
                        timelineChord4.spanCount = in.get();
                        timelineChord4.rootNote = in.get();
                        timelineChord4.octave = in.get();
                        timelineChord4.muted = in.get() == 1;
                        timelineChord4.noteText.index = (int) ((((float) in.getInt()) * density) + 0.5f);
                        readString(in, timelineChord4.noteText);
                        timelineChord4.romanText.index = (int) ((((float) in.getInt()) * density) + 0.5f);
                        readString(in, timelineChord4.romanText);
                        ((Buffer) in).position(innerLimit33);
                        if (in.getInt() != 1130914932) {
                            return false;
                        }
                        int innerLimit34 = in.getInt() + in.position();
                        readString(in, timelineChord4.shape.degreeInfo);
                        readString(in, timelineChord4.shape.symbol);
                        readString(in, timelineChord4.shape.omission);
                        timelineChord4.shape.intervalCode = in.getLong();
                        timelineChord4.shape.symbolCode = in.getLong();
                        timelineChord4.shape.omissionIntervalCode = in.getLong();
                        timelineChord4.shape.voicingCode = in.getLong();
                        timelineChord4.shape.chart.tab = in.getLong();
                        timelineChord4.shape.chart.fingering = in.getLong();
                        timelineChord4.shape.pitches1 = in.getLong();
                        timelineChord4.shape.pitches2 = in.getLong();
                        timelineChord4.shape.params = in.getInt();
                        timelineChord4.shape.code = in.getInt();
                        timelineChord4.shape.tonality = (byte) in.getInt();
                        timelineChord4.shape.chart.firstPitchFret = in.getInt();
                        timelineChord4.shape.chart.fretUsedDistance = in.getInt();
                        // Version 4 keeps the stored voicing id as is, and it also reads
                        // octaveOffset, which earlier versions lack.
                        timelineChord4.shape.voicingId = in.get();
                        timelineChord4.shape.intervalCount = in.get();
                        timelineChord4.shape.voicingPitchesCount = in.get();
                        timelineChord4.shape.octave = in.get();
                        timelineChord4.shape.octaveOffset = in.get();
                        timelineChord4.shape.tonalityIndex = in.get();
                        timelineChord4.shape.bass = in.get();
                        timelineChord4.shape.bassIndex = in.get();
                        timelineChord4.shape.theme = in.get();
                        timelineChord4.shape.type = in.get();
                        ((Buffer) in).position(innerLimit34);
                        if (in.getInt() != 1130916980) {
                            return false;
                        }
                        int innerLimit35 = in.getInt() + in.position();
                        byte voiceCount4 = in.get();
                        for (int iVoice4 = 0; iVoice4 < voiceCount4 && iVoice4 < timelineChord4.shape.channel.cells.length; iVoice4++) {
                            // Stored cells are used unchanged, as in versions 2 and 3.
                            timelineChord4.shape.channel.cells[iVoice4] = in.getLong();
                        }
                        ((Buffer) in).position(innerLimit35);
                    }
                }
                if (in.getInt() != 1279411289) {
                    return false;
                }
                int innerLimit36 = in.getInt() + in.position();
                // Same track block as versions 2 and 3.
                int styleCount4 = Math.min(in.get(), 6);
                byte hasTracks4 = in.get();
                ((Buffer) in).position(innerLimit36);
                char[] buffer4 = new char[16];
                this.slots.clear();
                if (hasTracks4 == 1) {
                    for (int trackIndex4 = 0; trackIndex4 < 5; trackIndex4++) {
                        InstrumentTrack t4 = AudioEngine.trackManager.instrumentTracks[trackIndex4];
                        t4.applySettings(in.getLong());
                        readString(in, t4.soundFont);
                        t4.reload(files.activity, this.slots);
                        for (int styleIndex4 = 0; styleIndex4 < styleCount4; styleIndex4++) {
                            if (in.get() == 1) {
                                byte pathLength4 = in.get();
                                if (pathLength4 - buffer4.length > 0) {
                                    int oldLength4 = buffer4.length;
                                    int newLength4 = (oldLength4 >> 1) + oldLength4;
                                    if (newLength4 - pathLength4 < 0) {
                                        newLength4 = pathLength4;
                                    }
                                    buffer4 = Arrays.copyOf(buffer4, newLength4);
                                }
                                for (int j4 = 0; j4 < pathLength4; j4++) {
                                    buffer4[j4] = in.getChar();
                                }
                                t4.setStyle(pathLength4 == 0 ? "" : String.copyValueOf(buffer4, 0, pathLength4), styleIndex4);
                            }
                        }
                    }
                }
                // Same template-list layout as version 3: count byte, name string, then the
                // templates.
                if (p2.sectionLocked) {
                    if (in.getInt() != 1280591954) {
                        DebugLog.warn(this, " LIBRARY_TEMPLATE_HEADER not Found");
                        return false;
                    }
                    in.getInt();
                    byte listCount4 = in.get();
                    for (int iList4 = 0; iList4 < listCount4; iList4++) {
                        // Reuses a list from peekNext when one is returned, as in version 3.
                        PresetList slotTemplateList4 = p2.sections.peekNext();
                        if (slotTemplateList4 == null) {
                            slotTemplateList4 = new PresetList(16);
                        }
                        slotTemplateList4.setCount(in.get());
                        readString(in, slotTemplateList4.buffer);
                        for (int iTemplate4 = 0; iTemplate4 < slotTemplateList4.visibleCount; iTemplate4++) {
                            Preset slotTemplate4 = (Preset) slotTemplateList4.elements[iTemplate4];
                            for (int iValue4 = 0; iValue4 < 5; iValue4++) {
                                slotTemplate4.chordData.cells[iValue4] = in.getLong();
                            }
                            slotTemplate4.rowSpan = in.getInt();
                            slotTemplate4.position = in.getInt();
                            slotTemplate4.flags = 0;
                            slotTemplate4.duration = (int) ((((float) in.getInt()) * density) + 0.5f);
                            readString(in, slotTemplate4.title);
                        }
                        p2.sections.add(slotTemplateList4);
                    }
                }
            }
        }
        else {
            ((Buffer) in).position(limit);
            if (in.getInt() != 1164867176) {
                return false;
            }
            int innerLimit19 = in.getInt() + in.position();
            // Without a lock byte, the tempo int comes right after the block length.
            AudioEngine.setTempo(in.getInt());
            p.zoomLevel = in.get();
            // The scale step, selected scales and colour id are read without any lock test.
            ScaleTables.setStep(in.get());
            restoreSelectedScales(files.activity, in);
            p.colorPrimary.selectedId = in.getInt();
            ((Buffer) in).position(innerLimit19);
            if (in.getInt() != 1400137576) {
                return false;
            }
            int tuningLength3 = in.getInt();
            int innerLimit20 = in.position() + tuningLength3;
            if (tuningLength3 > 0) {
                files.store.customTuning = true;
                if (files.project == null) {
                    files.project = new TuningModel();
                    files.audioBridge = new IntTriple();
                }
                readByteArray(in, BitTables.primary);
                readByteArray(in, BitTables.secondary);
                BitTables.flags = in.getLong();
                files.audioBridge.third = in.getInt();
                files.audioBridge.first = in.get();
                files.audioBridge.second = in.get();
                files.project.shortString = in.get() == 5;
                readString(in, files.project.name);
                readString(in, files.project.tuning);
                files.project.tuningId = in.getInt();
                files.project.instrumentId = in.getInt();
                files.project.stringLength = in.getInt();
                files.project.stringSpaceFirst = in.getFloat();
                files.project.stringSpaceLast = in.getFloat();
                files.project.custom = in.get() == 1;
                files.project.shortString = in.get() == 1;
            }
            ((Buffer) in).position(innerLimit20);
            if (in.getInt() != 1198683756) {
                return false;
            }
            int innerLimit21 = in.getInt() + in.position();
            GrooveList sounds3 = app.bribenor.AppSettings.getInstance().soundPool;
            if (filename != null) {
                sounds3.titleBuffer.writeString(filename, true);
            }
            else {
                sounds3.titleBuffer.reset();
            }
            sounds3.setCount(in.get());
            sounds3.maxChords = in.get();
            sounds3.anchorIndex = -1;
            // As in version 3, only three header bytes are read.
            sounds3.cursor = -1;
            sounds3.cursor = in.get();
            ((Buffer) in).position(innerLimit21);
            for (int iGroove3 = 0; iGroove3 < sounds3.visibleCount; iGroove3++) {
                TimelineGroove streams3 = (TimelineGroove) sounds3.get(iGroove3);
                if (in.getInt() != 1198683749) {
                    return false;
                }
                int grooveLength3 = in.getInt();
                int innerLimit22 = in.position() + grooveLength3;
                streams3.position = in.getInt();
                streams3.flags = in.getInt();
                streams3.flags = 0;
                streams3.activeIndex = in.get();
                streams3.duration = (int) ((((float) in.getInt()) * density) + 0.5f);
                readString(in, streams3.title);
                ((Buffer) in).position(innerLimit22);
                if (in.getInt() != 1130918508) {
                    return false;
                }
                int innerLimit23 = in.getInt() + in.position();
                if (streams3.chords == null) {
                    streams3.chords = new ChordList();
                }
                streams3.chords.setCount(in.get());
                streams3.chords.anchorIndex = in.get();
                streams3.chords.cursor = in.get();
                streams3.chords.cursor = -1;
                ((Buffer) in).position(innerLimit23);
                for (int iChord3 = 0; iChord3 < streams3.chords.visibleCount; iChord3++) {
                    TimelineChord timelineChord3 = (TimelineChord) streams3.chords.get(iChord3);
                    if (in.getInt() != 1198683749) {
                        return false;
                    }
                    int innerLimit24 = in.getInt() + in.position();
                    timelineChord3.position = in.getInt();
                    timelineChord3.flags = 0;
                    timelineChord3.activeIndex = in.get();
                    timelineChord3.duration = in.getInt();
                    timelineChord3.extraFlags = in.get();
                    timelineChord3.spanCount = in.get();
                    // rootNote and octave are stored here, as in later versions.
                    timelineChord3.rootNote = in.get();
                    timelineChord3.octave = in.get();
                    timelineChord3.muted = in.get() == 1;
                    timelineChord3.noteText.index = (int) ((((float) in.getInt()) * density) + 0.5f);
                    readString(in, timelineChord3.noteText);
                    timelineChord3.romanText.index = (int) ((((float) in.getInt()) * density) + 0.5f);
                    readString(in, timelineChord3.romanText);
                    ((Buffer) in).position(innerLimit24);
                    if (in.getInt() != 1130914932) {
                        return false;
                    }
                    int innerLimit25 = in.getInt() + in.position();
                    readString(in, timelineChord3.shape.degreeInfo);
                    readString(in, timelineChord3.shape.symbol);
                    readString(in, timelineChord3.shape.omission);
                    timelineChord3.shape.intervalCode = in.getLong();
                    timelineChord3.shape.symbolCode = in.getLong();
                    timelineChord3.shape.omissionIntervalCode = in.getLong();
                    timelineChord3.shape.voicingCode = in.getLong();
                    timelineChord3.shape.chart.tab = in.getLong();
                    timelineChord3.shape.chart.fingering = in.getLong();
                    timelineChord3.shape.pitches1 = in.getLong();
                    timelineChord3.shape.pitches2 = in.getLong();
                    timelineChord3.shape.params = in.getInt();
                    timelineChord3.shape.code = in.getInt();
                    timelineChord3.shape.tonality = (byte) in.getInt();
                    timelineChord3.shape.chart.firstPitchFret = in.getInt();
                    timelineChord3.shape.chart.fretUsedDistance = in.getInt();
                    Chord shape3 = timelineChord3.shape;
                    byte id3 = in.get();
                    shape3.voicingId = id3;
                    if (id3 == 7) {
                        shape3.voicingId = (byte) (id3 + 1);
                    }
                    timelineChord3.shape.intervalCount = in.get();
                    timelineChord3.shape.voicingPitchesCount = in.get();
                    timelineChord3.shape.octave = in.get();
                    // octaveOffset is absent in version 2 as well.
                    timelineChord3.shape.octaveOffset = 0;
                    timelineChord3.shape.tonalityIndex = in.get();
                    timelineChord3.shape.bass = in.get();
                    timelineChord3.shape.bassIndex = in.get();
                    timelineChord3.shape.theme = in.get();
                    timelineChord3.shape.type = in.get();
                    ((Buffer) in).position(innerLimit25);
                    if (in.getInt() != 1130916980) {
                        return false;
                    }
                    int innerLimit26 = in.getInt() + in.position();
                    byte voiceCount3 = in.get();
                    for (int iVoice3 = 0; iVoice3 < voiceCount3 && iVoice3 < timelineChord3.shape.channel.cells.length; iVoice3++) {
                        timelineChord3.shape.channel.cells[iVoice3] = in.getLong();
                    }
                    ((Buffer) in).position(innerLimit26);
                }
            }
            if (in.getInt() != 1279411289) {
                return false;
            }
            int innerLimit27 = in.getInt() + in.position();
            int styleCount3 = Math.min(in.get(), 6);
            byte hasTracks3 = in.get();
            ((Buffer) in).position(innerLimit27);
            char[] buffer3 = new char[16];
            this.slots.clear();
            if (hasTracks3 == 1) {
                for (int trackIndex3 = 0; trackIndex3 < 5; trackIndex3++) {
                    InstrumentTrack t3 = AudioEngine.trackManager.instrumentTracks[trackIndex3];
                    // Track settings and sound font are read from the stream, as in later
                    // versions.
                    t3.applySettings(in.getLong());
                    readString(in, t3.soundFont);
                    t3.reload(files.activity, this.slots);
                    for (int styleIndex3 = 0; styleIndex3 < styleCount3; styleIndex3++) {
                        if (in.get() == 1) {
                            byte pathLength3 = in.get();
                            if (pathLength3 - buffer3.length > 0) {
                                int oldLength3 = buffer3.length;
                                int newLength3 = (oldLength3 >> 1) + oldLength3;
                                if (newLength3 - pathLength3 < 0) {
                                    newLength3 = pathLength3;
                                }
                                buffer3 = Arrays.copyOf(buffer3, newLength3);
                            }
                            for (int j3 = 0; j3 < pathLength3; j3++) {
                                buffer3[j3] = in.getChar();
                            }
                            t3.setStyle(pathLength3 == 0 ? "" : String.copyValueOf(buffer3, 0, pathLength3), styleIndex3);
                        }
                    }
                }
            }
            // The lock is cleared before the template block is read and set again after the loop
            // from sections.size.
            p2.setLocked(false);
            // Unlike versions 3 and 4, this block is required in every version 2 file, and a wrong
            // tag fails the load.
            if (in.getInt() != 1280591954) {
                return false;
            }
            // The length field is consumed and ignored, and the lists are parsed directly.
            in.getInt();
            // Version 2 always has eight list slots, each opening with a template count; no list
            // name is stored.
            for (int iList3 = 0; iList3 < 8; iList3++) {
                byte templateCount = in.get();
                // A zero count marks an empty slot: nothing more is read for it and no list is
                // added.
                if (templateCount != 0) {
                    PresetList slotTemplateList3 = p2.sections.peekNext();
                    if (slotTemplateList3 == null) {
                        slotTemplateList3 = new PresetList(16);
                    }
                    slotTemplateList3.setCount(templateCount);
                    for (int iTemplate3 = 0; iTemplate3 < slotTemplateList3.visibleCount; iTemplate3++) {
                        Preset slotTemplate3 = (Preset) slotTemplateList3.elements[iTemplate3];
                        for (int iValue3 = 0; iValue3 < 5; iValue3++) {
                            slotTemplate3.chordData.cells[iValue3] = in.getLong();
                        }
                        slotTemplate3.rowSpan = in.getInt();
                        slotTemplate3.position = in.getInt();
                        slotTemplate3.flags = 0;
                        slotTemplate3.duration = (int) ((((float) in.getInt()) * density) + 0.5f);
                        readString(in, slotTemplate3.title);
                    }
                    p2.sections.add(slotTemplateList3);
                }
            }
            // sectionLocked ends true exactly when sections holds at least one list.
            p2.sectionLocked = p2.sections.size > 0;
        }

        // Reached only when every required tag matched. An early false return leaves the fields
        // already read in place and does not set these flags.
        SharedState state = files.store;
        state.loaded = true;
        state.changed = true;
        return true;
    }

    /**
     * Writes the version 4 blocks, in the order load reads them, into out, which needs room for
     * the whole project or ByteBuffer throws. Returns false on a null groove or a null chord list
     * or chord, leaving out partly written.
     */
    public boolean save(ExternalFileController files, ByteBuffer out, int includeTracks) {
        float density = AppConfig.getInstance().density;
        AppSettings p = AppSettings.instance;
        // The header body is a single version byte, so its length field becomes 1.
        int start = beginBlock(out, 1348691560);
        out.put((byte) C1_VERSION);
        patchBlockLength(out, start);
        int start2 = beginBlock(out, 1164867176);
        SongSections p2 = app.bribenor.AppSettings.instance.clock;
        // The lock byte goes first because load decides from it whether the scale fields follow.
        out.put((byte) (p2.sectionLocked ? 1 : 0));
        out.putInt(AudioEngine.tempo);
        out.put((byte) p.zoomLevel);
        if(!p2.sectionLocked) {
            out.put((byte) ScaleTables.state.step);
            // The database handle is opened on first use and kept on the shared instance.
            ComposerDatabase db = ComposerDatabase.getInstance(files.activity);
            if(db.database == null)
                db.database = db.getWritableDatabase();
            TextBuffer sb=new TextBuffer(240);
            // language 0 orders by nameEN and any other value by nameES; both queries return the
            // same ids, only the order differs.
            if(AppSettings.instance.language == 0) {
                sb.writeStrings(true,"SELECT scale_name.id, scale_name.interval_code, scale.scale_code, scale_name.nameEN FROM scale JOIN scale_name ON scale.scale_code = scale_name.scale_code "
                        ,"WHERE scale_name.selected > 0 ORDER BY scale_name.mode_code ASC, scale_name.mode_order ASC, scale_name.has_name DESC, scale_name.nameEN ASC;");
            }else {
                sb.writeStrings(true,"SELECT scale_name.id, scale_name.interval_code, scale.scale_code, scale_name.nameES FROM scale JOIN scale_name ON scale.scale_code = scale_name.scale_code "
                        ,"WHERE scale_name.selected > 0 ORDER BY scale_name.mode_code ASC, scale_name.mode_order ASC, scale_name.has_name DESC, scale_name.nameES ASC;");
            }
            // Only rows with selected > 0 come back, so the saved ids are exactly the current
            // selection.
            Cursor cursorScale = db.database.rawQueryWithFactory(null, sb.toString(), null, null,null);
            int size = cursorScale.getCount();
            // The row count goes before the ids, which is what restoreSelectedScales reads first.
            out.putInt(size);
            if (size != 0) {
                int row = 0;
                do {
                    // Only column 0, the scale_name id, is written per row, and the loop stops
                    // early if the cursor runs out of rows.
                    if (!cursorScale.moveToNext()) {
                        break;
                    }
                    out.putInt(cursorScale.getInt(0));
                } while (++row < size);
            }
            cursorScale.close();
            // colorPrimary.selectedId ends the part written only for unlocked sections.
            out.putInt(p.colorPrimary.selectedId);
        }
        patchBlockLength(out, start2);
        int start3 = beginBlock(out, 1400137576);
        ChartSettings chart=ChartSettings.instance;
        // With no ChartSettings instance the tuning block stays empty, and load skips it because
        // its length is 0.
        if(chart != null) {
            TuningModel tuning;
            IntTriple range;
            // A custom tuning saves the controller's own model and range, creating them first if
            // needed; otherwise the chart's chordBuilder and chordFilter are saved.
            if (files.store.customTuning) {
                if (files.project == null) {
                    files.project = new TuningModel();
                    files.audioBridge = new IntTriple();
                }
                tuning = files.project;
                range = files.audioBridge;
            } else {
                tuning = chart.chordBuilder;
                range = chart.chordFilter;
            }
            // Exactly 10 entries of each table are written, so both arrays need at least 10
            // elements; load keeps as many as its own arrays hold.
            writeByteArray(out, BitTables.primary, 10);
            writeByteArray(out, BitTables.secondary, 10);
            out.putLong(BitTables.flags);
            out.putInt(range.third);
            out.put((byte) range.first);
            out.put((byte) range.second);
            // Written as 5 or -1 and again below as 1 or 0; load ends up with the value from the
            // second byte.
            out.put((byte) (tuning.shortString ? 5 : -1));
            writeString(out, tuning.name);
            writeString(out, tuning.tuning);
            out.putInt(tuning.tuningId);
            out.putInt(tuning.instrumentId);
            out.putInt(tuning.stringLength);
            out.putFloat(tuning.stringSpaceFirst);
            out.putFloat(tuning.stringSpaceLast);
            out.put((byte) (tuning.custom ? 1 : 0));
            out.put((byte) (tuning.shortString ? 1 : 0));
        }
        patchBlockLength(out, start3);
        GrooveList sounds = app.bribenor.AppSettings.instance.soundPool;
        int start4 = beginBlock(out, 1198683756);
        // Five header bytes: count, maxChords, anchorIndex and cursor twice. Counts and indexes
        // above 127 do not survive the cast to byte, and each load version reads its own subset.
        out.put((byte) sounds.visibleCount);
        out.put((byte) sounds.maxChords);
        out.put((byte) sounds.anchorIndex);
        out.put((byte) sounds.cursor);
        out.put((byte) sounds.cursor);
        // This header is closed before any groove is written, so groove blocks follow it as
        // separate blocks, not inside it.
        patchBlockLength(out, start4);
        for (int iGroove = 0; iGroove < sounds.visibleCount; iGroove++) {
            TimelineGroove groove = (TimelineGroove) sounds.get(iGroove);
            if (groove == null) {
                return false;
            }
            // A groove with its lowest flag bit set ends the groove loop, and no later groove is
            // written.
            if ((groove.flags & 1) == 1) {
                break;
            }
            int start5 = beginBlock(out, 1198683749);
            out.putInt(groove.position);
            out.putInt(groove.flags);
            out.put((byte) groove.activeIndex);
            // Pixel value divided by density and truncated. Example: 150 at density 2.0 stores 75,
            // which load turns back into 150.
            out.putInt((int) (((float) groove.duration) / density));
            writeString(out, groove.title);
            patchBlockLength(out, start5);
            ItemList grooveContentList = groove.chords;
            if (grooveContentList == null) {
                return false;
            }
            // The chord-list header holds count, anchorIndex and cursor, and load reads all three.
            int start6 = beginBlock(out, 1130918508);
            out.put((byte) grooveContentList.visibleCount);
            out.put((byte) grooveContentList.anchorIndex);
            out.put((byte) grooveContentList.cursor);
            patchBlockLength(out, start6);
            for (int iChord = 0; iChord < grooveContentList.visibleCount; iChord++) {
                TimelineChord chord = (TimelineChord) grooveContentList.get(iChord);
                if (chord == null) {
                    return false;
                }
                // The same rule applies to chords: the first one with flag bit 1 set ends this
                // groove's chords.
                if ((chord.flags & 1) == 1) {
                    break;
                }
                // Chord blocks reuse the groove tag, so load tells them apart only by position.
                int start7 = beginBlock(out, 1198683749);
                out.putInt(chord.position);
                out.put((byte) chord.activeIndex);
                // Chord duration is written unscaled, unlike groove duration.
                out.putInt((int) chord.duration);
                out.put((byte) chord.extraFlags);
                out.put((byte) chord.spanCount);
                out.put(chord.rootNote);
                out.put(chord.octave);
                out.put((byte) (chord.muted ? 1 : 0));
                out.putInt((int) (((float) chord.noteText.index) / density));
                writeString(out, chord.noteText);
                out.putInt((int) (((float) chord.romanText.index) / density));
                writeString(out, chord.romanText);
                patchBlockLength(out, start7);
                int start8 = beginBlock(out, 1130914932);
                writeString(out, chord.shape.degreeInfo);
                writeString(out, chord.shape.symbol);
                writeString(out, chord.shape.omission);
                out.putLong(chord.shape.intervalCode);
                out.putLong(chord.shape.symbolCode);
                out.putLong(chord.shape.omissionIntervalCode);
                out.putLong(chord.shape.voicingCode);
                out.putLong(chord.shape.chart.tab);
                out.putLong(chord.shape.chart.fingering);
                out.putLong(chord.shape.pitches1);
                out.putLong(chord.shape.pitches2);
                out.putInt(chord.shape.params);
                out.putInt(chord.shape.code);
                // tonality is widened to a four-byte int here, and load narrows it back.
                out.putInt(chord.shape.tonality);
                out.putInt(chord.shape.chart.firstPitchFret);
                out.putInt(chord.shape.chart.fretUsedDistance);
                out.put(chord.shape.voicingId);
                out.put(chord.shape.intervalCount);
                out.put(chord.shape.voicingPitchesCount);
                out.put(chord.shape.octave);
                // octaveOffset is written in version 4 only; older read paths set it to 0.
                out.put(chord.shape.octaveOffset);
                out.put(chord.shape.tonalityIndex);
                out.put(chord.shape.bass);
                out.put(chord.shape.bassIndex);
                out.put(chord.shape.theme);
                out.put(chord.shape.type);
                patchBlockLength(out, start8);
                int start9 = beginBlock(out, 1130916980);
                // The voice count is written as 5, followed by exactly five cells, so
                // channel.cells needs at least five entries.
                out.put((byte) 5);
                for (int iVoice = 0; iVoice < 5; iVoice++) {
                    out.putLong(chord.shape.channel.cells[iVoice]);
                }
                patchBlockLength(out, start9);
            }
        }
        int start10 = beginBlock(out, 1279411289);
        // Declares six style slots per track, the number the loop below writes; load also caps the
        // count at 6.
        out.put((byte) 6);
        // Written as given; only 1 makes load read track records, the same test as the next line.
        out.put((byte) includeTracks);
        patchBlockLength(out, start10);
        if (includeTracks == 1) {
            for (int trackIndex = 0; trackIndex < 5; trackIndex++) {
                AbsTrack track = AudioEngine.trackManager.instrumentTracks[trackIndex];
                // The packed settings go first because load applies them before reading the sound
                // font and reloading.
                out.putLong(track.settings);
                writeString(out, track.soundFont);
                for (int slotIndex = 0; slotIndex < 6; slotIndex++) {
                    StyleLibraryInfo style = track.styles[slotIndex];
                    // An empty slot is a single 0 byte, and a filled one is a 1 followed by the
                    // path string.
                    if (style != null) {
                        out.put((byte) 1);
                        writeString(out, style.path);
                    }
                    else {
                        out.put((byte) 0);
                    }
                }
            }
        }
        // Template lists are written only for locked sections; the version 3 and later read paths
        // test the same flag after the track block.
        if (p2.sectionLocked) {
            int start11 = beginBlock(out, 1280591954);
            // sections.size is narrowed to a byte, which load reads as listCount.
            out.put((byte) p2.sections.size);
            for (int iList = 0; iList < p2.sections.size; iList++) {
                PresetList slotTemplateList = (PresetList) p2.sections.elements[iList];
                out.put((byte) slotTemplateList.visibleCount);
                // The list name follows its count, the order version 3 and 4 loads expect.
                writeString(out, slotTemplateList.buffer);
                for (int iTemplate = 0; iTemplate < slotTemplateList.visibleCount; iTemplate++) {
                    Preset slotTemplate = (Preset) slotTemplateList.elements[iTemplate];
                    for (int iValue = 0; iValue < 5; iValue++) {
                        out.putLong(slotTemplate.chordData.cells[iValue]);
                    }
                    out.putInt(slotTemplate.rowSpan);
                    out.putInt(slotTemplate.position);
                    // Divided by density like groove durations, and scaled back on load.
                    out.putInt((int) (((float) slotTemplate.duration) / density));
                    writeString(out, slotTemplate.title);
                }
            }
            patchBlockLength(out, start11);
            return true;
        }
        return true;
    }

    /**
     * Fills the four-byte hole just before body start i with the body size. Example: beginBlock
     * puts the tag at 0 and returns 8; after 5 body bytes the position is 13, so 5 goes at offset
     * 4. The absolute putInt leaves the position unchanged.
     */
    public void patchBlockLength(ByteBuffer out, int i) {
        out.putInt(i-4, out.position() - i);
    }

    /**
     * Writes the tag, reserves four length bytes by moving past them, and returns the body start
     * that patchBlockLength needs. The reserved bytes keep whatever the buffer held until the
     * matching patch runs.
     */
    public int beginBlock(ByteBuffer out, int i) {
        out.putInt(i);
        ((Buffer) out).position(out.position() + 4);
        return out.position();
    }

    /**
     * Replaces the scale selection in scale_name with the ids stored in the stream. It reads a
     * count and then that many ids, which leaves the stream just after them.
     */
    public final void restoreSelectedScales(Context context, ByteBuffer in) {
        ComposerDatabase db = ComposerDatabase.getInstance(context);
        if(db.database == null)
            db.database = db.getWritableDatabase();
        // Every scale is deselected first, so a stored count of 0 leaves none selected.
        db.database.execSQL("UPDATE scale_name SET selected = 0");
        // The count is read even when it is zero, which keeps the caller's following reads
        // aligned.
        int size = in.getInt();
        if(size > 0){
            TextBuffer sb=new TextBuffer(180);
            // A single UPDATE with an OR term per id selects all stored scales at once.
            sb.writeString("UPDATE scale_name SET selected = '1' WHERE id = '",true);
            for(int i = 0; i < size; i++) {
                // The characters left in NoteNames.chars after format(id, true), up to
                // NoteNames.length, are appended as the quoted id.
                NoteNames.format(in.getInt(), true);
                sb.writeChars(NoteNames.chars,0,NoteNames.length,false);
                // The last id closes the quote and the statement, and every other id opens the
                // next OR term. Example with two ids: ... WHERE id = 'a' or id = 'b';
                if(size - i == 1)
                    sb.writeString("\';",false);
                else
                    sb.writeString("\' or id = \'",false);
            }
            // With a positive count, this one statement runs after the clearing update.
            db.database.execSQL(sb.toString());
        }
    }

    /**
     * Reads a signed length byte and that many two-byte chars into sb, replacing its text. A
     * negative length is treated as 0 and leaves sb empty.
     */
    public void readString(ByteBuffer in, TextBuffer sb) {
        byte length = in.get();
        if (length < 0) {
            length = 0;
        }
        // The length is set before ensureCapacity, which gets the same value, and the loop then
        // fills exactly that many chars.
        sb.ensureCapacity(sb.length = length);
        for(int i = 0;i < sb.length; i++){
            sb.chars[i] = in.getChar();
        }
    }

    /**
     * Reads a length byte and that many signed bytes, storing only those that fit in arr. Extra
     * bytes are consumed and dropped so the stream stays aligned, and a stored 200 comes back as
     * -56.
     */
    public void readByteArray(ByteBuffer in, int[] arr) {
        byte length = in.get();
        for(int i=0; i < length; i++) {
            byte value = in.get();
            if (i < arr.length) {
                arr[i] = value;
            }
        }
    }

    public void writeString(ByteBuffer out,TextBuffer sb) {
        // The length has to fit one signed byte, so text longer than 127 chars is cut. Example:
        // 300 chars write a length of 127 followed by the first 127 chars.
        int len = Math.min(sb.length, 127);
        out.put((byte) len);
        for(int i = 0; i < len; i++) {
            out.putChar(sb.chars[i]);
        }
    }

    /**
     * Writes len and then the first len entries, each narrowed to a byte, so arr needs at least
     * len elements.
     */
    public void writeByteArray(ByteBuffer out, int[] arr, int len) {
        out.put((byte) len);
        for(int i = 0; i < len; i++) {
            out.put((byte)arr[i]);
        }
    }

}
