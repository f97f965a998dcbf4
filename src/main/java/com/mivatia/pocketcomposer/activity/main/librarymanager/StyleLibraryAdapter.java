/*
 * Lists a track's six style-library slots in a RecyclerView, with a named row for each filled slot
 * and an add row for each empty one. setSelection binds the adapter to a pattern track (trackType
 * 0) or an instrument track. It tells the listener which library and level are active and whether
 * a full reload is needed, then scrolls to the slot. Tapping a row moves the selection with a
 * payload-only rebind, and the open and add buttons ask the listener to open a library at that
 * slot. Delete asks through a dialog, then clears the slot, hands the selection to the nearest
 * filled slot and calls the native deletion.
 */
package com.mivatia.pocketcomposer.activity.main.librarymanager;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import android.view.LayoutInflater;
import com.mivatia.pcomposer.R;
import com.mivatia.pocketcomposer.activity.main.MainActivity;
import com.mivatia.pocketcomposer.audio.AbsTrack;
import com.mivatia.pocketcomposer.audio.AudioEngine;
import com.mivatia.pocketcomposer.widget.button.IconButton;
import com.mivatia.pocketcomposer.widget.button.LabelButton;
import com.mivatia.pocketcomposer.widget.layout.ButtonLinearLayout;

import java.util.List;

import app.dialog.ActionDialog;
import app.dialog.YesNoDialog;

import style.persist.StyleLibraryInfo;

import text.buffer.TextBuffer;

public class StyleLibraryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
	/**
	 * Holds the selected track's own styles array, not a copy, so clearing a slot through
	 * track.styles during delete is seen here too.
	 */
	public StyleLibraryInfo[]				items;
	public int								trackIndex;
	/**
	 * 0 selects pattern tracks; any other value selects instrument tracks.
	 */
	public int								trackType;
	/**
	 * Slot index of the highlighted row; a negative value from setSelection highlights no row.
	 */
	public int								selectedIndex;
	public final Context					context;
	public final StyleSelectionListener		listener;
	public final TextBuffer					labelBuilder;
	/**
	 * Passed as a payload to notifyItemRangeChanged so that the three-argument onBindViewHolder
	 * refreshes only the value and selection.
	 */
	public final Object						lock	= new Object();

	public StyleLibraryAdapter(MainActivity context, StyleSelectionListener listener, int trackType)
	{
		context.getResources().getString(R.string.styles);

		labelBuilder = new TextBuffer(16);

		this.trackType = trackType;

		this.listener = listener;
		this.context = context;
	}

	/**
	 * Holder for an empty slot; its button carries the slot position, so an add click opens that
	 * slot.
	 */
	public static class AddViewHolder extends RecyclerView.ViewHolder
	{
		public final IconButton addButton;

		public AddViewHolder(View view, StyleLibraryAdapter adapter)
		{
			super(view);
			addButton = view.findViewById(R.id.add_icon);
			addButton.setOnClickListener(adapter.clickListener);
		}
	}

	public static class ItemViewHolder extends RecyclerView.ViewHolder
	{
		public final ButtonLinearLayout	itemLayout;
		public final LabelButton		nameLabel;
		public final IconButton			openButton;
		public final IconButton			deleteButton;

		/**
		 * The views carry their slot position through setValue during bind, and the shared click
		 * listener reads it back.
		 */
		public ItemViewHolder(View view, StyleLibraryAdapter adapter)
		{
			super(view);

			itemLayout = view.findViewById(R.id.item_layout);
			nameLabel = view.findViewById(R.id.library_name);
			openButton = view.findViewById(R.id.open_library_icon);
			deleteButton = view.findViewById(R.id.delete_icon);

			openButton.setOnClickListener(adapter.clickListener);
			deleteButton.setOnClickListener(adapter.clickListener);
			itemLayout.setOnClickListener(adapter.clickListener);
		}
	}

	public void setSelection(RecyclerView view, int trackIndex, int libraryIndex, int styleLevel, boolean forceReload)
	{
		this.trackIndex = trackIndex;
		selectedIndex = libraryIndex;

		AbsTrack track;

		if(trackType == 0)
		{
			track = AudioEngine.trackManager.patternTracks[trackIndex];
		}
		else
		{
			track = AudioEngine.trackManager.instrumentTracks[trackIndex];
		}

		items = track.styles;
		// A full reload is forced when no slot is given, the slot is empty, or styleLevel is at or
		// past the slot's count; otherwise forceReload decides. Example: count 4 and styleLevel 4
		// give true even when forceReload is false. The libraryIndex < 0 test comes first, so the
		// array is never indexed with a negative value.
		boolean fullReload = libraryIndex < 0 || items[libraryIndex] == null
				|| styleLevel >= items[libraryIndex].count ? true : forceReload;

		if(libraryIndex >= 0 && items[libraryIndex] != null)
		{
			listener.onItemSelected(items[libraryIndex], trackIndex, libraryIndex, styleLevel, fullReload);
		}
		else
		{
			listener.onItemSelected(null, trackIndex, libraryIndex, styleLevel, fullReload);
		}

		// Rebinds all six slots so the highlight and names follow the new track.
		notifyItemRangeChanged(0, 6);
		if(libraryIndex >= 0)
		{
			LinearLayoutManager layoutManager = (LinearLayoutManager) view.getLayoutManager();
			if(layoutManager != null)
			{
				layoutManager.scrollToPositionWithOffset(libraryIndex, 0);
			}
		}
	}

	public View.OnClickListener clickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(final View view)
		{
			if(listener == null)
			{
				return;
			}
			final int id = view.getId();
			if(id == R.id.item_layout)
			{
				// The row's value is the slot position set in onBindViewHolder; tapping the
				// already selected row does nothing.
				final int index = ((ButtonLinearLayout) view).getValue();
				if(index != selectedIndex)
				{
					// Rebinds the old and new rows with the lock payload, so only their highlight
					// changes.
					notifyItemRangeChanged(selectedIndex, 1, lock);
					selectedIndex = index;
					notifyItemRangeChanged(selectedIndex, 1, lock);
					// Instrument tracks select without a reload and pattern tracks with one; both
					// start at level 0.
					if(trackType == 1)
					{
						listener.onItemSelected(items[selectedIndex], trackIndex, selectedIndex, 0, false);
					}
					else
					{
						listener.onItemSelected(items[selectedIndex], trackIndex, selectedIndex, 0, true);
					}
				}
			}
			else if(id == R.id.open_library_icon || id == R.id.add_icon)
			{
				// Add and open both ask to open a library at this slot of the current track.
				final int index = ((IconButton) view).getValue();
				listener.onOpenLibrary(trackIndex, index);
			}
			else if(id == R.id.delete_icon)
			{
				final int libraryIndex = ((IconButton) view).getValue();
				final Resources resources = context.getResources();
				YesNoDialog.create(context, new ActionDialog.Listener()
				{
					@Override
					public void onReject()
					{
						AbsTrack track;
						if(trackType == 0)
						{
							track = AudioEngine.trackManager.patternTracks[trackIndex];
						}
						else
						{
							track = AudioEngine.trackManager.instrumentTracks[trackIndex];
						}
						// Find the nearest remaining library to select instead
						int max = 6;
						// Each filled slot other than the deleted one is scored by its distance
						// from the deleted slot. max starts at 6, above any possible distance, and
						// the strict comparison keeps the lower slot on a tie. Example: deleting
						// slot 2 with slots 0, 4 and 5 filled scores 2, 2 and 3, so slot 0 is
						// picked.
						int select = -1;
						for(int i = 0; i < 6; i++)
						{
							int pick;
							if(track.styles[i] != null && i != libraryIndex)
							{
								if(libraryIndex > i)
								{
									pick = libraryIndex - i;
									if(max > pick)
									{
										max = pick;
										select = i;
									}
								}
								else
								{
									pick = i - libraryIndex;
									if(max > pick)
									{
										max = pick;
										select = i;
									}
								}
							}
						}
						track.styles[libraryIndex] = null;

						if(select > -1)
						{
							// Only a deleted selected slot hands the selection on to its nearest neighbour.
							if(libraryIndex == selectedIndex)
							{
								listener.onItemSelected(items[select], trackIndex, select, 0, true);
								selectedIndex = select;
							}
						}
						else
						{
							// With no filled slot left, the listener gets null at slot 0 whether
							// or not the deleted slot was selected, and selectedIndex is left
							// unchanged.
							listener.onItemSelected(null, trackIndex, 0, 0, true);
						}
						// The native call gets the track's style index from getStyleIndex, not the
						// adapter's trackIndex.
						nDeleteLibrary(trackType, track.getStyleIndex(), libraryIndex);
						// The cleared slot now binds as an add row, because getItemViewType sees
						// null.
						StyleLibraryAdapter.this.notifyItemChanged(libraryIndex);
						StyleLibraryAdapter.this.notifyItemChanged(selectedIndex);
					}

					@Override
					public void onAccept()
					{
					}
				}).showWithSummary(resources.getString(R.string.library_delete_title),
						resources.getString(R.string.library_delete_message));
			}
		}
	};

	@Override
	public int getItemCount()
	{
		// Six rows once setSelection has supplied a styles array, none before that; the array must
		// hold at least six entries.
		return items == null ? 0 : 6;
	}

	@Override
	public int getItemViewType(int position)
	{
		// 0 builds an item row and 1 builds an add row.
		return items[position] != null ? 0x00 : 0x01;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		if(viewType == 0x00)
		{
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.style_library_item, parent, false);
			return new ItemViewHolder(view, this);
		}
		else
		{
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.style_library_item_null, parent, false);
			return new AddViewHolder(view, this);
		}
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
	{
		if(holder instanceof ItemViewHolder)
		{
			StyleLibraryInfo item = items[position];
			if(item == null)
			{
				return;
			}
			ItemViewHolder itemHolder = (ItemViewHolder) holder;
			itemHolder.itemLayout.setValue(position);
			itemHolder.itemLayout.setSelected(position == selectedIndex);
			itemHolder.openButton.setValue(position);
			itemHolder.deleteButton.setValue(position);

			// Pattern tracks show the name alone; other tracks prefix the slot's count in
			// brackets, so a count of 3 puts [3] before the name.
			if(trackType == 0)
			{
				itemHolder.nameLabel.setContent(item.dataName, null, position, true);
			}
			else
			{
				labelBuilder.writeString("[", true);
				labelBuilder.appendInt(item.count, false);
				labelBuilder.writeString("] ", false);
				labelBuilder.writeBuffer(item.dataName, false);
				itemHolder.nameLabel.setContent(labelBuilder, null, position, true);
			}

			itemHolder.nameLabel.requestLayout();
		}
		else
		{
			((AddViewHolder) holder).addButton.setValue(position);
		}
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List<Object> payloads)
	{
		// Empty payloads mean a full bind; any payload, such as lock from a tap, updates only the
		// value and highlight and leaves the name label as it was.
		if(payloads.isEmpty())
		{
			onBindViewHolder(holder, position);
		}
		else
		{
			if(holder instanceof ItemViewHolder)
			{
				ItemViewHolder itemHolder = (ItemViewHolder) holder;
				itemHolder.itemLayout.setValue(position);
				itemHolder.itemLayout.setSelected(position == selectedIndex);
			}
			else
			{
				((AddViewHolder) holder).addButton.setValue(position);
			}
		}
	}

	public final native void nDeleteLibrary(int trackType, int trackIndex, int libraryIndex);

	/**
	 * Receives null info when a selection has no filled slot; onOpenLibrary gets the track index
	 * and the slot.
	 */
	public interface StyleSelectionListener
	{
		void onItemSelected(StyleLibraryInfo info, int trackIndex, int styleItemIndex, int styleLevelIndex,
				boolean reload);

		void onOpenLibrary(int index, int offset);
	}
}
