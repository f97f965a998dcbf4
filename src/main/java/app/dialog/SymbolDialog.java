/*
 * Dialog listing chord symbols for the current chord. SymbolAdapter holds two lists: symbols,
 * which is bound and clicked, and newSymbols, which ChordSearchTask fills before swapping the two.
 * Each row decodes its SymbolT into one reused Chord for a SymbolView. A click passes the SymbolT
 * at that position to the weakly held listener and dismisses. Toggling the advanced switch saves
 * the setting and submits a new search.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mivatia.pcomposer.R;
import com.mivatia.pocketcomposer.AppConfig;
import com.mivatia.pocketcomposer.widget.button.LabelButton;
import com.mivatia.pocketcomposer.widget.button.SymbolView;

import app.chord.Chord;
import app.chord.ChordCache;
import app.main.AppSettings;
import chord.ChordCodec;
import chord.SymbolT;
import text.buffer.GrowableList;

import java.lang.ref.WeakReference;

public class SymbolDialog extends Dialog implements CompoundButton.OnCheckedChangeListener {
    /**
     * When this reference is null or cleared, clicks only dismiss.
     */
    public WeakReference<SymbolSelectionListener> listenerRef;

    public final WeakReference<Context> contextRef;
    public RecyclerView recyclerView;
    public View rootView;
    public final SymbolAdapter adapter;

    public interface SymbolSelectionListener {
        void onSymbolSelected(SymbolT newSymbol);
    }

    public static final class SymbolAdapter extends RecyclerView.Adapter {
        public WeakReference<SymbolDialog> dialogRef;
        public WeakReference<RecyclerView> recyclerRef;
        /**
         * One Chord is reused for every bind and is overwritten on the next one.
         */
        public final Chord symbolState;

        /**
         * symbols is what the list shows. ChordSearchTask fills newSymbols and diffResult, then
         * swaps the two lists from run().
         */
        public GrowableList<SymbolT> symbols;
        public DiffUtil.DiffResult diffResult;
        public GrowableList<SymbolT> newSymbols;

        public final SymbolView.OnSymbolClickListener symbolClickListener = new SymbolView.OnSymbolClickListener() {
            @Override
            public void onClick(View v) {
                // callback value
                SymbolView s = (SymbolView) v;
                // The value is the adapter position stored at bind time. It is checked against
                // symbols.size because the list may have been swapped since that row was bound.
                int index = s.getValue();
                SymbolDialog dialog = dialogRef.get();

                if (dialog.listenerRef != null) {
                    SymbolDialog.SymbolSelectionListener listener = dialog.listenerRef.get();
                    if(listener != null) {
                        GrowableList<SymbolT> current = dialog.adapter.symbols;
                        SymbolT newSymbol;
                        // null when out of range
                        if (index >= 0 && index < current.size) {
                            newSymbol = (SymbolT) current.elements[index];
                        } else {
                            newSymbol = null;
                        }
                        listener.onSymbolSelected(newSymbol);
                    }
                }

                // Dismisses after every click, whether or not a listener received a symbol.
                dialog.dismiss();
            }

            @Override
            public boolean onLongClick(View view) {
                return false;
            }
        };

        // constructor
        public SymbolAdapter(SymbolDialog symbolDialog, RecyclerView recyclerView) {
            super();
            dialogRef = new WeakReference<SymbolDialog>(symbolDialog);
            recyclerRef = new WeakReference<>(recyclerView);
            symbolState = new Chord();
            // Both buffers start with capacity 60. ChordSearchTask writes its first result into
            // newSymbols without growing it, so the capacity must stay above zero.
            symbols = new GrowableList<>(10 * 6);
            newSymbols = new GrowableList<>(10 * 6);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.symbol_recycler_item, parent, false);
            return new SymbolAdapter.SymbolViewHolder(v, this);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            SymbolAdapter.SymbolViewHolder vh = (SymbolAdapter.SymbolViewHolder) holder;
            final SymbolT symbolT = (SymbolT) symbols.elements[position];

            // decode the symbol into the reused chord state
            ChordCodec.normalizeFlags(symbolT.code, symbolT.params, symbolState, true);
            // Tonality and bass are rewritten on every bind, so nothing carries over from the
            // previous row's values.
            symbolState.tonalityIndex = (byte) symbolT.tonalityIndex;
            // Both indices must be valid for ChordCache.noteTable.
            symbolState.tonality = (byte) ChordCache.noteTable[symbolT.tonalityIndex];

            symbolState.bassIndex = (byte)symbolT.bassIndex;
            symbolState.bass = (byte) ChordCache.noteTable[symbolT.bassIndex];

            // set visual
            vh.symbolView.applySymbol(symbolState, true, true);
            // Stores the position so the click listener can look the symbol up again.
            vh.symbolView.setValue(position);
        }

        public static class SymbolViewHolder extends RecyclerView.ViewHolder {
            public final SymbolView symbolView;

            public SymbolViewHolder(View v, SymbolAdapter adapter) {
                super(v);
                // The item layout's root must itself be a SymbolView.
                symbolView = (SymbolView) v;
                symbolView.setListener(adapter.symbolClickListener);
            }
        }

        @Override
        public int getItemCount() {
            return symbols.size;
        }
    }

    private static int resolveAlertDialogTheme(Context context) {
        final TypedValue typedValue = new TypedValue();
        context.getTheme().resolveAttribute(R.attr.alertDialogTheme, typedValue, true);
        return typedValue.resourceId;
    }

    // constructor
    public SymbolDialog(Context context) {
        super(context, resolveAlertDialogTheme(context));
        contextRef = new WeakReference<Context>(context);

        LayoutInflater layoutInflater = getLayoutInflater();
        rootView = layoutInflater.inflate(R.layout.dialog_symbol_list, null);
        recyclerView = rootView.findViewById(R.id.dialog_list_recycler);

        // The adapter holds the RecyclerView weakly so ChordSearchTask can post to it.
        adapter = new SymbolAdapter(this, recyclerView);
        recyclerView.setAdapter(adapter);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), 1, false);// horizontal = 0, vertical = 1
        recyclerView.setLayoutManager(layoutManager);

        LabelButton tv = rootView.findViewById(R.id.dialog_list_title);
        tv.setText(context.getResources().getText(R.string.symbol_list_dialog_title), true, true);

        SwitchCompat advancedSymbolSwitch = (SwitchCompat) rootView.findViewById(R.id.advanced_symbol_switch);
        // Checked before the listener is attached, so restoring the saved state doesn't start a
        // search.
        advancedSymbolSwitch.setChecked(AppSettings.getInstance().advancedSymbols);
        advancedSymbolSwitch.setOnCheckedChangeListener(this);
    }

    // override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (buttonView.getId() == R.id.advanced_symbol_switch) {
            // Written before submitting, because ChordSearchTask reads this setting when it runs.
            AppSettings.getInstance().advancedSymbols = isChecked;
            AppConfig.getInstance().taskRunner.submit(new ChordSearchTask(adapter));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final int[] resId = {R.attr.cardBackground};
        TypedArray a = contextRef.get().obtainStyledAttributes(resId);
        getWindow().setBackgroundDrawable(a.getDrawable(0));
        a.recycle();
        setCanceledOnTouchOutside(true);
        setContentView(rootView);
    }
}
