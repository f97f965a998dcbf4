/*
 * Runs a folder browser over one project directory, picked by explorerState.sortMode, with an
 * optional save-name field and a clipboard bar for copy, move, delete, cancel and paste. The
 * current folder is the TrackingTextBuffer that ProjectDirectories.getDirectory returns.
 * Navigation appends segments to it, rolls it back or undoes the last one. After each change,
 * fileAdapter.refreshSelectable and pathAdapter.populate rebuild the file rows and the path bar
 * from that buffer. Operation codes, clipboard and background tasks live in the shared
 * ExplorerState's OperationState. onStart and onStop attach and detach weak references so billing
 * and running tasks can reach the visible activity.
 */
package com.mivatia.pocketcomposer.activity.fileexplorer;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ui2.MainActivity2;
import app.billing.BillingManager;
import app.dialog.ActionDialog;
import app.dialog.TextInputDialog;
import app.dialog.YesNoDialog;
import app.io.ExplorerState;
import app.io.FileUtils;
import app.io.FlagHolder;
import app.io.FolderTree;
import app.io.OperationState;
import app.io.ProjectDirectories;

import com.mivatia.pcomposer.R;
import com.mivatia.pocketcomposer.AppConfig;
import com.mivatia.pocketcomposer.widget.button.IconButton;
import com.mivatia.pocketcomposer.widget.button.LabelButton;
import com.mivatia.pocketcomposer.widget.layout.RowLayout;
import com.mivatia.pocketcomposer.widget.layout.SimpleLinearLayout;
import com.mivatia.pocketcomposer.widget.list.HorizontalListView;
import com.mivatia.pocketcomposer.widget.list.ListViewBase;
import com.mivatia.pocketcomposer.widget.recycler.LinearLayoutManager2;

import listmodel.ListAdapter;
import listmodel.ListItem;

import text.buffer.GrowableList;
import text.buffer.TextBuffer;
import text.buffer.TrackingTextBuffer;

import java.io.File;
import java.lang.ref.WeakReference;

/**
 * Hosts the file adapter, listens to the path and clipboard list views and receives billing
 * callbacks, whose two overrides here do nothing.
 */
public class FileExplorerActivity extends MainActivity2 implements FileExplorerAdapter.ActivityHost, ListViewBase.ListViewListener, BillingManager.BillingCallbacks {

    public HorizontalListView navigationPathList, clipboardList;
    public EditText			saveText;
    public RecyclerView filesList;
    /**
     * Shown while a delete or paste task runs and hidden again by showOperationError.
     */
    public RowLayout progressLayout;
    public LabelButton progressInfo;
    public ProgressBar progressBar;

    public FolderTree pathAdapter;
    public FileExplorerAdapter fileAdapter;
    /**
     * Always the same object as ExplorerState.instance, so operation and clipboard state outlive
     * this activity instance.
     */
    public ExplorerState explorerState;

    public final static int	NONE 			= 0;

    /**
     * Sets bit 0 for an, bit 1 for oh and bit 2 for ib; for example (true, false, true) gives 1 |
     * 0 | 4 = 5, and NONE adds no bits.
     */
    public static int packFlags(boolean an, boolean oh, boolean ib) {
        return (an? 1 : NONE) |  (oh? 1 << 1 : NONE) | (ib? 1 << 2 : NONE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_explorer);
        

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setHomeButtonEnabled(false);
        }

        optionMenuButton = findViewById(R.id.option_menu);
        optionMenuButton.setOnClickListener(this);
        setupOptionMenu();

        // Created only on first use; every later explorer activity shares this state.
        if (ExplorerState.instance == null)
            ExplorerState.instance = new ExplorerState(this);
        explorerState = ExplorerState.instance;
        
        clipboardList = findViewById(R.id.clipboard_list);
        clipboardList.setListViewListener(this);

        ((IconButton)findViewById(R.id.add_new_folder)).setOnClickListener(this);
        
        /** Location path UI. */
        navigationPathList = findViewById(R.id.navigation_path_list);
        navigationPathList.setAdapter((pathAdapter = new FolderTree(this)));
        navigationPathList.scrollTo2(0, 1);
        navigationPathList.setListViewListener(this);

        /** Title. */
        LabelButton exportingFileName = findViewById(R.id.file_explorer_save_as_label);
        LabelButton activityTitle = findViewById(R.id.activity_title);

        saveText 			= findViewById(R.id.file_explorer_save_text);
        
        ProjectDirectories projects = ProjectDirectories.getInstance(this);
        
        // The int keys go to different fields: "m_code" to scrollY, "file_r_id" to sortMode, which
        // selects the directory, "file_e_m" to filterMode and "file_extension" to scrollX, which
        // indexes the extension; Bundle.getInt gives 0 for a missing key.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            explorerState.scrollY 	= extras.getInt("m_code");
            explorerState.sortMode 	= extras.getInt("file_r_id");
            explorerState.filterMode = extras.getInt("file_e_m");
            explorerState.scrollX= extras.getInt("file_extension");
            String mTitle 		= extras.getString("exp_title");
            explorerState.flags = extras.getInt("flags");
            String mSaveas 		= extras.getString("file_e_nm");
            
            if (mSaveas != null) {
                saveText.setText(mSaveas); 		
            }
            
            activityTitle.setTextString(mTitle, true, false);
            if (explorerState.filterMode == 2) {
            	saveText.requestFocus();
                if (explorerState.scrollX > 0)
                	exportingFileName.setTextString(" (" + projects.getExtension(explorerState.scrollX) + ")", false, true);
            }
        }
        
        SimpleLinearLayout saveLayout = 
        findViewById(R.id.save_file_layout);
        saveLayout.setVisibility(explorerState.filterMode == 2? View.VISIBLE : View.GONE);
        
        /** Close activity. */
        (findViewById(R.id.close)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {				
				// Clears any pending clipboard operation so it does not carry over through the
				// shared state.
				explorerState.adapter.operation = -1;
				finish();
			}
		});
        
        /** Confirm file name. */
        (findViewById(R.id.done_edit_icon)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// An empty name is ignored without feedback; a name containing '/' is refused with
				// a toast, because writeStrings would otherwise add extra path segments.
				if (saveText.length() > 0) {
					if (saveText.getText().toString().indexOf('/', 0) > -1) {
						Toast.makeText(FileExplorerActivity.this, R.string.file_explorer_name_error, Toast.LENGTH_SHORT)
						.show();		            	
					} 
					else {
						// Appends the name and extension to the shared directory buffer, leaving
						// the full target path there after finish; the result returns sortMode,
						// filterMode and scrollY under their original keys.
						TrackingTextBuffer output = projects.getDirectory(explorerState.sortMode);
						output.writeStrings(false, saveText.getText().toString(), projects.getExtension(explorerState.scrollX));

						Intent resultIntent = new Intent();
				        resultIntent.putExtra("file_r_id",	explorerState.sortMode);
				        resultIntent.putExtra("file_e_m", 	explorerState.filterMode);
				        resultIntent.putExtra("m_code", 	explorerState.scrollY);

				        setResult(RESULT_OK, resultIntent);
				        finish();
					}
				}
			}
		});
        
        /** Files list. */
        filesList = findViewById(R.id.filesRecyclerView);
        filesList.setAdapter((fileAdapter = new FileExplorerAdapter(this, filesList, explorerState)));
        
        /** Layout manager. */
        LinearLayoutManager2 layoutManager = new 
		LinearLayoutManager2(this, LinearLayoutManager.VERTICAL, false);
        filesList.setLayoutManager(layoutManager);
        
        // Both views are rebuilt from the same buffer, so they agree on the current folder.
        fileAdapter.refreshSelectable();
        pathAdapter.populate(projects.getDirectory(explorerState.sortMode), -1);

        /** Progress indicator. */
        progressLayout = findViewById(R.id.progress_layout);
        progressBar = findViewById(R.id.progress_bar);
        progressInfo = findViewById(R.id.progress_info);
        (findViewById(R.id.cancelOp)).setOnClickListener(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        BillingManager bm = BillingManager.getInstance(AppConfig.getInstance());
        // Weak references let billing and the running task reach this activity without keeping it
        // alive; onStop sets them back to null.
        bm.activeListener = new WeakReference<>(this);
        OperationState state = explorerState.adapter;
        new GrowableList<>(16);
        state.activityRef = new WeakReference<>(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        BillingManager bm = BillingManager.getInstance(AppConfig.getInstance());
        bm.activeListener = null;
        explorerState.adapter.activityRef = null;

    }

    @Override
    public void onBackPressed() {
        /** Go up one folder, or exit when already at the top. */
        TrackingTextBuffer root = ProjectDirectories.getInstance(this).getDirectory(explorerState.sortMode);
        // count is the number of recorded segment offsets; with count 3, rollbackTo(1) drops the
        // last folder and populate gets 2, matching the rollbackTo(k), populate(k + 1) pairing in
        // onItemSelected.
        int count = root.offsets.size;

        if (count > 1) {
            root.rollbackTo(count - 2);
            fileAdapter.refreshSelectable();
            pathAdapter.populate(root, count - 1);
        }
		else {
            /** Reset the running operation before exiting. */
            explorerState.adapter.operation = -1;
            // Only the top folder remains, so the pending operation is reset and the activity
            // exits.
            super.onBackPressed();
		}
    }
    
    @Override
    public void onItemClick(ListViewBase v, ListAdapter l, ListItem a, int item) {

    }
    
    @Override
    public void onItemLongPress(ListViewBase v, ListAdapter l, ListItem a, int item) {

    }
    
    /** Callback of path and clipboard list views: a path item jumps to that folder, a clipboard item starts copy, move, delete, cancel or paste. */
    @Override
    public void onItemSelected(ListViewBase v, ListAdapter l, ListItem a, int item) {
        int id = v.getId();
        if (id == R.id.navigation_path_list) {
            TrackingTextBuffer path = ProjectDirectories.getInstance(this).getDirectory(explorerState.sortMode);
            // Truncates the buffer to the tapped segment; tapping item 0 returns to the top folder
            // and passes 1 to populate.
            path.rollbackTo(item);
            fileAdapter.refreshSelectable();
            pathAdapter.populate(path, item + 1);
        }
    	/** Selected copy, move, delete, cancel or paste. */
    	else if (id == R.id.clipboard_list) {
    	    OperationState copyAdapter = explorerState.adapter;
    		// Items 0 and 1 set operations 1 and 2 and fall through to the row refresh below;
    		// items 2, 3 and 4 return early.
    		switch (item) {
    		case 0: 
    			copyAdapter.operation = 1;
    			break;
    		case 1: 
                copyAdapter.operation = 2;
    			break;
    		case 2: 
    			Resources resources = getResources();
    			// Deletion starts from the onReject callback: operation becomes 3, deleteTask gets
    			// the store and is submitted; onAccept does nothing.
    			YesNoDialog.create(this, new ActionDialog.Listener() {
    				@Override
    				public void onReject() {
    					clipboardList.setVisibility(View.GONE);
    					progressLayout.setVisibility(View.VISIBLE);
    					ProjectDirectories projects = ProjectDirectories.getInstance(FileExplorerActivity.this);
    					OperationState state = explorerState.adapter;
    					FileUtils storage = projects.store;
    					state.operation = 3;
    					state.deleteTask.fileUtils = storage;
    					AppConfig.getInstance().taskRunner.submitOrPost(state.deleteTask, true);
    				}

    				@Override
    				public void onAccept() { }
    			}).showWithSummary(resources.getString(R.string.file_explorer_delete),
    					resources.getString(R.string.file_explorer_delete_message));
    			// Runs as soon as the dialog is shown, before any answer; onReject later
    			// overwrites it with 3.
    			explorerState.adapter.operation = -1;
    			return;
    		case 3:
    			explorerState.adapter.operation = -1;    			
    			// Cancel clears both operation and mode, then refreshes the selectable rows.
    			explorerState.adapter.mode = -1;
    			fileAdapter.refreshSelectable();
    			return;    		
    		case 4:
    			clipboardList.setVisibility(View.GONE);
    			progressBar.setIndeterminate(true);
        		progressLayout.setVisibility(View.VISIBLE);
    			
    			TrackingTextBuffer destination = ProjectDirectories.getInstance(this).getDirectory(explorerState.sortMode);
    			
    			ProjectDirectories projects = ProjectDirectories.getInstance(this);
    			copyAdapter = this.explorerState.adapter;
    			
    	        FileUtils storage = projects.store;
    	        // The clipboard takes the current folder as the paste destination before copyTask
    	        // runs with the shared store.
    	        copyAdapter.clipboard.copyFrom(destination);
    	        copyAdapter.copyTask.fileUtils = storage;
    	        AppConfig.getInstance().taskRunner.submitOrPost(copyAdapter.copyTask, true);
    			return;
    		default:
    			return;
    		}

    		/** Refresh all file rows with the selection payload. */
    		FlagHolder payload = fileAdapter.selectionChange;
    		// Passing the enabled payload lets each row apply a partial update; the range covers
    		// every current item.
    		payload.enabled = true;
    		fileAdapter.notifyItemRangeChanged(0, fileAdapter.items.size, payload);
    	}
    }

    @Override
    public void onClick(View v) {
    	
    	int id = v.getId();
    	if (id == R.id.add_new_folder) {

	    	TextInputDialog receiver = new TextInputDialog(this, new TextInputDialog.OnTextEnteredListener() {
				@Override
				public void onTextEntered(int requestCode, CharSequence data) {
					try {
						ProjectDirectories projects = ProjectDirectories.getInstance(FileExplorerActivity.this);
						TrackingTextBuffer newFolderPath = projects.getDirectory(explorerState.sortMode);
						// Appends the typed name plus "/" to the shared buffer; if mkdirs fails,
						// undo removes that segment so the buffer still points at the current
						// folder.
						newFolderPath.writeStrings(false, data.toString(), "/");
						File file = new File(newFolderPath.toString());
		            	if (file.mkdirs()) {
                            fileAdapter.refreshSelectable();
                            pathAdapter.populate(newFolderPath, -1);
		            	}
		            	else {
		            		// Drops the name just appended and its offset.
		            		newFolderPath.undo();
		            	}
					} catch (Exception e) {
						// An exception is only printed; no undo runs on this path.
						e.printStackTrace();
					}
				}
			});

			// Request code 2 is passed to the dialog; the listener above ignores it.
			receiver.openWithText(getResources().getString(R.string.file_explorer_new_folder), null, 2);
    	}
    	else if (id == R.id.cancelOp) {
            ProjectDirectories projects = ProjectDirectories.getInstance(this);
            FileUtils storage = projects.store;
    		// Sets the cancellation flag on the same store object that the copy and delete tasks
    		// were given.
    		storage.cancelled.set(true);
        }
    	else {
    		super.onClick(v);
    	}
    }

    public void setProgressInfo(TextBuffer text) {
        progressInfo.setText(text, true, false);
    }

    /**
     * Resets the operation and hides both the progress layout and the clipboard bar, returning the
     * screen to plain browsing.
     */
    public void showOperationError() {
        Toast.makeText(FileExplorerActivity.this, R.string.file_explorer_operation_error, Toast.LENGTH_SHORT).show();
        progressLayout.setVisibility(View.GONE);
        explorerState.adapter.operation = -1;
        clipboardList.setVisibility(View.GONE);
    }

    @Override
    public void onSkuDetailsChanged() {

    }

    @Override
    public void onSubscriptionChanged() {

    }

    public void updateClipboardVisibility(int operation) {
        // Only a positive operation code shows the bar; 0 and the -1 reset value hide it.
        if (operation > 0) {
            clipboardList.setVisibility(View.VISIBLE);
            clipboardList.scrollByDelta(0, 0);
            clipboardList.scrollByDelta(1, 0);
            clipboardList.scrollByDelta(2, 0);
            clipboardList.scrollByDelta(3, 4);
            clipboardList.scrollByDelta(4, 4);
        }
        else {
            clipboardList.setVisibility(View.GONE);
        }
    }
}
