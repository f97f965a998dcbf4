package com.mivatia.pocketcomposer.activity.main.harmony;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.chords.ChordNotes;
import app.dialog.PitchWheelDialog;
import app.harmony.FilterSettings;
import app.harmony.Flag;
import app.harmony.HarmonyStyle;
import app.harmony.ScaleStore;
import app.scale.ScaleItem;
import data.scale.ScaleState;
import data.scale.ScaleTables;
import text.buffer.GrowableList;

import android.view.LayoutInflater;
import com.mivatia.pcomposer.R;
import com.mivatia.pocketcomposer.activity.main.MainActivity;
import com.mivatia.pocketcomposer.widget.button.IconButton;
import com.mivatia.pocketcomposer.widget.button.LabelButton;
import com.mivatia.pocketcomposer.widget.layout.ButtonLinearLayout;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Implements the pitch wheel and palette callbacks to interact with the
 * chord and harmony scale models.
 */
public class HarmonyScaleAdapter extends
	RecyclerView.Adapter<RecyclerView.ViewHolder>
	implements PitchWheelDialog.PitchWheelCallback,
	PaletteDialog.PaletteListener {

	/**
	 * VIEW_ITEM marks a slot that holds a scale and VIEW_NULL an empty slot with the add button.
	 * getItemViewType chooses between them, and onCreateViewHolder also falls back to the add
	 * layout for any other type.
	 */
	private static final int VIEW_ITEM = 0;
	private static final int VIEW_NULL = 1;

	public final ScaleActionsListener host;
	public final WeakReference<MainActivity> activityRef;
	public ScaleStore state;
	// Indicates whether a selection has occurred.
	// We use this to mark the recycler for adjust selection per item
	// in the OnBindViewHolder method.
	public Flag selection = new Flag();
	public HarmonyStyle model = null;

	/**
	 * Host of the scale list that receives the interactions with a
	 * harmony model.
	 */
	public interface ScaleActionsListener {
	}

	/**
	 * Called when a tonality is picked in the pitch wheel.
	 * Updates the step and pitch of the scale at the position.
	 *
	 * @param position the position in the adapter.
	 * @param value    the selected step.
	 * @param id       not used here.
	 */
	@Override
	public void onConfirm(int position, int value, int id) {
		FilterSettings layer = model.layers[position];
		ScaleState ft = layer.filterParams;
		ft.step = value;
		// The pitch is looked up from the chosen step in the current chord table row, so value
		// must be a valid column of that row. Step and pitch are written together so they stay
		// consistent.
		ft.pitch = ChordNotes.chordTable[ChordNotes.rowIndex][value];
		// A null payload reaches onBindViewHolder with an empty payload list, so the whole row is
		// rebound.
		notifyItemRangeChanged(position, 1, null);
		((HarmonyFragment) host).updateChordDegree(
			layer, position);
	}

	/**
	 * Called from the palette dialog when a scale was deleted.
	 *
	 * @param position the chord position to display in the
	 *                 degree item.
	 */
	@Override
	public void onScaleDeleted(int position) {
		FilterSettings layer = model.layers[position];
		// A layer whose enabled flag is true is shown as an empty add slot (see getItemViewType).
		// The layer stays in the array and only its display changes.
		layer.enabled = true;
		((HarmonyFragment) host).updateChordDegree(
			layer, position);
		notifyItemRangeChanged(position, 1, null);
	}

	@Override
	public void onScaleReplaced(ScaleItem scale, int position) {
		FilterSettings layer = model.layers[position];
		ScaleState ft = layer.filterParams;
		// The step comes from the shared ScaleTables state, not from this layer's previous step.
		ft.setStep(ScaleTables.state.step);
		ft.keyMask = scale.intervalCode;
		ft.unusedValue = scale.noteCount;
		layer.name.writeBuffer(scale.name, true);
		// Clearing enabled makes getItemViewType show this slot as a scale item again.
		layer.enabled = false;
		// These run after the step and key mask are written, so they work from the replacement
		// scale's values.
		ScaleTables.updateFromKey(ft);
		ScaleTables.loadIntervals(ft);
		// Update the UI and scale models
		((HarmonyFragment) host).
			updateChordDegree(model.layers[position], position);
		notifyItemRangeChanged(position, 1, null);
	}

	/**
	 * Holds the layout UI views references of a RecyclerView
	 * item that displays a scale name, its tonality and a
	 * button to pick another scale.
	 */
	public static class ScaleViewHolder extends RecyclerView.ViewHolder {

		public final ButtonLinearLayout contentLayout;
		public final TextView nameView;
		public final LabelButton tonalityButton;
		public final IconButton selectButton;

		public ScaleViewHolder(@NonNull View itemView,
										HarmonyScaleAdapter adapter) {
			super(itemView);
			contentLayout =
				itemView.findViewById(R.id.content_layout);
			nameView =
				itemView.findViewById(R.id.scale_name);
			tonalityButton =
				itemView.findViewById(R.id.scale_tonality);
			selectButton =
				itemView.findViewById(R.id.select_scale_icon);
			selectButton.setOnClickListener(adapter.clickListener);
			contentLayout.setOnClickListener(adapter.clickListener);
			tonalityButton.setOnClickListener(adapter.clickListener);
		}
	}

	/**
	 * Holds the layout views references to inflate the scale
	 * selection layout used to add a new scale model to the
	 * filters list.
	 */
	public static class AddViewHolder extends RecyclerView.ViewHolder {

		public final IconButton addButton;

		public AddViewHolder(@NonNull View itemView, HarmonyScaleAdapter adapter) {
			super(itemView);
			addButton = itemView.findViewById(R.id.add_icon);
			addButton.setOnClickListener(adapter.clickListener);
		}
	}

	/**
	 * Creates the adapter for the activity and the scale listener.
	 */
	public HarmonyScaleAdapter(MainActivity owner,
														 @Nullable ScaleActionsListener listener,
														 RecyclerView recyclerView,
														 ScaleStore state) {
		host = listener;
		activityRef = new WeakReference<>(owner);
		new WeakReference<>(recyclerView);
		this.state = state;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		View layout;
		switch (viewType) {
			case VIEW_ITEM:
				layout = LayoutInflater.from(parent.getContext()).inflate(R.layout.scale_palette_item, parent, false);
				return new ScaleViewHolder(layout, this);
			case VIEW_NULL:
			default:
				layout = LayoutInflater.from(parent.getContext()).inflate(R.layout.style_library_item_null, parent, false);
				return new AddViewHolder(layout, this);
		}
	}

	/**
	 * Called at each item bind.
	 * Displays the scale name and tonality at the position, or the
	 * add button for an empty slot.
	 */
	@Override
	public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
		// A ScaleViewHolder is only created for a non-null layer that is not enabled, but the null
		// check guards a layer that changed since.
		if (holder instanceof ScaleViewHolder) {
			FilterSettings layer = model.layers[position];
			if (layer == null) {
				return;
			}
			ScaleViewHolder content = (ScaleViewHolder) holder;
			// Set the degree name label and the buttons for the current position.
			content.tonalityButton.setValue(position);
			// Check if the scale is used for the note selection and highlight the item by
			// adjusting the selection state.
			content.contentLayout.setSelected(
				layer.filterParams.keyMask <<
					layer.filterParams.step == model.secondary.selectedId);
			// An item is highlighted when keyMask shifted left by step equals the selected key.
			// For example, mask 5 with step 2 gives 20. Java masks the shift distance to 0..31.
			// The same expression appears in the payload bind and in the click listener, so all
			// three must change together.
			content.tonalityButton.setContent(ChordNotes.
					noteNames[ChordNotes.chordTable[ChordNotes.rowIndex]
					[layer.filterParams.step]],
				null, position, true);
			content.selectButton.setValue(position);
			content.contentLayout.setValue(position);
			// Set the scale name.
			content.nameView.setText(layer.name);
			content.nameView.requestLayout();
		} else {
			AddViewHolder addViewHolder = (AddViewHolder) holder;
			addViewHolder.addButton.setValue(
				position);
		}
	}

	/**
	 * Binds only the selection state of the item when a payload is given.
	 *
	 * @param holder   the ViewHolder instance that binds the position item.
	 * @param position the item position in the recycler list.
	 * @param payloads the selection flag of the change.
	 */
	@Override
	public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position,
															 @NonNull List<Object> payloads) {
		if (holder instanceof ScaleViewHolder) {
			if (payloads.isEmpty()) {
				onBindViewHolder(holder, position);
			} else {
				ScaleViewHolder content = (ScaleViewHolder) holder;
				// The value at the position.
				FilterSettings layer = model.layers[position];
				if (layer == null) {
					return;
				}
				// Only the first payload is read, and it must be a Flag. The click listener always
				// passes the shared selection flag.
				Flag selection = (Flag) payloads.get(0);
				content.selectButton.setValue(position);
				// With the flag set, only the highlight and the layout value are refreshed, and
				// the name and tonality keep their last bind.
				if (selection.enabled) {
					content.contentLayout.setSelected(
						layer.filterParams.keyMask <<
							layer.filterParams.step == model.secondary.selectedId);
					content.contentLayout.setValue(position);
				}
			}
		} else {
			((AddViewHolder) holder).
				addButton.setValue(
				position);
		}
	}

	@Override
	public int getItemCount() {
		// The list always has three slots once a model with layers is set, so layers must hold at
		// least three entries.
		return model == null || model.layers == null ? 0 : 3;
	}

	@Override
	public int getItemViewType(int position) {
		// The null checks come first so a missing model or layer shows the add slot instead of
		// throwing.
		return model != null && model.layers != null &&
			model.layers[position] != null &&
			!model.layers[position].enabled ?
			VIEW_ITEM : VIEW_NULL;
	}

	/**
	 * Each button carries the position of its item as its value.
	 */
	public View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			if (host == null) {
				return;
			}
			int id = view.getId();
			if (id == R.id.content_layout) {
				ButtonLinearLayout lib = (ButtonLinearLayout) view;
				final int position =
					lib.getValue();
				// Mark the selection
				selection.enabled = true;
				FilterSettings layer = model.layers[position];
				if (layer != null) {
					int lastKey =
						layer.filterParams.keyMask <<
							layer.filterParams.step;
					// The new item and the previously selected index are rebound only when the key
					// changes. The flag payload limits each rebind to the highlight.
					if (model.secondary.selectedId != lastKey) {
						model.secondary.selectedId = lastKey;
						notifyItemRangeChanged(position, 1, selection);
						notifyItemRangeChanged(
							model.secondary.selectedPosition, 1, selection);
					}
					// This is updated after the notify calls, because the second call needs the
					// old index.
					model.secondary.selectedPosition = position;
				}
				if (layer != null) {
					HarmonyFragment fragment = ((HarmonyFragment) host);
					final HarmonyStyle current =
						(HarmonyStyle) fragment.harmonyState.library.currentItem();
					if (current != null) {
						fragment.harmonyView.updateChart(current, true);
					}
				}
			} else if (id == R.id.scale_tonality) {
				int position =
					((LabelButton) view).getValue();
				// The activity is held weakly, and no picker is shown once it has been collected.
				if (activityRef == null) {
					return;
				}
				MainActivity activity = activityRef.get();
				if (activity == null) {
					return;
				}
				PitchWheelDialog pickerDialog =
					activity.audioHelper;
				// The adapter is passed as the PitchWheelCallback, so the confirmed step comes
				// back through onConfirm.
				pickerDialog.showForMode(HarmonyScaleAdapter.this,
					position, state.tonalityName,
					model.layers[position].filterParams.step, 0,
					false, 3);
				state.selected = 0;
			} else if (id == R.id.add_icon ||
				id == R.id.select_scale_icon) {
				int position =
					((IconButton) view).getValue();
				ScaleActionsListener listener = host;
				FilterSettings layer =
					model.layers[position];
				HarmonyFragment fragment = ((HarmonyFragment) listener);
				PaletteDialog harmonyController = fragment.harmonyController;
				final GrowableList<ScaleItem> scales =
					fragment.wheelAdapter.items;
				// Setup only happens while the dialog is closed, so a tap while it is showing does
				// nothing.
				if (!harmonyController.isShowing()) {
					harmonyController.
						setContentView(harmonyController.contentView);
					// A listener is assigned once, and only when the dialog's context implements
					// PaletteListener.
					if (harmonyController.listener == null) {
						if (harmonyController.context
							instanceof PaletteDialog.PaletteListener) {
							harmonyController.listener =
								(PaletteDialog.PaletteListener) harmonyController.context;
						}
					}
					harmonyController.position = position;
					harmonyController.scales = scales;
					PaletteDialog.PaletteAdapter adapter = (PaletteDialog.PaletteAdapter)
						harmonyController.
							recyclerView.getAdapter();
					if (adapter != null) {
						adapter.items = scales;
						// An enabled layer is an empty slot, so no palette row is marked from its
						// key mask.
						if (!layer.enabled) {
							adapter.selected = layer.filterParams.keyMask;
						} else {
							adapter.selected = 0;
						}
						adapter.notifyItemRangeChanged(0, scales.size);
					}
					// start stays 0 when the slot is empty or no scale matches, so the palette
					// then opens at its top row.
					int start = 0;
					for (int i = 0; i < scales.size && start == 0 && !layer.enabled; i++) {
						ScaleItem scaleItem = scales.get(i);
						if (scaleItem != null) {
							if (layer.filterParams.keyMask == scaleItem.intervalCode) {
								start = i;
								break;
							}
						}
					}
					LinearLayoutManager manager = (LinearLayoutManager)
						harmonyController.recyclerView.getLayoutManager();
					if (manager != null) {
						manager.scrollToPositionWithOffset(start, 0);
					}
					harmonyController.show();
				}
			}
		}
	};
}
