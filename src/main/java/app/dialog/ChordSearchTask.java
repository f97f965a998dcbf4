/*
 * Finds chord symbols that match the current chord's voicing and hands them to the symbol list.
 * execute unpacks the voicing into one pitch bitmap and rotates through each inversion, collecting
 * ChordCodec candidates into a scratch list. It then sorts and de-duplicates those candidates into
 * the adapter's newSymbols and diffs them against symbols. Finally it posts itself to the
 * RecyclerView, and run() swaps the two buffers and dispatches the diff there.
 */
package app.dialog;

import java.util.Arrays;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;
import app.chord.Chord;
import app.chord.ChordCache;
import app.main.AppSettings;
import chord.ChordCodec;
import chord.SymbolT;
import text.buffer.GrowableList;
import threads.Task;

public class ChordSearchTask extends Task {

    public final SymbolDialog.SymbolAdapter owner;

    @Override
    public void execute(Task task0) {
        GrowableList newSymbols = owner.newSymbols;

        Chord currentNote = ChordCache.current;
        boolean tmpAdv = AppSettings.getInstance().advancedSymbols;
        // advancedSymbols is read once here, so a toggle during this run only affects the next
        // search.
        GrowableList<SymbolT> tmp = new GrowableList<>(tmpAdv? 20 * 24 : 4 * 12);

        long pitchBitMap = 0;
        int minNoteIndex = 0;

        // continuous note column occupation state indexed by multiples of 12
        int octaveCarry = 0;

        // unfold the voicing into one bitmap, moving up an octave whenever the pitch class wraps
        for (long v0 = currentNote.voicingCode; v0 > 0; v0 >>= 12) {
            if ((v0 & 0xfff) != 0) {
                for (int j = 0; j < 12; ++j) {
                    if (((1L << j) & v0) != 0) {
                        // Example: a first group with bits 0, 4 and 7 leaves minNoteIndex at 7. A
                        // second group holding bit 4 has 4 < 7, so octaveCarry becomes 12 and bit
                        // 16 is set.
                        if (j < minNoteIndex) {
                            octaveCarry += 12;
                            minNoteIndex = j;
                        } else {
                            minNoteIndex = j;
                        }

                        pitchBitMap |= (1L << (j + octaveCarry));
                    }
                }
            }
        }

        // highest pitch to scan
        int octaveSpan =
              (pitchBitMap & (0xfffL << 24)) != 0? 3 * 12
            : (pitchBitMap & (0xfffL << 12)) != 0? 2 * 12
            : 12;
        int relativeDegree = -1;
        int rootPitch = -1;

        int count = 0;
        // Leaves rootPitch at the lowest set bit, relativeDegree at the highest and count at the
        // number of notes. With no notes, count is 0, the loop below never runs and the result
        // list ends up empty.
        for (int i = 0; i <= octaveSpan; ++i) {
            if (((1L << i) & pitchBitMap) != 0) {
                if (rootPitch < 0) {
                    rootPitch = i;
                }
                ++count;
                relativeDegree = i;
            }
        }

        final int ri = rootPitch % 12;

        // << binds looser than *, so this is the single bit 12, 24 or 36: one octave per full
        // octave spanned, plus one. Root 0 with top note 7 gives bit 12.
        final long effectiveMask = 1L << (((relativeDegree - rootPitch) / 12) + 1)
            * 12;

        final int countCopy = count;
        int repeatPitch = rootPitch;
        // the voicing without the root in any octave
        long rootMask = ~((1L << rootPitch)
            | (1L << (rootPitch + 12))
            | (1L << (rootPitch + 24))
            | (1L << (rootPitch + 36))) & pitchBitMap;

        // collect candidate symbols for every note of the voicing
        while (count > 0) {
            if ((pitchBitMap & 1) == 0) {
                ++repeatPitch;
                pitchBitMap >>= 1;
                rootMask >>= 1;
                continue;
            }

            // Distance of this bass note above the root's pitch class, from 0 to 11; root 0 with
            // repeatPitch 16 gives 4.
            int interval = (repeatPitch - ri + 12) % 12;

            // with four or more notes also try the voicing without its root
            if (countCopy > 3 && repeatPitch != rootPitch) {
                int chord = (int) rootMask;
                if (tmpAdv) {
                    ChordCodec.enumerateChords(tmp, chord, interval, interval, ri);
                } else {
                    ChordCodec.addChord(tmp, chord, 0, interval, interval, ri);
                }
            }

            if (tmpAdv) {
                ChordCodec.enumerateChords(tmp, (int) pitchBitMap, interval, interval, ri);
            } else {
                ChordCodec.addChord(tmp, (int) pitchBitMap, 0, interval, interval, ri);
            }

            // Moves the bass note above the top. C E G (bits 0, 4, 7, mask bit 12) becomes bits 3,
            // 6, 11, and three empty shifts turn that into E G C as bits 0, 3, 8 with interval 4.
            pitchBitMap = (pitchBitMap | effectiveMask) >> 1;
            ++repeatPitch;
            --count;
            rootMask = ((rootMask & 1) > 0 ? rootMask | effectiveMask : rootMask) >> 1;
        }

        // sort and keep one entry per symbol and tonality
        int tmpSize = tmp.size;
        newSymbols.size = 0;
        if (tmpSize != 0) {
            Arrays.sort(tmp.elements, 0, tmpSize);
            for (int i = 0; i < tmpSize; ++i) {
                if (i == 0) {
                    newSymbols.elements[newSymbols.size++] = (SymbolT) tmp.elements[0];
                } else {
                    newSymbols.ensureCapacity(newSymbols.size + 1);
                    Object[] elements = tmp.elements;
                    SymbolT previous = (SymbolT) elements[i - 1];
                    SymbolT current = (SymbolT) elements[i];
                    // Only neighbours are compared, so equal symbols merge only when the sort puts
                    // them side by side.
                    if (previous.symbolCode != current.symbolCode
                            || previous.tonalityIndex != current.tonalityIndex) {
                        newSymbols.elements[newSymbols.size++] = elements[i];
                    }
                }
            }
        }

        // refresh list
        owner.diffResult = DiffUtil.calculateDiff(new ChordDiffCallback(owner));

        RecyclerView rcv = owner.recyclerRef.get();
        rcv.post(this);
    }

    @Override
    public void run() {
        SymbolDialog.SymbolAdapter parent = owner;

        // swap
        GrowableList<SymbolT> temp = parent.symbols;
        // Must come before dispatchUpdatesTo, because the adapter reads symbols; the old list
        // becomes the next search's buffer.
        parent.symbols = parent.newSymbols;
        parent.newSymbols = temp;

        // process adapter update
        parent.diffResult.dispatchUpdatesTo(parent);
    }

    public ChordSearchTask(SymbolDialog.SymbolAdapter parent) {
        super();
        this.owner = parent;
    }
}
