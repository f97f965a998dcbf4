/*
 * Loads every instrument row from the app database into a reused list of InstrumentModel objects
 * and binds each one to a row with its localized name, a cached image and a selected highlight.
 * The SelectionState taken from tuningModel.stringSpacing is given to the base adapter, and
 * loadItems records in it the position of the row whose id matches selectedId. Tapping a row
 * resolves its index through the base class's selectItem and passes the chosen model to the
 * InstrumentSelectListener, which is the hosting Context when it implements that interface.
 */
package com.mivatia.pocketcomposer.activity.tuning;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.mivatia.pcomposer.R;
import com.mivatia.pocketcomposer.AppConfig;
import com.mivatia.pocketcomposer.widget.button.LabelButton;
import com.mivatia.pocketcomposer.widget.layout.ButtonLinearLayout;

import app.composer.db.ComposerDatabase;

import app.drawing.DrawableCache;

import list.BaseListAdapter;
import list.ListItem;
import selection.SelectionState;

import app.tuning.InstrumentModel;
import app.tuning.TuningSettings;

import text.buffer.GrowableList;

public class InstrumentListAdapter extends BaseListAdapter {
	/**
	 * The wrapper's value is the adapter index stored in onBindViewHolder, so the click maps
	 * straight back to an item; with no listener set, the tap is ignored before any selection is
	 * made.
	 */
	public View.OnClickListener itemClickListener = new View.OnClickListener() {
		@Override
		public void onClick (View view) {
			if (selectListener == null) {
				return;
			}

			int index = ((ButtonLinearLayout) view).getValue();
			InstrumentModel selection = (InstrumentModel) selectItem(null, index, false);
			if (selection != null && selectListener != null) {
				selectListener.onInstrumentSelected(selection);
			}
		}
	};
	public InstrumentSelectListener selectListener;
	public TuningSettings tuningState;

	/**
	 * The context becomes the select listener only when it implements InstrumentSelectListener;
	 * otherwise selectListener stays null until a caller assigns it.
	 */
	public InstrumentListAdapter (Context c, RecyclerView rv, TuningSettings tuningModel) {
		super(c, rv, tuningModel.stringSpacing, 15);

		if (c instanceof InstrumentSelectListener) {
			selectListener = (InstrumentSelectListener) c;
		}

		tuningState = tuningModel;
	}

	// fills the list with instruments from the DB
	@Override
	public void loadItems (GrowableList tmp) {
		ComposerDatabase helper = ComposerDatabase.getInstance(context);
		SelectionState state = tuningState.stringSpacing;
		if (helper.database == null) {
			helper.database = helper.getWritableDatabase();
		}

		int language = AppConfig.getInstance().getLanguage();
		// Language 0 reads and sorts by the nameEN column and any other value uses nameES; rows
		// are ordered by custom first, then by that name.
		Cursor cursor = helper.database.rawQueryWithFactory(null,
			language == 0 ? "SELECT id, nameEN FROM instrument order by custom ASC, nameEN ASC;"
			: "SELECT id, nameES FROM instrument order by custom ASC, nameES ASC;", null, null, null);

		tmp.size = 0;
		// Capacity is raised to the row count before the loop so tmp.elements[tmp.size] stays in
		// range for every row; resetting size to 0 lets the models from an earlier load be reused.
		tmp.ensureCapacity(cursor.getCount());
		// selectedPosition stays -1 when no row matches selectedId.
		state.selectedPosition = -1;
		int index = 0;

		while (cursor.moveToNext()) {
			// An existing model in a slot is overwritten field by field; a new one is allocated
			// only for slots that are still empty.
			if (tmp.elements[tmp.size] == null) {
				tmp.elements[tmp.size] = new InstrumentModel();
			}
			InstrumentModel item = (InstrumentModel) tmp.elements[tmp.size++];
			if (item == null) {
				return;
			}
			item.instrumentId = cursor.getInt(0);
			if (item.instrumentId == state.selectedId) {
				state.selectedPosition = index;
			}
			index++;
			item.name.writeString(cursor.getString(1), true);
			// The image file name is built from the id, so instrument id 7 maps to
			// "instrument7.png".
			item.imageName = "instrument" + item.instrumentId + ".png";
		}

		cursor.close();
	}

	@Override
	public void saveItem (ListItem value) {
		InstrumentModel tuning = (InstrumentModel) value;
	}

	@Override
	public void onDataLoaded () {
	}

	@Override
	public boolean areContentsTheSame (ListItem l, ListItem r) {
		InstrumentModel ll = (InstrumentModel) l;
		InstrumentModel lr = (InstrumentModel) r;
		return false;
	}

	// holder for list view items
	public static class ViewHolder extends RecyclerView.ViewHolder {
		public final ButtonLinearLayout wrapper;
		public final LabelButton nameLabel;
		public final ImageView imageView;

		public ViewHolder (View v, InstrumentListAdapter adapter) {
			super(v);

			this.wrapper = (ButtonLinearLayout) v.findViewById(R.id.instrument_wrapper);
			this.nameLabel = (LabelButton) v.findViewById(R.id.instrument_name);
			this.imageView = (ImageView) v.findViewById(R.id.instrument_image);

			this.wrapper.setOnClickListener(adapter.itemClickListener);
		}
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder (ViewGroup parent, int index) {
		View v = LayoutInflater.from(context).inflate(R.layout.instrument_list_item, parent, false);
		return new ViewHolder(v, this);
	}

	@Override
	public void onBindViewHolder (RecyclerView.ViewHolder holder, int index) {
		ViewHolder vh = (ViewHolder) holder;
		InstrumentModel value = (InstrumentModel) items.elements[index];
		// Storing the index on the wrapper is what lets itemClickListener find the tapped item.
		vh.wrapper.setValue(index);
		vh.nameLabel.setText(value.name, true, true);
		// The bitmap is loaded once and kept on the model, so later binds of the same item reuse
		// it.
		if (value.image == null) {
			value.image = DrawableCache.loadCachedBitmap(value.imageName, context);
		}
		vh.imageView.setImageBitmap(value.image);
		vh.wrapper.setSelected(value.instrumentId == ((SelectionState) selection.get()).selectedId);
	}

	public interface InstrumentSelectListener {
		void onInstrumentSelected (InstrumentModel tuning);
	}
}
