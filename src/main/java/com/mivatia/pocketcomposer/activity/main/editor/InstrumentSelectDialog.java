/*
 * Shows a dialog with a grid of drum instrument cells, each with an icon, a name, pitch labels and
 * a selected look tracked in one 64-bit mask keyed by instrument id. Tapping a cell flips its bit,
 * sounds the instrument and rebinds just that cell, and Deselect all clears the mask. OK copies
 * the mask into the editor's drum selection and current style, while Close or a touch outside
 * dismisses the dialog without applying it. The constructor inflates and wires the content, and
 * onCreate sets the window background and attaches that content.
 */
package com.mivatia.pocketcomposer.activity.main.editor;

import android.app.Dialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mivatia.pcomposer.R;
import com.mivatia.pocketcomposer.AppConfig;
import com.mivatia.pocketcomposer.audio.AudioEngine;
import com.mivatia.pocketcomposer.widget.button.LabelButton;
import com.mivatia.pocketcomposer.widget.layout.ButtonLinearLayout;

import java.lang.ref.WeakReference;
import java.util.List;

import app.chords.ChordNotes;
import app.cyrorio.DrumMachineState;
import app.cyrorio.DrumStyle;
import app.cyrorio.StyleModel;
import app.notes.NoteNames;
import text.buffer.TextBuffer;

public class InstrumentSelectDialog extends Dialog
{
	/**
	 * A scratch buffer reused by each full bind to build the pitch label, and reset before each
	 * use.
	 */
	public TextBuffer styleBuilder = new TextBuffer(16);

	public final InstrumentSelectDialog.DrumInstrumentAdapter adapter;
	public RecyclerView instrumentRecycler;
	public View contentView;

	public interface InstrumentPickerListener
	{
	}

	/**
	 * Resolves the theme's alertDialogTheme attribute to a style resource id. If the attribute is
	 * undefined, the id is 0 and Dialog uses its default theme.
	 */
	private static int resolveDialogTheme(Context context) {
		TypedValue outValue = new TypedValue();
		context.getTheme().resolveAttribute(R.attr.alertDialogTheme, outValue, true);
		return outValue.resourceId;
	}

	public InstrumentSelectDialog(final Context context, final InstrumentSelectDialog.InstrumentPickerListener listener)
	{
		super(context, resolveDialogTheme(context));

		contentView = getLayoutInflater().inflate(R.layout.midi_drum_instrument_list, null);

		instrumentRecycler = (RecyclerView) contentView.findViewById(R.id.dialog_list_recycler);
		adapter = new InstrumentSelectDialog.DrumInstrumentAdapter(this, instrumentRecycler);
		instrumentRecycler.setAdapter(adapter);

		int instrumentSize = context.getResources().getDimensionPixelSize(R.dimen.style_builder_instrument_select_size);
		// The cell count is rounded to the nearest whole number: 1080 px over 200 px gives 5.4,
		// plus 0.5 gives 5.9, which truncates to 5 columns.
		int columns = (int)( (float)AppConfig.getInstance().screenWidth / (float)instrumentSize + 0.5f);
		instrumentRecycler.setLayoutManager(new GridLayoutManager(context, columns));

		LabelButton buttonDeselectAll = contentView.findViewById(R.id.deselect_all);
		buttonDeselectAll.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// Only the adapter's mask is cleared, and the editor stays unchanged until OK. The
				// range of 61 covers every cell, and the payload limits each rebind to the
				// selected look.
				adapter.selectedMask = 0;
				adapter.notifyItemRangeChanged(0, 61, adapter.selectionLock);
			}
		});
		
		View okButton = contentView.findViewById(R.id.ok);
		if (okButton != null) {
			okButton.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					// The listener must be an EditorFragment. drumSelection is always written, but
					// the style and the builder view change only when the style map has a current
					// item.
					EditorFragment fragment = (EditorFragment) listener;					
					DrumMachineState uiState = fragment.editorModel;

					uiState.drumSelection = adapter.selectedMask;
					DrumStyle styleInfo = (DrumStyle) uiState.styleMap.currentItem();
					if (styleInfo != null) {
						styleInfo.instruments = uiState.drumSelection;
						
						fragment.styleBuilderLayout.setTrack(styleInfo, uiState.instrumentSlots);
						fragment.styleBuilderLayout.invalidateViews();
					}

					dismiss();
				}
			});
		}
		View closeDialog = contentView.findViewById(R.id.close);
		if (closeDialog != null) {
			closeDialog.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					dismiss();
				}

			});
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		int[] attrs = new int[] { R.attr.cardBackgroundFullScreen };
		TypedArray ta = getContext().obtainStyledAttributes(attrs);
		Drawable backgroundDrawable = ta.getDrawable(0);
		// The TypedArray is recycled once the drawable has been taken from it.
		ta.recycle();
		getWindow().setBackgroundDrawable(backgroundDrawable);
		this.setCanceledOnTouchOutside(true);

		setContentView(contentView);
	}

	public static final class DrumInstrumentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
	{
		WeakReference<RecyclerView> recyclerWeakReference;
		public InstrumentSelectDialog dialog;

		/**
		 * Bit n set means the instrument with id n is selected. Ids must be below 64, since a long
		 * shift uses only the low six bits, so id 64 would alias id 0.
		 */
		public long selectedMask;

		public DrumMachineState drumState;

		public DrumInstrumentAdapter(InstrumentSelectDialog dialog, RecyclerView recyclerView)
		{
			this.dialog = dialog;
			recyclerWeakReference = new WeakReference<RecyclerView>(recyclerView);
			
			// instrumentSlots is indexed by adapter position, so it needs at least 61 entries.
			drumState = DrumMachineState.instance;
		}

		@Override
		public int getItemCount()
		{
			return 61;
		}
		
		/**
		 * This object is only a payload marker: any non-empty payload routes the bind to the
		 * selection-only path.
		 */
		public Object selectionLock = new Object();

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType)
		{
			View view = LayoutInflater.from(dialog.getContext())
							.inflate(R.layout.midi_style_drum_instrument_item, viewGroup, false);
			return new InstrumentSelectDialog.DrumInstrumentAdapter.DrumInstrumentViewHolder(view, this);
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holderP, int position, List<Object> payload)
		{
			if (payload.isEmpty()) {
				onBindViewHolder(holderP, position);
				return;
			}

			InstrumentSelectDialog.DrumInstrumentAdapter.DrumInstrumentViewHolder holder = (InstrumentSelectDialog.DrumInstrumentAdapter.DrumInstrumentViewHolder) holderP;
			StyleModel instrument = drumState.instrumentSlots[position];
			
			// Example: instrument id 3 tests bit 1L << 3, which is 8.
			holder.contentLayout.setSelected((( ((long)1) << instrument.id) & selectedMask) != 0);
		}
		
		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holderP, int position)
		{
			InstrumentSelectDialog.DrumInstrumentAdapter.DrumInstrumentViewHolder holder = (InstrumentSelectDialog.DrumInstrumentAdapter.DrumInstrumentViewHolder) holderP;
			StyleModel instrument = drumState.instrumentSlots[position];
			
			holder.contentLayout.setValue(position);
			holder.imageView.setImageBitmap(instrument.icon);
			holder.nameView.setText(instrument.name);

			dialog.styleBuilder.reset();
			int pitch = instrument.pitchIndex;
			// Example: pitch 38 looks up chordTable[0][2] to pick a note name, then appends
			// NoteNames.names[3] because 38 / 12 is 3.
			int nHex = ChordNotes.chordTable[0][pitch % 12];
			dialog.styleBuilder.writeString(ChordNotes.noteNames[nHex], true);
			String lastCHar = NoteNames.names[pitch / 12];
			dialog.styleBuilder.writeString(lastCHar, false);
			holder.pitchButton.setText(dialog.styleBuilder, true, true);
			holder.indexButton.setTextString(NoteNames.names[instrument.pitchIndex], true, true);
			
			if ((( ((long)1) << instrument.id) & selectedMask) != 0){
				holder.contentLayout.setSelected(true);
			}
			else {
				holder.contentLayout.setSelected(false);
			}
		}

		public static class DrumInstrumentViewHolder extends RecyclerView.ViewHolder
		{
			public final ButtonLinearLayout contentLayout;
			public final ImageView imageView;
			public final TextView nameView;
			public final LabelButton pitchButton;
			public final LabelButton indexButton;

			public DrumInstrumentViewHolder(View itemView, InstrumentSelectDialog.DrumInstrumentAdapter adapter)
			{
				super(itemView);

				contentLayout = (ButtonLinearLayout) itemView.findViewById(R.id.content_layout);
				nameView = (TextView) itemView.findViewById(R.id.name);
				pitchButton = (LabelButton) itemView.findViewById(R.id.instrument_midi_pitch);
				indexButton = (LabelButton) itemView.findViewById(R.id.instrument_midi_index);
				imageView = (ImageView) itemView.findViewById(R.id.instrument_image);

				contentLayout.setOnClickListener(adapter.itemClickListener);
			}
		}

		public View.OnClickListener itemClickListener = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (v.getId() == R.id.content_layout) {
					int position = ((ButtonLinearLayout) v).getValue();

					StyleModel instrument = drumState.instrumentSlots[position];
					long instrumentIdBit = ((long)1) << instrument.id;
					// XOR-style toggle: a set bit is cleared, a clear bit is set, and a second tap
					// restores the earlier mask.
					if ((instrumentIdBit & selectedMask) != 0) {
						selectedMask = (selectedMask) & ~instrumentIdBit;
					}
					else {
						selectedMask = selectedMask | instrumentIdBit;
					}

					// This press with both masks empty and a last argument of 0 comes before the
					// press that carries the pitch bit and 100.
					AudioEngine.nPress(0, 0, 9, 0);
					int pitch = instrument.pitchIndex;
					int offset = 0;
					long pitchValueLow = 0;
					// Example: pitch 36 keeps offset 0 and sets bit 36 of the low mask. Pitch 70
					// uses offset 63 and sets bit 7 of the high mask, and pitch 63 sets its bit 0.
					long pitchValueHigh = 0;
					// pitches above 62 go into the second bit mask
					if (pitch > 62) {
						offset = 63;
						pitchValueHigh = (((long)1)<<((long)(pitch - offset)));
					}
					else {
						pitchValueLow = (((long)1)<<((long)pitch - offset));
					}

					AudioEngine.nPress(pitchValueLow, pitchValueHigh, 9, 100);
					// Only this cell is rebound, through the selection-only payload path.
					notifyItemChanged(position, selectionLock);
				}

			}
		};
	}
}
