/*
 * Lays out a groove layout, a preset library and a chord timeline, and carries edit commands from
 * a controller to the chords of the shared groove list. Most editors first pick their target
 * chords, push an undo snapshot through pushHistory, write the new value into each target chord
 * and into the timeline gesture detector's channel, and then schedule a redraw. getPresetsParams
 * and setChannel read the same target chords back into a ChordParams or a ChordSummary, using -1
 * for any value that differs between them. onMeasure stores the padding that onLayout reads, so
 * layout depends on an earlier measure pass. The controller is reached through
 * progressionListener, which is cast to BribeNorController.
 */
package com.mivatia.pocketcomposer.widget.chordprogressionbuilder;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.OverScroller;

import ui.view.ChordParams;

import java.lang.ref.WeakReference;

import app.bribenor.AppSettings;
import app.bribenor.BribeNorController;

import app.attrs.AttrIds;

import app.chord.Chord;

import app.bravaro.ChordList;
import app.bravaro.ChordSummary;
import app.bravaro.GrooveList;
import app.bravaro.History;
import app.bravaro.NoteText;
import app.bravaro.PackedChordData;
import app.bravaro.ChordActionHandler;
import app.bravaro.TimelineChord;
import app.bravaro.TimelineGroove;
import app.bravaro.TimelineItem;

import com.mivatia.pocketcomposer.widget.drummachine.DrumGridView;

/**
 * Holds exactly three children: a GrooveLayoutView, a PresetLibraryView and a
 * BribeNorView. Most editors work in one of two modes. If the groove list has selected
 * grooves (selectedCount > 0), every chord of each groove with flag bit 2 set is edited, whatever
 * the chord's own flag. Otherwise only chords with flag bit 2 set in the cursor groove are edited.
 */
public class BribeNorLayoutView extends ViewGroup {

    /**
     * The three child fields are set by addView according to each child's type. onMeasure and
     * onLayout use them with no null check, so all three children must be added before the first
     * measure pass.
     */
    public PresetLibraryView presetLibrary;
    /**
     * The timeline is the target of most single-groove edits, and its shared measureBuffer and
     * chordTextPaint are also used when chords in other grooves are edited.
     */
    public BribeNorView timelineView;
    public GrooveLayoutView grooveLayout;

    /**
     * Stays null until setBribeNorListener2 is called. pushHistory, setGrooveAt and
     * notifyHasChords each check it for null and then cast it to BribeNorController.
     */
    public ChordActionHandler progressionListener;

    /**
     * Copied from the view's padding in every onMeasure and read back in onLayout. bottomPadding
     * is only used for the measured height.
     */
    public int leftPadding;
    public int topPadding;
    public int rightPadding;
    public int bottomPadding;

    /**
     * Filled by setChannel, which calls reset() first, so it only ever holds the result of the
     * most recent call.
     */
    public ChordSummary chordSummary = new ChordSummary();

    /**
     * Read from the styled attributes in the constructor, with true as the default.
     * setRepeatVisible and setTickIndexVisible change them later.
     */
    public boolean repeatVisible;
    public boolean tickVisible;

    /**
     * The result of getPresetsParams: the rootNote and octave shared by the target chords, or -1
     * for both when there is no target chord or the roots differ.
     */
    public ChordParams selection = new ChordParams(3);

    /**
     * The final field keeps whatever list object AppSettings.instance.soundPool held when this
     * view was built. A later reassignment of that static field is not seen here.
     */
    public final GrooveList grooves = AppSettings.instance.soundPool;

    /**
     * defStyleAttr is passed as 0, so no theme attribute supplies default style values for this
     * view.
     */
    public BribeNorLayoutView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);

        // Indexes 0 and 1 of the returned array follow the order of the ids in
        // AttrIds.attrSetUpperW. Each boolean falls back to true when its attribute is missing
        // from the XML.
        TypedArray params = context.obtainStyledAttributes(attrs, AttrIds.attrSetUpperW, 0, 0);
        this.repeatVisible = params.getBoolean(0, true);
        this.tickVisible = params.getBoolean(1, true);
        // recycle hands the TypedArray back to the framework, so it must not be read after this
        // line.
        params.recycle();

    }

    /**
     * A target of 0 refreshes the timeline by clearing its selection with true. Any other value,
     * including a negative one, updates the groove layout's editor instead.
     */
    public void notifyEdited(int target) {
        if (target == 0) {
            timelineView.clearSelection(true);
            timelineView.postInvalidateOnAnimation();
        } else {
            grooveLayout.updateEditor(true);
            grooveLayout.postInvalidateOnAnimation();
        }
    }

    /**
     * Passes the same flag to both children and redraws both. getActiveChild calls this with true
     * when nothing is selected.
     */
    public void setHighlightVisible(boolean visible) {
        grooveLayout.updateEditor(visible);
        grooveLayout.postInvalidateOnAnimation();
        timelineView.clearSelection(visible);
        timelineView.postInvalidateOnAnimation();
    }

    /**
     * Sorts, then scrolls, so the scroll target is found in the sorted order. Callers push history
     * before the edit.
     */
    public void refreshAfterEdit(TimelineChord chord) {
        timelineView.sortChords();
        // A null chord means the last element of beatMapper, at visibleCount - 1, is the scroll
        // target. With 5 chords that is index 4 of the newly sorted list.
        timelineView.scrollToChord(chord != null ? chord : (TimelineChord) timelineView.beatMapper.get(timelineView.beatMapper.visibleCount - 1));
    }

    /**
     * A null groove gives the timeline a null chord list. A non-null groove installs
     * groove.chords, and playback may restart through the controller.
     */
    public void setGrooveAt(TimelineGroove groove, int loopMode) {
        if (groove != null) {
            timelineView.setChordList(groove.chords);
            if (this.progressionListener != null) {
                BribeNorController pb = (BribeNorController) this.progressionListener;
                int tempo = pb.state.playState;
                // Playback restarts only when the controller's play state is 2. The state is set
                // to 1 before startPlayback, and nothing happens if the weakly held view has been
                // collected. loopMode is used only by packPosition.
                if (tempo != 1 && tempo == 2) {
                    final WeakReference<BribeNorLayoutView> pv = pb.progressionViewRef;
                    if (pv != null) {
                        // The layout passed to startPlayback is the one the controller holds
                        // through its weak reference, which need not be this view.
                        BribeNorLayoutView layout = pv.get();
                        if (layout != null) {
                            pb.state.playState = 1;
                            pb.startPlayback(layout, pb.packPosition(loopMode, 0));
                        }
                    }
                }
            }
        } else timelineView.setChordList(null);
    }

    @Override
    public LayoutParams generateDefaultLayoutParams() {
        // Children added without params get full width and wrap-content height, held as margin
        // params with zero margins.
        return new ChildLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        // Inflated children get ChildLayoutParams, so their layout_margin attributes become the
        // margins that onMeasure and onLayout use.
        return new ChildLayoutParams(getContext(), attrs);
    }

    /**
     * Both fields start at -1, so they stay at -1 when there is no target chord. The first target
     * chord sets rootNote and octave, and any later chord with a different rootNote sets both back
     * to -1. For roots 5, 5 and 7 the result is -1. For roots 5 and 5 with octaves 3 and 4 the
     * result is root 5, octave 3, because octave alone is never compared.
     */
    public void getPresetsParams() {
        boolean first = true;
        selection.rootNote = -1;
        selection.octave = -1;
        // Multi-groove mode ignores each chord's own flag and each groove's chord selectedCount.
        // Only the groove's flag bit 2 decides whether its chords count.
        if (grooves.selectedCount > 0) {
            for (int r = 0; r < grooves.visibleCount; r++) {
                TimelineGroove item = (TimelineGroove) grooves.get(r);
                if (item != null && (item.flags & 2) == 2) {
                    for (int i = 0; i < item.chords.visibleCount; i++) {
                        TimelineChord chord = (TimelineChord) item.chords.elements[i];
                        if (first) {
                            this.selection.rootNote = chord.rootNote;
                            this.selection.octave = chord.octave;
                            first = false;
                        } else if (selection.rootNote != chord.rootNote) {
                            this.selection.rootNote = -1;
                            this.selection.octave = -1;
                        }
                    }
                }
            }
        } else {
            // Single-groove mode needs at least one selected chord in the cursor groove before any
            // chord flag is checked.
            TimelineGroove item = (TimelineGroove) grooves.get(grooves.cursor);
            if (item != null && item.chords.selectedCount > 0) {
                for (int i = 0; i < item.chords.visibleCount; i++) {
                    TimelineChord chord = (TimelineChord) item.chords.elements[i];
                    if ((chord.flags & 2) == 2) {
                        if (first) {
                            this.selection.rootNote = chord.rootNote;
                            this.selection.octave = chord.octave;
                            first = false;
                        } else if (selection.rootNote != chord.rootNote) {
                            this.selection.rootNote = -1;
                            this.selection.octave = -1;
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns null whenever grooves are selected, and also when the cursor groove has any number
     * of selected chords other than exactly one.
     */
    public TimelineItem getSingleActiveChildOrNull() {
        TimelineItem active;
        if (grooves.selectedCount > 0)
            return null;
        TimelineGroove item = (TimelineGroove) grooves.get(grooves.cursor);
        if (item != null && item.chords.selectedCount == 1) {
            active = timelineView.getActiveChild();
            // A selected count of one with no active child means the two disagree. The selection
            // is then cleared without highlight and redrawn, and null is returned.
            if (active == null) {
                timelineView.clearSelection(false);
                timelineView.postInvalidateOnAnimation();
            }
            return active;
        }
        return null;
    }

    /**
     * Stores a copy of the whole groove list as a new history snapshot, but only when a listener
     * is set and the controller is ready; otherwise it does nothing. The listener must be
     * a BribeNorController or the cast throws. Callers push before they change anything,
     * so the snapshot holds the state before the edit.
     */
    public void pushHistory() {
        if (this.progressionListener != null) {
            BribeNorController pb = (BribeNorController) this.progressionListener;
            if (pb.mainActivity.screenState.isReady) {
                // The snapshot is taken from the controller's own state.soundPool, not from this
                // view's grooves field.
                History buffer = pb.state.history;
                GrooveList grooves = pb.state.soundPool;
                // The index, start and end values are copied to the saved fields before any of
                // them moves, so the state before this push stays readable there.
                buffer.savedIndex = buffer.index;
                int prevTail = buffer.start;
                buffer.savedStart = prevTail;
                int prevHead = buffer.end;
                buffer.savedEnd = prevHead;
                // After an undo or redo nothing changed since the state shown: the new step goes at
                // its index, and the undone steps after it are dropped.
                if (!buffer.dirty)
                    prevHead = buffer.index;
                // currTail holds the same value as prevTail. start is read again after the saved
                // fields are written, and nothing has moved it in between.
                int currTail = buffer.start;
                // Ring buffer of 32 snapshots: drop the oldest once it is full, keeping one slot for
                // the current state an undo stores
                if (prevHead - 31 >= prevTail)
                    buffer.start = currTail + 1;
                // index and end move to the new top, so after the push end is index + 1. For
                // example, with start 0, end 5 and index 2: if dirty, the new step gets index 5
                // and end becomes 6. If not dirty, it gets index 2 and end becomes 3, so the range
                // no longer covers steps 3 and 4.
                buffer.index = prevHead;
                buffer.end = prevHead + 1;
                // The slot is the old top masked to 0..31. For example, with top 40 and bottom 9,
                // bottom moves to 10 and the snapshot goes to slot 8, the slot kept free, while
                // slot 9, just dropped from the tail, is now the one kept free.
                prevTail = prevHead & 0x1f;
                // Slots are created only when first needed, sized from the list as it is at that
                // moment. Later pushes that land on the same slot reuse it through copyFrom.
                if (buffer.snapshots[prevTail] == null)
                    buffer.snapshots[prevTail] = new GrooveList(grooves.visibleCount, grooves.maxChords);
                buffer.snapshots[prevTail].copyFrom(grooves);
                // With dirty set, the next push appends after index instead of writing at it,
                // until something else clears the flag.
                buffer.dirty = true;
                pb.state.dirty = true;
            }
        }
    }

    /**
     * Refits both horizontal scrollers after the content changes. The groove layout is fitted to
     * its measured content width, and the timeline to the current groove's chord list.
     */
    public void scrollToCurrent() {
        GrooveLayoutView layout = grooveLayout;
        // The items helper must be a DrumGridView.LayoutHelper, or this cast throws. The measured
        // width is stored on the layout before it is compared with the view width.
        float width = ((DrumGridView.LayoutHelper) layout.items).measureContentWidth(layout);
        layout.contentWidth = width;
        int maxScroll = (int) (width - layout.viewWidth);
        // When the content is narrower than the view there is no scroll range, so the scroller
        // animates from the current offset back to 0. With width 300 and viewWidth 400, maxScroll
        // is -100, and an offset of 50 moves by -50.
        if (maxScroll < 0) {
            OverScroller scroller = layout.scroller;
            int offset = layout.scrollOffset;
            scroller.startScroll(offset, 0, -offset, 0);
        } else {
            int offset = layout.scrollOffset;
            // An offset past maxScroll animates back to maxScroll. Any other offset keeps its
            // place.
            if (offset > maxScroll) {
                // With width 1000, viewWidth 400 and offset 700, maxScroll is 600 and the scroller
                // moves by -100.
                layout.scroller.startScroll(offset, 0, maxScroll - offset, 0);
            }
        }
        layout.postInvalidateOnAnimation();
        TimelineGroove item;
        // When currentItem returns null, the timeline keeps its previous list and scroll position.
        item = (TimelineGroove) grooves.currentItem();
        if (item != null) {
            BribeNorView view = timelineView;
            ChordList chords = item.chords;
            // The selection is cleared before beatMapper is swapped to the new list.
            view.clearSelection(false);
            // A groove without a chord list falls back to the view's selectionModel, so this path
            // never sets beatMapper to null.
            if (chords == null) {
                chords = view.selectionModel;
            }
            view.beatMapper = chords;
            int count = chords.visibleCount;
            int padded = count + 4;
            float cellWidth = view.pixelsPerBeat;
            // Content is sized for the chords plus four spare cells, at most 64 cells
            view.contentWidth = (int) ((padded > 64 ? 64 : padded) * cellWidth + 0.5F);
            // For 10 chords at 48 pixels per beat, the content is 14 * 48 = 672 pixels, and 70
            // chords give 64 * 48 = 3072. The scroll limit below uses the chords alone: 10 * 48 =
            // 480.
            int chordsWidth = (int) (count * cellWidth);
            int chordsMaxScroll = chordsWidth - view.viewportWidth;
            // When the chords are narrower than the viewport, the scroller animates back to 0.
            if (chordsMaxScroll < 0) {
                OverScroller scroller = view.scroller;
                int offset = view.scrollX;
                scroller.startScroll(offset, 0, -offset, 0);
            } else {
                int offset = view.scrollX;
                // An offset past chordsWidth animates back to chordsMaxScroll. With 480 pixels of
                // chords, a 300 pixel viewport and offset 500, the scroller moves by 180 - 500 =
                // -320.
                if (offset > chordsWidth) {
                    view.scroller.startScroll(offset, 0, chordsMaxScroll - offset, 0);
                }
            }
            view.postInvalidateOnAnimation();
        }
    }

    /**
     * Puts the timeline's gesture state and its remembered degree, label index, style and color
     * back to fixed starting values. setTickIndex later overwrites lastLabelIndex with the chosen
     * value.
     */
    public void resetView() {
        timelineView.gestureDetector.reset();
        timelineView.lastDegree = 0;
        timelineView.lastLabelIndex = 3;
        timelineView.lastStyle = -1;
        timelineView.lastColorIndex = -1;
    }

    /**
     * For each target chord, rebuilds its shape: clears both pitch fields and the chart, applies
     * shiftVoicing with value, then regenerates the symbol text and its pixel width.
     */
    public void updateChordWidths(int value) {
        TimelineGroove item;
        if (grooves.selectedCount > 0) {
            // History is pushed once, before the loop, so the whole multi-groove edit becomes a
            // single snapshot.
            pushHistory();
            for (int i = 0; i < grooves.visibleCount; i++) {
                item = (TimelineGroove) grooves.get(i);
                if (item != null && (item.flags & 2) == 2) {
                    ChordList chords = item.chords;
                    // The timeline is used here only for its shared measureBuffer and
                    // chordTextPaint, even when this groove is not the one it shows.
                    BribeNorView view = timelineView;
                    for (int c = 0; c < chords.visibleCount; c++) {
                        TimelineChord chord = (TimelineChord) chords.elements[c];
                        chord.shape.pitches1 = 0;
                        chord.shape.pitches2 = 0;
                        chord.shape.chart.reset();
                        Chord.shiftVoicing(chord.shape, value);
                        // writeSymbol fills the shared measureBuffer. Its text is then measured
                        // with chordTextPaint, and the width is kept in the buffer's index field.
                        Chord.writeSymbol(chord.shape, view.measureBuffer);
                        NoteText noteText = view.measureBuffer;
                        noteText.index = (int) view.chordTextPaint.measureText(noteText.chars, 0, noteText.length);
                        NoteText chordText = view.measureBuffer;
                        // The chord's noteText is handed the buffer and given the measured width
                        // before the next chord writes into the same shared buffer.
                        chord.noteText.writeBuffer(chordText, true);
                        chord.noteText.index = chordText.index;
                    }
                }
            }
        } else {
            // Single mode returns when there is no current groove, before any history push.
            item = (TimelineGroove) grooves.currentItem();
            if (item == null) {
                return;
            }
            // The push comes before the selection check, so a snapshot is stored even when no
            // chord ends up changed.
            pushHistory();
            BribeNorView view = timelineView;
            // The guard reads the timeline's beatMapper, while the loop walks the current groove's
            // own chord list and filters by chord flag bit 2.
            if (view.beatMapper.selectedCount > 0) {
                ChordList chords = item.chords;
                for (int c = 0; c < chords.visibleCount; c++) {
                    TimelineChord chord = (TimelineChord) chords.elements[c];
                    if ((chord.flags & 2) == 2) {
                        chord.shape.pitches1 = 0;
                        chord.shape.pitches2 = 0;
                        chord.shape.chart.reset();
                        Chord.shiftVoicing(chord.shape, value);
                        Chord.writeSymbol(chord.shape, view.measureBuffer);
                        NoteText noteText = view.measureBuffer;
                        noteText.index = (int) view.chordTextPaint.measureText(noteText.chars, 0, noteText.length);
                        NoteText chordText = view.measureBuffer;
                        chord.noteText.writeBuffer(chordText, true);
                        chord.noteText.index = chordText.index;
                    }
                }
            }
        }
        // One redraw of the timeline is scheduled for both modes, after every chord has been
        // rebuilt.
        timelineView.postInvalidateOnAnimation();
    }

    /**
     * tick picks one of the five channel cells, or all five when it is -1. setRootOffset writes
     * value into each target chord's channel data and into the timeline gesture detector's
     * channel, which getProgressionViewChannelT returns.
     */
    public void setChannelValue(int tick, byte value) {
        if (grooves.selectedCount > 0) {
            // History is pushed even if no groove turns out to have flag bit 2 set.
            pushHistory();
            for (int idx = 0; idx < grooves.visibleCount; idx++) {
                TimelineGroove item = (TimelineGroove) grooves.get(idx);
                if (item != null && (item.flags & 2) == 2) {
                    BribeNorView view = timelineView;
                    ChordList chordList = item.chords;

                    // In multi-groove mode the gesture detector's channel is written again for
                    // each flagged groove with the same value, so the final state matches a single
                    // write.
                    int channel = tick;
                    if (channel == -1) {
                        for (int r = 0; r < 5; r++)
                            view.gestureDetector.channel.setRootOffset(r, (byte) value);
                    } else view.gestureDetector.channel.setRootOffset(channel, (byte) value);
                    // Every chord of a flagged groove is changed, whatever its own flag.
                    for (int i = 0; i < chordList.visibleCount; i++) {
                        TimelineChord chord = (TimelineChord) chordList.elements[i];
                        if (channel == -1) {
                            for (int c = 0; c < 5; c++)
                                chord.shape.channel.setRootOffset(c, (byte) value);
                        } else chord.shape.channel.setRootOffset(channel, (byte) value);
                    }
                    view.postInvalidateOnAnimation();
                }
            }
        } else {
            // Nothing is pushed or written when the cursor groove is null or has no selected
            // chord.
            TimelineGroove item = (TimelineGroove) grooves.get(grooves.cursor);
            if (item != null && item.chords.selectedCount > 0) {
                pushHistory();
                BribeNorView view = timelineView;

                int channel = tick;
                if (channel == -1) {
                    for (int r = 0; r < 5; r++)
                        view.gestureDetector.channel.setRootOffset(r, (byte) value);
                } else view.gestureDetector.channel.setRootOffset(channel, (byte) value);
                // This loop walks the timeline's beatMapper, the list the view is showing, while
                // the guard above tested the cursor groove's own chord list.
                for (int i = 0; i < view.beatMapper.visibleCount; i++) {
                    TimelineChord chord = (TimelineChord) view.beatMapper.elements[i];
                    if ((chord.flags & 2) == 2) {
                        if (channel == -1) {
                            for (int c = 0; c < 5; c++)
                                chord.shape.channel.setRootOffset(c, (byte) value);
                        } else chord.shape.channel.setRootOffset(channel, (byte) value);
                    }
                }
                // A single redraw is scheduled in this mode, after all chords are written.
                view.postInvalidateOnAnimation();
            }
        }
    }

    /**
     * Same pattern as setChannelValue, applied through setBeats (bit 61, the muted flag).
     */
    public void clearChannelValue(int tick, byte value) {
        if (grooves.selectedCount > 0) {
            pushHistory();
            for (int idx = 0; idx < grooves.visibleCount; idx++) {
                TimelineGroove item = (TimelineGroove) grooves.get(idx);
                if (item != null && (item.flags & 2) == 2) {
                    BribeNorView view = timelineView;
                    ChordList chordList = item.chords;

                    // A tick other than -1 is passed to setBeats as a single channel index, as it
                    // is.
                    int channel = tick;
                    if (channel == -1) {
                        for (int r = 0; r < 5; r++)
                            view.gestureDetector.channel.setBeats(r, (byte) value);
                    } else view.gestureDetector.channel.setBeats(channel, (byte) value);
                    for (int i = 0; i < chordList.visibleCount; i++) {
                        TimelineChord chord = (TimelineChord) chordList.elements[i];
                        if (channel == -1) {
                            for (int c = 0; c < 5; c++)
                                chord.shape.channel.setBeats(c, (byte) value);
                        } else chord.shape.channel.setBeats(channel, (byte) value);
                    }
                    view.postInvalidateOnAnimation();
                }
            }
        } else {
            TimelineGroove item = (TimelineGroove) grooves.get(grooves.cursor);
            if (item != null && item.chords.selectedCount > 0) {
                pushHistory();
                BribeNorView view = timelineView;

                int channel = tick;
                // The gesture detector's channel is updated before the chords, in the same order
                // as in the multi-groove path above.
                if (channel == -1) {
                    for (int r = 0; r < 5; r++)
                        view.gestureDetector.channel.setBeats(r, (byte) value);
                } else view.gestureDetector.channel.setBeats(channel, (byte) value);
                for (int i = 0; i < view.beatMapper.visibleCount; i++) {
                    TimelineChord chord = (TimelineChord) view.beatMapper.elements[i];
                    if ((chord.flags & 2) == 2) {
                        if (channel == -1) {
                            for (int c = 0; c < 5; c++)
                                chord.shape.channel.setBeats(c, (byte) value);
                        } else chord.shape.channel.setBeats(channel, (byte) value);
                    }
                }
                view.postInvalidateOnAnimation();
            }
        }
    }

    /**
     * Writes value through setOctave into the chosen channel, or into all five when tick is -1. It
     * uses the same two modes, history push and redraw as setChannelValue.
     */
    public void toggleChannelValue(int tick, byte value) {
        if (grooves.selectedCount > 0) {
            pushHistory();
            for (int idx = 0; idx < grooves.visibleCount; idx++) {
                TimelineGroove item = (TimelineGroove) grooves.get(idx);
                if (item != null && (item.flags & 2) == 2) {
                    BribeNorView view = timelineView;
                    ChordList chordList = item.chords;

                    int channel = tick;
                    if (channel == -1) {
                        for (int r = 0; r < 5; r++)
                            view.gestureDetector.channel.setOctave(r, (byte) value);
                    } else view.gestureDetector.channel.setOctave(channel, (byte) value);
                    // As in the other setters, chords in a flagged groove are changed without
                    // looking at their own flag bit.
                    for (int i = 0; i < chordList.visibleCount; i++) {
                        TimelineChord chord = (TimelineChord) chordList.elements[i];
                        if (channel == -1) {
                            for (int c = 0; c < 5; c++)
                                chord.shape.channel.setOctave(c, (byte) value);
                        } else chord.shape.channel.setOctave(channel, (byte) value);
                    }
                    view.postInvalidateOnAnimation();
                }
            }
        } else {
            TimelineGroove item = (TimelineGroove) grooves.get(grooves.cursor);
            if (item != null && item.chords.selectedCount > 0) {
                pushHistory();
                BribeNorView view = timelineView;

                int channel = tick;
                if (channel == -1) {
                    for (int r = 0; r < 5; r++)
                        view.gestureDetector.channel.setOctave(r, (byte) value);
                } else view.gestureDetector.channel.setOctave(channel, (byte) value);
                // Only chords in beatMapper that have flag bit 2 set are changed.
                for (int i = 0; i < view.beatMapper.visibleCount; i++) {
                    TimelineChord chord = (TimelineChord) view.beatMapper.elements[i];
                    if ((chord.flags & 2) == 2) {
                        if (channel == -1) {
                            for (int c = 0; c < 5; c++)
                                chord.shape.channel.setOctave(c, (byte) value);
                        } else chord.shape.channel.setOctave(channel, (byte) value);
                    }
                }
                view.postInvalidateOnAnimation();
            }
        }
    }

    /**
     * Same pattern as setChannelValue, applied through setBassNote (bits 16-21, the voicing).
     */
    public void setChannelMask(int tick, byte value) {
        if (grooves.selectedCount > 0) {
            pushHistory();
            for (int idx = 0; idx < grooves.visibleCount; idx++) {
                TimelineGroove item = (TimelineGroove) grooves.get(idx);
                if (item != null && (item.flags & 2) == 2) {
                    BribeNorView view = timelineView;
                    ChordList chordList = item.chords;

                    // When tick is -1, setBassNote is called once for each channel, 0 to 4, both
                    // on the gesture channel and on every target chord.
                    int channel = tick;
                    if (channel == -1) {
                        for (int r = 0; r < 5; r++)
                            view.gestureDetector.channel.setBassNote(r, (byte) value);
                    } else view.gestureDetector.channel.setBassNote(channel, (byte) value);
                    for (int i = 0; i < chordList.visibleCount; i++) {
                        TimelineChord chord = (TimelineChord) chordList.elements[i];
                        if (channel == -1) {
                            for (int c = 0; c < 5; c++)
                                chord.shape.channel.setBassNote(c, (byte) value);
                        } else chord.shape.channel.setBassNote(channel, (byte) value);
                    }
                    view.postInvalidateOnAnimation();
                }
            }
        } else {
            TimelineGroove item = (TimelineGroove) grooves.get(grooves.cursor);
            if (item != null && item.chords.selectedCount > 0) {
                pushHistory();
                BribeNorView view = timelineView;

                // Single mode writes the gesture channel once, then only the flagged chords of the
                // displayed list.
                int channel = tick;
                if (channel == -1) {
                    for (int r = 0; r < 5; r++)
                        view.gestureDetector.channel.setBassNote(r, (byte) value);
                } else view.gestureDetector.channel.setBassNote(channel, (byte) value);
                for (int i = 0; i < view.beatMapper.visibleCount; i++) {
                    TimelineChord chord = (TimelineChord) view.beatMapper.elements[i];
                    if ((chord.flags & 2) == 2) {
                        if (channel == -1) {
                            for (int c = 0; c < 5; c++)
                                chord.shape.channel.setBassNote(c, (byte) value);
                        } else chord.shape.channel.setBassNote(channel, (byte) value);
                    }
                }
                view.postInvalidateOnAnimation();
            }
        }
    }

    /**
     * Same pattern as setChannelValue, applied through setRootNote (bits 22-27, the inversion).
     */
    public void clearChannelMask(int tick, byte value) {
        if (grooves.selectedCount > 0) {
            pushHistory();
            for (int idx = 0; idx < grooves.visibleCount; idx++) {
                TimelineGroove item = (TimelineGroove) grooves.get(idx);
                if (item != null && (item.flags & 2) == 2) {
                    BribeNorView view = timelineView;
                    ChordList chordList = item.chords;

                    // When tick is -1, setRootNote is called once for each channel, 0 to 4. Any
                    // other tick goes to setRootNote as it is.
                    int channel = tick;
                    if (channel == -1) {
                        for (int r = 0; r < 5; r++)
                            view.gestureDetector.channel.setRootNote(r, (byte) value);
                    } else view.gestureDetector.channel.setRootNote(channel, (byte) value);
                    for (int i = 0; i < chordList.visibleCount; i++) {
                        TimelineChord chord = (TimelineChord) chordList.elements[i];
                        if (channel == -1) {
                            for (int c = 0; c < 5; c++)
                                chord.shape.channel.setRootNote(c, (byte) value);
                        } else chord.shape.channel.setRootNote(channel, (byte) value);
                    }
                    view.postInvalidateOnAnimation();
                }
            }
        } else {
            TimelineGroove item = (TimelineGroove) grooves.get(grooves.cursor);
            if (item != null && item.chords.selectedCount > 0) {
                pushHistory();
                BribeNorView view = timelineView;

                // The history push above happens only after the cursor-groove guard passes, unlike
                // updateChordWidths.
                int channel = tick;
                if (channel == -1) {
                    for (int r = 0; r < 5; r++)
                        view.gestureDetector.channel.setRootNote(r, (byte) value);
                } else view.gestureDetector.channel.setRootNote(channel, (byte) value);
                for (int i = 0; i < view.beatMapper.visibleCount; i++) {
                    TimelineChord chord = (TimelineChord) view.beatMapper.elements[i];
                    if ((chord.flags & 2) == 2) {
                        if (channel == -1) {
                            for (int c = 0; c < 5; c++)
                                chord.shape.channel.setRootNote(c, (byte) value);
                        } else chord.shape.channel.setRootNote(channel, (byte) value);
                    }
                }
                view.postInvalidateOnAnimation();
            }
        }
    }

    /**
     * Writes value through setDuration into the chosen channel, or into all five when tick is -1,
     * following the same two-mode pattern as setChannelValue.
     */
    public void setChannelLevel(int tick, byte value) {
        if (grooves.selectedCount > 0) {
            pushHistory();
            for (int idx = 0; idx < grooves.visibleCount; idx++) {
                TimelineGroove item = (TimelineGroove) grooves.get(idx);
                if (item != null && (item.flags & 2) == 2) {
                    BribeNorView view = timelineView;
                    ChordList chordList = item.chords;

                    int channel = tick;
                    if (channel == -1) {
                        for (int r = 0; r < 5; r++)
                            view.gestureDetector.channel.setDuration(r, (byte) value);
                    } else view.gestureDetector.channel.setDuration(channel, (byte) value);
                    // All chords of each flagged groove receive the same duration value.
                    for (int i = 0; i < chordList.visibleCount; i++) {
                        TimelineChord chord = (TimelineChord) chordList.elements[i];
                        if (channel == -1) {
                            for (int c = 0; c < 5; c++)
                                chord.shape.channel.setDuration(c, (byte) value);
                        } else chord.shape.channel.setDuration(channel, (byte) value);
                    }
                    view.postInvalidateOnAnimation();
                }
            }
        } else {
            TimelineGroove item = (TimelineGroove) grooves.get(grooves.cursor);
            if (item != null && item.chords.selectedCount > 0) {
                pushHistory();
                BribeNorView view = timelineView;

                int channel = tick;
                if (channel == -1) {
                    for (int r = 0; r < 5; r++)
                        view.gestureDetector.channel.setDuration(r, (byte) value);
                } else view.gestureDetector.channel.setDuration(channel, (byte) value);
                // Only flagged chords in the displayed list are written.
                for (int i = 0; i < view.beatMapper.visibleCount; i++) {
                    TimelineChord chord = (TimelineChord) view.beatMapper.elements[i];
                    if ((chord.flags & 2) == 2) {
                        if (channel == -1) {
                            for (int c = 0; c < 5; c++)
                                chord.shape.channel.setDuration(c, (byte) value);
                        } else chord.shape.channel.setDuration(channel, (byte) value);
                    }
                }
                view.postInvalidateOnAnimation();
            }
        }
    }

    /**
     * Unlike the single-value setters, tick goes straight to setNotePair together with two values.
     * -1 is not expanded into five calls here, so its meaning is left to setNotePair.
     */
    public void setChannelPair(int tick, byte v1, byte v2) {
        if (grooves.selectedCount > 0) {
            pushHistory();
            for (int idx = 0; idx < grooves.visibleCount; idx++) {
                TimelineGroove item = (TimelineGroove) grooves.get(idx);
                if (item != null && (item.flags & 2) == 2) {
                    BribeNorView view = timelineView;
                    ChordList chordList = item.chords;

                    view.gestureDetector.channel.setNotePair(tick, v1, v2);
                    for (int i = 0; i < chordList.visibleCount; i++) {
                        TimelineChord chord = (TimelineChord) chordList.elements[i];
                        chord.shape.channel.setNotePair(tick, v1, v2);
                    }
                    view.postInvalidateOnAnimation();
                }
            }
        } else {
            TimelineGroove item = (TimelineGroove) grooves.get(grooves.cursor);
            if (item != null && item.chords.selectedCount > 0) {
                pushHistory();
                BribeNorView view = timelineView;

                // The gesture channel and each flagged chord get the same pair, in that order.
                view.gestureDetector.channel.setNotePair(tick, v1, v2);
                for (int i = 0; i < view.beatMapper.visibleCount; i++) {
                    TimelineChord chord = (TimelineChord) view.beatMapper.elements[i];
                    if ((chord.flags & 2) == 2) {
                        chord.shape.channel.setNotePair(tick, v1, v2);
                    }
                }
                view.postInvalidateOnAnimation();
            }
        }
    }

    /**
     * Sets spanCount on every target chord and records value as the timeline's lastLabelIndex.
     * setChannel reports spanCount back as -1 when the chosen chords differ.
     */
    public void setTickIndex(int value) {
        if (this.grooves.selectedCount > 0) {
            pushHistory();
            for (int idx = 0; idx < this.grooves.visibleCount; idx++) {
                TimelineGroove item = (TimelineGroove) this.grooves.get(idx);
                if (item != null && (item.flags & 2) == 2) {
                    BribeNorView view = this.timelineView;
                    ChordList chordList = item.chords;

                    // lastLabelIndex is set once for each flagged groove, always to the same
                    // value.
                    view.lastLabelIndex = value;
                    for (int i = 0; i < chordList.visibleCount; i++) {
                        TimelineChord chord = (TimelineChord) chordList.elements[i];
                        chord.spanCount = value;
                    }
                    view.postInvalidateOnAnimation();
                }
            }
        } else {
            TimelineGroove item = (TimelineGroove) grooves.get(grooves.cursor);
            if (item != null && item.chords.selectedCount > 0) {
                pushHistory();
                BribeNorView view = timelineView;

                view.lastLabelIndex = value;
                for (int i = 0; i < view.beatMapper.visibleCount; i++) {
                    TimelineChord chord = (TimelineChord) view.beatMapper.elements[i];
                    if ((chord.flags & 2) == 2) {
                        chord.spanCount = value;
                    }
                }
                view.postInvalidateOnAnimation();
            }
        }
    }

    /**
     * Writes value through setVelocity into the chosen channel, or into all five when tick is -1,
     * following the same two-mode pattern as setChannelValue.
     */
    public void setChannelGate(int tick, byte value) {
        if (grooves.selectedCount > 0) {
            pushHistory();
            for (int idx = 0; idx < grooves.visibleCount; idx++) {
                TimelineGroove item = (TimelineGroove) grooves.get(idx);
                if (item != null && (item.flags & 2) == 2) {
                    BribeNorView view = timelineView;
                    ChordList chordList = item.chords;

                    int channel = tick;
                    if (channel == -1) {
                        for (int r = 0; r < 5; r++)
                            view.gestureDetector.channel.setVelocity(r, (byte) value);
                    } else view.gestureDetector.channel.setVelocity(channel, (byte) value);
                    for (int i = 0; i < chordList.visibleCount; i++) {
                        TimelineChord chord = (TimelineChord) chordList.elements[i];
                        if (channel == -1) {
                            for (int c = 0; c < 5; c++)
                                chord.shape.channel.setVelocity(c, (byte) value);
                        } else chord.shape.channel.setVelocity(channel, (byte) value);
                    }
                    view.postInvalidateOnAnimation();
                }
            }
        } else {
            TimelineGroove item = (TimelineGroove) grooves.get(grooves.cursor);
            if (item != null && item.chords.selectedCount > 0) {
                pushHistory();
                BribeNorView view = timelineView;

                int channel = tick;
                if (channel == -1) {
                    for (int r = 0; r < 5; r++)
                        view.gestureDetector.channel.setVelocity(r, (byte) value);
                } else view.gestureDetector.channel.setVelocity(channel, (byte) value);
                // Only flagged chords in the displayed list receive the velocity.
                for (int i = 0; i < view.beatMapper.visibleCount; i++) {
                    TimelineChord chord = (TimelineChord) view.beatMapper.elements[i];
                    if ((chord.flags & 2) == 2) {
                        if (channel == -1) {
                            for (int c = 0; c < 5; c++)
                                chord.shape.channel.setVelocity(c, (byte) value);
                        } else chord.shape.channel.setVelocity(channel, (byte) value);
                    }
                }
                view.postInvalidateOnAnimation();
            }
        }
    }

    /**
     * Writes value through setAccent into the chosen channel, or into all five when tick is -1,
     * following the same two-mode pattern as setChannelValue.
     */
    public void setChannelOffset(int tick, byte value) {
        if (grooves.selectedCount > 0) {
            pushHistory();
            for (int idx = 0; idx < grooves.visibleCount; idx++) {
                TimelineGroove item = (TimelineGroove) grooves.get(idx);
                if (item != null && (item.flags & 2) == 2) {
                    BribeNorView view = timelineView;
                    ChordList chordList = item.chords;

                    int channel = tick;
                    if (channel == -1) {
                        for (int r = 0; r < 5; r++)
                            view.gestureDetector.channel.setAccent(r, (byte) value);
                    } else view.gestureDetector.channel.setAccent(channel, (byte) value);
                    for (int i = 0; i < chordList.visibleCount; i++) {
                        TimelineChord chord = (TimelineChord) chordList.elements[i];
                        if (channel == -1) {
                            for (int c = 0; c < 5; c++)
                                chord.shape.channel.setAccent(c, (byte) value);
                        } else chord.shape.channel.setAccent(channel, (byte) value);
                    }
                    view.postInvalidateOnAnimation();
                }
            }
        } else {
            TimelineGroove item = (TimelineGroove) grooves.get(grooves.cursor);
            if (item != null && item.chords.selectedCount > 0) {
                pushHistory();
                BribeNorView view = timelineView;

                int channel = tick;
                if (channel == -1) {
                    for (int r = 0; r < 5; r++)
                        view.gestureDetector.channel.setAccent(r, (byte) value);
                } else view.gestureDetector.channel.setAccent(channel, (byte) value);
                // Only flagged chords in the displayed list receive the accent.
                for (int i = 0; i < view.beatMapper.visibleCount; i++) {
                    TimelineChord chord = (TimelineChord) view.beatMapper.elements[i];
                    if ((chord.flags & 2) == 2) {
                        if (channel == -1) {
                            for (int c = 0; c < 5; c++)
                                chord.shape.channel.setAccent(c, (byte) value);
                        } else chord.shape.channel.setAccent(channel, (byte) value);
                    }
                }
                view.postInvalidateOnAnimation();
            }
        }
    }

    @Override
    public void addView(View child, int index, LayoutParams params) {
        // Every addView overload of ViewGroup ends in this method, inflation included, so each
        // child is sorted into its field by type before it is attached. A second child of the same
        // type replaces the field but stays attached. Any other type throws before super.addView,
        // so it is never attached.
        if (child instanceof GrooveLayoutView) grooveLayout = (GrooveLayoutView) child;
        else if (child instanceof BribeNorView) timelineView = (BribeNorView) child;
        else if (child instanceof PresetLibraryView) presetLibrary = (PresetLibraryView) child;
        else {
            throw new IllegalArgumentException("The " + child + "instance of " + child.getClass().toString() + "is not a valid child of BribeNorLayoutView");
        }
        super.addView(child, index, params);
    }

    // Unpacks the per-channel bit fields of the selected chords; -1 marks a value that differs between them
    public void setChannel(int tick) {
        // first tracks the first chord, for spanCount and activeIndex. firstChannel tracks the
        // first channel cell read across all chords, so with tick -1 the five cells of every chord
        // fold into one summary.
        boolean first = true;
        boolean firstChannel = true;
        chordSummary.reset();
        if (grooves.selectedCount > 0) {
            for (int idx = 0; idx < grooves.visibleCount; idx++) {
                TimelineGroove item = (TimelineGroove) grooves.get(idx);
                if (item != null && (item.flags & 2) == 2) {
                    for (int c = 0; c < item.chords.visibleCount; c++) {
                        TimelineChord chord = (TimelineChord) item.chords.elements[c];
                        if (first) {
                            chordSummary.spanCount = chord.spanCount;
                            chordSummary.activeIndex = chord.activeIndex;
                            first = false;
                        } else {
                            if (chordSummary.spanCount != chord.spanCount)
                                chordSummary.spanCount = -1;
                            if (chordSummary.activeIndex != chord.activeIndex)
                                chordSummary.activeIndex = -1;
                        }
                        int r;
                        if (tick == -1) {
                            for (r = 0; r < 5; r++) {
                                if (firstChannel) {
                                    // Cell bit layout: 0-7 rootOffset, 8-15 octave, 16-21 voicing,
                                    // 22-27 inversion, 28-33 duration, 34-39 firstNote, 40-45
                                    // secondNote, 46-51 velocity, 52-59 accent and 61 muted. Bit
                                    // 60 and bits 62-63 are not read. A cell of 0x30205 gives
                                    // rootOffset 5, octave 2, voicing 3 and 0 for the rest.
                                    chordSummary.rootOffset = (int) (chord.shape.channel.cells[r] & ((long) 0xFF));
                                    chordSummary.octave = (int) ((chord.shape.channel.cells[r] >> 8) & ((long) 0xFF));
                                    chordSummary.voicing = (int) ((chord.shape.channel.cells[r] >> 16) & ((long) 0x3F));
                                    chordSummary.inversion = (int) ((chord.shape.channel.cells[r] >> 22) & ((long) 0x3F));
                                    chordSummary.duration = (int) ((chord.shape.channel.cells[r] >> 28) & ((long) 0x3F));
                                    chordSummary.firstNote = (int) ((chord.shape.channel.cells[r] >> 34) & ((long) 0x3F));
                                    chordSummary.secondNote = (int) ((chord.shape.channel.cells[r] >> 40) & ((long) 0x3F));
                                    chordSummary.velocity = (int) ((chord.shape.channel.cells[r] >> 46) & ((long) 0x3F));
                                    chordSummary.accent = (int) ((chord.shape.channel.cells[r] >> 52) & ((long) 0xFF));
                                    chordSummary.muted = (int) ((chord.shape.channel.cells[r] >> 61) & ((long) 0x01));
                                    firstChannel = false;
                                } else {
                                    // Masked fields are never negative, so once a field is -1 no
                                    // later cell can match it and it stays -1.
                                    if (chordSummary.rootOffset != (int) (chord.shape.channel.cells[r] & ((long) 0xFF)))
                                        chordSummary.rootOffset = -1;
                                    if (chordSummary.octave != (int) ((chord.shape.channel.cells[r] >> 8) & ((long) 0xFF)))
                                        chordSummary.octave = -1;
                                    if (chordSummary.voicing != (int) ((chord.shape.channel.cells[r] >> 16) & ((long) 0x3F)))
                                        chordSummary.voicing = -1;
                                    if (chordSummary.inversion != (int) ((chord.shape.channel.cells[r] >> 22) & ((long) 0x3F)))
                                        chordSummary.inversion = -1;
                                    if (chordSummary.duration != (int) ((chord.shape.channel.cells[r] >> 28) & ((long) 0x3F)))
                                        chordSummary.duration = -1;
                                    if (chordSummary.firstNote != (int) ((chord.shape.channel.cells[r] >> 34) & ((long) 0x3F)))
                                        chordSummary.firstNote = -1;
                                    if (chordSummary.secondNote != (int) ((chord.shape.channel.cells[r] >> 40) & ((long) 0x3F)))
                                        chordSummary.secondNote = -1;
                                    if (chordSummary.velocity != (int) ((chord.shape.channel.cells[r] >> 46) & ((long) 0x3F)))
                                        chordSummary.velocity = -1;
                                    if (chordSummary.accent != (int) ((chord.shape.channel.cells[r] >> 52) & ((long) 0xFF)))
                                        chordSummary.accent = -1;
                                    if (chordSummary.muted != (int) ((chord.shape.channel.cells[r] >> 61) & ((long) 0x01)))
                                        chordSummary.muted = -1;
                                }
                            }
                        } else {
                            if (firstChannel) {
                                // With a single tick, only that cell of each chord is read, so
                                // tick must be a valid index into cells.
                                chordSummary.rootOffset = (int) (chord.shape.channel.cells[tick] & ((long) 0xFF));
                                chordSummary.octave = (int) ((chord.shape.channel.cells[tick] >> 8) & ((long) 0xFF));
                                chordSummary.voicing = (int) ((chord.shape.channel.cells[tick] >> 16) & ((long) 0x3F));
                                chordSummary.inversion = (int) ((chord.shape.channel.cells[tick] >> 22) & ((long) 0x3F));
                                chordSummary.duration = (int) ((chord.shape.channel.cells[tick] >> 28) & ((long) 0x3F));
                                chordSummary.firstNote = (int) ((chord.shape.channel.cells[tick] >> 34) & ((long) 0x3F));
                                chordSummary.secondNote = (int) ((chord.shape.channel.cells[tick] >> 40) & ((long) 0x3F));
                                chordSummary.velocity = (int) ((chord.shape.channel.cells[tick] >> 46) & ((long) 0x3F));
                                chordSummary.accent = (int) ((chord.shape.channel.cells[tick] >> 52) & ((long) 0xFF));
                                chordSummary.muted = (int) ((chord.shape.channel.cells[tick] >> 61) & ((long) 0x01));
                                firstChannel = false;
                            } else {
                                if (chordSummary.rootOffset != (int) (chord.shape.channel.cells[tick] & ((long) 0xFF)))
                                    chordSummary.rootOffset = -1;
                                if (chordSummary.octave != (int) ((chord.shape.channel.cells[tick] >> 8) & ((long) 0xFF)))
                                    chordSummary.octave = -1;
                                if (chordSummary.voicing != (int) ((chord.shape.channel.cells[tick] >> 16) & ((long) 0x3F)))
                                    chordSummary.voicing = -1;
                                if (chordSummary.inversion != (int) ((chord.shape.channel.cells[tick] >> 22) & ((long) 0x3F)))
                                    chordSummary.inversion = -1;
                                if (chordSummary.duration != (int) ((chord.shape.channel.cells[tick] >> 28) & ((long) 0x3F)))
                                    chordSummary.duration = -1;
                                if (chordSummary.firstNote != (int) ((chord.shape.channel.cells[tick] >> 34) & ((long) 0x3F)))
                                    chordSummary.firstNote = -1;
                                if (chordSummary.secondNote != (int) ((chord.shape.channel.cells[tick] >> 40) & ((long) 0x3F)))
                                    chordSummary.secondNote = -1;
                                if (chordSummary.velocity != (int) ((chord.shape.channel.cells[tick] >> 46) & ((long) 0x3F)))
                                    chordSummary.velocity = -1;
                                if (chordSummary.accent != (int) ((chord.shape.channel.cells[tick] >> 52) & ((long) 0xFF)))
                                    chordSummary.accent = -1;
                                if (chordSummary.muted != (int) ((chord.shape.channel.cells[tick] >> 61) & ((long) 0x01)))
                                    chordSummary.muted = -1;
                            }
                        }
                    }
                }
            }
        } else {
            // Single-groove mode folds values the same way, but only for flagged chords of the
            // cursor groove and only when it has selected chords. Otherwise chordSummary keeps the
            // values that reset() gave it.
            TimelineGroove item = (TimelineGroove) grooves.get(grooves.cursor);
            if (item != null && item.chords.selectedCount > 0) {
                for (int c = 0; c < item.chords.visibleCount; c++) {
                    TimelineChord chord = (TimelineChord) item.chords.elements[c];
                    if ((chord.flags & 2) == 2) {
                        if (first) {
                            chordSummary.spanCount = chord.spanCount;
                            chordSummary.activeIndex = chord.activeIndex;
                            first = false;
                        } else {
                            if (chordSummary.spanCount != chord.spanCount)
                                chordSummary.spanCount = -1;
                            if (chordSummary.activeIndex != chord.activeIndex)
                                chordSummary.activeIndex = -1;
                        }
                        int r;
                        if (tick == -1) {
                            for (r = 0; r < 5; r++) {
                                if (firstChannel) {
                                    chordSummary.rootOffset = (int) (chord.shape.channel.cells[r] & ((long) 0xFF));
                                    chordSummary.octave = (int) ((chord.shape.channel.cells[r] >> 8) & ((long) 0xFF));
                                    chordSummary.voicing = (int) ((chord.shape.channel.cells[r] >> 16) & ((long) 0x3F));
                                    chordSummary.inversion = (int) ((chord.shape.channel.cells[r] >> 22) & ((long) 0x3F));
                                    chordSummary.duration = (int) ((chord.shape.channel.cells[r] >> 28) & ((long) 0x3F));
                                    chordSummary.firstNote = (int) ((chord.shape.channel.cells[r] >> 34) & ((long) 0x3F));
                                    chordSummary.secondNote = (int) ((chord.shape.channel.cells[r] >> 40) & ((long) 0x3F));
                                    chordSummary.velocity = (int) ((chord.shape.channel.cells[r] >> 46) & ((long) 0x3F));
                                    chordSummary.accent = (int) ((chord.shape.channel.cells[r] >> 52) & ((long) 0xFF));
                                    chordSummary.muted = (int) ((chord.shape.channel.cells[r] >> 61) & ((long) 0x01));
                                    firstChannel = false;
                                } else {
                                    if (chordSummary.rootOffset != (int) (chord.shape.channel.cells[r] & ((long) 0xFF)))
                                        chordSummary.rootOffset = -1;
                                    if (chordSummary.octave != (int) ((chord.shape.channel.cells[r] >> 8) & ((long) 0xFF)))
                                        chordSummary.octave = -1;
                                    if (chordSummary.voicing != (int) ((chord.shape.channel.cells[r] >> 16) & ((long) 0x3F)))
                                        chordSummary.voicing = -1;
                                    if (chordSummary.inversion != (int) ((chord.shape.channel.cells[r] >> 22) & ((long) 0x3F)))
                                        chordSummary.inversion = -1;
                                    if (chordSummary.duration != (int) ((chord.shape.channel.cells[r] >> 28) & ((long) 0x3F)))
                                        chordSummary.duration = -1;
                                    if (chordSummary.firstNote != (int) ((chord.shape.channel.cells[r] >> 34) & ((long) 0x3F)))
                                        chordSummary.firstNote = -1;
                                    if (chordSummary.secondNote != (int) ((chord.shape.channel.cells[r] >> 40) & ((long) 0x3F)))
                                        chordSummary.secondNote = -1;
                                    if (chordSummary.velocity != (int) ((chord.shape.channel.cells[r] >> 46) & ((long) 0x3F)))
                                        chordSummary.velocity = -1;
                                    if (chordSummary.accent != (int) ((chord.shape.channel.cells[r] >> 52) & ((long) 0xFF)))
                                        chordSummary.accent = -1;
                                    if (chordSummary.muted != (int) ((chord.shape.channel.cells[r] >> 61) & ((long) 0x01)))
                                        chordSummary.muted = -1;
                                }
                            }
                        } else {
                            if (firstChannel) {
                                chordSummary.rootOffset = (int) (chord.shape.channel.cells[tick] & ((long) 0xFF));
                                chordSummary.octave = (int) ((chord.shape.channel.cells[tick] >> 8) & ((long) 0xFF));
                                chordSummary.voicing = (int) ((chord.shape.channel.cells[tick] >> 16) & ((long) 0x3F));
                                chordSummary.inversion = (int) ((chord.shape.channel.cells[tick] >> 22) & ((long) 0x3F));
                                chordSummary.duration = (int) ((chord.shape.channel.cells[tick] >> 28) & ((long) 0x3F));
                                chordSummary.firstNote = (int) ((chord.shape.channel.cells[tick] >> 34) & ((long) 0x3F));
                                chordSummary.secondNote = (int) ((chord.shape.channel.cells[tick] >> 40) & ((long) 0x3F));
                                chordSummary.velocity = (int) ((chord.shape.channel.cells[tick] >> 46) & ((long) 0x3F));
                                chordSummary.accent = (int) ((chord.shape.channel.cells[tick] >> 52) & ((long) 0xFF));
                                chordSummary.muted = (int) ((chord.shape.channel.cells[tick] >> 61) & ((long) 0x01));
                                firstChannel = false;
                            } else {
                                if (chordSummary.rootOffset != (int) (chord.shape.channel.cells[tick] & ((long) 0xFF)))
                                    chordSummary.rootOffset = -1;
                                if (chordSummary.octave != (int) ((chord.shape.channel.cells[tick] >> 8) & ((long) 0xFF)))
                                    chordSummary.octave = -1;
                                if (chordSummary.voicing != (int) ((chord.shape.channel.cells[tick] >> 16) & ((long) 0x3F)))
                                    chordSummary.voicing = -1;
                                if (chordSummary.inversion != (int) ((chord.shape.channel.cells[tick] >> 22) & ((long) 0x3F)))
                                    chordSummary.inversion = -1;
                                if (chordSummary.duration != (int) ((chord.shape.channel.cells[tick] >> 28) & ((long) 0x3F)))
                                    chordSummary.duration = -1;
                                if (chordSummary.firstNote != (int) ((chord.shape.channel.cells[tick] >> 34) & ((long) 0x3F)))
                                    chordSummary.firstNote = -1;
                                if (chordSummary.secondNote != (int) ((chord.shape.channel.cells[tick] >> 40) & ((long) 0x3F)))
                                    chordSummary.secondNote = -1;
                                if (chordSummary.velocity != (int) ((chord.shape.channel.cells[tick] >> 46) & ((long) 0x3F)))
                                    chordSummary.velocity = -1;
                                if (chordSummary.accent != (int) ((chord.shape.channel.cells[tick] >> 52) & ((long) 0xFF)))
                                    chordSummary.accent = -1;
                                if (chordSummary.muted != (int) ((chord.shape.channel.cells[tick] >> 61) & ((long) 0x01)))
                                    chordSummary.muted = -1;
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public boolean checkLayoutParams(LayoutParams params) {
        // Any other params type is rejected, so ViewGroup converts it through
        // generateLayoutParams(LayoutParams) and the casts in onMeasure and onLayout hold.
        return params instanceof ChildLayoutParams;
    }

    public boolean isEditMode() {
        // True when any groove is selected or the timeline's current list has a selected chord.
        // The second test reads beatMapper, not the cursor groove's own list.
        return this.grooves.selectedCount > 0 || this.timelineView.beatMapper.selectedCount > 0;
    }

    /**
     * Uses the same test as hasChords. The listener must be a BribeNorController or the
     * cast throws.
     */
    public void notifyHasChords() {
        if (this.progressionListener != null) {
            // Computed like isEditMode and passed to the controller through setEditMode. Nothing
            // happens when no listener is set.
            boolean hasChords = this.grooves.selectedCount > 0 || this.timelineView.beatMapper.selectedCount > 0;
            ((BribeNorController) this.progressionListener).setEditMode(hasChords);
        }
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        // The most specific source type is matched first, so MarginLayoutParams keep their
        // margins. A plain LayoutParams keeps its width and height and gets zero margins.
        if (p instanceof ChildLayoutParams) {
            return new ChildLayoutParams((ChildLayoutParams) p);
        } else if (p instanceof MarginLayoutParams) {
            return new ChildLayoutParams((MarginLayoutParams) p);
        } else {
            return new ChildLayoutParams(p);
        }
    }

    /**
     * Picks the groove layout when grooves are selected, or the timeline when the cursor groove
     * has selected chords. Otherwise it turns both highlights on through setHighlightVisible(true)
     * and returns null, so even this lookup can change what is drawn.
     */
    public TimelineItem getActiveChild() {
        if (grooves.selectedCount > 0)
            return grooveLayout.getActiveChild();
        TimelineGroove item = (TimelineGroove) grooves.get(grooves.cursor);
        if (item != null && item.chords.selectedCount > 0) {
            return timelineView.getActiveChild();
        }
        setHighlightVisible(true);
        return null;
    }

    public TimelineChord getFirstChord() {
        TimelineGroove item;
        item = (TimelineGroove) grooves.get(grooves.cursor);
        // Returns index 0 of the cursor groove's chords, or null when that groove is missing or
        // has no visible chords.
        return item != null && item.chords.visibleCount > 0 ?
                (TimelineChord) item.chords.get(0) : null;
    }

    public TimelineGroove getGroove() {
        // Goes through currentItem, while getFirstChord and getSelected go through cursor.
        return (TimelineGroove) grooves.currentItem();
    }

    public GrooveLayoutView getGrooveLayout() {
        return this.grooveLayout;
    }

    public PackedChordData getProgressionViewChannelT() {
        // This is the channel that the setters above write alongside the chords.
        return this.timelineView.gestureDetector.channel;
    }

    public int getSelected() {
        // Returns the cursor index in the groove list, not a count of selected grooves.
        return grooves.cursor;
    }

    public BribeNorView getTimelineView() {
        return this.timelineView;
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        // Reads the padding fields stored by the last onMeasure. yMax, the width minus the right
        // padding, is the right bound for every child.
        int dx = leftPadding;
        int dy = topPadding;
        int ww = r - l;
        int wh = b - t;
        int yMax = ww - rightPadding;

        ChildLayoutParams params;
        int yMin = 0;
        params = (ChildLayoutParams) grooveLayout.getLayoutParams();
        // The groove layout spans from its top margin down to the full height of this view, wh,
        // rather than to its own measured height.
        grooveLayout.layout(dx + params.leftMargin, dy + params.topMargin, yMax - params.rightMargin, wh);
        yMin = grooveLayout.getMeasuredHeight() + dy + params.topMargin;

        int yMax2 = 0;
        params = (ChildLayoutParams) presetLibrary.getLayoutParams();
        // The preset library starts at the same top as the groove layout and is given exactly its
        // measured height, so the two share the top region.
        presetLibrary.layout(dx + params.leftMargin, dy + params.topMargin, yMax - params.rightMargin, presetLibrary.getMeasuredHeight() + dy + params.topMargin);
        yMax2 = presetLibrary.getMeasuredHeight() + dy + params.topMargin;

        // topOffset is the larger of the two bottom edges. For example, a groove bottom of 140 and
        // a library bottom of 120 give 140.
        timelineView.topOffset = yMin < yMax2 ? yMax2 : yMin;

        params = (ChildLayoutParams) timelineView.getLayoutParams();
        // The timeline's frame also starts at the top, and its bottom adds topOffset to its
        // measured height. topOffset is stored on the view before layout, for the view's own use.
        timelineView.layout(dx + params.leftMargin, dy + params.topMargin, yMax - params.rightMargin, timelineView.topOffset + dy + params.topMargin + timelineView.getMeasuredHeight());
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int wspec = MeasureSpec.getSize(widthMeasureSpec);
        int hspec = MeasureSpec.getSize(heightMeasureSpec);
        int hMode = MeasureSpec.getMode(heightMeasureSpec);

        leftPadding = getPaddingLeft();
        topPadding = getPaddingTop();
        this.rightPadding = getPaddingRight();
        this.bottomPadding = getPaddingBottom();

        int wmax = wspec - (leftPadding + this.rightPadding);

        ChildLayoutParams params = (ChildLayoutParams) grooveLayout.getLayoutParams();
        // Each child is measured at the content width minus its horizontal margins, in EXACTLY
        // mode, with the parent's own height spec and no height used. No child's height is reduced
        // by the others.
        measureChildWithMargins(grooveLayout, MeasureSpec.makeMeasureSpec(wmax - (params.leftMargin + params.rightMargin), MeasureSpec.EXACTLY), 0, heightMeasureSpec, 0);
        int lheight = grooveLayout.getMeasuredHeight() + params.topMargin + params.bottomMargin;

        int rheight = 0;
        params = (ChildLayoutParams) presetLibrary.getLayoutParams();
        measureChildWithMargins(presetLibrary, MeasureSpec.makeMeasureSpec(wmax - (params.leftMargin + params.rightMargin), MeasureSpec.EXACTLY), 0, heightMeasureSpec, 0);
        rheight = presetLibrary.getMeasuredHeight() + params.topMargin + params.bottomMargin;

        params = (ChildLayoutParams) timelineView.getLayoutParams();
        measureChildWithMargins(timelineView, MeasureSpec.makeMeasureSpec(wmax - (params.leftMargin + params.rightMargin), MeasureSpec.EXACTLY), 0, heightMeasureSpec, 0);
        // The height stacks the timeline under the taller of the groove layout and the preset
        // library, because those two share the top. For example, padding 8 and 8, timeline 300,
        // groove 120 and library 100 give 16 + 300 + 120 = 436.
        int height = this.topPadding + this.bottomPadding + (timelineView.getMeasuredHeight() + params.topMargin + params.bottomMargin);
        height = Math.max(Math.max(lheight, rheight) + height, this.getSuggestedMinimumHeight());
        // The width is the spec's size whatever its mode, raised to the suggested minimum when
        // that is larger.
        int cWidth = Math.max(wspec, this.getSuggestedMinimumWidth());
        // EXACTLY keeps the given height. AT_MOST caps the computed height, so 436 under an
        // AT_MOST of 400 becomes 400. UNSPECIFIED takes the full 436.
        if (hMode != MeasureSpec.EXACTLY) {
            if (hMode == MeasureSpec.AT_MOST) {
                hspec = Math.min(hspec, height);
            } else {
                hspec = height;
            }
        }
        this.setMeasuredDimension(cWidth, hspec);
    }

    public void setChord(Chord chord) {
        // History is pushed only when the timeline has a selected chord, but the chord is passed
        // on to the timeline either way.
        if (timelineView.beatMapper.selectedCount > 0) {
            pushHistory();
        }
        timelineView.setChord(chord);
    }

    public void setInfoMode(int value) {
        timelineView.setInfoMode(value);
    }

    public void setBribeNorListener2(ChordActionHandler listener) {
        // With null, pushHistory, the playback restart in setGrooveAt and notifyHasChords all do
        // nothing, because each checks for a listener first.
        this.progressionListener = listener;
    }

    public void setRepeatVisible(boolean visible) {
        // The repeat flag redraws both the timeline and the groove layout. The tick flag below
        // redraws only the timeline.
        this.repeatVisible = visible;
        timelineView.postInvalidateOnAnimation();
        grooveLayout.postInvalidateOnAnimation();
    }

    public void setTickIndexVisible(boolean visible) {
        this.tickVisible = visible;
        timelineView.postInvalidateOnAnimation();
    }

    @Override
    public boolean shouldDelayChildPressedState() {
        // Returning false tells the framework not to delay children's pressed state, the delay
        // that scrolling containers use to tell a tap from a scroll.
        return false;
    }

    /**
     * Plain margin params. This is the only type that checkLayoutParams accepts, and onMeasure and
     * onLayout cast every child's params to it.
     */
    public static class ChildLayoutParams extends ViewGroup.MarginLayoutParams {
        public ChildLayoutParams(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public ChildLayoutParams(int w, int h) {
            super(w, h);
        }

        public ChildLayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }

        public ChildLayoutParams(ViewGroup.MarginLayoutParams source) {
            super(source);
        }
    }

}
