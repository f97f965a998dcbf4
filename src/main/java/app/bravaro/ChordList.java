/*
 * Keeps TimelineChord items, each one unit wide, at whole-number positions. As a Notifier.Listener
 * it copies selected chords (flag value 2) from another ChordList into its own leading slots on
 * onStart or onChange, and onStop writes them back into that list. Slots that fall out of use get
 * flag 1, and copies written back get flag 8.
 */
package app.bravaro;

import app.cyrorio.ItemList;
import app.cyrorio.ListItem;
import text.buffer.Notifier;

public class ChordList extends ItemList implements Notifier.Listener {

    /**
     * Set only from the constructor argument here. TimelineGroove.copyFrom carries it over.
     */
    public boolean loop = false;

    public ChordList() {
        super(8, 64, false);
    }

    public ChordList(int chordCount, boolean expands) {
        super(chordCount, 64, false);
        loop = expands;
    }

    /**
     * Gives the same result as appendItem. It returns null when the base list supplies no item,
     * and otherwise places the chord at endPosition with prevPosition reset.
     */
    public TimelineChord obtainChord(int endPosition) {
        TimelineChord chord = (TimelineChord) super.appendItem(16);
        if (chord != null) {
            chord.endPosition = endPosition;
            chord.position = chord.endPosition;
            chord.prevPosition = 0;
        }
        return chord;
    }

    /**
     * Linear scan over half-open one-unit cells: x = 2.7 matches the chord at position 2, and an x
     * past every chord gives -1.
     */
    public int indexAtX(float x) {
        TimelineChord chord;
        for (int i = 0; i < visibleCount; i++) {
            chord = (TimelineChord) elements[i];
            if (x >= chord.position && x < (chord.position + 1)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the first chord with flag value 2, and as a side effect records its index in
     * anchorIndex.
     */
    public TimelineChord findSelected() {
        TimelineChord chord;
        for (int i = 0; i < visibleCount; i++) {
            chord = (TimelineChord) elements[i];
            if ((chord.flags & 2) == 2) {
                anchorIndex = i;
                return chord;
            }
        }
        return null;
    }

    @Override
    public void onStart(Object list) {
        ChordList models = (ChordList) list;

        // The copy below fills one slot per flagged source chord. Surplus slots past the source's
        // selectedCount are marked 1, or else enough chord slots are allocated to cover
        // selectedCount.
        if (visibleCount > models.selectedCount) {
            for (int i = models.selectedCount; i < visibleCount; i++) {
                ((TimelineChord) elements[i]).flags = 1;
            }
        } else if (models.selectedCount > size) {
            ensureCapacity(models.selectedCount + 1);
            while (this.size < models.selectedCount) {
                elements[this.size] = new TimelineChord();
                this.size++;
            }
        }
        // Rebuilt from scratch: if source indexes 1 and 3 are flagged, this list ends with
        // visibleCount 2, holding copies of both.
        visibleCount = 0;
        TimelineChord m;
        for (int i = 0; i < models.visibleCount; i++) {
            m = (TimelineChord) models.elements[i];
            if ((m.flags & 2) == 2) {
                ((TimelineChord) elements[visibleCount++]).copyFrom(m);
            }
        }
    }

    @Override
    public void onStop(Object list) {
        ChordList models = (ChordList) list;
        TimelineChord active = (TimelineChord) models.currentItem();

        // Pasted chords land at the source's current chord position, or one past its last chord
        // when none is current.
        int endPosition = active == null ? models.initialOffset() : active.position;
        // Nothing is written when the source is full or this list holds no chords.
        if (models.visibleCount >= models.capacity || models.size >= models.capacity || visibleCount == 0) {
            return;
        }

        // Counts the slots still needed after the source's spare allocated slots. Holding 3 with
        // source size 5 and visibleCount 4 leaves 1 spare, so it asks for 7, capped at capacity.
        int minCapacity = visibleCount - (models.size - models.visibleCount);
        if (minCapacity > 0) {
            minCapacity = models.size + minCapacity;
            models.ensureCapacity(minCapacity > models.capacity ? models.capacity : minCapacity);
        }

        TimelineChord m;
        TimelineChord em;
        for (int i = 0; i < visibleCount; i++) {

            m = (TimelineChord) elements[i];
            // Takes the next slot after the source's visible chords. If that slot was never
            // allocated, a new chord is stored at the end of the allocated range.
            em = (TimelineChord) models.elements[models.visibleCount++];
            if (em == null) {
                em = new TimelineChord();
                models.elements[models.size++] = em;
            }

            em.copyFrom(m);
            em.position = m.position;
            em.endPosition = endPosition;
            m.flags = 0;
            // The flag value 8 replaces the flags copied from the held chord, while the held chord
            // itself is cleared to 0.
            em.flags = 8;
            // Once the source reaches capacity, any remaining held chords are not written.
            if (models.size >= models.capacity) {
                break;
            }
        }
    }

    @Override
    public void onChange(Object localGroove) {
        ChordList fromList = (ChordList) localGroove;

        if (visibleCount > fromList.selectedCount) {
            for (int i = fromList.selectedCount; i < visibleCount; i++) {
                ((TimelineChord) elements[i]).flags = 1;
            }
        } else if (fromList.selectedCount > size) {
            ensureCapacity(fromList.selectedCount + 1);
            while (this.size < fromList.selectedCount) {
                elements[this.size] = new TimelineChord();
                this.size++;
            }
        }
        visibleCount = 0;
        TimelineChord c;
        for (int i = 0; i < fromList.visibleCount; i++) {
            c = (TimelineChord) fromList.elements[i];
            if ((c.flags & 2) == 2) {
                ((TimelineChord) elements[visibleCount++]).copyFrom(c);
                c.flags = 1;
            }
        }
    }

    @Override
    public ListItem appendItem(int endPosition) {
        TimelineChord chord = (TimelineChord) super.appendItem(16);

        if (chord != null) {
            chord.endPosition = endPosition;
            chord.position = chord.endPosition;
            chord.prevPosition = 0;
        }
        return chord;
    }

    @Override
    public void moveItem(ListItem localColumnObject, ListItem newColumnObject) {
        TimelineChord from = (TimelineChord) localColumnObject;
        TimelineChord to = (TimelineChord) newColumnObject;

        to.copyFrom(from);
        to.position = from.position;
        to.endPosition = visibleCount + 1;
        from.flags = 0;
    }

    @Override
    public int transferItem(ListItem localColumnObject, ListItem newColumnObject, int position) {
        TimelineChord from = (TimelineChord) localColumnObject;
        TimelineChord to = (TimelineChord) newColumnObject;

        to.copyFrom(from);
        to.position = from.position;
        to.endPosition = position;
        return position + 1;
    }

    @Override
    public ListItem createItem() {
        return new TimelineChord();
    }

    @Override
    public int initialOffset() {
        TimelineChord last;
        if (visibleCount < 1) {
            return 0;
        }
        last = (TimelineChord) elements[visibleCount - 1];
        return last.position + 1;
    }
}
