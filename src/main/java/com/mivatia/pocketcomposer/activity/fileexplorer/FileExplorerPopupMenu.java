/*
 * A popup for one file-list row that shows the file's size and last-modified time and offers a
 * rename action. The adapter sets selectedIndex and sizeTask's payload and state before showing
 * it. sizeTask computes the size in execute and writes it to sizeLabel in run. Dismissing the
 * popup sets sizeTask.state to 0 so a size that arrives later is not shown.
 */
package com.mivatia.pocketcomposer.activity.fileexplorer;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.PopupWindow;

import app.dialog.TextInputDialog;
import app.io.FileEntry;
import app.io.FileUtils;
import app.io.ProjectDirectories;
import app.io.RenameListener;
import app.popup.PopupBase;

import threads.Task;

import com.mivatia.pcomposer.R;
import com.mivatia.pocketcomposer.widget.button.LabelButton;
import com.mivatia.pocketcomposer.widget.layout.ButtonLinearLayout;

import java.io.File;
import java.util.Locale;

public class FileExplorerPopupMenu extends PopupBase {

	/**
	 * The rename click casts this back to FileExplorerAdapter, so it must be that adapter.
	 */
	public AdapterOwner adapter;
	public LabelButton sizeLabel;
	public LabelButton modifiedLabel;
	/**
	 * Row position in the adapter's items, set before the popup is shown.
	 */
	public int selectedIndex = 0;

	public FileExplorerPopupMenu(Context context, AdapterOwner owner) {
		super(context, R.layout.activity_file_explorer_popup_menu);
		panel.setTriangleVisible(false);
		this.adapter = owner;
		ButtonLinearLayout renameLayout = (ButtonLinearLayout) panel.findViewById(R.id.rename_layout);
		sizeLabel = (LabelButton) panel.findViewById(R.id.size);
		modifiedLabel = (LabelButton) panel.findViewById(R.id.last_modified);
		renameLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				FileExplorerAdapter fileAdapter = (FileExplorerAdapter) adapter;
				int position = selectedIndex;
				if (v.getId() == R.id.rename_layout) {
					// Opens a text dialog prefilled with the name without its extension, titled
					// for a folder or a file, with a RenameListener bound to the adapter and file.
					FileEntry entry = fileAdapter.items.get(position);
					if (entry != null) {
						File file = entry.file;
						FileExplorerActivity activity = fileAdapter.activity;
						if (activity != null) {
							RenameListener listener = new RenameListener(fileAdapter, file);
							TextInputDialog dialog = new TextInputDialog(activity, listener);
							Resources resources;
							int titleId;
							if (file.isDirectory()) {
								resources = fileAdapter.activity.getResources();
								titleId = R.string.file_explorer_rename_folder;
							} else {
								resources = fileAdapter.activity.getResources();
								titleId = R.string.file_explorer_rename_file;
							}
							String title = resources.getString(titleId);
							dialog.openWithText(title, FileUtils.removeExtension(file.getName()), 2);
						}
					}
				}
				// The popup closes whether or not a dialog was opened.
				dismiss();
			}
		});
		setOnDismissListener(new PopupWindow.OnDismissListener() {

			@Override
			public void onDismiss() {
				// Cancels the pending size so run leaves the label unchanged.
				sizeTask.state = 0;
			}
		});
	}

	public final Task sizeTask = new Task() {
		// Carries the computed size from execute to run.
		private long size = 0l;

		@Override
		public void execute(Task yourTaskReference) {
			// Skips the work when the popup was already dismissed.
			if (state == 1) {
				File file = (File) payload;
				FileUtils du = ProjectDirectories.instance.store;
				size = du.computeSize((File) file);
			}
		}

		@Override
		public void run() {
			if (state == 1) {
				// Uses the same units as the row labels, padded with spaces; for example, 3145728
				// bytes shows 3.00 MB.
				if (size < 1024l) {
					sizeLabel.setTextString(String.format(Locale.getDefault(), " %.2f B ", (float) (size)), true, true);
				} else if (size < 1048576l) {
					sizeLabel.setTextString(String.format(Locale.getDefault(), " %.2f KB ", size / 1024f), true, true);
				} else {
					sizeLabel.setTextString(String.format(Locale.getDefault(), " %.2f MB ", size / 1048576f), true, true);
				}
			}
		}
	};

	public static interface AdapterOwner {
	}
}
