/*
 * Feeds DiffUtil the adapter's two buffers: symbols is the old list and newSymbols the new one.
 * The diff must therefore be computed before ChordSearchTask swaps them. Sizes come from each
 * GrowableList's size count, not from its capacity.
 */
package app.dialog;

import androidx.recyclerview.widget.DiffUtil;
import chord.SymbolT;

public class ChordDiffCallback extends DiffUtil.Callback {
    public final SymbolDialog.SymbolAdapter owner;

    @Override
    public int getNewListSize() {
        return owner.newSymbols.size;
    }

    @Override
    public int getOldListSize() {
        return owner.symbols.size;
    }

    /**
     * Holds the adapter itself rather than copies, so positions index straight into its live
     * lists.
     */
    public ChordDiffCallback(SymbolDialog.SymbolAdapter adapter) {
        super();
        this.owner = adapter;
    }

    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        SymbolT item1 = owner.symbols.get(oldItemPosition);
        SymbolT item2 = owner.newSymbols.get(newItemPosition);
        return item1 == null || item2 == null;
    }

    @Override
    public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
        SymbolT item1 = owner.symbols.get(oldItemPosition);
        SymbolT item2 = owner.newSymbols.get(newItemPosition);
        if (item1 != null && item2 != null) {
            return false;
        } else {
            return item1 == null && item2 == null;
        }
    }

    @Override
    public Object getChangePayload(int oldItemPosition, int newItemPosition) {
        SymbolT item1 = owner.symbols.get(oldItemPosition);
        SymbolT item2 = owner.newSymbols.get(newItemPosition);
        return null;
    }
}
