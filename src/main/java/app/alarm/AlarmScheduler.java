/*
 * Schedules and cancels exact wake-up alarms that start SystemAlarmService with the action
 * "ACTION_DELAY_MET" and a work spec id. Each work spec id is tied to one integer alarm id, kept
 * as a SystemIdInfo row in the WorkManager database. scheduleAlarm reuses a work spec's stored id,
 * or takes a new one from a counter kept as a database preference. cancelAlarm and setAlarm build
 * the same PendingIntent from the alarm id and intent, so a later cancel matches the alarm an
 * earlier set registered.
 */
package app.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.work.Logger;
import androidx.work.impl.WorkDatabase;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.background.systemalarm.SystemAlarmService;
import androidx.work.impl.model.Preference;
import androidx.work.impl.model.PreferenceDao;
import androidx.work.impl.model.SystemIdInfo;
import androidx.work.impl.model.SystemIdInfoDao;
import androidx.work.impl.utils.IdGenerator;

/**
 * Sets and cancels alarms using {@link android.app.AlarmManager}.
 */

public class AlarmScheduler {

    public static final String TAG = Logger.tagWithPrefix("Alarms");

    /**
     * triggerAt is handed to AlarmManager as an RTC_WAKEUP time, that is wall-clock milliseconds
     * since the epoch.
     */
    public static void scheduleAlarm(Context context, WorkManagerImpl workManager, String workSpecId,
            long triggerAt) {
        WorkDatabase workDatabase = workManager.getWorkDatabase();

        SystemIdInfoDao dao = workDatabase.systemIdInfoDao();
        SystemIdInfo workSpec = dao.getSystemIdInfo(workSpecId);

        // Check if we already have an alarm scheduled
        if (workSpec != null) {
            int alarmId = workSpec.systemId;
            // Cancelling first clears any alarm still registered under this id before setAlarm
            // registers the new trigger time, so the work spec keeps one pending alarm.
            cancelAlarm(context, workSpecId, alarmId);
            setAlarm(context, workSpecId, alarmId, triggerAt);
        } else {
            // Alarm is not yet scheduled, set one.
            int alarmId;
            // Take the stored alarm id and advance the counter, wrapping to 0 after Integer.MAX_VALUE.
            synchronized (IdGenerator.class) {
                // The transaction plus the class lock makes the read and the write of the counter
                // one step, so two callers cannot take the same id.
                workDatabase.beginTransaction();
                try {
                    Long storedId = workDatabase.preferenceDao().getLongValue("next_alarm_manager_id");
                    if (storedId != null) {
                        alarmId = storedId.intValue();
                    } else {
                        // With no stored counter, the first id handed out is 0 and the counter
                        // becomes 1.
                        alarmId = 0;
                    }
                    // For example, a stored value of 5 gives alarmId 5 and stores 6; a stored
                    // Integer.MAX_VALUE gives that id and stores 0.
                    int nextId = alarmId != Integer.MAX_VALUE ? alarmId + 1 : 0;
                    PreferenceDao preferenceDao = workDatabase.preferenceDao();
                    preferenceDao.insertPreference(new Preference("next_alarm_manager_id", nextId));
                    workDatabase.setTransactionSuccessful();
                } finally {
                    // If an exception skips setTransactionSuccessful, ending the transaction here
                    // rolls back the counter update.
                    workDatabase.endTransaction();
                }
            }
            // Save the mapping.
            dao.insertSystemIdInfo(new SystemIdInfo(workSpecId, alarmId));
            // The mapping is saved before the alarm is set, so a later call for the same work spec
            // takes the reuse branch and keeps this id.
            setAlarm(context, workSpecId, alarmId, triggerAt);
        }
    }

    public static void cancelAlarm(Context context, String workSpecId, int alarmId) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The requests will be same if the tag and alarm id are both equal.
        PendingIntent service = PendingIntent.getService(
                context, alarmId, new Intent(context, SystemAlarmService.class)
                        .setAction("ACTION_DELAY_MET").putExtra("KEY_WORKSPEC_ID", workSpecId), PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);

        // FLAG_NO_CREATE makes getService return null when no matching PendingIntent exists, so
        // there is nothing to cancel in that case.
        if (service != null && alarmManager != null) {
            Logger.get()
                    .debug(TAG, String.format("Cancelling existing alarm with (workSpecId, systemId) (%s, %s)", workSpecId,
                            alarmId));
            alarmManager.cancel(service);
        }
    }

    public static void setAlarm(Context context, String workSpecId, int alarmId,
            long triggerAt) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // FLAG_UPDATE_CURRENT keeps the PendingIntent that matches this request code and intent,
        // and replaces its extras with the ones given here.
        PendingIntent pendingIntent = PendingIntent.getService(
                context, alarmId, new Intent(context, SystemAlarmService.class)
                        .setAction("ACTION_DELAY_MET").putExtra("KEY_WORKSPEC_ID", workSpecId), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        if (alarmManager != null) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, triggerAt, pendingIntent);
        }
    }
}
