/*
 * Polls the native playback status on the main thread and passes it to weakly held listeners.
 * setTarget restores any previous target, stores a new one with its pending pair and starts the
 * loop. Each run reads the packed status, sends count or range updates while the native notify
 * state matches phase, and reposts itself after interval. When playback turns inactive after being
 * seen active, run sets the listeners idle, returns the pending pair to the target and stops with
 * state 2.
 */
package com.mivatia.pocketcomposer.audio;

import android.os.Handler;
import android.os.Looper;

import com.mivatia.pocketcomposer.AppConfig;

import java.lang.ref.WeakReference;

public class AudioSyncNotifier implements Runnable {
    public interface NotifyListener {
        void onStateChanged(int state, int output);
    }
    public interface RangeListener extends NotifyListener {
        void onRangeUpdate(int start, int end);
    }
    public interface CountListener extends NotifyListener {
        void onCountUpdate(int count);
    }
    public static AudioSyncNotifier instance;

    /**
     * Created lazily on first call and then shared through the static field.
     */
    public static AudioSyncNotifier getInstance() {
        if (instance == null) {
            instance = new AudioSyncNotifier();
        }
        return instance;
    }

    /**
     * Sets the range listener idle and replays the pending pair to the current target. Unlike
     * setTarget, it clears neither and leaves polling running.
     */
    public void resetListeners() {
        if (rangeListener != null) {
            NotifyListener notifier = rangeListener.get();
            if (notifier != null) {
                notifier.onStateChanged(0, -1);
            }
        }
        if (target != null) {
            NotifyListener notifier = target.get();
            if (notifier != null) {
                if (pendingX != 0 || pendingY > -1) {
                    notifier.onStateChanged(pendingX, pendingY);
                }
            }
        }
    }

    /**
     * Reads the packed playback status from native code.
     */
    public final native long nGetNotifier();
    /**
     * Listeners are held weakly and checked for collection before each use, so a collected
     * listener is simply skipped.
     */
    public WeakReference<NotifyListener> target;
    public WeakReference<RangeListener> rangeListener;
    public WeakReference<CountListener> countListener;

    /**
     * Poll period in milliseconds, using integer division: a refreshRate of 50 gives 20 ms.
     */
    public final long interval = 1000 / AppConfig.getInstance().refreshRate;
    /**
     * Pair returned to target through onStateChanged when playback ends or another target replaces
     * it. The values 0 and -1 mean nothing is pending.
     */
    public int pendingX = 0;
    public int pendingY = -1;
    /**
     * 2 means stopped, and run does not repost. 0 means started but native playback not yet seen
     * active. 1 means active has been seen.
     */
    public int state = 2;
    public int phase = 0; // 2 = count, 3 = range
    public long lastNotifierValue = 0;
    public final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * The range listener is set idle, and a live previous target gets its pending pair back. The
     * call returns without restarting when idle and x equal the pair still pending, which after
     * that reset is only 0 and -1. Otherwise polling restarts in state 0 with phase 1, which
     * neither the count branch nor the range branch acts on.
     */
    public void setTarget(NotifyListener notifier, int idle, int x) {
        if (rangeListener != null) {
            NotifyListener listener = rangeListener.get();
            if (listener != null) {
                listener.onStateChanged(0, -1);
            }
        }
        if (target != null) {
            NotifyListener listener = target.get();
            if (listener != null) {
                if (pendingX != 0 || pendingY > -1) {
                    listener.onStateChanged(pendingX, pendingY);
                    pendingX = 0;
                    pendingY = -1;
                }
            }
        }
        if (pendingX == idle && pendingY == x) {
            return;
        }
        target = new WeakReference<NotifyListener>(notifier);
        phase = 1;
        state = 0;
        pendingX = idle;
        pendingY = x;
        handler.post(this);
    }

    @Override
    public void run() {
        // Returning without a repost ends the loop until setTarget posts again.
        if (state == 2) {
            return;
        }
        if (state < 2) {

            // Flags
            // bit 0-11: count
            // bit 32-43, 44-55: range
            // bit 56-59: notifyState
            // bit 61: active

            lastNotifierValue = nGetNotifier();

            // For example, a value with bit 61 set, notify state 3, 10 in bits 32 to 43 and 20 in
            // bits 44 to 55 reports range 10 to 20 when phase is 3.
            int notifyState = (int) ((lastNotifierValue >> 56) & 15);
            int maskValue = ((lastNotifierValue & 0x2000000000000000L) > 0 ? 1 : 0);

            // Only after active has been seen (state 1) does an inactive reading end playback. In
            // state 0, polling keeps waiting for the native side to start.
            if (maskValue == 0 && state != 0) {
                // Idle state, notify owner after one last update.

                if (rangeListener != null) {
                    RangeListener listener = rangeListener.get();
                    if (listener != null) {
                        if (phase == 3) {
                            listener.onRangeUpdate(
                                    (int) ((lastNotifierValue >> 32) & 4095),
                                    (int) ((lastNotifierValue >> 44) & 4095));
                        }
                        listener.onStateChanged(0, -1);
                    }
                }
                if (countListener != null) {
                    NotifyListener listener = countListener.get();
                    if (listener != null) {
                        listener.onStateChanged(0, -1);
                    }
                }
                if (target != null) {
                    NotifyListener listener = target.get();
                    if (listener != null) {
                        listener.onStateChanged(pendingX, pendingY);
                        target = null;
                        pendingX = 0;
                        pendingY = -1;
                    }
                }
                this.state = 2;
            } else if (notifyState == phase) {

                // The count comes from bits 0 to 11, so it is at most 4095. It is sent even in
                // state 0.
                if (phase == 2) {
                    if (countListener != null) {
                        CountListener listener = countListener.get();
                        if (listener != null) {
                            listener.onCountUpdate(
                                    (int) (lastNotifierValue & 4095));
                        }
                    }
                }
                if (maskValue != 0) {
                    if (state == 0) {
                        state = 1;
                    }
                }
                // Range updates wait until active has been seen.
                if (state == 1) {
                    if (phase == 3) {
                        if (rangeListener != null) {
                            RangeListener listener = rangeListener.get();
                            if (listener != null) {
                                listener.onRangeUpdate(
                                        (int) ((lastNotifierValue >> 32) & 4095),
                                        (int) ((lastNotifierValue >> 44) & 4095));
                            }
                        }
                    }
                }
            }
        }
        // Every state except 2 reposts, so polling continues at interval until playback ends.
        handler.postDelayed(this, interval);
    }
}
