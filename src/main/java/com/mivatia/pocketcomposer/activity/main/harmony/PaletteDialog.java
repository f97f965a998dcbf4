package com.mivatia.pocketcomposer.activity.main.harmony;

import android.app.Dialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.scale.ScaleItem;
import text.buffer.GrowableList;

import android.view.LayoutInflater;
import com.mivatia.pcomposer.R;
import com.mivatia.pocketcomposer.widget.button.LabelButton;

import java.lang.ref.WeakReference;

/**
 * Class for the scale dialog.
 */
public class PaletteDialog extends Dialog implements View.OnClickListener {

	// The context the dialog was created with
	public final Context context;
	// The wrapper view for all the elements
	public View contentView;
	// The list view for available scales
	public RecyclerView recyclerView;
	// The recycler adapter
	public PaletteAdapter adapter;
	// Event listener
	public PaletteListener listener;
	// The scale index position
	public int position;
	// The scales to display in addition or edition.
	public GrowableList<ScaleItem> scales;

	/**
	 * The recycler adapter to display the scales in the dialog.
	 */
	public static final class PaletteAdapter
		extends RecyclerView.Adapter {

		// The parent dialog
		public WeakReference<PaletteDialog> dialogRef;
		// The object scales.
		public GrowableList<ScaleItem> items;
		// The value of the selected scale if the dialog hosts a previously added scale.
		public int selected;

		/**
		 * Holds the references to layout views on each item
		 * presented in the list.
		 */
		public static class PaletteViewHolder extends RecyclerView.ViewHolder {

			// The button to display scale names.
			public final LabelButton label;

			public PaletteViewHolder(View layout, PaletteAdapter adapter) {
				super(layout);
				label =
					layout.findViewById(R.id.content_view);
				// All labels share one listener, and each tells its row apart by the value set in
				// onBindViewHolder.
				label.setOnClickListener(adapter.itemClickListener);
			}
		}

		/**
		 * Provides the palette item click listener for the dialog adapter.
		 */
		public final View.OnClickListener itemClickListener =
			new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The label value is the palette row, which indexes the dialog's scales list.
					int position =
						((LabelButton) view).getValue();
					PaletteDialog dialog =
						dialogRef.get();
					if (dialog.listener != null) {
						ScaleItem scale =
							dialog.scales.get(position);
						if (scale != null) {
							// dialog.position is the slot that opened the palette, not the row
							// that was tapped.
							dialog.listener.onScaleReplaced(
								scale, dialog.position);
						}
					}
					// The dialog closes after any tap, even when no listener is set or the row
					// holds no scale.
					dialog.dismiss();
				}
			};

		public PaletteAdapter(PaletteDialog dialog) {
			dialogRef = new WeakReference<>(dialog);
		}

		@Override
		public int getItemCount() {
			// items must be set before the list is laid out.
			return items.size;
		}

		@NonNull
		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
			View itemLayout =
				LayoutInflater.from(parent.getContext()).inflate(R.layout.dialog_list_item, parent, false);
			return new PaletteViewHolder(itemLayout, this);
		}

		@Override
		public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
			PaletteViewHolder viewHolder = (PaletteViewHolder) holder;
			// This reads the backing array directly, so position must stay below items.size.
			ScaleItem scale = (ScaleItem) items.elements[position];
			viewHolder.label.
				setContent(scale.name, null, position, true);
			viewHolder.label.setSelected(selected == scale.intervalCode);
		}
	}

	/**
	 * Interface for forwarding the dialog callbacks to a listener.
	 */
	public interface PaletteListener {

		/**
		 * Sets the item at the position to display.
		 *
		 * @param scale    the object scale to display.
		 * @param position the adapter position for the scale.
		 */
		void onScaleReplaced(ScaleItem scale, int position);

		/**
		 * Updates the scale model adapter if the scale was removed.
		 *
		 * @param position the position of the scale model removed.
		 */
		void onScaleDeleted(int position);
	}

	public PaletteDialog(Context context) {
		// The theme comes from alertDialogTheme in the context's theme. If that attribute does not
		// resolve, the id is 0 and Dialog picks its default theme.
		super(context, resolveTheme(context));
		this.context = context;
		adapter = new PaletteAdapter(this);
		// The view is inflated without a parent and is set as content by the scale adapter before
		// each show.
		contentView =
			getLayoutInflater().inflate(
				R.layout.harmony_palette_dialog_list, null);
		recyclerView =
			contentView.findViewById(R.id.dialog_list_recycler);
		recyclerView.setAdapter(adapter);
		recyclerView.setLayoutManager(new LinearLayoutManager(
			context, RecyclerView.VERTICAL, false
		));
		LabelButton btn =
			contentView.findViewById(R.id.delete_scale_btn);
		btn.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		// The delete button is the only view wired to this handler. It reports the stored slot
		// position and then closes.
		if (listener != null)
			listener.onScaleDeleted(position);
		dismiss();
	}

	private static int resolveTheme(Context context) {
		TypedValue value = new TypedValue();
		context.getTheme().resolveAttribute(
			R.attr.alertDialogTheme, value, true);
		return value.resourceId;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final int[] attrs = new int[]{R.attr.cardBackground};
		TypedArray typedArray = context.obtainStyledAttributes(attrs);
		// The window background is read from cardBackground, and the TypedArray is recycled right
		// after.
		getWindow().setBackgroundDrawable(typedArray.getDrawable(0));
		typedArray.recycle();
		setCanceledOnTouchOutside(true);
	}
}
