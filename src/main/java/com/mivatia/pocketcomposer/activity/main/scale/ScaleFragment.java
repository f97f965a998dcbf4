/*
 * Shows a searchable, filterable list of scales through a ScaleListAdapter that is asked to
 * requery with registerRefresh after each filter change. All state lives in the shared
 * ScaleSettings instance (scaleState) and its FilterState. Search text, the pitch wheel, switches,
 * sliders and option lists write into that state before requesting a refresh. onCreateView binds
 * the toolbar views, and onViewCreated obtains the settings and submits setupTask: its execute
 * reads preferences and navigation arguments, and its run inflates the filter section, wires
 * listeners and restores search, pitch and section state. onStop saves the open filter page and
 * collapse state so the next setup can restore them.
 */
package com.mivatia.pocketcomposer.activity.main.scale;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.audiopanel.PlayerParams;
import app.chart.ChartTStringedView;
import app.chord.ChordCache;
import info.ChordInfo;
import app.chords.ChordNotes;
import app.composer.db.ComposerDatabase;
import app.composer.db.FilterState;
import app.dialog.ScalePopupWindow;
import app.hint.HintBar;
import listmodel.ListAdapter;
import listmodel.ListItem;
import scale.ui.ScaleDividerDecoration;
import scale.ui.ScaleSettings;
import app.main.AppSettings;
import app.ui.thumb.ThumbView;
import threads.Task;
import threads.TaskPool;
import data.scale.ScaleTables;

import com.mivatia.pcomposer.R;
import com.mivatia.pocketcomposer.AppConfig;
import com.mivatia.pocketcomposer.activity.main.BaseMainFragment;
import com.mivatia.pocketcomposer.activity.main.MainActivity;
import com.mivatia.pocketcomposer.audio.AudioEngine;
import com.mivatia.pocketcomposer.audio.AudioSyncNotifier;
import com.mivatia.pocketcomposer.widget.button.IconButton;
import com.mivatia.pocketcomposer.widget.button.LabelButton;
import com.mivatia.pocketcomposer.widget.layout.BottomSectionLayout;
import com.mivatia.pocketcomposer.widget.layout.CollapsingSectionToolbarLayout;
import com.mivatia.pocketcomposer.widget.layout.DualSectionLayoutContainer;
import com.mivatia.pocketcomposer.widget.layout.OptionCoordinatorLayout;
import com.mivatia.pocketcomposer.widget.layout.SimpleLinearLayout;
import com.mivatia.pocketcomposer.widget.list.ListViewBase;
import com.mivatia.pocketcomposer.widget.recycler.LinearLayoutManager2;
import com.mivatia.pocketcomposer.widget.slider.RangeSliderView;
import com.mivatia.pocketcomposer.widget.slider.SliderView;

/**
 * Listens to lists, clicks, switches, sliders, the language popup and the instrument selection.
 * Most handlers write one field of scaleState or scaleState.filter and then call
 * scaleAdapter.registerRefresh, so a new filter needs only to be stored there before that call.
 */
public class ScaleFragment extends BaseMainFragment
        implements ListViewBase.ListViewListener,
        ScaleListAdapter.ScaleHost,
		CompoundButton.OnCheckedChangeListener, ScalePopupWindow.ScaleSelectionListener,
		SliderView.SliderChangeListener,
		RangeSliderView.RangeSliderChangeListener
{
	public static final int SEARCH_ACTION_ID = 0;

	/**
	 * Collapsing-layout section holding the pitch wheel; it is shown at level 2 when a pitch mask
	 * is set and hidden when the mask is cleared.
	 */
	public SimpleLinearLayout pitchLayout;
	/**
	 * Each edit goes through searchTextWatcher, which stores the text in scaleState.searchText and
	 * rebuilds the query.
	 */
	public EditText searchEditText;

	/**
	 * Created in setupTask.execute, so handleBack and the language button depend on setup having
	 * run.
	 */
	public ScalePopupWindow languagePopup;

	/**
	 * The scale fragment settings.
	 */
	public ScaleSettings scaleState;

	/**
	 * The recycler view.
	 */
	public RecyclerView recyclerView;

	/**
	 * The search options list.
	 */
	public ListViewBase searchOptionsList;

	/**
	 * The pitch wheel list.
	 */
	public ListViewBase pitchWheelList;

	/**
	 * The bottom filter section of main activity.
	 */
	public BottomSectionLayout filtersSection;

	public IconButton searchCancelButton;

	/**
	 * The scale list adapter.
	 */
	public ScaleListAdapter scaleAdapter;

	/**
	 * Mirrors whether the bottom filter section is open; onSectionChanged keeps it in step, and
	 * the filter panel button toggles it.
	 */
	public boolean filterPanelOpen = false;

	/**
	 * True while the search field holds text, so onTextChanged asks for level 2 only on the change
	 * from empty to non-empty.
	 */
	public boolean searchActive = false;

	/**
	 * True while the pitch layout is shown for a chord selection, so onSelectionChanged does not
	 * show it and relayout again for every new chord.
	 */
	public boolean pitchPanelOpen = false;

	/**
	 * The close pitch panel button.
	 */
	public IconButton closePitchButton;

	/**
	 * Visible only when sortOrder is 1 and no search text is entered; pressing it navigates up.
	 */
	public IconButton doneButton;

	/**
	 * The search panel button.
	 * Hidden while the search entry is visible.
	 */
	public IconButton searchPanelButton;

	/**
	 * Restores the toolbar buttons hidden by the search panel button, hides the keyboard and
	 * clears the text.
	 */
	public IconButton closeSearchButton;

	/**
	 * The coordinator layout of the filter options.
	 */
	public OptionCoordinatorLayout optionCoordinatorLayout;

	/**
	 * The scale option list for scale filter types.
	 */
	public ListViewBase optionList;

	/**
	 * The order by list.
	 */
	public ListViewBase orderByList;

	/**
	 * The info list.
	 */
	public ListViewBase infoList;

	/**
	 * The collapsing section toolbar layout containing the pitch layout option list and the search
	 * options list.
	 */
	public CollapsingSectionToolbarLayout collapsingLayout;

	/**
	 * The language selection button, shown while searching.
	 */
	public LabelButton languageSelectorButton;

	/**
	 * The scales info button.
	 */
	public LabelButton scalesInfoButton;

	/**
	 * The scale view filter panel button.
	 */
	public IconButton filterPanelButton;

	/**
	 * The with filter handler switch.
	 */
	public SwitchCompat withFilterSwitch;

	/**
	 * The full match handler switch.
	 */
	public SwitchCompat fullMatchSwitch;

	/**
	 * Any IME action, the search key included, only hides the keyboard and is consumed; the query
	 * is already current because the text watcher rebuilds it on each keystroke.
	 */
	public final EditText.OnEditorActionListener editorActionListener = new EditText.OnEditorActionListener()
	{
		@Override
		public boolean onEditorAction(TextView v, final int actionId, KeyEvent event)
		{
			hideKeyboard();

			return true;
		}
	};

	/**
	 * Drives live search: each change opens or closes the search options section and rebuilds the
	 * filter through updateSearchQuery.
	 */
	public final TextWatcher searchTextWatcher = new TextWatcher()
	{
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
			int length = s.length();

			MainActivity activity = (MainActivity) getActivity();
			if ( activity == null )
				return;

			// Only the change from empty asks for level 2; later characters pass -1 instead of
			// forcing the level again.
			if ( length > 0 )
			{
				if ( !searchActive )
				{
					searchActive = true;
					collapsingLayout.showSection(activity.sectionContainer, 2, searchOptionsList);
				}
				else
				{
					collapsingLayout.showSection(activity.sectionContainer, -1, searchOptionsList);
				}
			}
			else
			{
				// With no pitch filter the layout falls back to level 1; with a pitch mask set it
				// stays at level 2, the level the pitch layout is shown at.
				if ( scaleState.filter.pitchMask == 0 )
					collapsingLayout.hideSection(activity.sectionContainer, 1, searchOptionsList);
				else
					collapsingLayout.hideSection(activity.sectionContainer, 2, searchOptionsList);

				searchActive = false;
			}

			// The text is stored before updateSearchQuery, which reads it from scaleState, not
			// from this argument.
			scaleState.searchText = s.toString();
			updateSearchQuery();
		}

		@Override
		public void afterTextChanged(Editable s)
		{

		}
	};

	/**
	 * Clears the field's focus and hides the soft input for its window; does nothing once the
	 * fragment is detached from its activity.
	 */
	public final void hideKeyboard()
	{
		Activity activity = (MainActivity) getActivity();
		if ( activity == null )
			return;

		searchEditText.clearFocus();

		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		if ( imm != null )
			imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
	}

	/**
	 * Initialises the scale views.
	 */
	public final Task setupTask = new Task()
	{
		// Loads settings and navigation arguments and builds the language popup; run reads
		// scaleState.sortOrder, the filter picks and languagePopup that are set here.
		@Override
		public void execute(Task task)
		{
			MainActivity activity = (MainActivity) getActivity();
			if ( activity == null )
				return;

			// Layout of the section container is disabled here, and run ends with
			// requestLayoutUnlocked once all sections and views are configured.
			activity.sectionContainer.layoutDisabled = true;
			activity.instrumentController.setSelectionListener(ScaleFragment.this);

			activity.setRegister(1);

			scaleState.currentName = activity.getResources().getString(R.string.scales_found);

			scaleState.loadPreferences(activity.preferences);

			scalesInfoButton.setText(scaleState.selectedIntervals, true, false);

			// These keys in getArguments() supply sortOrder. For sortOrder 2 they also supply the mode and the
			// two picks.
			if ( getArguments() != null )
			{
				// onStop resets sortOrder to 0, so without arguments the fragment opens with 0
				// rather than the mode of an earlier visit.
				scaleState.sortOrder = getArguments().getInt("s_l_job");
				if ( scaleState.sortOrder == 2 )
				{
					scaleState.selectedMode = getArguments().getInt("s_p_e_pos");
					scaleState.filter.pick1 = getArguments().getInt("s_pick_f_1");
					scaleState.filter.pick2 = getArguments().getInt("s_pick_f_2");
				}
			}

			languagePopup = new ScalePopupWindow(activity, ScaleFragment.this, R.layout.scale_language_select_popup);
		}

		@Override
		public void run()
		{
			MainActivity activity = (MainActivity) getActivity();
			if ( activity == null )
				return;

			LayoutInflater inflater = activity.getLayoutInflater();
			// The filter section is inflated into the activity's section container, not this
			// fragment's view, so its child views are looked up here rather than in onCreateView.
			filtersSection = (BottomSectionLayout) inflater.inflate(R.layout.section_scale_filters, activity.sectionContainer, false);
			activity.sectionContainer.addSectionView(filtersSection, 1);
			// Reopens the filter page that onStop saved in scaleState.index.
			filtersSection.setSection(scaleState.index);

			optionList = filtersSection.findViewById(R.id.option_list);
			optionCoordinatorLayout = filtersSection.findViewById(R.id.option_coordinator_layout);
			orderByList = filtersSection.findViewById(R.id.option_order_by_list);
			infoList = filtersSection.findViewById(R.id.option_info_list);
			otherNameSwitch = filtersSection.findViewById(R.id.scale_other_name);
			noNameSwitch = filtersSection.findViewById(R.id.scale_no_name);
			intervalSlider = filtersSection.findViewById(R.id.scale_interval);
			noteRangeSlider = filtersSection.findViewById(R.id.note_range);

			// Order rules per sortOrder: 1 forces orderBy 1 and shows the done button, 2 forces
			// orderBy 0, and any other value keeps the saved order unless it is 1, which becomes
			// 0. An orderBy of 1 therefore survives only in mode 1.
			if ( scaleState.sortOrder == 1 )
			{
				if ( scaleState.filter.orderBy != 1 )
					scaleState.filter.orderBy = 1;

				orderByList.scrollTo2(2, 4);
				orderByList.scrollTo2(scaleState.filter.orderBy, 1);

				doneButton.setVisibility(View.VISIBLE);
			}
			else if ( scaleState.sortOrder == 2 )
			{
				scaleState.filter.orderBy = 0;
				orderByList.scrollTo2(1, 4);
				orderByList.scrollTo2(2, 4);
				orderByList.scrollTo2(scaleState.filter.orderBy, 1);

				doneButton.setVisibility(View.GONE);
			}
			else
			{
				if ( scaleState.filter.orderBy == 1 )
					scaleState.filter.orderBy = 0;

				orderByList.scrollTo2(1, 4);
				orderByList.scrollTo2(scaleState.filter.orderBy, 1);

				doneButton.setVisibility(View.GONE);
			}

			// The adapter and the divider decoration share scaleState, so filter changes written
			// to it reach both.
			scaleAdapter = new ScaleListAdapter(activity, ScaleFragment.this, recyclerView, scaleState);
			recyclerView.setAdapter(scaleAdapter);
			recyclerView.addItemDecoration(new ScaleDividerDecoration(activity, scaleState));
			recyclerView.setVerticalScrollBarEnabled(true);
			recyclerView.setLayoutManager(new LinearLayoutManager2(activity, LinearLayout.VERTICAL, false));

			languageSelectorButton.setOnClickListener(ScaleFragment.this);
			languageSelectorButton.setOnLongClickListener(ScaleFragment.this);
			languageSelectorButton.setTextString(scaleState.languages[AppSettings.instance.language], true, true);
			languageSelectorButton.requestLayout();

			searchCancelButton.setOnClickListener(ScaleFragment.this);
			searchCancelButton.setOnLongClickListener(ScaleFragment.this);

			doneButton.setOnClickListener(ScaleFragment.this);
			doneButton.setOnLongClickListener(ScaleFragment.this);

			filterPanelButton.setOnClickListener(ScaleFragment.this);
			filterPanelButton.setOnLongClickListener(ScaleFragment.this);

			navigatorButton.setOnClickListener(ScaleFragment.this);

			searchPanelButton.setOnClickListener(ScaleFragment.this);
			searchPanelButton.setOnLongClickListener(ScaleFragment.this);

			closeSearchButton.setOnClickListener(ScaleFragment.this);
			closeSearchButton.setOnLongClickListener(ScaleFragment.this);

			pitchWheelList.setListViewListener(ScaleFragment.this);
			// The pitch wheel adapter is kept in scaleState and created once, so slots filled by
			// onSelectionChanged outlive a rebuilt view.
			if ( scaleState.scaleSelector == null )
				scaleState.scaleSelector = new IntervalSlotList();

			pitchWheelList.setAdapter(scaleState.scaleSelector);

			closePitchButton.setOnClickListener(ScaleFragment.this);
			closePitchButton.setOnLongClickListener(ScaleFragment.this);

			optionList.setListViewListener(ScaleFragment.this);
			optionList.scrollTo2(0, 1);

			orderByList.setListViewListener(ScaleFragment.this);

			infoList.setListViewListener(ScaleFragment.this);

			infoList.scrollTo2(scaleState.filter.infoMode, 1);

			withFilterSwitch.setChecked(scaleState.withFilter);
			withFilterSwitch.setOnCheckedChangeListener(ScaleFragment.this);

			fullMatchSwitch.setChecked(scaleState.filterMatch);
			fullMatchSwitch.setOnCheckedChangeListener(ScaleFragment.this);

			otherNameSwitch.setChecked(scaleState.filter.matchOtherName);
			otherNameSwitch.setOnCheckedChangeListener(ScaleFragment.this);

			// The switch shows the inverse of filter.noName: checked means noName is false, and
			// onCheckedChanged inverts it back.
			noNameSwitch.setChecked(!scaleState.filter.noName);
			noNameSwitch.setOnCheckedChangeListener(ScaleFragment.this);

			// Restored slider values are applied before the listeners are attached, so they are
			// not reported back as user changes.
			intervalSlider.setInitialValue(scaleState.filter.interval);
			intervalSlider.setSliderChangeListener(ScaleFragment.this);

			noteRangeSlider.leftValue = scaleState.filter.rangeLow;
			noteRangeSlider.rightValue = scaleState.filter.rangeHigh;
			noteRangeSlider.setRangeSliderChangeListener(ScaleFragment.this);

			searchOptionsList.setListViewListener(ScaleFragment.this);

			boolean nomatch;
			// A restored search text reopens the search field with its buttons and shows the
			// search options at level 2, as if the search panel button had been pressed.
			if ( scaleState.searchText != null && scaleState.searchText.length() > 0 )
			{
				scalesInfoButton.setVisibility(View.GONE);
				navigatorButton.setVisibility(View.GONE);
				searchPanelButton.setVisibility(View.GONE);

				searchEditText.setVisibility(View.VISIBLE);
				closeSearchButton.setVisibility(View.VISIBLE);
				searchEditText.setText(scaleState.searchText);
				searchCancelButton.setVisibility(View.VISIBLE);
				languageSelectorButton.setVisibility(View.VISIBLE);

				nomatch = false;
				if ( scaleState.sortOrder == 1 )
					doneButton.setVisibility(View.GONE);

				collapsingLayout.showSection(activity.sectionContainer, 2, searchOptionsList);
			}
			else
			{
				nomatch = true;
				collapsingLayout.hideSection(activity.sectionContainer, 2, searchOptionsList);
			}

			// Moves the search options list to the saved searchMode.
			searchOptionsList.scrollByDelta(scaleState.filter.searchMode, 1);

			// A saved pitch mask reopens the pitch layout at level 2.
			if ( scaleState.filter.pitchMask > 0 )
				collapsingLayout.showSection(activity.sectionContainer, 2, pitchLayout);

			/*
			 * Restore collapsible section scale offsets.
			 */
			collapsingLayout.setOnOffsetListener(ScaleFragment.this);
			// locked was saved by onStop when the collapsing layout was past section 0.
			if ( scaleState.locked )
				collapsingLayout.setInitialSection(2);

			// The list loads here with or without a restored search text, whose query the shared
			// filter still holds.
			scaleAdapter.registerRefresh();

			// Tonic label lookup: the step picks a column in the current row of chordTable, and
			// that value indexes noteNames; the same lookup is repeated wherever the step changes.
			labelButton.setTextString(ChordNotes.noteNames[ChordNotes.chordTable[ChordNotes.rowIndex][ScaleTables.state.step]], true, false);

			labelButton.setOnClickListener(ScaleFragment.this);

			// Text listeners are attached after the restored text was set above, so that setText
			// does not rerun onTextChanged.
			searchEditText.setOnEditorActionListener(editorActionListener);
			searchEditText.addTextChangedListener(searchTextWatcher);

			searchEditText.clearFocus();
			recyclerView.requestFocus();

			// pendingAction 3 is set when the tonality dialog is opened, so a rebuilt view shows
			// that dialog again.
			if ( scaleState.pendingAction == 3 )
				activity.audioHelper.showForMode(ScaleFragment.this, R.id.scale_tonality, scaleState.tonality, ScaleTables.state.step, 0, false, 3);

			IconButton iconButton = filtersSection.findViewById(R.id.deselect_scales_menu_btn);
			iconButton.setOnClickListener(ScaleFragment.this);
			iconButton.setOnLongClickListener(ScaleFragment.this);

			iconButton = filtersSection.findViewById(R.id.deselect_favorites_menu_btn);
			iconButton.setOnClickListener(ScaleFragment.this);
			iconButton.setOnLongClickListener(ScaleFragment.this);

			// In mode 1 the deselect-scales button replaces deselect-favorites and the navigator
			// button is hidden.
			if ( scaleState.sortOrder == 1 )
			{
				filtersSection.findViewById(R.id.deselect_scales_menu_btn).setVisibility(View.VISIBLE);
				navigatorButton.setVisibility(View.GONE);

				filtersSection.findViewById(R.id.deselect_favorites_menu_btn).setVisibility(View.GONE);
			}
			else
			{
				filtersSection.findViewById(R.id.deselect_scales_menu_btn).setVisibility(View.GONE);
				filtersSection.findViewById(R.id.deselect_favorites_menu_btn).setVisibility(View.VISIBLE);
			}

			/*
			 * Allow immediate layout update.
			 */
			activity.sectionContainer.requestLayoutUnlocked();
		}
	};

	/**
	 * Saves what setupTask.run restores: the open filter page into index and whether the
	 * collapsing layout is past section 0 into locked. It then snaps the filter section closed and
	 * clears sortOrder.
	 */
	@Override
	public void onStop()
	{
		super.onStop();

		// Playback is stopped only when the notifier reports phase 1.
		if ( AudioSyncNotifier.getInstance().phase == 1 )
			AudioEngine.stop();

		if ( filtersSection != null )
		{
			/*
			 * Keep last filter menu section on dismiss.
			 */
			scaleState.index = filtersSection.currentSection;

			MainActivity base = (MainActivity) getActivity();
			if ( base != null )
				base.sectionContainer.snapSectionTo(filtersSection, 0);
		}

		scaleState.sortOrder = 0;
		scaleState.locked = collapsingLayout.isBeyondSection(0);
	}

	/**
	 * Runs after onCreateView has bound the toolbar views. The settings object is created once and
	 * kept in ScaleSettings.instance, so filters and search survive the fragment being recreated;
	 * both settings and scaleState point at it.
	 */
	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

        final MainActivity activity = (MainActivity) getActivity();
		if ( activity == null )
			return;

		activity.sectionContainer.bottomTapEnabled = true;

		activity.screenState.detach();

		toolbar.setNavigationIcon(null);

		if ( ScaleSettings.instance == null )
			ScaleSettings.instance = new ScaleSettings(activity);

		settings = scaleState = ScaleSettings.instance;

		// The remaining setup is handed to the task runner as setupTask.
		AppConfig.getInstance().taskRunner.submitOrPost(setupTask, true);
	}

	/**
	 * Result of the tonality dialog: moves ScaleTables to the new step, shifts the chord root by
	 * the same number of semitones and repositions the instrument panel.
	 */
	@Override
	public void onConfirm(int viewId, int value, int index)
	{
		if ( viewId == R.id.scale_tonality )
		{
			int previousStep = ScaleTables.state.step;

			ScaleTables.setStep(value);

			labelButton.setTextString(ChordNotes.noteNames[ChordNotes.chordTable[ChordNotes.rowIndex][ScaleTables.state.step]], true, true);

			MainActivity activity = (MainActivity) getActivity();
			if ( activity == null )
				return;

			// Adding 12 keeps the difference non-negative before the modulo; e.g. previous step
			// 10, new value 2 and tonalityIndex 5 give (2+12-10)%12 = 4, then 4+5 = 9, and 9%12 =
			// 9.
			int n = (value + 12 - previousStep) % 12 + ChordCache.current.tonalityIndex;
			n %= 12;

			ChordCache.setRoot(n, n, true);

			activity.instrumentController.setPanelPosition(ScaleTables.state.step, ScaleTables.state.keyMask);

			activity.omissionView.refresh();

			// The list is requeried only when infoMode is 5 or optionIndex is non-zero; in other
			// states the tonic change leaves the rows as they are.
			FilterState state = scaleAdapter.scaleState.filter;
			if ( state.infoMode == 5 || state.optionIndex != 0 )
				scaleAdapter.registerRefresh();
		}
	}

	/**
	 * Called with a popup position; the choice is stored app-wide in AppSettings, the button label
	 * is updated and the list is requeried.
	 */
	public void setLanguage(int position)
	{
		AppSettings.instance.language = position;

		languageSelectorButton.setTextString(scaleState.languages[position], true, true);

		scaleAdapter.registerRefresh();
	}

	/**
	 * Turns scaleState.searchText and filter.searchMode into a LIKE clause written into
	 * filter.search and records the normalized length in filter.queryLength. It then requests a
	 * refresh and shows the cancel and language buttons only while text is present.
	 */
	public final void updateSearchQuery()
	{
		MainActivity activity = (MainActivity) getActivity();
		if ( activity == null )
			return;

		boolean restore = scaleState.searchText != null && scaleState.searchText.length() > 0;

		FilterState filter = scaleState.filter;
		String text = scaleState.searchText;
		if ( text != null )
		{
			// spaces, dashes and commas all become single dots separating the search words
			String normalized = text.replaceAll("\\s+", "\\.").replaceAll("-+", "\\.").replaceAll(",+", "\\.")
					.replaceAll("\\.+", "\\.");
			// The length is taken before quotes are doubled; e.g. "minor  blues" becomes
			// minor.blues with length 11, and null text gives 0.
			filter.queryLength = normalized.length();

			// quotes are doubled so that the words stay inside the SQL string literal
			String[] words = normalized.replace("'", "''").split("\\.");
			// split drops trailing empty strings, so text made only of separators, such as " - ",
			// normalizes to "." and yields no words, leaving queryLength 0.
			if ( words.length != 0 )
			{
				// A searchMode outside 0 to 3 writes nothing into filter.search.
				int mode = filter.searchMode;
				if ( mode == 0 )
				{
					// every word may appear anywhere, in the given order
					filter.search.writeString("LIKE '", true);
					for ( String word : words )
					{
						if ( word != null )
							filter.search.writeStrings(false, "%", word);
					}
					// For the words minor and blues this yields LIKE '%minor%blues%'), closing
					// parenthesis included.
					filter.search.writeString("%')", false);
				}
				else if ( mode == 1 || mode == 2 || mode == 3 )
				{
					// the words are joined by spaces; 1 matches exactly, 2 the start, 3 the end
					filter.search.writeString(mode == 3 ? "LIKE '%" : "LIKE '", true);
					boolean first = true;
					for ( String word : words )
					{
						if ( first )
						{
							if ( word != null )
								filter.search.writeString(word, false);
							first = false;
						}
						else if ( word != null )
						{
							filter.search.writeStrings(false, " ", word);
						}
					}
					// For minor blues, mode 1 gives LIKE 'minor blues'), mode 2 gives LIKE 'minor
					// blues%') and mode 3 gives LIKE '%minor blues').
					filter.search.writeString(mode == 2 ? "%')" : "')", false);
				}
			}
			else
			{
				filter.queryLength = 0;
			}
		}
		else
		{
			filter.queryLength = 0;
		}

		scaleAdapter.registerRefresh();

		// restore reflects the text as it was on entry; in mode 1 the done button is hidden while
		// a search is present.
		if ( restore )
		{
			searchCancelButton.setVisibility(View.VISIBLE);
			languageSelectorButton.setVisibility(View.VISIBLE);
			if ( scaleState.sortOrder == 1 )
				doneButton.setVisibility(View.GONE);
		}
		else
		{
			searchCancelButton.setVisibility(View.GONE);
			languageSelectorButton.setVisibility(View.GONE);
			if ( scaleState.sortOrder == 1 )
				doneButton.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Called when a chord is picked on the instrument. The chord root becomes the tonic step and
	 * its interval mask becomes the pitch filter; for a non-empty mask the pitch wheel gets one
	 * slot per chord note.
	 */
	@Override
	public void onSelectionChanged(ChordInfo chordInfo, ChartTStringedView chart)
	{
		MainActivity activity = (MainActivity) getActivity();
		if ( activity == null )
			return;

		// layoutDisabled is set only when the pitch panel is not yet open; the branch that opens
		// it ends with requestLayoutUnlocked.
		if ( !pitchPanelOpen )
			activity.sectionContainer.layoutDisabled = true;

		chordInfo.resolve();

		ScaleTables.setStep(chordInfo.rootStep);

		labelButton.setTextString(ChordNotes.noteNames[ChordNotes.chordTable[ChordNotes.rowIndex][ScaleTables.state.step]], true, true);

		scaleState.filter.pitchMask = chordInfo.intervalMask;

		if ( chordInfo.intervalMask > 0 )
		{
			ListAdapter psl = scaleState.scaleSelector;

			int step = chordInfo.rootStep;

			// Setting size to 0 empties the list but keeps its slot objects; a slot returned by
			// peekNext is reused, and null makes a new one.
			psl.items.size = 0;

			// the 12 bit mask is repeated so it can be walked from the root step onwards
			int mask = chordInfo.intervalMask | (chordInfo.intervalMask << 12);

			// Bit k of the doubled mask is tested when i is step+k. Example: root 2 with mask
			// 0x091 (bits 0, 4, 7) gives slots at i 2, 6 and 9 with codes 0x091, 0x109 and 0x221,
			// each code being the shifted mask cut to 12 bits.
			for (int i = step; step + 12 > i; i++)
			{
				if ( (mask & 1) != 0 )
				{
					IntervalSlotList.IntervalSlot slot = (IntervalSlotList.IntervalSlot) psl.items.peekNext();
					if ( slot == null )
						slot = new IntervalSlotList.IntervalSlot();

					// intervalCode is the mask rotated so the current note is bit 0, that is, the
					// chord seen from that note.
					slot.intervalCode = mask & 0xfff;
					slot.pitchSet = i;
					// Notes past the octave wrap; e.g. root 10 with an interval of 4 gives i 14
					// and pitchSet 2.
					if ( i > 11 )
						slot.pitchSet = i - 12;

					slot.setText(ChordNotes.noteNames[ChordNotes.chordTable[ChordNotes.rowIndex][slot.pitchSet]], true);

					psl.items.add(slot);
				}

				mask >>= 1;
			}

			psl.notifyItemChanged(0);

			if ( !pitchPanelOpen )
			{
				pitchPanelOpen = true;
				collapsingLayout.showSection(activity.sectionContainer, 2, pitchLayout);
				activity.sectionContainer.requestLayoutUnlocked();
			}

			scaleAdapter.registerRefresh();
		}
		else
		{
			// Hides to level 1 only when the search text is empty; null text or text present hides
			// to level 2.
			if ( scaleState.searchText != null && scaleState.searchText.length() == 0 )
				collapsingLayout.hideSection(activity.sectionContainer, 1, pitchLayout);
			else
				collapsingLayout.hideSection(activity.sectionContainer, 2, pitchLayout);

			pitchPanelOpen = false;
		}
	}

	/*
	 * Implement ListViewListener methods
	 */

	@Override
	public void onItemClick(ListViewBase parent, ListAdapter adapter, ListItem item, int position)
	{

	}

	@Override
	public void onItemLongPress(ListViewBase parent, ListAdapter adapter, ListItem item, int position)
	{

	}

	/**
	 * Dispatches by list id. The pitch wheel, search options and order branches write a filter
	 * field and requery; the option list only switches the shown option page, and the info list
	 * only rebinds visible rows.
	 */
	@Override
	public void onItemSelected(ListViewBase parent, ListAdapter adapter, ListItem item, int position)
	{
		int id = parent.getId();

		if ( id == R.id.pitch_wheel_list )
		{
			// The slot's rotated mask becomes the pitch filter and its note the new tonic, so the
			// list shows scales for the chord as seen from that note.
			IntervalSlotList.IntervalSlot slot = (IntervalSlotList.IntervalSlot) adapter.getItem(position);

			scaleState.filter.pitchMask = slot.intervalCode;

			ScaleTables.setStep(slot.pitchSet);

			labelButton.setTextString(ChordNotes.noteNames[ChordNotes.chordTable[ChordNotes.rowIndex][ScaleTables.state.step]], true, true);

			scaleAdapter.registerRefresh();
		}
		else if ( id == R.id.option_list )
		{
			optionCoordinatorLayout.showChild(position);
		}
		else if ( id == R.id.search_options_list )
		{
			scaleState.filter.searchMode = position;
			updateSearchQuery();
		}
		else if ( id == R.id.option_info_list )
		{
			// Only the visible rows are rebound here instead of requerying; e.g. first visible 3
			// and last visible 9 rebind 7 rows.
			scaleState.filter.infoMode = position;

			ScaleListAdapter sla = scaleAdapter;
			LinearLayoutManager llm = (LinearLayoutManager) sla.recyclerView.getLayoutManager();
			if ( llm != null )
			{
				int start = llm.findFirstVisibleItemPosition();
				int end = llm.findLastVisibleItemPosition();
				int count = end - start + 1;

				sla.notifyItemRangeChanged(start, count);
			}
		}
		else if ( id == R.id.option_order_by_list )
		{
			scaleState.filter.orderBy = position;

			scaleAdapter.registerRefresh();

			// Every order except position 3 scrolls the list back to the top after the requery is
			// requested.
			if ( position != 3 )
			{
				LinearLayoutManager llm = (LinearLayoutManager) recyclerView.getLayoutManager();
				if ( llm != null )
					llm.scrollToPositionWithOffset(0, 0);
			}
		}
	}

	/*
	 * ClickListener
	 */

	@Override
	public void onClick(View view)
	{
		// Branches that return keep the search text. The search panel, cancel and close search
		// branches fall through to setText("") at the end, which runs searchTextWatcher and so
		// collapses the search options and clears the query.
		int id = view.getId();

		MainActivity activity = (MainActivity) getActivity();
		if ( activity == null )
			return;

		if ( id == R.id.search_scale_panel )
		{
			scalesInfoButton.setVisibility(View.GONE);
			navigatorButton.setVisibility(View.GONE);
			searchPanelButton.setVisibility(View.GONE);

			searchEditText.setVisibility(View.VISIBLE);
			closeSearchButton.setVisibility(View.VISIBLE);
		}
		else if ( id == R.id.deselect_scales_menu_btn )
		{
			// The bulk update runs in the task's execute and its run is empty; the database handle
			// is opened on first use, and the adapter is asked to refresh after the update.
			TaskPool taskPool = AppConfig.getInstance().taskRunner;

			Task task = new Task()
			{
				@Override
				public void run()
				{

				}

				@Override
				public void execute(Task task)
				{
					ComposerDatabase db = ComposerDatabase.instance;
					if ( db.database == null )
						db.database = db.getWritableDatabase();

					db.database.execSQL("UPDATE scale_name SET selected = 0");

					scaleAdapter.registerRefresh();
				}
			};

			taskPool.submit(task);

			return;
		}
		else if ( id == R.id.deselect_favorites_menu_btn )
		{
			TaskPool taskPool = AppConfig.getInstance().taskRunner;

			Task task = new Task()
			{
				@Override
				public void run()
				{

				}

				@Override
				public void execute(Task task)
				{
					ComposerDatabase db = ComposerDatabase.instance;
					if ( db.database == null )
						db.database = db.getWritableDatabase();

					// Same pattern as the scales reset, clearing the favorite flag on every
					// scale_name row.
					db.database.execSQL("UPDATE scale_name SET favorite = 0");

					scaleAdapter.registerRefresh();
				}
			};

			taskPool.submit(task);

			return;
		}
		else if ( id == R.id.search_cancel )
		{
			// only the search text is cleared
		}
		else if ( id == R.id.close_search )
		{
			scalesInfoButton.setVisibility(View.VISIBLE);

			if ( scaleState.sortOrder != 1 )
				navigatorButton.setVisibility(View.VISIBLE);

			searchPanelButton.setVisibility(View.VISIBLE);

			searchEditText.setVisibility(View.GONE);
			closeSearchButton.setVisibility(View.GONE);

			hideKeyboard();
		}
		else if ( id == R.id.done_button )
		{
			MainActivity base = (MainActivity) getActivity();
			if ( base == null )
				return;

			base.navController.navigateUp();

			return;
		}
		else if ( id == R.id.scale_tonality )
		{
			activity.audioHelper.showForMode(this, view.getId(), scaleState.tonality, ScaleTables.state.step, 0, false, 3);

			// pendingAction 3 lets setupTask.run reopen this dialog if the view is rebuilt before
			// a choice is made.
			scaleState.pendingAction = 3;

			return;
		}
		else if ( id == R.id.scale_language_selector )
		{
			languagePopup.showAt(view, -((ThumbView) view).getInset());

			return;
		}
		else if ( id == R.id.filter_panel )
		{
			/*
			 * Toggles
			 */
			if ( filterPanelOpen )
			{
				filterPanelOpen = false;

				DualSectionLayoutContainer parent = activity.sectionContainer;
				parent.snapSectionTo(filtersSection, 0);

				return;
			}

			// Opening snaps to the page last used and, if the section still reports page 0, to
			// sectionCount instead.
			filterPanelOpen = true;

			DualSectionLayoutContainer parent = activity.sectionContainer;

			BottomSectionLayout section = filtersSection;

			parent.snapSectionTo(section, section.lastSection);
			if ( section.currentSection == 0 )
				parent.snapSectionTo(section, section.sectionCount);

			return;
		}
		else if ( id == R.id.close_pitch_panel )
		{
			// Clears the pitch filter and the instrument panels, then hides the pitch layout: to
			// level 1 when the search text is empty, otherwise to level 2, null text included.
			pitchPanelOpen = false;

			scaleState.filter.pitchMask = 0;

			activity.instrumentController.resetPanels();

			if ( scaleState.searchText != null && scaleState.searchText.length() == 0 )
				collapsingLayout.hideSection(activity.sectionContainer, 1, pitchLayout);
			else
				collapsingLayout.hideSection(activity.sectionContainer, 2, pitchLayout);

			scaleAdapter.registerRefresh();

			return;
		}
		else
		{
			super.onClick(view);
			return;
		}

		searchEditText.setText("");
	}

	/**
	 * Shows a hint popup only while hints are enabled, lifted by a quarter of the button height (a
	 * 48-pixel button gives -12); other buttons, or any button with hints off, go to the base
	 * class.
	 */
	@Override
	public boolean onLongClick(View view)
	{
        MainActivity activity = (MainActivity) getActivity();
		AppConfig config = AppConfig.getInstance();

		if ( activity == null )
			return false;

		int id = view.getId();

		if ( id == R.id.search_scale_panel && config.hintsEnabled )
		{
			HintBar hint = activity.hintPopup;
			hint.messageView.setText(activity.getResources().getString(R.string.hint_summary_scale_search));
			hint.iconView.setActiveIcon(config.hintsEnabled ? 1 : 0);
			hint.showAt(view, -(view.getHeight() >> 2));
			hint.hintId = 62;
			return true;
		}

		if ( id == R.id.filter_panel && config.hintsEnabled )
		{
			HintBar hint = activity.hintPopup;
			hint.messageView.setText(activity.getResources().getString(R.string.hint_summary_filter_panel));
			hint.iconView.setActiveIcon(config.hintsEnabled ? 1 : 0);
			hint.showAt(view, -(view.getHeight() >> 2));
			hint.hintId = 62;
			return true;
		}

		if ( id == R.id.deselect_favorites_menu_btn && config.hintsEnabled )
		{
			HintBar hint = activity.hintPopup;
			hint.messageView.setText(activity.getResources().getString(R.string.hint_summary_scale_deselect_favorites_menu_btn));
			hint.iconView.setActiveIcon(config.hintsEnabled ? 1 : 0);
			hint.showAt(view, -(view.getHeight() >> 2));
			hint.hintId = 62;
			return true;
		}

		if ( id == R.id.deselect_scales_menu_btn && config.hintsEnabled )
		{
			HintBar hint = activity.hintPopup;
			hint.messageView.setText(activity.getResources().getString(R.string.hint_summary_scale_deselect_scales_menu_btn));
			hint.iconView.setActiveIcon(config.hintsEnabled ? 1 : 0);
			hint.showAt(view, -(view.getHeight() >> 2));
			hint.hintId = 62;
			return true;
		}

		return super.onLongClick(view);
	}

	/**
	 * Back closes things in order: the language popup first, then an open filter section;
	 * returning false lets the caller handle back.
	 */
	@Override
	public boolean handleBack()
	{
		MainActivity activity = (MainActivity) getActivity();
		if ( activity == null )
			return false;

		if (languagePopup.isShowing())
		{
			languagePopup.dismiss();
			return true;
		}

		BottomSectionLayout section = filtersSection;
		if ( section.currentSection > 0 )
		{
			activity.sectionContainer.snapSectionTo(section, 0);

			return true;
		}

		return false;
	}

	/**
	 * Requeries once ready only when infoMode is 5 or the first option item's state is not 1.
	 */
	@Override
	public void onReady()
	{
		super.onReady();

		if ( scaleState.filter.infoMode == 5 || scaleAdapter.optionsAdapter.getItem(0).state != 1 )
			scaleAdapter.registerRefresh();
	}

	@Override
	public void onExpanded(View appBarLayout)
	{

	}

	@Override
	public void onCollapsed(View appBarLayout)
	{

	}

	@Override
	public void onOffsetChanged(float offset, View appBarLayout)
	{

	}

	/**
	 * Consumes back while the collapsing layout is past section 0 by requesting offset 0.
	 */
	@Override
	public boolean handleBackConsumed()
	{
		if ( collapsingLayout.isBeyondSection(0) )
		{
			collapsingLayout.requestOffset(0);

			return true;
		}

		return false;
	}

	/*
	 * CompoundButton.OnCheckedChangeListener
	 */

	/**
	 * The interval filter slider.
	 */
	public SliderView intervalSlider;

	/**
	 * The range filter slider.
	 */
	public RangeSliderView noteRangeSlider;


	public SwitchCompat otherNameSwitch;

	public SwitchCompat noNameSwitch;

	/**
	 * Each switch writes its own flag, and the no-name switch stores the inverse of its checked
	 * state; every call requeries, whatever the id.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
	{
		int id = buttonView.getId();

		if ( id == R.id.with_filter )
			scaleState.withFilter = isChecked;
		else if ( id == R.id.full_match_scale )
			scaleState.filterMatch = isChecked;
		else if ( id == R.id.scale_other_name )
			scaleState.filter.matchOtherName = isChecked;
		else if ( id == R.id.scale_no_name )
			scaleState.filter.noName = !isChecked;

		scaleAdapter.registerRefresh();
	}

	/**
	 * Keeps filterPanelOpen and the button's selected state in step with the bottom filter
	 * section, where page 0 counts as closed.
	 */
	public void onSectionChanged(int section, View view, int offset, boolean settled)
	{
		if ( view.getId() == R.id.scale_filter_bottom_layout )
		{
			boolean open = section > 0;

			filterPanelButton.setSelected(open);
			filterPanelOpen = open;
		}
	}

	@Override
	public void onValueChosen(String value, int first, int second)
	{

	}

	/**
	 * Plays the given intervals from the current tonic step through the instrument controller,
	 * using the player parameters shared by AudioEngine.
	 */
	@Override
	public void playScale(int intervals)
	{
		MainActivity activity = (MainActivity) getActivity();
		if ( activity == null )
			return;

		PlayerParams playerParams = AudioEngine.getPlayerParams();
		playerParams.configure(activity.instrumentController, ScaleTables.state.activeMask, ScaleTables.state.step, intervals);
		AudioEngine.playSequence(playerParams);
	}

	/**
	 * Dragging writes nothing; only the finished callbacks below update the filter, so a drag
	 * causes a single requery.
	 */
	@Override
	public void onValueChanging(SliderView view, int value)
	{

	}

	@Override
	public void onValueChangeFinished(SliderView view, int value)
	{
		scaleState.filter.interval = value;

		scaleAdapter.registerRefresh();
	}

	@Override
	public void onRangeChanged(RangeSliderView view, int low, int high)
	{

	}

	@Override
	public void onRangeChangeFinished(RangeSliderView view, int low, int high)
	{
		// Both ends are stored before the single requery.
		FilterState filter = scaleState.filter;
		filter.rangeLow = low;
		filter.rangeHigh = high;

		scaleAdapter.registerRefresh();
	}

    /**
     * Binds the fragment's own toolbar and list views, which setupTask.run uses after
     * onViewCreated submits it; the filter-section views are bound in run instead.
     */
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_scale, container, false);

		labelButton = (LabelButton) view.findViewById(R.id.scale_tonality);

		doneButton = view.findViewById(R.id.done_button);
		searchCancelButton = view.findViewById(R.id.search_cancel);
		searchEditText = view.findViewById(R.id.scale_search);

		pitchLayout = view.findViewById(R.id.pitch_layout);
		closePitchButton = view.findViewById(R.id.close_pitch_panel);
		pitchWheelList = view.findViewById(R.id.pitch_wheel_list);

		searchOptionsList = view.findViewById(R.id.search_options_list);

		collapsingLayout = view.findViewById(R.id.collapsing_panel_layout);

		recyclerView = view.findViewById(R.id.list);

		scalesInfoButton = view.findViewById(R.id.scales_info);

		filterPanelButton = view.findViewById(R.id.filter_panel);
		withFilterSwitch = view.findViewById(R.id.with_filter);
		fullMatchSwitch = view.findViewById(R.id.full_match_scale);
		languageSelectorButton = view.findViewById(R.id.scale_language_selector);
		navigatorButton = view.findViewById(R.id.navigator_menu);
		searchPanelButton = view.findViewById(R.id.search_scale_panel);
		closeSearchButton = view.findViewById(R.id.close_search);

		return view;
	}
}
