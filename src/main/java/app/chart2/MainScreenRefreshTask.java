/*
 * Reloads the tuning for a StringedSection, then refreshes its chart list and fretboard view.
 * execute loads the tuning picked in noteRange into settings.chordBuilder. It then applies the
 * open project's tuning with the audio bridge when the playback store is loaded and holds a
 * project. Otherwise it applies chordBuilder with chordFilter. run clears the panel's hint flags,
 * restarts the chart load through the adapter's setActive, pushes the current scale step and key
 * mask into the stringed view, and requests layout.
 */
package app.chart2;

import app.composer.db.ComposerDatabase;
import app.composer.db.TuningLoader;
import app.main.AppSettings;
import app.project.ExternalFileController;
import app.tuning.TuningModel;
import com.mivatia.pocketcomposer.activity.main.MainActivity;
import com.mivatia.pocketcomposer.activity.main.MainPanelController.PanelState;
import com.mivatia.pocketcomposer.widget.instrument.stringed.StringedView;
import data.scale.ScaleState;
import data.scale.ScaleTables;
import threads.Task;

public class MainScreenRefreshTask extends Task {
   public final StringedSection screen;

   public MainScreenRefreshTask(StringedSection screen) {
      this.screen = screen;
   }

   @Override
   public void execute(Task task) {
      // The section must still be attached, because activityRef and the activity it holds are used
      // without checks.
      MainActivity activity = this.screen.activityRef.get();
      TuningLoader loader = AppSettings.instance.symbolLibrary;
      ComposerDatabase database = ComposerDatabase.getInstance(activity);
      ChartSettings settings = this.screen.stringedState;
      loader.load(database, settings.chordBuilder, settings.noteRange.selectedId);
      ExternalFileController controller = activity.playbackController;
      if (controller.store.loaded) {
         TuningModel project = controller.project;
         if (project != null) {
            this.screen.applyTuning(project, controller.audioBridge, true);
            return;
         }
      }

      StringedSection screen = this.screen;
      ChartSettings state = screen.stringedState;
      screen.applyTuning(state.chordBuilder, state.chordFilter, true);
   }

   @Override
   public void run() {
      StringedSection screen = this.screen;
      PanelState state = screen.state;
      state.hintShown = false;
      state.hintDismissed = false;
      screen.adapter.setActive(state.hintPending);
      StringedView stringedView = this.screen.stringedView;
      ScaleState scale = ScaleTables.state;
      stringedView.applyTuning(scale.step, scale.keyMask);
      this.screen.editTuningButton.requestLayout();
      this.screen.stringedView.requestLayout();
   }
}
