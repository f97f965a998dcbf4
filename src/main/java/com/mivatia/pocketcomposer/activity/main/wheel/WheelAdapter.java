/*
 * Builds the chord list shown on a wheel and labels each entry. refreshTask does the work in two
 * steps. Its execute fills items: in part 1 it picks a builder from mode and variant, and in every
 * other part ChordFitter.addChords fills it. Its run then checks the selection, tells the listener
 * about the selected chord, writes each label and moves the list to the selection. select() and
 * the public fields (beatIndex, tuningSlot, mode, variant, selectedPart) decide what the next
 * refresh builds.
 */
package com.mivatia.pocketcomposer.activity.main.wheel;

import listmodel.ListAdapter;
import listmodel.ListItem;
import text.buffer.EllipsisTextBuffer;
import text.buffer.GrowableList;
import app.chord.Chord;
import app.chord.ChordBuilder;
import app.chord.ChordFitter;
import chord.ChordCodec;
import app.cyrorio.ChildListList;
import app.chords.ChordNotes;
import app.music.IntervalTable;
import data.scale.ScaleState;
import data.scale.ScaleTables;
import threads.Task;

public class WheelAdapter extends ListAdapter<WheelAdapter.WheelItem> {
  public int beatIndex;
  public int tuningSlot;
  public int mode;
  public int variant;
  public boolean reverse;
  public boolean listenerActive;
  /**
   * One selected index per part, indexed by selectedPart, so each part keeps its own selection.
   */
  public int [] selectedIndices = new int [2];
  public int selectedPart = 0;

  public WheelListener listener;
  public final Chord settings;

  public interface WheelListener { }

  /**
   * run reads the items that execute has just filled, so the two are meant to run as a pair in
   * that order.
   */
  public Task refreshTask = new Task ( ) {
    @Override
    public void execute(Task task) {
      ChordBuilder builder = ChordBuilder.getInstance();
      int beatOffset = beatIndex;
      ScaleState scaleState = ScaleTables.state;
      // The start note is wrapped once into 0..11. For example, beatIndex 2 with step 5 gives -3,
      // which becomes 9; only a single 12 is added.
      int startNote = beatOffset - scaleState.step;
      if (startNote < 0) {
        startNote += 12;
      }

      // Only part 1 looks at mode; any other part falls through to ChordFitter.addChords.
      if (selectedPart == 1) {
        switch (mode) {
          case 3: {
            ChordFitter fitter = ChordFitter.getInstance();
            ChildListList chords = items;
            int slot = tuningSlot;
            int beat = beatIndex;
            chords.size = 0;
            // fit fills fitter.noteIndices, where -1 marks a missing note, and that array is read
            // below.
            fitter.fit(slot);
            int[] notes = fitter.noteIndices;
            // Semitone offsets of the fitted notes, 0 where a note is missing
            int offset0 = notes[0] == -1 ? 0 : IntervalTable.intervals[notes[0]].semitones;
            int offset1 = notes[1] == -1 ? 0 : IntervalTable.intervals[notes[1]].semitones;
            int offset2 = notes[2] == -1 ? 0 : IntervalTable.intervals[notes[2]].semitones;
            ChordBuilder fitBuilder = ChordBuilder.getInstance();
            // Shift binds tighter than |, so bit 0 is always set, plus the bits at offset0 and
            // offset1. For example, offsets 4 and 7 give 16|1|128 = 145.
            int pattern = 1 << offset0 | 1 | 1 << offset1;
            // If both offsets are 0, the pattern would be bit 0 alone, so nothing is added.
            if (offset0 != 0 || offset1 != 0) {
              fitBuilder.addChordPitch(chords, pattern, beat);
            }
            int triad = pattern | 1 << offset2;
            if (offset2 != 0) {
              fitBuilder.addChordPitch(chords, triad, beat);
            }
            // Upper notes lie one octave higher
            notes = fitter.noteIndices;
            // A missing note gives offset 0, so its bit is 1, which is already in triad; the
            // checks below skip it.
            int offset3 = notes[3] == -1 ? 0 : IntervalTable.intervals[notes[3]].semitones + 12;
            int bit3 = 1 << offset3;
            int offset4 = notes[4] == -1 ? 0 : IntervalTable.intervals[notes[4]].semitones + 12;
            int bit4 = 1 << offset4;
            int offset5 = notes[5] == -1 ? 0 : IntervalTable.intervals[notes[5]].semitones + 12;
            int bit5 = 1 << offset5;
            int extended;
            // This holds only when triad has every bit of 0x491 (1169) set.
            if ((triad & 0x491) == 1169) {
              if (offset3 != 0) {
                fitBuilder.addChordPitch(chords, triad | bit3, beat);
              }
              if (offset5 != 0) {
                fitBuilder.addChordPitch(chords, triad | bit5, beat);
              }
              if (offset3 == 0) {
                return;
              }
              extended = triad | bit3;
              if (offset5 == 0) {
                return;
              }
            } else {
              // In this branch only an exact 14 counts: offset3 itself, offset4 minus offset0, and
              // offset5 minus offset1. For example, offset0 4 with offset4 18 passes.
              if (offset3 == 14) {
                fitBuilder.addChordPitch(chords, triad | bit3, beat);
              }
              int span4 = offset4 - offset0;
              if (span4 == 14) {
                fitBuilder.addChordPitch(chords, triad | bit4, beat);
              }
              int span5 = offset5 - offset1;
              if (span5 == 14 && beat + offset5 != 23) {
                fitBuilder.addChordPitch(chords, triad | bit5, beat);
              }
              if (offset3 == 14) {
                triad |= bit3;
                if (span4 == 14) {
                  fitBuilder.addChordPitch(chords, triad | bit4, beat);
                }
                if (span5 == 14 && beat + offset5 != 23) {
                  fitBuilder.addChordPitch(chords, triad | bit5, beat);
                }
              }
              if (span4 != 14) {
                return;
              }
              extended = triad | bit4;
              if (span5 != 14 || offset5 + beat == 23) {
                return;
              }
            }
            // Adds the fullest combination: triad with bit3 (and, in the else branch, bit4 if it
            // passed) plus bit5.
            fitBuilder.addChordPitch(chords, extended | bit5, beat);
            break;
          }
          case 4:
          case 6:
          case 8:
            builder.addDominantPitches(items,
              scaleState.activeMask, startNote, beatOffset
            );
            break;
          // A fixed set of nine masks, added without reading the scale mask or startNote.
          case 5: {
            ChildListList chords = items;
            chords.size = 0;
            builder.addPitch(chords, 145, beatOffset);
            builder.addPitch(chords, 1169, beatOffset);
            builder.addPitch(chords, 17553, beatOffset);
            builder.addPitch(chords, 263313, beatOffset);
            builder.addPitch(chords, 2098321, beatOffset);
            builder.addPitch(chords, 279697, beatOffset);
            builder.addPitch(chords, 2114705, beatOffset);
            builder.addPitch(chords, 2360465, beatOffset);
            builder.addPitch(chords, 2376849, beatOffset);
            break;
          }
          case 7:
            builder.addSixthPitches(items,
              scaleState.activeMask, startNote, beatOffset
            );
            break;
          case 10:
            if (variant == 4) {
              builder.addMinorPitches(items, scaleState.activeMask, startNote, beatOffset);
            } else {
              builder.addDominantPitches(items, scaleState.activeMask, startNote, beatOffset);
            }
            break;
          case 11:
          case 15:
            if (variant == 7) {
              builder.addSixthPitches(items, scaleState.activeMask, startNote, beatOffset);
            } else {
              builder.addDominantPitches(items, scaleState.activeMask, startNote, beatOffset);
            }
            break;
          case 12:
          case 16:
            if (variant == 8) {
              ChildListList chords = items;
              int activeMask = scaleState.activeMask;
              chords.size = 0;
              builder.addPitch(chords, 137, beatOffset);
              builder.addPitch(chords, 1097, beatOffset);
              // Scale mask repeated over two octaves
              int twoOctaves = activeMask | activeMask << 12;
              if (((1 << startNote + 2) & twoOctaves) != 0) {
                builder.addPitch(chords, 17481, beatOffset);
                if (((1 << startNote + 5) & twoOctaves) != 0) {
                  builder.addPitch(chords, 148553, beatOffset);
                }
              }
              // This test is separate from the one above. When both +2 and +5 are in the scale,
              // both 148553 and 132169 are added.
              if ((twoOctaves & 1 << startNote + 5) != 0) {
                builder.addPitch(chords, 132169, beatOffset);
              }
            } else {
              builder.addDominantPitches(items, scaleState.activeMask, startNote, beatOffset);
            }
            break;
          case 13:
            if (variant == 5) {
              builder.addMinorPitches(items, scaleState.activeMask, startNote, beatOffset);
            } else {
              builder.addDominantPitches(items, scaleState.activeMask, startNote, beatOffset);
            }
            break;
          case 14:
          case 17:
            if (variant == 6) {
              builder.addMinorPitches(items, scaleState.activeMask, startNote, beatOffset);
            } else {
              builder.addDominantPitches(items, scaleState.activeMask, startNote, beatOffset);
            }
            break;
          default :
            ChordFitter.getInstance().addChords (items,
              tuningSlot, beatIndex);
            break;
        }
      } else {
        ChordFitter.getInstance().addChords (items,
          tuningSlot, beatIndex);
      }
    }

    @Override
    public void run() {
      GrowableList wheelList = items;
      int count = wheelList.size;
      // With an empty list, the selection, the listener and the labels are all left untouched.
      if (count == 0) {
        return;
      }
      // An index beyond the new list resets to the first item. For example, a selection of 7 with
      // 5 items becomes 0.
      if (selectedIndices[selectedPart] >= count) {
        selectedIndices[selectedPart] = 0;
      }
      // The listener is cast to WheelFragment, so only a WheelFragment may be passed when
      // listenerActive is set.
      if (listener != null && listenerActive) {
        WheelItem selected = (WheelItem) wheelList.elements[selectedIndices[selectedPart]];
        ((WheelFragment) listener).applyWheelChord(selected.position, selected.offset, reverse);
      }
      for (int n = 0; n < items.size; n++) {
        WheelItem item = (WheelItem) items.elements[n];
        // settings is one shared Chord, overwritten for each item. It must be decoded before
        // writeChordName reads settings.symbolCode.
        ChordCodec.normalizeFlags(item.position, 0, settings, true);
        // The root note name comes first, then writeChordName adds the chord name after it.
        item.text.writeString(ChordNotes.noteNames[ChordNotes.chordTable[ChordNotes.rowIndex][item.offset]], true);
        // state 1 marks the selected item and 0 marks every other one.
        if (selectedIndices[selectedPart] == n) {
          item.state = 1;
        } else {
          item.state = 0;
        }
        ChordCodec.writeChordName(item.text, settings.symbolCode, false);
      }
      // The row measures the new labels and shows the selected item.
      listView.setCurrentPosition(selectedIndices[selectedPart]);
    }
  };

  /**
   * items must exist before refreshTask runs, since both execute and run read it.
   */
  public WheelAdapter (WheelListener listener) {
    items = new ChildListList(9, 1);
    this.listener = listener;
    settings = new Chord();
  }

  @Override
  public void select (int pos) {
    // Stores the index for the current part only; run resets it to 0 if the list is shorter.
    selectedIndices[selectedPart] = pos;
  }

  /**
   * position is the chord code that normalizeFlags decodes into settings. offset picks the root
   * note in the current chordTable row.
   */
  public static final class WheelItem extends ListItem {
    public int position;
    public int offset;

    public WheelItem () {
      text = new EllipsisTextBuffer(16);
    }
  }
}
