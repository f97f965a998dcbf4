/*
 * Single-choice list dialog. showList stores labels, an optional value mapping, a request code and
 * the selected and disabled values, syncs them into the ListAdapter, scrolls to the selected row
 * and shows. A row click looks up the label and mapped value by position, reports them with the
 * request code, and dismisses. selectedValue and disabledValues are static, so every ListDialog
 * shares whatever the last showList set.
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

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mivatia.pcomposer.R;
import com.mivatia.pocketcomposer.widget.button.LabelButton;

import java.lang.ref.WeakReference;

public class ListDialog extends Dialog {
    public String[] labels;
    public int[] values;// label mapping for non-linear assignment
    public RecyclerView recyclerView;
    public View rootView;
    public LabelButton titleView;
    public ListAdapter adapter;
    public ListDialog.Callback listener;
    public int requestCode;
    /**
     * Compared with each row's mapped value, or with its position when values is null.
     */
    public static int[] disabledValues;
    public final Context context;

    public interface Callback {
        void onItemSelected(String label, int value, int requestCode);
    }

    private static int resolveAlertDialogTheme(Context context) {
        final TypedValue typedValue = new TypedValue();
        context.getTheme().resolveAttribute(R.attr.alertDialogTheme, typedValue, true);
        return typedValue.resourceId;
    }

    // constructor
    public ListDialog(Context context) {
        super(context, resolveAlertDialogTheme(context));
        this.context = context;
        adapter = new ListAdapter(this);
        LayoutInflater layoutInflater = getLayoutInflater();
        rootView = layoutInflater.inflate(R.layout.dialog_list, null);
        recyclerView = rootView.findViewById(R.id.dialog_list_recycler);
        recyclerView.setAdapter(adapter);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), 1, false);// horizontal = 0, vertical = 1
        recyclerView.setLayoutManager(layoutManager);
        titleView = rootView.findViewById(R.id.dialog_list_title);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final int[] resId = {R.attr.cardBackground};
        TypedArray a = context.obtainStyledAttributes(resId);
        getWindow().setBackgroundDrawable(a.getDrawable(0));
        a.recycle();
        // No content view is set here; showList attaches rootView before calling show().
        setCanceledOnTouchOutside(true);
    }

    public void showList(String[] labels, int[] values, int requestCode, String title, int selectedValue, int[] disabledIndices) {
        if (!isShowing()) {
            titleView.setTextString(title, true, true);
            setContentView(rootView);

            // A listener set directly takes precedence. Otherwise the context is used when it
            // implements Callback, and with neither, a click only dismisses.
            if (listener == null && context instanceof ListDialog.Callback) {
                listener = (ListDialog.Callback) context;
            }

            this.requestCode = requestCode;
            this.values = values;
            this.labels = labels;
            // onBindViewHolder compares this with mapped values, and the row holding it is
            // scrolled to.
            ListDialog.selectedValue = selectedValue;
            ListDialog.disabledValues = disabledIndices;
            // The adapter keeps its own labels and values references, so both are re-synced before
            // notifying; the click listener reads the dialog's fields instead.
            ListAdapter adapter = (ListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                // sync
                adapter.labels = this.labels;
                adapter.values = this.values;
                adapter.notifyDataSetChanged();// notify data changed
            }

            // scroll to the selected item
            LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            if (layoutManager != null) {
                // Without a mapping, the selected value is itself the row position. With a
                // mapping, the first matching row is used, and the raw value is kept if none
                // matches. Example: values {0, 2, 5} with selected 5 scrolls to row 2.
                int scrollPosition = ListDialog.selectedValue;
                if (this.values != null) {
                    for (int i = 0; i < this.labels.length; i++) {
                        if (this.values[i] == ListDialog.selectedValue) {
                            scrollPosition = i;
                            break;
                        }
                    }
                }
                layoutManager.scrollToPositionWithOffset(scrollPosition, 0);
            }

            show();
        }
    }

    public static int selectedValue = -1;

    public static final class ListAdapter extends RecyclerView.Adapter {
        public WeakReference<ListDialog> dialogRef;
        public final View.OnClickListener itemClickListener = new View.OnClickListener() {
            // callback action
            @Override
            public void onClick(View v) {
                // The button's value is the row position set in onBindViewHolder, so it indexes
                // labels and values directly.
                int index = ((LabelButton)v).getValue();
                ListDialog listDialog = dialogRef.get();

                // retrieve original id
                if(listDialog.listener != null) {
                    // With values {0, 2, 5}, clicking row 1 reports 2; with no mapping it reports
                    // 1.
                    int value = (listDialog.values == null? index : listDialog.values[index]);
                    listDialog.listener.onItemSelected(listDialog.labels[index], value, listDialog.requestCode);
                }

                listDialog.dismiss();
            }
        };

        public String[] labels;
        public int[] values;

        // constructor
        public ListAdapter(ListDialog dialog) {
            super();
            this.dialogRef = new WeakReference<ListDialog>(dialog);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.dialog_list_item, parent, false);
            return new ItemViewHolder(v, this);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ListAdapter.ItemViewHolder vh = (ListAdapter.ItemViewHolder) holder;
            // The position goes into the button as its value for clicks; after that line, position
            // is reused as the row's mapped value.
            vh.button.setContent(labels[position], null, position, true);

            // indicate current selection
            position = values == null ? position : values[position];
            boolean disabled = false;
            if (disabledValues != null) {
                for (int i: disabledValues) {
                    if (position == i) {
                        disabled = true;
                        break;
                    }
                }
            }
            // A disabled row is also forced unselected, even when its value equals selectedValue.
            if (disabled) {
                vh.button.setSelected(false);
                vh.button.setEnabled(false);// disable if matched
            } else {
                vh.button.setEnabled(true);
                if (position == selectedValue) {
                    vh.button.setSelected(true);
                } else {
                    vh.button.setSelected(false);
                }
            }
        }

        @Override
        public int getItemCount() {
            // The row count follows labels, so labels must be set before layout, and values, when
            // present, must be at least as long.
            return labels.length;
        }

        public static class ItemViewHolder extends RecyclerView.ViewHolder {
            public final LabelButton button;

            public ItemViewHolder(View v, ListAdapter listAdapter) {
                super(v);
                button = (LabelButton) v.findViewById(R.id.content_view);
                button.setOnClickListener(listAdapter.itemClickListener);
            }
        }
    }
}
