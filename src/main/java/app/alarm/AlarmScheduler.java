package app.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;

import androidx.work.impl.WorkDatabase;
import androidx.work.impl.background.systemalarm.a_2;

import k1.i_2;

import l1.j_2;

import t1.d_2;
import t1.f_2;
import t1.g_2;

import u1.e_2;

/**
 * Sets and cancels alarms using {@link android.app.AlarmManager}.
 */

public class AlarmScheduler {

    public static final String TAG = i_2.e("Alarms");

    /**
     * Reuses the alarm id already stored for this work spec, otherwise allocates a new id and
     * stores the mapping before setting the alarm.
     */
    public static void scheduleAlarm(Context context, j_2 workManager, String workSpecId,
            long triggerAt) {
        WorkDatabase workDatabase = workManager.c;

        t1.i_2 dao = (t1.i_2) workDatabase.n();
        g_2 workSpec = dao.a(workSpecId);

        // Check if we already have an alarm scheduled
        if (workSpec != null) {
            int alarmId = workSpec.b;
            // Cancels any pending alarm for this id before setting it again, so only one alarm per
            // id stays scheduled.
            cancelAlarm(context, workSpecId, alarmId);
            setAlarm(context, workSpecId, alarmId, triggerAt);
        } else {
            // Alarm is not yet scheduled, set one.
            int alarmId;
            // Take the stored alarm id and advance the counter, wrapping to 0 after Integer.MAX_VALUE.
            synchronized (e_2.class) {
                // The class lock makes the read and increment of the counter atomic, so two
                // callers never receive the same id.
                workDatabase.c();
                try {
                    Long storedId = ((f_2) workDatabase.m()).a("next_alarm_manager_id");
                    if (storedId != null) {
                        alarmId = storedId.intValue();
                    } else {
                        alarmId = 0;
                    }
                    // Example: stored 41 gives id 41 and saves 42; stored Integer.MAX_VALUE saves
                    // 0; no stored value gives id 0 and saves 1.
                    int nextId = alarmId != Integer.MAX_VALUE ? alarmId + 1 : 0;
                    t1.e_2 preferenceDao = workDatabase.m();
                    ((f_2) preferenceDao).b(new d_2("next_alarm_manager_id", nextId));
                    workDatabase.k();
                } finally {
                    // Runs even when the read or write throws.
                    workDatabase.g();
                }
            }
            // Save the mapping.
            dao.b(new g_2(workSpecId, alarmId));
            setAlarm(context, workSpecId, alarmId, triggerAt);
        }
    }

    /**
     * FLAG_NO_CREATE returns null when no matching PendingIntent exists, so nothing is cancelled
     * in that case.
     */
    public static void cancelAlarm(Context context, String workSpecId, int alarmId) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The requests will be same if the tag and alarm id are both equal.
        PendingIntent service = PendingIntent.getService(
                context, alarmId, a_2
                        .c(context, workSpecId), PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);

        if (service != null && alarmManager != null) {
            i_2.c()
                    .a(TAG, String.format("Cancelling existing alarm with (workSpecId, systemId) (%s, %s)", workSpecId,
                            alarmId));
            alarmManager.cancel(service);
        }
    }

    /**
     * The alarm id is the request code, so different ids give separate alarms. FLAG_UPDATE_CURRENT
     * refreshes an existing matching intent. RTC_WAKEUP treats triggerAt as wall-clock
     * milliseconds and wakes the device.
     */
    public static void setAlarm(Context context, String workSpecId, int alarmId,
            long triggerAt) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = PendingIntent.getService(
                context, alarmId, a_2
                        .c(context, workSpecId), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Without an AlarmManager, no alarm is set and no error is raised.
        if (alarmManager != null) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, triggerAt, pendingIntent);
        }
    }
}
