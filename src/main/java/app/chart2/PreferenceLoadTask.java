/*
 * Reads the chord-chart preferences into the section's settings, the voicer's options and the
 * fret-range slider, then may restart the chart load. execute copies listLimit, the fret span,
 * both fret ranges, the finger limit and the barre and open-chord switches, using the defaults
 * given here when a key is absent. run reloads the chart list through setActive only when animate
 * is false.
 */
package app.chart2;

import app.chart.VoicingOptions;
import app.ui2.ThemedActivity;
import com.mivatia.pocketcomposer.activity.main.MainActivity;
import com.mivatia.pocketcomposer.activity.main.MainPanelController.PanelState;
import com.mivatia.pocketcomposer.preference.RangeSliderPreference;
import com.mivatia.pocketcomposer.widget.slider.RangeSliderView;
import threads.Task;

public class PreferenceLoadTask extends Task {
   public final boolean animate;
   public final StringedSection screen;

   public PreferenceLoadTask(StringedSection screen, boolean animate) {
      this.screen = screen;
      this.animate = animate;
   }

   @Override
   public void execute(Task task) {
      ThemedActivity activity = (MainActivity)this.screen.activityRef.get();
      // The default of 40 matches the ChartSettings default. getItemCount and updateDiff cap the
      // rows with this value.
      this.screen.stringedState.listLimit = activity.preferences.getInt("listLimit", 40);
      int fretsUsed = activity.preferences.getInt("fretUsed", 4);
      long fretRange = activity.preferences.getLong("fretRange", RangeSliderPreference.packRange(0, 16, 0, 24));
      int fretStart = RangeSliderPreference.getRangeStart(fretRange);
      int fretEnd = RangeSliderPreference.getRangeEnd(fretRange);
      long bassFretRange = activity.preferences.getLong("bassFretRange", RangeSliderPreference.packRange(0, 12, 0, 24));
      int bassFretStart = RangeSliderPreference.getRangeStart(bassFretRange);
      int bassFretEnd = RangeSliderPreference.getRangeEnd(bassFretRange);
      int maxFingers = activity.preferences.getInt("maxFingerNumber", 4);
      boolean barreChord = activity.preferences.getBoolean("barreChord", true);
      boolean onlyFirstFingerBarre = activity.preferences.getBoolean("onlyFirstFingerBarre", true);
      boolean openChord = activity.preferences.getBoolean("openChord", true);
      boolean onlyOpenChord = activity.preferences.getBoolean("onlyOpenChord", false);
      StringedSection screen = this.screen;
      ChartSettings settings = screen.stringedState;
      // Muted strings below the bass or between fretted strings are allowed only while
      // settings.enabled is false. While it is true, loadItems voices every chord tone as a root.
      boolean singleRoot = !settings.enabled;
      VoicingOptions options = settings.fretboardState.options;
      options.minFret = fretStart;
      options.maxFret = fretEnd;
      // The "fretUsed" preference sets the voicer's maxSpan, not settings.fretsUsed, which the
      // chart views read.
      options.maxSpan = fretsUsed;
      options.lowestFret = bassFretStart;
      options.highestFret = bassFretEnd;
      options.maxFingers = maxFingers;
      options.capoLimit = onlyFirstFingerBarre;
      options.isCapoEnabled = barreChord;
      options.allowOpenChord = openChord;
      options.restrictSpan = onlyOpenChord;
      options.allowMuteBelow = singleRoot;
      options.allowMuteBetween = singleRoot;
      RangeSliderView slider = screen.fretRangeSlider;
      slider.leftValue = fretStart;
      slider.rightValue = fretEnd;
      slider.updatePositionsFromValues();
      slider.updateValue();
      // postInvalidate may be called from any thread, so the redraw request holds whichever thread
      // runs execute.
      slider.postInvalidate();
   }

   @Override
   public void run() {
      if (!this.animate) {
         StringedSection screen = this.screen;
         PanelState state = screen.state;
         state.hintShown = false;
         state.hintDismissed = false;
         screen.adapter.setActive(state.hintPending);
      }

   }
}
