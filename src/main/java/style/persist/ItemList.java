/*
 * Growable holder whose payload depends on kind: a TextBuffer title with size used as a beat
 * count, a long array, or an array of StaffNote slots. appendSlot fills the next StaffNote slot
 * and calls ensureCapacity, which calls grow when the array is too short; grow copies data into a
 * larger array of the same type. size counts the slots in use, and the cast each method applies to
 * data has to match kind.
 */
package style.persist;

import java.util.Arrays;

import text.buffer.TextBuffer;
import ui.staff.StaffConstants;
import ui.staff.StaffNote;

public class ItemList {

    public final int kind; //0: style info with title, 1: long array, 2: staff note array

    public Object data;
    /**
     * Slots in use for the array kinds; for kind 0 it holds the beat count that
     * readStyleLibraryInfo stores and StyleListAdapter shows.
     */
    public int size;

    public ItemList() {
        super();

        kind = 0;
        size = 0;
        data = new TextBuffer(16);
    }

    public ItemList(int capacity, int kind) {
        super();

        this.kind = kind;
        // Any kind other than 2 gets a long array with capacity slots and size 0.
        switch (kind) {
            default:
                size = 0;
                data = new long[capacity];
                break;
            case 2:
                size = 0;
                data = new StaffNote[capacity];
                break;
        }
    }

    @Override
    public String toString() {
        switch (kind) {
            case 0:
                return System.lineSeparator() + "StyleInfoT{" + "title=" + (TextBuffer) data + ", beats=" + size + '}';

            case 1:
                return "IntList{" + "data=" + Arrays.toString((long[]) data) + ", size=" + size + '}';

            default:
                return super.toString();
        }
    }

    public StaffNote appendSlot(int noteAccidental, int accidentalSymbol, int noteLine, int accidentalLine) {

        // Grows once fewer than two free slots remain. The request is length + 7, but grow takes
        // at least one and a half times the old length. Example: length 10 and size 9 ask for 17;
        // 10 + 5 = 15 is below 17, so the array becomes 17 long.
        if (size >= ((StaffNote[]) data).length - 1) {
            ensureCapacity(((StaffNote[]) data).length + 7);
        }
        // A slot kept from earlier use is overwritten in place rather than replaced.
        if (((StaffNote[]) data)[size] == null) {
            ((StaffNote[]) data)[size] = new StaffNote();
        }
        StaffNote newNote = ((StaffNote[]) data)[size];
        newNote.note.line = noteLine;
        newNote.accidental.line = accidentalLine;
        // Maps accidentalSymbol -2, -1, 0, 1 and 2 to accidentalStyles entries 3 through 7; any
        // other value stores null.
        newNote.accidental.symbol = accidentalSymbol != -2 ? (accidentalSymbol != -1 ?
                (accidentalSymbol != 0 ? (accidentalSymbol != 1 ? (accidentalSymbol != 2 ? null : StaffConstants.accidentalStyles[7]) : StaffConstants.accidentalStyles[6]) : StaffConstants.accidentalStyles[5]) :
                StaffConstants.accidentalStyles[4]
        ) : StaffConstants.accidentalStyles[3];
        // noteAccidental indexes accidentalStyles directly, so it must lie within that array.
        newNote.note.symbol = StaffConstants.accidentalStyles[noteAccidental];
        size++;
        return newNote;
    }

    public void ensureCapacity(int value) {
        switch (kind) {
            default:
                if (value - ((StaffNote[]) data).length > 0) {
                    grow(value);
                }
                break;
            case 1:
                if (value - ((long[]) data).length > 0) {
                    grow(value);
                }
                break;
        }
    }

    public void grow(int newCapacity) {

        switch (kind) {
            default: {
                int oldCapacity = ((StaffNote[]) data).length;
                // New length is the larger of 1.5 times the old length and newCapacity. With
                // length 20 and a request of 27 it becomes 30; an empty array grows straight to
                // the request.
                int newDummyCapacity = oldCapacity + (oldCapacity >> 1);
                if (newDummyCapacity - newCapacity < 0) {
                    newDummyCapacity = newCapacity;
                }
                data = Arrays.copyOf(((StaffNote[]) data), newDummyCapacity);
            }
            break;
            case 1: {
                int oldCapacity = ((long[]) data).length;
                int newDummyCapacity = oldCapacity + (oldCapacity >> 1);
                if (newDummyCapacity - newCapacity < 0) {
                    newDummyCapacity = newCapacity;
                }
                data = Arrays.copyOf(((long[]) data), newDummyCapacity);
            }
            break;
        }
    }
}
