/*
 * Reads and writes block-structured project files for two shared models: the style library in
 * TrackState.shared and the drum song in DrumMachineState.instance. Every block is an int tag, an
 * int byte length and a body. The readers check each tag, read the fields they know and jump to
 * the body end, so a wrong tag makes them fail and trailing body bytes are skipped. Writers open a
 * block with beginBlock, close it with patchBlockLength on the returned offset, and store entry
 * counts from savedCount. writeStyle and writeSongSections emit the layout that readStyle and
 * readStyleLibraryInfo parse; writeSong emits the one readSong parses.
 */
package style.persist;

import com.mivatia.pocketcomposer.AppConfig;
import com.mivatia.pocketcomposer.audio.AudioEngine;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;

import app.creator.style.ChildItem;
import app.creator.style.ChildItemList;
import app.creator.style.CreatorStyle;
import app.creator.style.ItemLibrary;
import app.creator.style.TrackState;
import app.cyrorio.DrumList;
import app.cyrorio.DrumMachineState;
import app.cyrorio.CyroRioChannel;
import app.cyrorio.DrumStyle;
import app.cyrorio.ListItem;
import app.cyrorio.StyleChild;
import app.cyrorio.StyleDrumLibrary;
import app.project.ProjectSerializer;
import text.buffer.TextBuffer;

public class ProjectCodec extends ProjectSerializer {

    /**
     * Writes the song's drum sections in the style layout, so readStyle can load them. Each
     * section's events from all channels are merged into one sorted list. Returns false at the
     * first missing section, track list, channel or event, with output already partly written.
     */
    public boolean writeSongSections(ByteBuffer output) {
        app.cyrorio.ItemList library = DrumMachineState.instance.styleMap;
        float divisor = AppConfig.getInstance().timeScale;

        int sectionsBlockOffset;
        // This first block is closed at once and carries no body; the readers only skip over it.
        sectionsBlockOffset = beginBlock(output, 1936745318);
        patchBlockLength(output, sectionsBlockOffset);
        int sectionsListOffset = beginBlock(output, 1281974856);

        // Cast to a byte; the readers take it back as a signed byte, so a count above 127 reads as
        // negative and the load fails.
        output.put((byte) savedCount(library));
        patchBlockLength(output, sectionsListOffset);

        for (int sectionIndex = 0; sectionIndex < library.visibleCount; sectionIndex++) {
            DrumStyle section = (DrumStyle) library.get(sectionIndex);

            if (section == null) {
                return false;
            }
            if ((section.flags & 1) == 1) {
                break; //flagged entry ends the list, not saved
            }
            int sectionInfoBlockOffset = beginBlock(output, 1400142184);
            writeString(output, section.title);
            // Positions are divided by timeScale on write and multiplied back with rounding on
            // read. With a scale of 2, position 301 is stored as 150 and reads back as 300.
            output.putInt((int) (section.position / divisor));
            output.put((byte) section.timeSignatureNumerator);
            output.put((byte) section.beatQuantizeIndex);
            output.put((byte) section.beatQuantize);

            patchBlockLength(output, sectionInfoBlockOffset);

            DrumList tracks = section.list;

            if (tracks == null) {
                return false;
            }
            int eventCount = 0;

            // This first pass only counts events, so the merged array can be sized exactly.
            for (int channelIndex = 0; channelIndex < tracks.inUseCount; channelIndex++) {
                CyroRioChannel channel = tracks.get(channelIndex);

                if (channel == null) {
                    return false;
                }
                //count events
                eventCount += channel.styleChildList.inUse;
            }
            StyleChild[] finalList = new StyleChild[eventCount];
            int dummy = 0;

            //convert to style list, in-memory
            for (int channelIndex = 0; channelIndex < tracks.inUseCount; channelIndex++) {
                CyroRioChannel channel = tracks.get(channelIndex);

                if (channel == null) {
                    return false;
                }
                for (int eventIndex = 0; eventIndex < channel.styleChildList.inUse; eventIndex++) {
                    StyleChild event = (StyleChild) channel.styleChildList.elements[eventIndex];
                    // Each event is copied into a new StyleChild, so the orderBits and the sort
                    // below leave the channel lists untouched.
                    finalList[dummy] = new StyleChild(event.params);
                    dummy++;
                }
            }

            for (int eventIndex = 0; eventIndex < eventCount; eventIndex++) {
                StyleChild event = finalList[eventIndex];
                // Puts flag bit 0 at bit 30 above the start time: flags 1 with start 48 gives
                // 1073741872, while flags 0 with start 48 gives 48.
                event.orderBits = ((event.flags & 1) << 30) | event.getStart();
            }
            // Sorts by the elements' natural ordering, so StyleChild must be Comparable.
            Arrays.sort(finalList, 0, eventCount);

            int sectionEventsBlockOffset = beginBlock(output, 1397519208);
            output.putInt(eventCount);
            //write section markers
            int[] markerList = new int[section.timeSignatureNumerator];
            int markerTime = 0;
            int nextMarker = -1;
            for (int eventIndex = 0; eventIndex < eventCount; eventIndex++) {
                StyleChild event = finalList[eventIndex];

                // For each step of 96 in start time reached by an event, the next marker stores
                // that event's index. Starts 0, 10 and 200 give markers 0, 2, 2, because the last
                // event passes both 96 and 192. Unreached markers stay 0.
                while (event.getStart() >= markerTime) {
                    markerTime += 96;
                    markerList[++nextMarker] = eventIndex;
                }
            }
            writeByteArray(output, markerList, section.timeSignatureNumerator);

            //write drum events
            for (int eventIndex = 0; eventIndex < eventCount; eventIndex++) {
                StyleChild event = finalList[eventIndex];

                if (event == null) {
                    return false;
                }
                // Each event takes 24 bytes: params, then two zero longs where the style layout
                // keeps its level fields.
                output.putLong(event.params);
                output.putLong(0);
                output.putLong(0);
            }
            patchBlockLength(output, sectionEventsBlockOffset);
        }
        return true;
    }

    /**
     * Loads the style layout into TrackState's library. While state.animating is set, it loads
     * into a fresh ItemLibrary stored as selectedLibrary instead. A false return can leave the
     * target library partly overwritten, since counts and fields are set as reading goes.
     */
    public boolean readStyle(ByteBuffer input, String pathName) {
        int tag;
        int bytesRead;

        float multiplier = AppConfig.getInstance().timeScale;

        ItemLibrary library;
        TrackState state = TrackState.shared;
        if (!state.animating) {
            library = state.library;
        } else {
            library = state.selectedLibrary = new ItemLibrary(16);
        }

        tag = input.getInt();
        if (tag != 1936745318) {
            return false;
        }
        // The first block's body is skipped unread.
        bytesRead = input.getInt();
        ((Buffer) input).position(input.position() + bytesRead);

        tag = input.getInt();
        if (tag != 1281974856) {
            return false;
        }
        bytesRead = input.getInt();
        int listBlockEnd = input.position() + bytesRead;

        if (pathName != null) {
            library.title.writeString(pathName, true);
        } else {
            library.title.reset();
        }
        // get() returns a signed byte, so a stored count of 128 or more reads as negative and
        // fails here.
        int styleCount = input.get();
        if (styleCount < 0) {
            return false;
        }
        library.setCount(styleCount);
        library.cursor = 0;
        ((Buffer) input).position(listBlockEnd);

        for (int styleIndex = 0; styleIndex < library.visibleCount; styleIndex++) {
            CreatorStyle style = (CreatorStyle) library.get(styleIndex);

            tag = input.getInt();
            if (tag != 1400142184) {
                return false;
            }
            bytesRead = input.getInt();
            int infoBlockEnd = input.position() + bytesRead;
            readString(input, style.title);
            // Flags are cleared so no loaded style counts as flagged, which the writers treat as
            // the end of the list.
            style.flags = 0;
            // Adding 0.5 before the int cast rounds the scaled position to the nearest whole value
            // for non-negative inputs.
            style.position = (int) (input.getInt() * multiplier + 0.5f);
            style.timeSignatureNumerator = input.get();
            style.beatQuantizeIndex = input.get();
            style.beatQuantize = input.get();
            ((Buffer) input).position(infoBlockEnd);

            tag = input.getInt();
            if (tag != 1397519208) {
                return false;
            }
            bytesRead = input.getInt();
            int eventBlockEnd = input.position() + bytesRead;
            int totalEvents = input.getInt();
            // Each stored event needs 24 bytes, so a count above remaining / 24 is rejected before
            // setCount runs; with 240 bytes left, at most 10 events pass. A negative numerator
            // would make the marker array allocation throw, so it is refused here too.
            if (totalEvents < 0 || totalEvents > input.remaining() / 24 || style.timeSignatureNumerator < 0) {
                return false;
            }
            style.list.setCount(totalEvents);
            //read section markers
            int[] markerList = new int[style.timeSignatureNumerator];
            readByteArray(input, markerList);

            for (int eventIndex = 0; eventIndex < style.list.inUse; eventIndex++) {
                ChildItem event = style.list.get(eventIndex);

                if (event != null) {
                    event.params = input.getLong();
                    event.levelsA = input.getLong();
                    event.levelsB = input.getLong();
                    event.flags = 0;
                }
            }
            ((Buffer) input).position(eventBlockEnd);
        }
        state.dirty = true;
        return true;
    }

    /**
     * Reads the writeSong layout. When state.dirty is set, it loads into cyroRio (created on
     * first use) and leaves the tempo alone; otherwise it loads into styleMap and applies the
     * tempo.
     */
    public boolean readSong(ByteBuffer input, String pathName) {
        int tag;
        int bytesRead;
        int channelCount;
        int totalEvents;

        float multiplier = AppConfig.getInstance().timeScale;
        int fileVersion;

        DrumMachineState state = DrumMachineState.instance;
        StyleDrumLibrary library;
        if (!state.dirty) {
            library = state.styleMap;
        } else {
            if (state.cyroRio == null) {
                state.cyroRio = new StyleDrumLibrary(16);
            }
            library = state.cyroRio;
        }

        tag = input.getInt();
        if (tag != 1685087078) {
            return false;
        }
        bytesRead = input.getInt();
        int songBlockEnd = input.position() + bytesRead;
        // An empty first block means no version byte is stored, and version 1 is assumed;
        // writeSong stores 2. The version later decides the width of each channel's event count.
        if (bytesRead == 0) {
            fileVersion = 1; //non-versioned file
        } else {
            fileVersion = input.get();
        }
        ((Buffer) input).position(songBlockEnd);

        tag = input.getInt();
        if (tag != 1164867176) {
            return false;
        }
        bytesRead = input.getInt();
        int infoBlockEnd = input.position() + bytesRead;
        if (state.dirty) {
            tag = input.getInt();
        } else {
            AudioEngine.setTempo(tag = input.getInt());
        }
        ((Buffer) input).position(infoBlockEnd);

        tag = input.getInt();
        if (tag != 1281974856) {
            return false;
        }
        bytesRead = input.getInt();
        int markerBlockEnd = input.position() + bytesRead;

        if (pathName != null) {
            library.title.writeString(pathName, true);
        } else {
            library.title.reset();
        }
        int sectionCount = input.get();
        if (sectionCount < 0) {
            return false;
        }
        library.setCount(sectionCount);
        // Selection is cleared, and cursor comes from the byte that writeSong stores after the
        // section count.
        library.selectedCount = 0;
        library.anchorIndex = -1;
        library.cursor = input.get();
        ((Buffer) input).position(markerBlockEnd);

        for (int sectionIndex = 0; sectionIndex < library.visibleCount; sectionIndex++) {
            DrumStyle section = (DrumStyle) library.get(sectionIndex);

            tag = input.getInt();
            if (tag != 1400142184) {
                return false;
            }
            bytesRead = input.getInt();
            int sectionInfoBlockEnd = input.position() + bytesRead;
            readString(input, section.title);
            // Unlike the style layout, song section info carries the 8-byte drum selection before the
            // position.
            section.instruments = input.getLong();
            section.flags = 0;
            section.position = (int) (input.getInt() * multiplier + 0.5f);
            section.timeSignatureNumerator = input.get();
            section.beatQuantizeIndex = input.get();
            section.beatQuantize = input.get();
            ((Buffer) input).position(sectionInfoBlockEnd);

            tag = input.getInt();
            if (tag != 1397519208) {
                return false;
            }
            bytesRead = input.getInt();
            int sectionEventsBlockEnd = input.position() + bytesRead;

            //load tracks
            DrumList tracks = section.list;
            // The channel count is this block's only body; the channel blocks follow after the
            // block, not inside it.
            channelCount = input.get();
            if (channelCount < 0) {
                return false;
            }

            // When growing, capacity gets one spare slot over channelCount, missing channel
            // objects are created, and size rises to channelCount, so every index below inUseCount
            // has an object. When shrinking, channels past the new count are kept but get flags 1.
            if (channelCount > tracks.size) {
                tracks.ensureCapacity(channelCount + 1);
                while (tracks.size < channelCount) {
                    if (tracks.elements[tracks.size] == null) { //empty
                        tracks.elements[tracks.size] = new CyroRioChannel();
                    }
                    tracks.size++;
                }
            } else if (tracks.inUseCount > channelCount) {
                for (int channelIndex = channelCount; channelIndex < tracks.inUseCount; channelIndex++) {
                    ((CyroRioChannel) tracks.elements[channelIndex]).flags = 1;
                }
            }
            tracks.inUseCount = channelCount;
            // The active track and pitch are reset to -1 along with the new channel count.
            tracks.activeTrack = -1;
            tracks.activePitch.track = tracks.activePitch.pitch = -1;

            ((Buffer) input).position(sectionEventsBlockEnd);

            // Starts at sectionEventsBlockEnd, where writeSong places the first channel block.
            for (int channelIndex = 0; channelIndex < tracks.inUseCount; channelIndex++) {
                tag = input.getInt();
                if (tag != 1296263276) {
                    return false;
                }
                CyroRioChannel channel = (CyroRioChannel) tracks.elements[channelIndex];
                bytesRead = input.getInt();
                int channelBlockEnd = input.position() + bytesRead;
                channel.flags = 0;
                channel.orderId = input.get();
                channel.theme = input.get();
                // Version 1 files store the event count as one signed byte, version 2 as an int.
                if (fileVersion < 2) {
                    totalEvents = input.get();
                } else {
                    totalEvents = input.getInt();
                }
                // Each event is one 8-byte long, so a count above remaining / 8 is rejected before
                // the list is sized.
                if (totalEvents < 0 || totalEvents > input.remaining() / 8) {
                    return false;
                }
                tag = input.get();
                // The instrument byte, held in tag, indexes state.instrumentSlots, so it is
                // bounds-checked before use.
                if (tag < 0 || tag >= state.instrumentSlots.length) {
                    return false;
                }
                channel.styleChildList.setInUse(totalEvents);
                channel.cyroRioIndex = (byte) tag;
                channel.styleModelReference = state.instrumentSlots[tag];
                // Only a stored 1 means muted; any other byte reads as unmuted.
                channel.mute = (input.get() == 1);

                for (int eventIndex = 0; eventIndex < channel.styleChildList.inUse; eventIndex++) {
                    StyleChild event = channel.styleChildList.get(eventIndex);

                    event.params = input.getLong();
                    event.flags = 0;
                }
                ((Buffer) input).position(channelBlockEnd);
            }
        }
        state.modified = true;
        return true;
    }

    /**
     * Scans a style-layout file for a listing only. Each style's title goes into a kind-0 ItemList
     * and its time signature numerator into size, while quantize bytes and whole event blocks are
     * skipped. Returns null on an unexpected tag or a negative count.
     */
    public StyleLibraryInfo readStyleLibraryInfo(ByteBuffer input, String pathName) {
        int tag;
        tag = input.getInt();
        if (tag != 1936745318) {
            return null;
        }
        int bytesRead = input.getInt();
        ((Buffer) input).position(input.position() + bytesRead);

        tag = input.getInt();
        if (tag != 1281974856) {
            return null;
        }
        bytesRead = input.getInt();
        int listBlockEnd = input.position() + bytesRead;

        int totalStyles = input.get();
        if (totalStyles < 0) {
            return null;
        }
        StyleLibraryInfo obj = new StyleLibraryInfo(pathName, totalStyles);
        ((Buffer) input).position(listBlockEnd);

        for (int styleIndex = 0; styleIndex < totalStyles; styleIndex++) {

            tag = input.getInt();
            if (tag != 1400142184) {
                return null;
            }
            bytesRead = input.getInt();
            int infoBlockEnd = input.position() + bytesRead;
            ItemList info = new ItemList();
            readString(input, (TextBuffer) info.data);
            // The stored position is read and dropped, leaving the numerator byte next.
            input.getInt();
            info.size = input.get();
            obj.styles[obj.count++] = info;
            ((Buffer) input).position(infoBlockEnd);

            tag = input.getInt();
            if (tag != 1397519208) {
                return null;
            }
            bytesRead = input.getInt();
            ((Buffer) input).position(input.position() + bytesRead);
        }
        return obj;
    }

    /**
     * Writes TrackState.shared.library in the style layout. Unlike writeSongSections, events come
     * from one list per style and carry their two level longs.
     */
    public boolean writeStyle(ByteBuffer output) {
        float divisor = AppConfig.getInstance().timeScale;
        app.cyrorio.ItemList library = TrackState.shared.library;

        int sandboxBlockOffset;
        sandboxBlockOffset = beginBlock(output, 1936745318);
        patchBlockLength(output, sandboxBlockOffset);
        int listBlockOffset = beginBlock(output, 1281974856);

        output.put((byte) savedCount(library));
        patchBlockLength(output, listBlockOffset);

        for (int styleIndex = 0; styleIndex < library.visibleCount; styleIndex++) {
            CreatorStyle style = (CreatorStyle) library.get(styleIndex);

            if (style == null) {
                return false;
            }
            if ((style.flags & 1) == 1) {
                break; //flagged entry ends the list, not saved
            }
            int infoBlockOffset = beginBlock(output, 1400142184);
            writeString(output, style.title);
            output.putInt((int) (style.position / divisor));
            output.put((byte) style.timeSignatureNumerator);
            output.put((byte) style.beatQuantizeIndex);
            output.put((byte) style.beatQuantize);

            patchBlockLength(output, infoBlockOffset);

            ChildItemList events = style.list;

            if (events == null) {
                return false;
            }
            // sortByPosition runs on the live list, so saving also reorders the style's events in
            // memory before the marker pass reads them.
            events.sortByPosition();

            int eventBlockOffset = beginBlock(output, 1397519208);
            int eventCount = events.inUse;
            output.putInt(eventCount);
            //write section markers
            int[] markerList = new int[style.timeSignatureNumerator];
            int markerTime = 0;
            int nextMarker = -1;
            for (int eventIndex = 0; eventIndex < eventCount; eventIndex++) {
                ChildItem event = events.get(eventIndex);

                while (event.getStart() >= markerTime) {
                    markerTime += 96;
                    markerList[++nextMarker] = eventIndex;
                }
            }
            writeByteArray(output, markerList, style.timeSignatureNumerator);

            //write drum events
            for (int eventIndex = 0; eventIndex < eventCount; eventIndex++) {
                ChildItem event = events.get(eventIndex);

                if (event == null) {
                    return false;
                }
                output.putLong(event.params);
                output.putLong(event.levelsA);
                output.putLong(event.levelsB);
            }
            patchBlockLength(output, eventBlockOffset);
        }
        return true;
    }

    /**
     * Writes the song layout that readSong parses: a version block holding 2, the tempo, and the
     * section count with the cursor byte. Then, for each section, it writes an info block, a block
     * holding the channel count, and one block per channel with orderId, theme, an int event
     * count, instrument index, mute byte and one long per event.
     */
    public boolean writeSong(ByteBuffer output) {
        float divisor = AppConfig.getInstance().timeScale;
        app.cyrorio.ItemList library = DrumMachineState.instance.styleMap;

        int sandboxBlockOffset = beginBlock(output, 1685087078);
        output.put((byte) (2));
        patchBlockLength(output, sandboxBlockOffset);
        int infoBlockOffset = beginBlock(output, 1164867176);
        output.putInt(AudioEngine.tempo);
        patchBlockLength(output, infoBlockOffset);
        int sectionsBlockOffset = beginBlock(output, 1281974856);
        output.put((byte) savedCount(library));
        // cursor is cast to a byte, and readSong restores it as a signed byte.
        output.put((byte) (library.cursor));
        patchBlockLength(output, sectionsBlockOffset);

        for (int sectionIndex = 0; sectionIndex < library.visibleCount; sectionIndex++) {
            DrumStyle section = (DrumStyle) library.get(sectionIndex);

            if (section == null) {
                return false;
            }
            if ((section.flags & 1) == 1) {
                break; //flagged entry ends the list, not saved
            }
            int sectionInfoBlockOffset = beginBlock(output, 1400142184);
            writeString(output, section.title);
            output.putLong(section.instruments);
            output.putInt((int) (section.position / divisor));
            output.put((byte) section.timeSignatureNumerator);
            output.put((byte) section.beatQuantizeIndex);
            output.put((byte) section.beatQuantize);

            patchBlockLength(output, sectionInfoBlockOffset);

            DrumList tracks = section.list;

            if (tracks == null) {
                return false;
            }
            int sectionEventsBlockOffset = beginBlock(output, 1397519208);
            output.put((byte) tracks.inUseCount);
            // Closed right after the channel count, so the channel blocks sit after this block
            // rather than inside it.
            patchBlockLength(output, sectionEventsBlockOffset);

            for (int channelIndex = 0; channelIndex < tracks.inUseCount; channelIndex++) {
                CyroRioChannel channel = tracks.get(channelIndex);

                if (channel == null) {
                    return false;
                }

                //write track
                int trackSectionOffset = beginBlock(output, 1296263276);
                output.put((byte) channel.orderId);
                output.put((byte) channel.theme);
                // Written as an int, which matches the version byte 2 stored above.
                output.putInt(channel.styleChildList.inUse);
                output.put((byte) channel.cyroRioIndex);
                output.put((byte) (channel.mute ? 1 : 0));
                //write events

                for (int eventIndex = 0; eventIndex < channel.styleChildList.inUse; eventIndex++) {
                    StyleChild event = channel.styleChildList.get(eventIndex);

                    if (event == null) {
                        return false;
                    }
                    output.putLong(event.params);
                }
                patchBlockLength(output, trackSectionOffset);
            }
        }
        return true;
    }

    /**
     * The number of entries written: the writers stop at the first missing entry or the first one
     * flagged removed, so the count stored before them must stop there too.
     */
    private static int savedCount(app.cyrorio.ItemList library) {
        int count = 0;
        while (count < library.visibleCount && library.get(count) != null
                && (((ListItem) library.get(count)).flags & 1) != 1) {
            count++;
        }
        return count;
    }
}
