/*
 * Builds the base controller for the main screen's bottom section. The constructor attaches the
 * section to the activity, connects the chord and scale list to the activity's presenter, and
 * registers this object as the click, long-click and list listener for the icons, symbol view,
 * enharmonic switch, settings list, menu option list and style lists. List callbacks branch on the
 * sending view's id: the inversion list is passed on to the activity, the menu option list picks a
 * child of the style option layout, and the settings list sets or clears flags in AppSettings.
 * handleIconClick maps icon ids to panel children, the symbol dialog or a full reset. Subclasses
 * supply panel-specific behaviour through the abstract methods, such as resetPanels and
 * refreshSettings, which these handlers call.
 */
package com.mivatia.pocketcomposer.activity.main;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mivatia.pcomposer.R;
import com.mivatia.pocketcomposer.AppConfig;
import com.mivatia.pocketcomposer.activity.main.librarymanager.StyleLibraryAdapter;
import com.mivatia.pocketcomposer.widget.button.IconButton;
import com.mivatia.pocketcomposer.widget.button.SwitchIcon;
import com.mivatia.pocketcomposer.widget.button.SymbolView;
import com.mivatia.pocketcomposer.widget.chordprogressionbuilder.BribeNorLayoutView;
import com.mivatia.pocketcomposer.widget.layout.BottomSectionLayout;
import com.mivatia.pocketcomposer.widget.layout.OptionCoordinatorLayout;
import com.mivatia.pocketcomposer.widget.list.HorizontalListView;
import com.mivatia.pocketcomposer.widget.list.ListViewBase;
import com.mivatia.pocketcomposer.widget.recycler.LinearLayoutManager2;

import listmodel.ListAdapter;
import listmodel.ListItem;

import app.main.AppSettings;
import app.main.SwitchIconClickListener;

import app.chord.Chord;
import app.chord.ChordCache;
import app.chords.ChordNotes;
import app.chart.ChartTStringedView;
import info.ChordInfo;
import keyboard.KeyboardInterface;
import app.dialog.ChordSearchTask;
import app.dialog.SymbolDialog;
import app.project.ExternalFileController;
import style.persist.StyleListAdapter;

import java.lang.ref.WeakReference;

public abstract class MainPanelController implements View.OnClickListener, View.OnLongClickListener, KeyboardInterface.OnKeyListener, ListViewBase.ListViewListener, StyleLibraryAdapter.StyleSelectionListener, SymbolView.OnSymbolClickListener {

	/**
	 * Listener set through {@link #setSelectionListener(SelectionListener)}
	 */
	public static interface SelectionListener {
		public abstract void onSelectionChanged(ChordInfo chordInfo, ChartTStringedView chartLayout);
	}
	
	/**
	 * Holds three hint flags, and a new instance has all of them false.
	 */
	public static final class PanelState {
		public boolean hintShown;
		public boolean hintPending;
		public boolean hintDismissed;
		
		public PanelState() {
			hintShown = false;
			hintPending = false;
			hintDismissed = false;
		}
	}
	
	/**
	 * The owning activity
	 */
	public WeakReference<MainActivity> activityRef;
	
	/**
	 * The bottom section
	 */
	public BottomSectionLayout bottomSection;
	
	/**
	 * The instrument settings list
	 */
	public ListViewBase instrumentSettingsList;

	/**
	 * The reset icon
	 */
	public IconButton resetIconButton;
	
	/**
	 * The symbol view
	 */
	public SymbolView symbolView;
	
	/**
	 * The enharmonic switch
	 */
	public SwitchIcon enharmonicSwitch;
	
	/**
	 * The menu option list
	 */
	public HorizontalListView menuOptionList;
	
	/**
	 * The style option layout
	 */
	public OptionCoordinatorLayout styleOptionLayout;
	
	/**
	 * The style library adapter
	 */
	public StyleLibraryAdapter styleLibraryAdapter;
	
	/**
	 * The style library view
	 */
	public RecyclerView styleLibraryView;
	
	/**
	 * The style list adapter
	 */
	public StyleListAdapter styleListAdapter;
	
	/**
	 * The style list
	 */
	public ListViewBase styleList;
	
	public int selectedIndex;
	
	/**
	 * Denotes the panel state
	 */
	public final PanelState state;
	
	/**
	 * The selection listener
	 */
	public WeakReference<SelectionListener> listenerRef;
	
	public ListViewBase ownerList;
	
	public boolean flagX;
	
	/**
	 * Creates the controller and sets up the views of the given section
	 * @param activity The owning activity
	 * @param section The bottom section
	 */
	public MainPanelController(MainActivity activity, BottomSectionLayout section) {
		
		// state is final, so it is created once here and shared for the controller's whole life.
		state = new PanelState();
		bottomSection = section;
		// A weak reference lets the activity be collected while this controller still exists;
		// onLongClick returns false once it has been.
		activityRef = new WeakReference<>(activity);
		
		// Attach the bottom section
		activity.sectionContainer.addSectionView(bottomSection, 0);
		
		// Setup the chord list
		RecyclerView chordScaleList = (RecyclerView) activity.sectionContainer.findViewById(R.id.chord_scale_list);
		// The presenter receives its recycler view before it is set as that view's adapter.
		activity.presenter.recyclerView = chordScaleList;
		// With animations off, the item animator is removed so item changes show at once.
		if (!AppConfig.getInstance().animationsEnabled) chordScaleList.setItemAnimator(null);
		chordScaleList.setAdapter(activity.presenter);
		chordScaleList.setLayoutManager(new LinearLayoutManager2(activity, RecyclerView.HORIZONTAL, false));
		
		// Setup the reset icon
		resetIconButton = (IconButton) section.findViewById(R.id.reset_instrument_icon);
		// This controller gets both events: a click acts on the icon and a long click may show its
		// hint.
		resetIconButton.setOnClickListener(this);
		resetIconButton.setOnLongClickListener(this);
		
		// Setup the instrument settings list	
		instrumentSettingsList = (ListViewBase) activity.sectionContainer.findViewById(R.id.instrument_manager_settings_list);
		// Selection and click events from this list reach onItemSelected and onItemClick, which
		// set and clear the same two settings.
		instrumentSettingsList.setListViewListener(this);
		
		// Update the settings list
		if (activity.settings.hapticFeedback) {
			// Position 0 mirrors hapticFeedback and position 1 mirrors keepScreenOn, with 1 passed
			// for on and 0 for off. These positions match the ones onItemSelected and onItemClick
			// use.
			instrumentSettingsList.scrollTo2(0, 1);
		} else {
			instrumentSettingsList.scrollTo2(0, 0);
		}
		if (activity.settings.keepScreenOn) {
			instrumentSettingsList.scrollTo2(1, 1);
		} else {
			instrumentSettingsList.scrollTo2(1, 0);
		}
		
		// Setup the instrument style icon
		IconButton button3 = (IconButton) section.findViewById(R.id.instrument_styles_icon);
		button3.setOnClickListener(this);
		button3.setOnLongClickListener(this);

		// Setup the chord omission icon
		IconButton button4 = (IconButton) section.findViewById(R.id.chord_omission_icon);
		button4.setOnClickListener(this);
		button4.setOnLongClickListener(this);
		
		// Setup the chord info icon
		IconButton button5 = (IconButton) section.findViewById(R.id.chord_info_icon);
		button5.setOnClickListener(this);
		button5.setOnLongClickListener(this);		
		
		// Setup the symbol view
		symbolView = (SymbolView) section.findViewById(R.id.symbol_view);
		symbolView.setListener(this);
		// The symbol view starts from the chord currently held in ChordCache.
		symbolView.set(ChordCache.current);
		
		// Setup the enharmonic switch
		enharmonicSwitch = (SwitchIcon) section.findViewById(R.id.enharmonic);
		enharmonicSwitch.setOnLongClickListener(this);
		
		// Only the values 0 and 1 are valid
		if (ChordNotes.rowIndex > 1) ChordNotes.rowIndex = 0;
		
		// A value above 1 was reset to 0 above. A negative value is left unchanged and shows as
		// state 1, because only 0 maps to state 0.
		enharmonicSwitch.setSwitchState(ChordNotes.rowIndex == 0 ? 0 : 1, false);
		if (null != enharmonicSwitch) {
			// The click listener gets both this controller and the activity.
			enharmonicSwitch.setOnClickListener(new SwitchIconClickListener(this, activity));
		}
		
		// Setup the menu option list
		menuOptionList = (HorizontalListView) activity.sectionContainer.findViewById(R.id.menu_option_list);
		menuOptionList.setListViewListener(this);
		
		// Setup the style option coordinator layout
		styleOptionLayout = (OptionCoordinatorLayout) activity.sectionContainer.findViewById(R.id.style_option_coordinator_layout);
		
		// Setup the style library
		styleLibraryAdapter = new StyleLibraryAdapter(activity, this, 0);
		styleLibraryView = (RecyclerView) activity.sectionContainer.findViewById(R.id.style_library);	
		styleLibraryView.setAdapter(styleLibraryAdapter);
		// setHasFixedSize tells RecyclerView that adapter changes will not change the view's own
		// size.
		styleLibraryView.setHasFixedSize(true);
		styleLibraryView.setLayoutManager(new LinearLayoutManager(activity, RecyclerView.HORIZONTAL, false));
			
		// Setup the style adapter
		styleListAdapter = new StyleListAdapter(activity, 0);			
			
		// Setup the style list
		styleList = (ListViewBase) activity.sectionContainer.findViewById(R.id.style_list);
		styleList.setListViewListener(this);
		// The style list adapter is created with the activity and 0, the same second argument used
		// for the style library adapter.
		styleList.setAdapter(styleListAdapter);
	}	
	
    @Override
    public void onItemSelected(ListViewBase listView, ListAdapter adapter, ListItem label, int position) {
    	int id = listView.getId();
    	// Dispatches on the id of the list that fired. A list with any other id is ignored.
    	if (id == R.id.inversion_list) {
    		this.activityRef.get().onItemSelected(listView, adapter, label, position);
    		return;    		
    	} else if (id == R.id.menu_option_list) {
    		// Positions 0 and 1 both show child 0, and every later position shows the child one
    		// lower. For example, position 3 shows child 2.
    		if (position > 0) position--;
			this.styleOptionLayout.showChild(position);
			return;
		} else if (id == R.id.instrument_manager_settings_list) {
			AppSettings settings = AppSettings.instance;
			// Selecting a row turns its setting on, and onItemClick turns it off. Any other
			// position changes nothing but still triggers the refresh.
			if (position == 0) {
				settings.hapticFeedback = true;
			} else if (position == 1) {
				settings.keepScreenOn = true;
			}
			// refreshSettings is supplied by the subclass, which applies the changed flags.
			this.refreshSettings();
			return;
		}
    }
	
    @Override
    public void onItemClick(ListViewBase listView, ListAdapter adapter, ListItem label, int position) {
    	int id = listView.getId();
    	// Only the settings list reacts to a click. Clicks from other lists are ignored.
    	if (id == R.id.instrument_manager_settings_list) {
			AppSettings settings = AppSettings.instance;
			if (position == 0) {
				settings.hapticFeedback = false;
			} else if (position == 1) {
				settings.keepScreenOn = false;
			}
			this.refreshSettings();
			return;
		}    	
    }
	
	/**
	 * Handles an icon click event
	 * @param activity A reference to the activity
	 * @param view The icon that was clicked
	 * @param id The icon id
	 */
	public void handleIconClick(MainActivity activity, View view, int id) {
		// Indices 0, 1 and 5 choose which child of the activity's panel layout is opened for each
		// icon, and the clicked view is passed along.
		if (id == R.id.chord_omission_icon) {
			activity.panelLayout.selectChildAt(0, view);
		} else if (id == R.id.chord_info_icon) {
			activity.panelLayout.selectChildAt(1, view);
		} else if (id == R.id.instrument_styles_icon) {
			activity.panelLayout.selectChildAt(5, view);
		} else if (id == R.id.symbol_view) {
			SymbolDialog dialog = activity.symbolDialog;
			// The dialog's listener is pointed at the activity each time, even when the dialog is
			// already showing.
			dialog.listenerRef = new WeakReference<>(activity);
			// The search task is submitted only when the dialog is not already showing, so
			// repeated clicks start just one search. It is submitted before show().
			if (!dialog.isShowing()) {
				AppConfig.getInstance().taskRunner.submit(new ChordSearchTask(dialog.adapter));
				dialog.show();
			}
		} else if (id == R.id.reset_instrument_icon) {
			// The cache is reset first, so the builder below is given the post-reset
			// ChordCache.current.
			ChordCache.reset();
			
			// Reset the progression builder
			WeakReference<BribeNorLayoutView> builderRef = activity.screenState.progressionViewRef;
			// The builder view and the activity listener are both held weakly. If either reference
			// is null or has been collected, that step is skipped.
			if (builderRef != null) {
				BribeNorLayoutView builderView = builderRef.get();
				if (builderView != null) {
					builderView.resetView();
					builderView.setChord(ChordCache.current);
				}
			}
			
			// Notify the reset listener
			WeakReference<MainActivity.ActivityListener> resetRef = activity.currentListener;
			if (resetRef != null) {
				MainActivity.ActivityListener resetListener = resetRef.get();
				if (resetListener != null) {
					resetListener.onRefreshRequested();
				}
			}
			
			// resetPanels lets the subclass reset its own panels after the shared state has been
			// cleared.
			resetPanels();
			
			// Reset the symbol view
			SymbolView symbolView = this.symbolView;
			symbolView.mainBuffer.reset();
			symbolView.mainBuffer.reset();
			symbolView.symbolBuffer.reset();
			symbolView.symbolData.reset();
			// After the buffers are cleared, touch state is reset, the content width is
			// recomputed, and the view scrolls back to the origin and redraws.
			symbolView.resetTouch();
			symbolView.computeContentWidth();
			symbolView.scrollTo(0, 0);
			symbolView.invalidate();
		}
	}	
	
	/**
	 * Returns true only when a hint popup was shown. It returns false when the activity is gone,
	 * hints are disabled or the id is not listed, so normal long-click handling continues.
	 */
	@Override
	public boolean onLongClick(View view) {
		
		if (null == activityRef) return false;
		
		AppConfig config = AppConfig.getInstance();		

		MainActivity activity = activityRef.get();
		if (null == activity) return false;

		// Identify the icon
		int id = view.getId();
		if (id == R.id.instrument_styles_icon) {
			if (config.hintsEnabled) {
				String message = activity.getResources().getString(R.string.hint_summary_style_info);
				// The popup is shifted up by a quarter of the view's height. For example, a height
				// of 80 gives an offset of -20.
				int offset = -(view.getHeight() >> 2);

				// This branch runs only when hintsEnabled is true, so icon is always 1 here.
				int icon = config.hintsEnabled ? 1 : 0; 
				activity.hintPopup.messageView.setText(message);
				activity.hintPopup.iconView.setActiveIcon(icon);
				activity.hintPopup.showAt(view, offset);
				// hintId is set after showAt, and every icon in this method uses the same value.
				activity.hintPopup.hintId = 62;
				return true;
			}
		} else if (id == R.id.chord_omission_icon) {
			if (config.hintsEnabled) {
				String message = activity.getResources().getString(R.string.hint_summary_omission_icon);
				int offset = -(view.getHeight() >> 2);

				int icon = config.hintsEnabled ? 1 : 0; 
				activity.hintPopup.messageView.setText(message);
				activity.hintPopup.iconView.setActiveIcon(icon);
				activity.hintPopup.showAt(view, offset);
				activity.hintPopup.hintId = 62;
				return true;
			}		
		} else if (id == R.id.chord_info_icon) {
			if (config.hintsEnabled) {
				String message = activity.getResources().getString(R.string.hint_summary_chord_info);
				int offset = -(view.getHeight() >> 2);

				int icon = config.hintsEnabled ? 1 : 0; 
				activity.hintPopup.messageView.setText(message);
				activity.hintPopup.iconView.setActiveIcon(icon);
				activity.hintPopup.showAt(view, offset);
				activity.hintPopup.hintId = 62;
				return true;
			}
		} else if (id == R.id.enharmonic) {
			if (config.hintsEnabled) {
				String message = activity.getResources().getString(R.string.hint_summary_enharmonic);
				int offset = -(view.getHeight() >> 2);

				int icon = config.hintsEnabled ? 1 : 0; 
				activity.hintPopup.messageView.setText(message);
				activity.hintPopup.iconView.setActiveIcon(icon);
				activity.hintPopup.showAt(view, offset);
				activity.hintPopup.hintId = 62;
				return true;
			}
		} else if (id == R.id.symbol_view) {
			if (config.hintsEnabled) {
				String message = activity.getResources().getString(R.string.hint_summary_symbol_view);
				int offset = -(view.getHeight() >> 2);

				int icon = config.hintsEnabled ? 1 : 0; 
				activity.hintPopup.messageView.setText(message);
				activity.hintPopup.iconView.setActiveIcon(icon);
				activity.hintPopup.showAt(view, offset);
				activity.hintPopup.hintId = 62;
				return true;
			}
		} else if (id == R.id.reset_instrument_icon) {
			if (config.hintsEnabled) {
				String message = activity.getResources().getString(R.string.hint_summary_reset_instrument_icon);
				int offset = -(view.getHeight() >> 2);

				int icon = config.hintsEnabled ? 1 : 0; 
				activity.hintPopup.messageView.setText(message);
				activity.hintPopup.iconView.setActiveIcon(icon);
				activity.hintPopup.showAt(view, offset);
				activity.hintPopup.hintId = 62;
				return true;
			}
		}

		return false;
	}
	
	/**
	 * Sets the selection listener
	 * @param listener The listener to set
	 */
	public void setSelectionListener(SelectionListener listener) {
		// Only a weak reference is kept, so the caller must hold the listener elsewhere or it may
		// be collected.
		listenerRef = new WeakReference<>(listener);
	}
	
	/**
	 * Writes the preferences of the panel
	 * @param editor The settings editor
	 */
	public abstract void savePreferences(SharedPreferences.Editor editor);

	/**
	 * Returns the KeyboardInterface of this controller
	 */
	public abstract KeyboardInterface getPanelController();
	
	public abstract int getPanelIndex();
	
	public abstract void setOptionVisibility(boolean visible, boolean translucent);
	
	public abstract void setLayoutEnabled(boolean handled);
	
	/**
	 * This hook does nothing by default. A subclass overrides it only if opening a panel needs
	 * extra work.
	 */
	public void onPanelOpened(int panelMode) {}
	
	public abstract void onPanelClosed();
	
	/**
	 * Like onPanelOpened, this hook does nothing unless a subclass overrides it.
	 */
	public void onPanelSwitched(int panelMode) {}
	
	/**
	 * Handles the incoming intent
	 * @param context The activity
	 * @param intent The intent to process
	 */
	public abstract void handleIntent(MainActivity context, Intent intent);
	
	public abstract void updateViews();
	
	public abstract void refreshLayout();	
	
	public abstract void resetPanels();
	
	/**
	 * Refresh the settings
	 */
	public abstract void refreshSettings();
	
	public abstract void onChordSelected(ExternalFileController selectedFile);

	public abstract void onChordChanged(Chord targetChord);
	
	public abstract void setPanelMode(int mode);
	
	public abstract void setPanelPosition(int mode, int visibility);
	
	public abstract void setCurrentPage(int position);
	
	public abstract void onValueChanged(int callbackID, int listViewID, int index);
}
