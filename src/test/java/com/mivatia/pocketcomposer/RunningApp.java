package com.mivatia.pocketcomposer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mivatia.pcomposer.R;
import com.mivatia.pocketcomposer.activity.main.MainActivity;
import com.mivatia.pocketcomposer.activity.main.wheel.OuterWheelModel;
import com.mivatia.pocketcomposer.audio.AudioEngine;
import com.mivatia.pocketcomposer.widget.button.IconButton;
import com.mivatia.pocketcomposer.widget.list.HorizontalListView;
import com.mivatia.pocketcomposer.widget.list.ListViewBase;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.function.IntPredicate;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.billing.BillingManager;
import app.composer.db.ComposerDatabase;
import app.cyrorio.DrumMachineState;
import app.harmony.ScaleStore;
import listmodel.ListAdapter;
import app.io.ProjectDirectories;
import app.main.AppSettings;
import app.project.SharedState;
import scale.ui.ScaleSettings;
import threads.Task;

/** Starts the app as a user does after the first run, and waits on it, for the job tests. */
public final class RunningApp
{
    private RunningApp() {}

    /** The app's preferences, to set before {@link #start()}. */
    public static SharedPreferences prefs()
    {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Forgets the process-wide state, marks the first run done, and brings MainActivity up with its engine ready. */
    public static MainActivity start() throws InterruptedException
    {
        return startController().get();
    }

    /** {@link #start()}, handing back the controller that moves the activity through its life cycle. */
    public static ActivityController<MainActivity> startController() throws InterruptedException
    {
        newProcess();
        prefs().edit().putInt("CURRENT_VERSION", 334).commit();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        idleUntil(() -> AudioEngine.isReady);
        // The shown screen binds its buttons from a task on the worker thread.
        idleUntil(() -> {
            Fragment shown = main.get().navHostFragment.getChildFragmentManager().getPrimaryNavigationFragment();
            View menu = shown == null || shown.getView() == null ? null : shown.getView().findViewById(R.id.navigator_menu);
            return menu != null && menu.hasOnClickListeners();
        });
        idleFor(500);
        return main;
    }

    /** As in a new process: the app's process-wide singletons start empty. */
    public static void newProcess()
    {
        AppSettings.instance = null;
        ProjectDirectories.instance = null;
        ComposerDatabase.instance = null;
        BillingManager.instance = null;
        OuterWheelModel.instance = null;
        ScaleSettings.instance = null;
        ScaleStore.instance = null;
        DrumMachineState.instance = null;
        app.bribenor.AppSettings.instance = null;
        SharedState.instance = null;
        AudioEngine.isReady = false;
    }

    public static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void idleFor(long millis)
    {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper until the condition holds; work on other threads goes on meanwhile. */
    public static void idleUntil(BooleanSupplier done) throws InterruptedException
    {
        long end = System.currentTimeMillis() + 60_000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
            idle();
        }
    }

    /** A finger down and up at one point of the view. */
    public static void tap(View view, float x, float y)
    {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /** A finger down and up on the middle of the view where the window draws it: it lands on whatever is on top there. */
    public static void touch(View view)
    {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        tap(view.getRootView(), at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f);
    }

    /** A finger down at one point of the view, drawn straight to another in ten steps, and lifted. */
    public static void swipe(View view, float x, float fromY, float toY)
    {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, fromY, 0));
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 16 * i, MotionEvent.ACTION_MOVE, x, fromY + (toY - fromY) * i / 10, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 176, MotionEvent.ACTION_UP, x, toY, 0));
        idle();
    }

    /** A tap on the middle of a horizontal list's item, where the window draws it: it lands on whatever is on top there. */
    public static void tapItem(HorizontalListView list, int position)
    {
        float[] at = itemMiddle(list, position);
        tap(list.getRootView(), at[0], at[1]);
    }

    /** A finger held on the middle of a horizontal list's item, where the window draws it, past the long-press time, then lifted. */
    public static void holdItem(HorizontalListView list, int position)
    {
        float[] at = itemMiddle(list, position);
        long t = SystemClock.uptimeMillis();
        list.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at[0], at[1], 0));
        idleFor(ListViewBase.longPressTimeout + 100);
        list.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, at[0], at[1], 0));
        idle();
    }

    /** Touches a row of a list of on/off options twice where the window draws it: the first touch turns that row's option and drawing over, the second turns them back, and the other rows keep theirs. on tells whether a row's option is on. */
    public static void tapTurnsOverAndBack(HorizontalListView list, int row, IntPredicate on)
    {
        ListAdapter<?> rows = list.getAdapter();
        int[] before = new int[rows.getCount()];
        for (int i = 0; i < before.length; i++) before[i] = rows.getItem(i).state;
        for (int touch = 0; touch < 2; touch++) {
            tapItem(list, row);
            for (int i = 0; i < before.length; i++) {
                int state = i == row && touch == 0 ? 1 - before[i] : before[i];
                assertEquals("row " + i, state, rows.getItem(i).state);
                // A row in state 2 (the capo's strings that the tuning lacks) holds no option.
                if (state < 2) assertEquals("row " + i, state == 1, on.test(i));
            }
        }
    }

    private static float[] itemMiddle(HorizontalListView list, int position)
    {
        int[] at = new int[2];
        list.getLocationInWindow(at);
        int x = at[0] + list.paddingStart + list.startPadding - list.scrollX;
        for (int i = 0; i < position; i++) x += list.getAdapter().getItem(i).layoutWidth + list.itemSpacing;
        return new float[] {x + list.getAdapter().getItem(position).layoutWidth / 2f, at[1] + list.getHeight() / 2f};
    }

    /** The files the first run copies from the assets (sound fonts, styles, songs), for a start after it. */
    public static void installFirstRunFiles() throws java.io.IOException
    {
        android.content.Context context = RuntimeEnvironment.getApplication();
        app.io.AssetFileHelper helper = new app.io.AssetFileHelper(context);
        for (String name : helper.listAssets(context, "files", "", null)) {
            helper.copyStream(new java.io.File(context.getFilesDir(), name), context.getAssets().open("files/" + name));
        }
    }

    /** Picks the row of a list that reads title, as a touch on that row does. */
    public static void pick(ListViewBase list, String title)
    {
        ListAdapter<?> rows = list.getAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            if (rows.getItem(i).text.toString().equals(title)) {
                list.listViewListener.onItemSelected(list, rows, rows.getItem(i), i);
                idle();
                return;
            }
        }
        throw new AssertionError("no row reads " + title);
    }

    /** Draws the activity's window frame by frame, as the screen does, until the condition holds. */
    public static void drawUntil(android.app.Activity activity, BooleanSupplier done) throws InterruptedException
    {
        View window = activity.getWindow().getDecorView();
        android.graphics.Canvas canvas = new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(
                window.getWidth(), window.getHeight(), android.graphics.Bitmap.Config.ARGB_8888));
        idleUntil(() -> {
            window.draw(canvas);
            idleFor(17);
            return done.getAsBoolean();
        });
    }

    /** The view as it draws itself, at its size. */
    public static Bitmap drawing(View view)
    {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** The icon as the button draws it, at the button's size. */
    public static Bitmap art(IconButton button)
    {
        Bitmap art = Bitmap.createBitmap(button.getWidth(), button.getHeight(), Bitmap.Config.ARGB_8888);
        button.onDraw(new Canvas(art));
        return art;
    }

    /** Touches a play button where the window draws it: it draws another picture while it plays, and its first one again once a second touch, or the sound's end, stops it. */
    public static void playAndStop(IconButton button) throws InterruptedException
    {
        Bitmap stopped = art(button);
        touch(button);
        idleUntil(() -> !stopped.sameAs(art(button)));
        if (AudioEngine.nIsPlaying()) touch(button);
        idleUntil(() -> {
            idleFor(16);
            return stopped.sameAs(art(button));
        });
    }

    /** Touches first's play, then second's while first still plays: only second shows that it plays, and its next touch stops the sound and brings back its first picture. */
    public static void playOneThenAnother(IconButton first, IconButton second) throws InterruptedException
    {
        Bitmap firstStopped = art(first), secondStopped = art(second);
        touch(first);
        idleUntil(() -> !firstStopped.sameAs(art(first)));
        engineCaughtUp();
        assertTrue(AudioEngine.nIsPlaying());
        touch(second);
        idleUntil(() -> !secondStopped.sameAs(art(second)) && firstStopped.sameAs(art(first)));
        engineCaughtUp();
        touch(second);
        assertFalse(AudioEngine.nIsPlaying());
        idleUntil(() -> secondStopped.sameAs(art(second)));
    }

    /** Waits until the engine's thread has run every call queued so far, so no earlier play starts after a stop. */
    public static void engineCaughtUp() throws InterruptedException
    {
        AtomicBoolean done = new AtomicBoolean();
        AudioEngine.threadPool.submit(new Task() {
            @Override public void execute(Task task) { done.set(true); }
            @Override public void run() {}
        });
        idleUntil(done::get);
    }

    /** Every icon button shown under view (list rows aside) draws a picture of its own: none blank, no two alike. */
    public static void assertOwnArt(View view, Map<String, Bitmap> seen)
    {
        if (!view.isShown() || view instanceof RecyclerView) return;
        if (view instanceof IconButton) {
            String name = view.getResources().getResourceEntryName(view.getId());
            Bitmap art = art((IconButton) view);
            assertFalse(name + " draws nothing", art.sameAs(Bitmap.createBitmap(art.getWidth(),
                    art.getHeight(), Bitmap.Config.ARGB_8888)));
            seen.forEach((other, picture) -> assertFalse(name + " looks like " + other, art.sameAs(picture)));
            seen.put(name, art);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                assertOwnArt(((ViewGroup) view).getChildAt(i), seen);
            }
        }
    }
}
