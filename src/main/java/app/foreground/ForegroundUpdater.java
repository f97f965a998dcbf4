/*
 * Runnable that looks up one work spec by id in WorkManager's database and adds it to a
 * SystemForegroundDispatcher's constraint tracking. It does nothing when the id is unknown or the
 * spec has no constraints.
 */
package app.foreground;

import androidx.work.impl.WorkDatabase;
import androidx.work.impl.foreground.SystemForegroundDispatcher;
import androidx.work.impl.model.WorkSpec;

public class ForegroundUpdater implements Runnable {

   public final String workSpecId;

   public final SystemForegroundDispatcher foregroundProcessor;

   public final WorkDatabase database;

   public ForegroundUpdater(SystemForegroundDispatcher
               foregroundProcessor, WorkDatabase database, String workSpecId) {
      this.foregroundProcessor = foregroundProcessor;
      this.database = database;
      this.workSpecId = workSpecId;
   }

   @Override
   public void run() {
      // The database query runs before the lock is taken, so the lock is not held during the read.
      WorkSpec workSpec = this.database.workSpecDao().getWorkSpec(workSpecId);

      if (workSpec != null && workSpec.hasConstraints()) {
         // The map, the tracked set and the tracker change together under the dispatcher's lock,
         // so others holding mLock never see them out of step.
         synchronized (this.foregroundProcessor.mLock) {
            this.foregroundProcessor.mWorkSpecById.put(this.workSpecId, workSpec);
            this.foregroundProcessor.mTrackedWorkSpecs.add(workSpec);
            // replace is given the whole tracked set, not just the new spec.
            this.foregroundProcessor.mConstraintsTracker.replace(this.foregroundProcessor.mTrackedWorkSpecs);
         }
      }
   }

}
