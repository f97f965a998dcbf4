/*
 * Holds Preset items laid out as one horizontal row, using the same width rules as the groove row,
 * with half-open hit testing by position. As a Notifier.Listener it copies selected presets (flag
 * value 2) from another PresetList on onStart or onChange, and onStop writes them back after the
 * source's current preset with flag 8. setCount resizes the visible range directly.
 */
package app.bravaro;

import app.cyrorio.ItemList;
import app.cyrorio.ListItem;
import com.mivatia.pocketcomposer.widget.drummachine.DrumGridView;
import text.buffer.Notifier;
import text.buffer.TextBuffer;

import java.util.Arrays;

public class PresetList extends ItemList implements DrumGridView.LayoutHelper, Notifier.Listener {

    public TextBuffer buffer;

    public PresetList(int capacity) {
        super(capacity, 32, false);
        buffer = new TextBuffer(16);
    }

    @Override
    public void setCount(int count) {
        if (count > size) {
            ensureCapacity(count + 1);
            while (this.size < count) {
                if (elements[this.size] == null) {
                    elements[this.size] = new Preset();
                }
                this.size++;
            }
        } else if (visibleCount > count) {
            for (int i = count; i < visibleCount; i++) {
                ((Preset) elements[i]).flags = 1;
                ((Preset) elements[i]).orderBits = 0;
            }
        }
        visibleCount = count;
    }

    @Override
    public void onStart(Object t) {
        PresetList models = (PresetList) t;

        // The copy below fills one slot per flagged source preset, so surplus slots past
        // selectedCount are marked 1, or else slots are allocated to cover it.
        if (visibleCount > models.selectedCount) {
            for (int i = models.selectedCount; i < visibleCount; i++) {
                ((Preset) elements[i]).flags = 1;
            }
        } else if (models.selectedCount > size) {
            ensureCapacity(models.selectedCount + 1);
            while (this.size < models.selectedCount) {
                elements[this.size] = new Preset();
                this.size++;
            }
        }
        // Example: if presets 0 and 2 of the source are flagged, this list ends with visibleCount
        // 2, holding copies of both.
        visibleCount = 0;
        for (int i = 0; i < models.visibleCount; i++) {
            Preset m = (Preset) models.elements[i];
            if ((m.flags & 2) == 2) {
                ((Preset) elements[visibleCount++]).copyFrom(m);
            }
        }
    }

    @Override
    public void onStop(Object list) {
        PresetList models = (PresetList) list;
        Preset active = (Preset) models.currentItem();

        // The target position is the current preset's position, or the source's right edge when
        // there is none.
        int endPosition = active == null ? models.initialOffset() : active.position;
        // Nothing is written when the source is full or nothing is held.
        if (models.visibleCount >= models.capacity || models.size >= models.capacity || visibleCount == 0) {
            return;
        }

        // Holding 2 with source size 6 and visibleCount 5 leaves 1 spare, so it asks for 7, capped
        // at capacity.
        int minCapacity = visibleCount - (models.size - models.visibleCount);
        if (minCapacity > 0) {
            minCapacity = models.size + minCapacity;
            models.ensureCapacity(minCapacity > models.capacity ? models.capacity : minCapacity);
        }

        Preset m;
        Preset em;
        for (int i = 0; i < visibleCount; i++) {

            m = (Preset) elements[i];
            // Reuses the next slot past the source's visible range. A slot that was never
            // allocated is created and stored at the end of the allocated range.
            em = (Preset) models.elements[models.visibleCount++];
            if (em == null) {
                em = new Preset();
                models.elements[models.size++] = em;
            }

            em.copyFrom(m);
            em.position = m.position;
            em.endPosition = endPosition;
            m.flags = 0;
            // The held preset is cleared to 0, and the copy's flags are replaced by 8.
            em.flags = 8;
            if (models.size >= models.capacity) {
                break;
            }
        }
    }

    @Override
    public void onChange(Object t) {
        PresetList models = (PresetList) t;

        if (visibleCount > models.selectedCount) {
            for (int i = models.selectedCount; i < visibleCount; i++) {
                ((Preset) elements[i]).flags = 1;
            }
        } else if (models.selectedCount > size) {
            ensureCapacity(models.selectedCount + 1);
            while (this.size < models.selectedCount) {
                elements[this.size] = new Preset();
                this.size++;
            }
        }
        visibleCount = 0;
        for (int i = 0; i < models.visibleCount; i++) {
            Preset m = (Preset) models.elements[i];
            if ((m.flags & 2) == 2) {
                ((Preset) elements[visibleCount++]).copyFrom(m);
                m.flags = 1;
            }
        }
    }

    @Override
    public ListItem appendItem(int endPosition) {
        // The base call always gets 16, and the argument becomes the preset's position.
        Preset seg = (Preset) super.appendItem(16);
        if (seg != null) {
            seg.endPosition = endPosition;
            seg.position = seg.endPosition;
            seg.prevPosition = 0;
        }
        return seg;
    }

    @Override
    public void moveItem(ListItem localColumnObject, ListItem newColumnObject) {
        Preset from = (Preset) localColumnObject;
        Preset to = (Preset) newColumnObject;

        Preset prev = (Preset) peekNext();
        // The destination's endPosition is one past the position of peekNext's item, or 0 when
        // there is none.
        int p = prev == null ? 0 : prev.position + 1;

        to.copyFrom(from);
        to.position = from.position;
        to.endPosition = p;
        from.flags = 0;
        // Unlike the groove list, this keeps the copied flags and adds the value 4.
        to.flags |= 4;
    }

    @Override
    public int transferItem(ListItem localColumnObject, ListItem newColumnObject, int position) {
        Preset from = (Preset) localColumnObject;
        Preset to = (Preset) newColumnObject;

        to.copyFrom(from);
        to.position = from.position;
        to.endPosition = position;
        // Returns the position after the preset's width, so chained transfers pack presets edge to
        // edge.
        return (int) (position + to.duration);
    }

    @Override
    public ListItem createItem() {
        return new Preset();
    }

    @Override
    public int measureContentWidth(DrumGridView gridView) {
        Preset seg;
        int position = gridView.paddingLeft;
        for (int i = 0; i < visibleCount; i++) {
            seg = (Preset) elements[i];
            // Text width plus paddings and gap, rounded half up and raised to minItemWidth.
            // Positions run on from the left padding.
            seg.duration = gridView.textPaddingLeft + gridView.textPaddingRight + gridView
                    .gap + (int) (gridView.textPaint.measureText(seg.title.chars, 0, seg.title.length) + 0.5f);
            if (seg.duration < gridView.minItemWidth) {
                seg.duration = gridView.minItemWidth;
            }
            seg.position = position;
            position += seg.duration;
        }
        return position;
    }

    @Override
    public int findIndex(int position, int rowIndex) {
        Preset seg;
        for (int i = 0; i < visibleCount; i++) {
            seg = (Preset) elements[i];
            if (position >= seg.position && position < (seg.position + seg.duration)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public int initialOffset() {
        Preset seg;
        if (visibleCount < 1) {
            return 0;
        }
        seg = (Preset) elements[visibleCount - 1];
        return (int) (seg.position + seg.duration);
    }

    @Override
    public String toString() {
        // Labels differ from field names: limit is capacity, inUse is visibleCount, activeCount is
        // selectedCount, lastActive is anchorIndex, selected is cursor and alwaysAnItemSelected is
        // growable.
        return "PresetList{" +
                "limit=" + capacity +
                ", inUse=" + visibleCount +
                ", activeCount=" + selectedCount +
                ", lastActive=" + anchorIndex +
                ", selected=" + cursor +
                ", alwaysAnItemSelected=" + growable +
                ", elementData=" + Arrays.toString(elements) +
                ", size=" + size + '}';
    }
}
