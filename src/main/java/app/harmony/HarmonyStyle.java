/*
 * Represents one named harmony style cell: a timed item whose many small settings are packed into
 * the single long flags2, plus up to three filter layers and a text name. Each getter and setter
 * extracts or replaces a fixed bit field by shifting and masking, so values written must fit their
 * field's width. copyFrom duplicates content but not placement. setText remeasures the cell width
 * from the name, while setName does not.
 */
package app.harmony;

import com.mivatia.pocketcomposer.activity.main.harmony.HarmonyParamsLibraryView;
import app.cyrorio.TimedItem;
import selection.SelectionState;
import text.buffer.TextBuffer;

public class HarmonyStyle extends TimedItem {
    public long flags2 = 0L;
    public FilterSettings[] layers;
    public TextBuffer name;
    public SelectionState primary;
    public SelectionState secondary;

    public HarmonyStyle() {
        this.primary = new SelectionState();
        this.secondary = new SelectionState();
        this.layers = null;
        this.name = new TextBuffer(16);
    }

    /**
     * Copies flags2, layers and name only; position, duration, flags and both selection states
     * keep their current values.
     */
    public void copyFrom(HarmonyStyle other) {
        this.flags2 = other.flags2;
        if(other.layers == null) {
            this.layers = null;
        } else {
            // When other has layers, exactly three entries are read from it, and an array with
            // fewer would throw. Existing layer objects are overwritten in place; new ones are
            // allocated only when this style has none.
            int index;
            FilterSettings target;
            if(this.layers == null) {
                this.layers = new FilterSettings[3];

                for(index = 0; index < 3; ++index) {
                    this.layers[index] = new FilterSettings();
                    this.layers[index].filterParams.copyFrom(other.layers[index].filterParams);
                    this.layers[index].enabled = other.layers[index].enabled;
                    this.layers[index].name.writeBuffer(other.layers[index].name, true);
                }
            } else {
                for(index = 0; index < 3; ++index) {
                    target = this.layers[index];
                    FilterSettings source = other.layers[index];
                    target.filterParams.copyFrom(source.filterParams);
                    target.enabled = source.enabled;
                    target.name.writeBuffer(source.name, true);
                }
            }
        }

        this.name.copyFrom(other.name);
    }

    public int getColorIndex() {
        // flags2 layout: bits 0-7 symbol code, 8-19 index, 20-23 group, 24-31 colour index, 32-35
        // level, 36-43 accent, 44-51 symbol difficulty, 52-55 accidental, 56-59 special chord, 60
        // locked, 61 highlighted, 62 muted.
        return (int)(this.flags2 >> 24 & 255L);
    }

    @Override
    public int compareTo(Object other) {
        // Items with flag bit 1 (REMOVED) sort last; otherwise lower orderBits come first. Two
        // removed items, and equal orderBits, compare as 0.
        if((this.flags & 1) == 1) {
            return (((HarmonyStyle)other).flags & 1) == 1 ? 0 : 1;
        } else {
            HarmonyStyle item = (HarmonyStyle)other;
            return (item.flags & 1) == 1?-1:Integer.compare(this.orderBits, item.orderBits);
        }
    }

    public void setColorIndex(int colorIndex) {
        // The mask clears bits 24-31 only. colorIndex is ORed in unmasked, so it must fit in
        // 0..255 to leave the level field untouched.
        this.flags2 = this.flags2 & ~0xff000000L | (long)colorIndex << 24;
    }

    public int getAccidental() {
        return (int)(this.flags2 >> 52 & 15L);
    }

    public int getSymbolCode() {
        return (int)(this.flags2 & 255L);
    }

    public void setSymbolCode(int symbolCode) {
        // -256L clears the low 8 bits, and symbolCode must fit in 0..255 to leave the index field
        // untouched.
        this.flags2 = this.flags2 & -256L | (long)symbolCode;
    }

    public int getSpecialChord() {
        return (int)(this.flags2 >> 56 & 15L);
    }

    /**
     * Returns 0 or 1 as an int rather than a boolean; isHighlighted and isMuted work the same way.
     */
    public int isLocked() {
        return (int)(this.flags2 >> 60 & 1L);
    }

    public int getLevel() {
        return (int)(this.flags2 >> 32 & 15L);
    }

    public int getSymbolDifficulty() {
        return (int)(this.flags2 >> 44 & 255L);
    }

    public int isHighlighted() {
        return (int)(this.flags2 >> 61 & 1L);
    }

    public int getIndex() {
        return (int)(this.flags2 >> 8 & 4095L);
    }

    public void setIndex(int index) {
        // -1048321L is the complement of 0xFFF00 and clears bits 8-19. index must be 0..4095; for
        // example, 5 is stored as 0x500.
        this.flags2 = this.flags2 & -1048321L | (long)index << 8;
    }

    public int getGroup() {
        return (int)(this.flags2 >> 20 & 15L);
    }

    public void setText(HarmonyParamsLibraryView view, CharSequence text) {
        // After rewriting the name, duration is recomputed with the same rounding and
        // minimum-width clamp that HarmonyLibrary uses, taking padding, gap and paint from this
        // view.
        this.name.writeSequence(text, true);
        int padding = view.textPaddingLeft + view.textPaddingRight + view.gap;
        float textWidth = (int)(view.textPaint.measureText(this.name.chars, 0, this.name.length) + 0.5F);
        this.duration = (float)padding + textWidth;
        if(this.duration < view.minItemWidth) {
            this.duration = view.minItemWidth;
        }

    }

    public void setName(CharSequence text) {
        // The name is not remeasured, so duration keeps its old value until setText or
        // HarmonyLibrary.measureContentWidth runs.
        this.name.writeSequence(text, true);
    }

    public int isMuted() {
        return (int)(this.flags2 >> 62 & 1L);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append(System.lineSeparator());
        builder.append(System.lineSeparator());
        builder.append("Style{name=");
        builder.append((Object) this.name);
        builder.append(", left=");
        builder.append(this.position);
        builder.append(", flags spec=");
        // Flag bits are printed in the order 1, 4, 8, 2, 16, each name followed by a space, so
        // flags 5 shows REMOVED SELECTED.
        Object label;
        if((this.flags & 1) == 1) {
            label = "REMOVED ";
        } else {
            label = "";
        }

        builder.append((String)label);
        Object selectedLabel;
        if((this.flags & 4) == 4) {
            selectedLabel = "SELECTED ";
        } else {
            selectedLabel = "";
        }

        builder.append((String)selectedLabel);
        if((this.flags & 8) == 8) {
            label = "REORDERED ";
        } else {
            label = "";
        }

        builder.append((String)label);
        if((this.flags & 2) == 2) {
            label = "ACTIVE ";
        } else {
            label = "";
        }

        builder.append((String)label);
        if((this.flags & 16) == 16) {
            label = "NEW_CHILD ";
        } else {
            label = "";
        }

        builder.append((String)label);
        builder.append('}');
        builder.append(System.lineSeparator());
        return builder.toString();
    }

    public int getAccent() {
        return (int)(this.flags2 >> 36 & 255L);
    }

    public void setAccent(int accent) {
        // The mask clears bits 36-43, the accent field, and accent must fit in 8 bits to leave the
        // symbol difficulty field untouched.
        this.flags2 = this.flags2 & ~0xff000000000L | (long)accent << 36;
    }
}
