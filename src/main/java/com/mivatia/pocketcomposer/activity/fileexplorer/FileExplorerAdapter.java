/*
 * Shows the files of the current project directory in a RecyclerView and turns taps on a row into
 * navigation, a returned result, a name for saving, a toggled selection or a details popup.
 * refreshSelectable schedules loadTask. Its execute lists and sorts the directory into spareItems,
 * and its run swaps that list with items and redraws. Selection lives in the shared ExplorerState
 * as a bit set keyed on each entry's listing order rather than its row. When only the selection
 * changes, a row redraws through a FlagHolder payload. The popup menu finds its row through
 * selectedIndex and items.
 */
package com.mivatia.pocketcomposer.activity.fileexplorer;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import app.io.ExplorerState;
import app.io.FileEntry;
import app.io.FileUtils;
import app.io.FlagHolder;
import app.io.OperationState;
import app.io.ProjectDirectories;

import text.buffer.GrowableList;
import text.buffer.TextBuffer;
import text.buffer.TrackingTextBuffer;

import threads.Task;

import com.mivatia.pcomposer.R;
import com.mivatia.pocketcomposer.AppConfig;
import com.mivatia.pocketcomposer.widget.button.IconButton;
import com.mivatia.pocketcomposer.widget.button.IconButton4;
import com.mivatia.pocketcomposer.widget.button.IconButton8;
import com.mivatia.pocketcomposer.widget.button.LabelButton;
import com.mivatia.pocketcomposer.widget.layout.ButtonLinearLayout;
import com.mivatia.pocketcomposer.widget.layout.SimpleLinearLayout;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class FileExplorerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements FileExplorerPopupMenu.AdapterOwner {

	public interface ActivityHost {
	}

	public final FileExplorerActivity activity;
	/**
	 * Click handling returns at once while this is null; where it is used it is cast back to
	 * FileExplorerActivity, so it must be that activity.
	 */
	public ActivityHost host;
	public ExplorerState state;
	/**
	 * Rows currently shown; loadTask.run swaps this list with spareItems rather than refilling it
	 * in place.
	 */
	public GrowableList<FileEntry> items;
	/**
	 * loadTask.execute fills this list while items stays on screen; after the swap it holds the
	 * previous list, whose FileEntry objects the next load can reuse.
	 */
	public GrowableList<FileEntry> spareItems;
	/**
	 * Payload passed to notifyItemRangeChanged so the three-argument onBindViewHolder redraws only
	 * the selection visuals.
	 */
	public FlagHolder selectionChange;
	/**
	 * Format strings for a folder's child count: singular for exactly one child, plural otherwise.
	 */
	public String elementText;
	public String elementsText;
	public FileUtils fileUtil;
	/**
	 * Stays false until the first load has been shown, so an empty list shows the placeholder row
	 * (type -1) rather than the empty-directory layout.
	 */
	public boolean loaded = false;
	public boolean selectable = true;

	public void refreshSelectable() {
		// Selection buttons are offered only while no operation is pending (mode -1 or lower) and
		// the explorer state allows selection.
		selectable = state.adapter.mode <= -1 && state.adapter.selectionEnabled;
		// Loads share spareItems, so one runs at a time (state 1); one asked for meanwhile (state 2)
		// starts after the running one is shown.
		if (loadTask.state != 0) {
			loadTask.state = 2;
			return;
		}
		loadTask.state = 1;
		AppConfig.getInstance().taskRunner.submitOrPost(loadTask, true);
	}

	public FileExplorerAdapter(final FileExplorerActivity activity, RecyclerView view, ExplorerState state) {
		this.activity = activity;
		final WeakReference<RecyclerView> adapterRef = new WeakReference<>(view);
		// With animations off, the item animator is removed so notify calls redraw rows without
		// animating.
		if (!AppConfig.getInstance().animationsEnabled && view != null) {
			view.setItemAnimator(null);
		}
		items = new GrowableList<>(16);
		spareItems = new GrowableList<>(16);
		host = activity;
		this.state = state;
		Resources r = activity.getResources();
		this.elementText = r.getString(R.string.file_explorer_element);
		this.elementsText = r.getString(R.string.file_explorer_elements);
		this.fileUtil = ProjectDirectories.getInstance(activity).store;
		selectionChange = new FlagHolder();
		popupMenu = new FileExplorerPopupMenu(activity, this);
	}

	public FileExplorerPopupMenu popupMenu;

	@Override
	public int getItemViewType(int position) {
		// 0 for a file row, 1 for the empty-directory row once loaded, and -1 for the single row
		// before the first load; for example, size 0 with loaded false gives -1.
		return items != null && items.size != 0 ? 0 : loaded ? 1 : -1;
	}

	@Override
	public int getItemCount() {
		// An empty list still reports one row so the empty or placeholder view has a place.
		return items != null && items.size != 0 ? items.size : 1;
	}

	public static class EmptyViewHolder extends RecyclerView.ViewHolder {

		public EmptyViewHolder(View v) {
			super(v);
			SimpleLinearLayout contentLayout = (SimpleLinearLayout) v.findViewById(R.id.content_layout);
		}
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// Type -1 falls through to the normal item layout, and onBindViewHolder leaves that row
		// unbound.
		if (viewType == 1) {
			View v = LayoutInflater.from(activity).inflate(R.layout.file_recycler_empty_item, parent, false);
			return new EmptyViewHolder(v);
		}
		View v = LayoutInflater.from(activity).inflate(R.layout.file_recycler_item, parent, false);
		return new ItemViewHolder(v, this);
	}

	public static class ItemViewHolder extends RecyclerView.ViewHolder {

		public final ButtonLinearLayout contentLayout;
		public final LabelButton nameLabel;
		public final IconButton menuButton;
		public final IconButton4 selectButton;
		public final IconButton8 fileIcon;

		public ItemViewHolder(View v, FileExplorerAdapter adapter) {
			super(v);

			contentLayout = (ButtonLinearLayout) v.findViewById(R.id.content_layout);
			nameLabel = (LabelButton) v.findViewById(R.id.tuning_name);
			menuButton = (IconButton) v.findViewById(R.id.menu_icon);
			selectButton = (IconButton4) v.findViewById(R.id.selectable_icon);
			fileIcon = (IconButton8) v.findViewById(R.id.file_icon);
			// All three views share one listener, which tells them apart by view id and finds the
			// row from the value set in onBindViewHolder.
			menuButton.setOnClickListener(adapter.clickListener);
			selectButton.setOnClickListener(adapter.clickListener);
			contentLayout.setOnClickListener(adapter.clickListener);
		}
	}

	public View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (host == null) {
				return;
			}
			int id = v.getId();
			if (id == R.id.content_layout) {
				// The value is the row position set in onBindViewHolder, used as an index into
				// items.
				int code = ((ButtonLinearLayout) v).getValue();
				if (host != null) {
					FileEntry entry = items.get(code);
					FileExplorerActivity activity = (FileExplorerActivity) host;
					if (entry != null) {
						File file = entry.file;
						ProjectDirectories pd = ProjectDirectories.getInstance(activity);
						FileUtils du = pd.store;
						TrackingTextBuffer path = pd.getDirectory(activity.explorerState.sortMode);
						// Type 0 is handled as a directory: the path is walked into it, the list
						// reloads and the path bar is rebuilt.
						if (du.fileType(file) == 0) {
							du.walkPath(path, file.getAbsolutePath(), true);
							activity.fileAdapter.refreshSelectable();
							activity.pathAdapter.populate(path, -1);
						} else if (activity.explorerState.filterMode == 1) {
							du.walkPath(path, file.getAbsolutePath(), false);
							Intent i = new Intent();
							i.putExtra("file_r_id", activity.explorerState.sortMode);
							i.putExtra("file_e_m", activity.explorerState.filterMode);
							i.putExtra("m_code", activity.explorerState.scrollY);
							activity.explorerState.adapter.mode = -1;
							activity.setResult(Activity.RESULT_OK, i);
							activity.finish();
						} else {
							// Otherwise the tapped file's name, without its extension, becomes the
							// save field's text if that field exists.
							EditText ettt = activity.saveText;
							if (ettt != null) {
								ettt.setText(FileUtils.removeExtension(file.getName()));
							}
						}
					}
				}
			} else if (id == R.id.selectable_icon) {
				int code = ((IconButton) v).getValue();
				FileEntry entry = items.get(code);
				if (entry == null) {
					return;
				}
				// Marks the coming notify as a selection-only change for the payload bind.
				selectionChange.enabled = true;
				OperationState selection = state.adapter;
				int order = entry.order;
				// toggle the entry's bit; each word of the bit set holds 63 entries
				int word = order / 63;
				// The array grows only when a word higher than any used before is touched.
				// lastWord records that word so loadTask.run knows how many words to clear.
				if (selection.lastWord < word) {
					selection.lastWord = word;
					int needed = word + 1;
					long[] current = selection.bits;
					if (needed - current.length > 0) {
						int length = current.length;
						// Grows by half again, or to exactly the needed size if that is larger;
						// for example, length 2 and order 130 give word 2, needed 3 and grown 3,
						// so the array becomes 3 long.
						int grown = length + (length >> 1);
						selection.bits = Arrays.copyOf(current, grown - needed >= 0 ? grown : needed);
					}
				}
				// For order 130 this is bit 130 % 63 = 4 of word 2.
				long mask = 1L << (order % 63);
				long[] bits = selection.bits;
				int count;
				if ((bits[word] & mask) == mask) {
					bits[word] = ~mask & bits[word];
					count = selection.selectedCount - 1;
				} else {
					bits[word] = mask | bits[word];
					count = selection.selectedCount + 1;
				}
				selection.selectedCount = count;
				// Mode is 0 while anything is selected and -1 once the count drops to 0, which
				// feeds refreshSelectable's selectable test.
				selection.mode = count > 0 ? 0 : -1;
				notifyItemRangeChanged(code, 1, selectionChange);
				if (host != null) {
					((FileExplorerActivity) host).updateClipboardVisibility(state.adapter.selectedCount);
				}
			} else if (id == R.id.menu_icon) {
				int code = ((IconButton) v).getValue();
				FileEntry entry = items.get(code);
				if (entry == null) {
					return;
				}
				FileExplorerPopupMenu menu = popupMenu;
				File file = entry.file;
				// Stored so the popup's rename action can find this entry.
				menu.selectedIndex = code;
				Task task = menu.sizeTask;
				task.payload = file;
				// State 1 lets sizeTask compute and show the size; dismissing the popup sets it
				// back to 0.
				task.state = 1;
				AppConfig.getInstance().taskRunner.submitOrPost(menu.sizeTask, true);
				// The date appears at once in the default locale, while the size label reads
				// "calculating" until sizeTask.run replaces it.
				menu.modifiedLabel.setTextString(new SimpleDateFormat("MM-dd-yyyy h:mm a  ", Locale.getDefault())
						.format(Long.valueOf(file.lastModified())), true, true);
				menu.sizeLabel.setTextString(v.getContext().getResources().getString(R.string.file_explorer_calculating), true, true);
				menu.showAt(v, 0);
				menu.modifiedLabel.requestLayout();
			}
		}
	};

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		if (getItemViewType(position) == 0) {
			ItemViewHolder ivh = (ItemViewHolder) holder;
			FileEntry entry = items.get(position);
			File file = entry.file;
			ivh.contentLayout.setValue(position);

			// Flag bit 2 enables the per-row menu button and bit 1 enables the selection button.
			if ((state.flags & 2) > 0) {
				ivh.menuButton.setValue(position);
			} else {
				ivh.menuButton.setVisibility(View.INVISIBLE);
			}

			ivh.fileIcon.setValue(position);
			Locale locale = Locale.getDefault();
			if (selectable && (state.flags & 1) > 0) {
				ivh.selectButton.setValue(position);
				ivh.selectButton.setVisibility(View.VISIBLE);
				// Selection is looked up by entry.order, the index in unsorted listing order, not
				// by row position.
				if (state.adapter.isSelected(entry.order)) {
					ivh.contentLayout.setSelected(true);
					ivh.selectButton.setActiveIcon(1);
					// Selected rows are dimmed to half opacity while mode is 2.
					if (state.adapter.mode == 2) {
						ivh.contentLayout.setAlpha(0.5f);
					} else {
						ivh.contentLayout.setAlpha(1f);
					}
				} else {
					ivh.contentLayout.setSelected(false);
					ivh.selectButton.setActiveIcon(0);
					ivh.contentLayout.setAlpha(1f);
				}
			} else {
				ivh.selectButton.setVisibility(View.INVISIBLE);
				ivh.contentLayout.setSelected(false);
				ivh.contentLayout.setAlpha(1f);
			}
			// Positive types are files, labelled with their size in B, KB or MB to two decimals;
			// for example, 1536 bytes gives 1536 / 1024 = 1.50 KB.
			if (fileUtil.fileType(file) > 0) {
				long fileLength = file.length();
				if (fileLength < 1024l) {
					ivh.nameLabel.setContent(file.getName(), String.format(locale, "%.2f B", (float) fileLength), position, true);
				} else if (fileLength < 1048576l) {
					ivh.nameLabel.setContent(file.getName(), String.format(locale, "%.2f KB", fileLength / 1024f), position, true);
				} else {
					ivh.nameLabel.setContent(file.getName(), String.format(locale, "%.2f MB", fileLength / 1048576f), position, true);
				}
				// File type 1 uses icon 0, type 2 uses icon 2, and any other file type uses icon
				// 1.
				if (fileUtil.fileType(file) == 1) {
					ivh.fileIcon.setActiveIcon(0);
				} else if (fileUtil.fileType(file) == 2) {
					ivh.fileIcon.setActiveIcon(2);
				} else {
					ivh.fileIcon.setActiveIcon(1);
				}
			} else {
				// Directories show their child count, and a null listing counts as 0. A count of 0
				// takes the plural text and icon 4; 1 takes the singular text.
				File[] files = file.listFiles();
				int len = files == null ? 0 : files.length;
				if (len == 0) {
					ivh.nameLabel.setContent(file.getName(), String.format(locale, elementsText, len), position, true);
					ivh.fileIcon.setActiveIcon(4);
				} else if (len == 1) {
					ivh.nameLabel.setContent(file.getName(), String.format(locale, elementText, len), position, true);
					ivh.fileIcon.setActiveIcon(3);
				} else {
					ivh.nameLabel.setContent(file.getName(), String.format(locale, elementsText, len), position, true);
					ivh.fileIcon.setActiveIcon(3);
				}
			}
		}
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List<Object> payloads) {
		// With no payload a full bind runs. With one, only the selection state is redrawn, and the
		// first payload is read as the FlagHolder.
		if (payloads.isEmpty()) {
			onBindViewHolder(holder, position);
		} else {
			ItemViewHolder ivh = (ItemViewHolder) holder;
			FlagHolder fe = (FlagHolder) payloads.get(0);

			FileEntry entry = items.get(position);
			File file = entry.file;
			if (fe.enabled) {
				// Same selection visuals as the full bind, but the selection button's visibility
				// is left as it is.
				if (selectable && (state.flags & 1) > 0 && state.adapter.isSelected(entry.order)) {
					ivh.contentLayout.setSelected(true);
					ivh.selectButton.setActiveIcon(1);
					if (state.adapter.mode == 2) {
						ivh.contentLayout.setAlpha(0.5f);
					} else {
						ivh.contentLayout.setAlpha(1f);
					}
				} else {
					ivh.contentLayout.setSelected(false);
					ivh.selectButton.setActiveIcon(0);
					ivh.contentLayout.setAlpha(1f);
				}
			}
		}
	}

	public Task loadTask = new Task() {

		@Override
		public void execute(Task yourTaskReference) {
			ProjectDirectories pd = ProjectDirectories.instance;
			TextBuffer tb = pd.getDirectory(FileExplorerAdapter.this.state.sortMode);
			FileUtils du = pd.store;
			// Works only on spareItems, so items keeps backing the visible rows while this runs.
			GrowableList<FileEntry> tempList = spareItems;
			File[] files = du.listFilesAt(tb.toString());
			// Resetting size keeps the old entries in the array so peekNext can hand them back for
			// reuse.
			tempList.size = 0;
			tempList.ensureCapacity(files.length + 1);
			for (int i = 0; i < files.length; i++) {
				FileEntry entry = tempList.peekNext();
				if (entry == null) {
					entry = new FileEntry();
				}
				// order is the position in listing order, fixed before sorting; the selection bit
				// set is keyed on it.
				entry.order = i;
				entry.file = files[i];
				tempList.add(entry);
			}
			// Sorts only the filled part, using FileEntry's own ordering.
			Arrays.sort(tempList.elements, 0, tempList.size);
		}

		@Override
		public void run() {
			// Swapping the two lists shows the new rows and keeps the old entries for the next
			// load.
			GrowableList<FileEntry> tempList = items;
			items = spareItems;
			spareItems = tempList;
			notifyDataSetChanged();
			FileExplorerActivity explorer = (FileExplorerActivity) host;
			ExplorerState explorerState = explorer.explorerState;
			if (explorerState.adapter.mode == -1) {
				// no pending operation: reset the selection to the current directory
				TrackingTextBuffer path = ProjectDirectories.instance.getDirectory(explorerState.sortMode);
				OperationState selection = explorer.explorerState.adapter;
				selection.sourceDirectory.copyFrom(path);
				// Only words up to lastWord can hold bits, so clearing those empties the set;
				// lastWord -1 then means no word is in use.
				for (int w = 0; w <= selection.lastWord; w++) {
					selection.bits[w] = 0L;
				}
				selection.lastWord = -1;
				selection.selectedCount = 0;
				explorer.updateClipboardVisibility(explorer.explorerState.adapter.selectedCount);
			} else {
				// An operation is pending, so the clipboard list shows only items 3 and 4.
				explorer.clipboardList.scrollByDelta(0, View.INVISIBLE);
				explorer.clipboardList.scrollByDelta(1, View.INVISIBLE);
				explorer.clipboardList.scrollByDelta(2, View.INVISIBLE);
				explorer.clipboardList.scrollByDelta(3, View.VISIBLE);
				explorer.clipboardList.scrollByDelta(4, View.VISIBLE);
				explorer.clipboardList.requestLayout();
			}
			loaded = true;
			// state here is the task's own field; a load requested while this one ran (state 2)
			// starts now.
			boolean again = state == 2;
			state = 0;
			if (again) {
				refreshSelectable();
			}
		}
	};

}
