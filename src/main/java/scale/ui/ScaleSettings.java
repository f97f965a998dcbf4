/*
 * Holds scale-screen state and persists the filter settings through SharedPreferences. saveTo
 * writes filter fields and two flags under keys starting with "s_", and loadPreferences reads them
 * back. Each read passes the current value as its default, so a missing key leaves the field as it
 * is and FilterState's defaults hold on first run. The public filter is also read by
 * ScaleDividerDecoration, which checks filter.orderBy on each layout and draw.
 */
package scale.ui;

import android.content.SharedPreferences;
import android.content.res.Resources;

import app.composer.db.FilterState;
import app.main.PreferenceItem;
import com.mivatia.pcomposer.R;
import com.mivatia.pocketcomposer.activity.main.MainActivity;
import com.mivatia.pocketcomposer.activity.main.scale.IntervalSlotList;
import selection.SelectionState;
import text.buffer.TextBuffer;

public class ScaleSettings extends PreferenceItem {
	public static ScaleSettings instance;
	public final String[] languages = {
		"En", "Es",
	};
	public int index = 0;
	public boolean locked = false;
	public SelectionState scaleList = new SelectionState();
	public SelectionState chordList = new SelectionState();
	public TextBuffer tonality;
	public String searchText = null;
	public boolean withFilter = true;
	public boolean filterMatch = false;
	public TextBuffer selectedIntervals = new TextBuffer(16);
	public int sortOrder = 0;
	public String currentName;
	public int selectedMode = -1;
	/** 3 while the tonality picker is open, so it is shown again when the view is rebuilt. */
	public int pendingAction;
	public IntervalSlotList scaleSelector;
	public FilterState filter = new FilterState();

	public ScaleSettings(MainActivity activity) {
		Resources res = activity.getResources();
		// tonality starts from the scale_tonality string resource, which is why the constructor
		// needs the activity.
		this.tonality = new TextBuffer(res.getString(R.string.scale_tonality));
	}

	@Override
	public void saveTo(SharedPreferences.Editor editor) {
		// Key names must match those read in loadPreferences exactly; renaming a key on one side
		// loses the stored value.
		editor.putInt("s_info", filter.infoMode);
		editor.putInt("s_order", filter.orderBy);
		editor.putInt("s_chord_type", filter.optionIndex);
		editor.putBoolean("s_main_name", filter.matchOtherName);
		editor.putBoolean("s_empty", filter.noName);
		editor.putInt("s_min_note_count", filter.rangeLow);
		editor.putInt("s_max_note_count", filter.rangeHigh);
		editor.putBoolean("s_with_filter", this.withFilter);
		editor.putBoolean("s_f_match", this.filterMatch);
	}

	public void loadPreferences(SharedPreferences sharedPreferences) {
		this.filter.orderBy = sharedPreferences.getInt("s_order", this.filter.orderBy);
		this.filter.infoMode = sharedPreferences.getInt("s_info", this.filter.infoMode);
		this.filter.optionIndex = sharedPreferences.getInt("s_chord_type", this.filter.optionIndex);
		this.filter.matchOtherName = sharedPreferences.getBoolean("s_main_name", this.filter.matchOtherName);
		this.filter.noName = sharedPreferences.getBoolean("s_empty", this.filter.noName);
		// filter.interval is read from s_max_interval_distance, which saveTo does not write; when
		// the key is absent the current value is kept.
		this.filter.interval = sharedPreferences.getInt("s_max_interval_distance", this.filter.interval);
		this.filter.rangeLow = sharedPreferences.getInt("s_min_note_count", this.filter.rangeLow);
		this.filter.rangeHigh = sharedPreferences.getInt("s_max_note_count", this.filter.rangeHigh);

		this.withFilter = sharedPreferences.getBoolean("s_with_filter", this.withFilter);
		this.filterMatch = sharedPreferences.getBoolean("s_f_match", this.filterMatch);
	}
}
