/*
 * Starts the app from its launcher activity under Robolectric, with native graphics on a 360x640dp
 * xhdpi screen, after clearing the process-wide singletons. On a first start the test waits for
 * the setup steps and checks the seeded database, the copied files and the icons. It then uses the
 * notation picker and "Get started", and builds MainActivity from the intent left behind. With
 * CURRENT_VERSION already at 334, the first activity finishes at once and forwards to
 * MainActivity. With 326 stored, setup moves song files to the projects directory. startMain waits
 * for the audio engine and the wheel screen, and shoot renders a view tree to PNG and prints its
 * custom views and texts.
 */
package com.mivatia.pocketcomposer;

import static com.mivatia.pocketcomposer.RunningApp.idle;
import static com.mivatia.pocketcomposer.RunningApp.idleFor;
import static com.mivatia.pocketcomposer.RunningApp.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.mivatia.pcomposer.R;
import com.mivatia.pocketcomposer.activity.firstAppUse.FirstAppUseActivity;
import com.mivatia.pocketcomposer.activity.main.MainActivity;
import com.mivatia.pocketcomposer.activity.main.wheel.WheelFragment;
import com.mivatia.pocketcomposer.audio.AudioEngine;
import com.mivatia.pocketcomposer.widget.button.LayeredTextButton;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import app.chords.ChordNotes;
import app.composer.db.ComposerDatabase;
import app.dialog.ListDialog;
import app.drawing.DrawableCache;
import app.io.AssetFileHelper;
import app.io.ProjectDirectories;

/**
 * The app as a user starts it from the launcher: the first start with its setup screen, and a
 * later start that goes straight to the main screen. Each screen passed is drawn to a PNG under
 * target/screens/ and described on standard output.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStartTest
{
    /**
     * Both fields are read in newProcess after the singletons are cleared, so they belong to the
     * current test's application.
     */
    private Context context;
    private SharedPreferences prefs;

    /** Each test is a new install in a new process: the app's process-wide singletons start empty. */
    @Before
    public void newProcess()
    {
        // Clearing the singletons first means the database, directories and settings objects are
        // built anew by this test instead of being carried over from an earlier one.
        RunningApp.newProcess();
        context = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    @Test
    public void firstStart() throws Exception
    {
        // setup() carries the activity through create, start and resume, so its setup work has
        // already begun when the first screenshot is taken.
        FirstAppUseActivity first = Robolectric.buildActivity(FirstAppUseActivity.class).setup().get();
        shoot("1-first-use-setup", first.getWindow().getDecorView());
        // idleUntil keeps pumping the main looper while other threads go on, until the activity's
        // progressStep reaches 6.
        idleUntil(() -> first.progressStep == 6);
        // A further 500 ms of main-looper time lets delayed main-thread work run before the button
        // is checked.
        idleFor(500);
        assertTrue(first.getStartedButton.isShown());
        shoot("2-first-use-done", first.getWindow().getDecorView());

        // The database, seeded.
        assertTrue(context.getDatabasePath("DBPocketComposer.db").isFile());
        SQLiteDatabase db = ComposerDatabase.getInstance(context).getReadableDatabase();
        // These exact row counts are fixed by the seed data, so a change to the seed needs them
        // changed too.
        assertEquals(2047, DatabaseUtils.queryNumEntries(db, "scale"));
        assertTrue(DatabaseUtils.queryNumEntries(db, "scale_name") > 0);
        assertEquals(16, DatabaseUtils.queryNumEntries(db, "instrument"));
        assertEquals(35, DatabaseUtils.queryNumEntries(db, "tuning"));
        // Every asset under files/ copied into the files directory.
        List<String> assets = new AssetFileHelper(context).listAssets(context, "files", "", null);
        assertTrue(assets.size() > 0);
        for (String name : assets) {
            assertTrue(name, new File(context.getFilesDir(), name).isFile());
        }
        // The icons: 11 clef and accidental, 16 instrument, 34 drum and 4 subscription PNGs.
        File images = context.getDir("images", 0);
        String[] icons = images.list();
        // 11 + 16 + 34 + 4 = 65, and the count must match exactly, so any extra or missing file in
        // the images directory fails.
        assertEquals(11 + 16 + 34 + 4, icons.length);
        // One name from each icon group must also load through DrawableCache, not just exist on
        // disk.
        for (String name : new String[] {"treble_clef.png", "instrument15.png", "high_q.png", "premium_membership.png"}) {
            assertNotNull(name, DrawableCache.loadCachedBitmap(name, context));
        }

        // The notation, picked from its list.
        first.notationLabel.performClick();
        idle();
        ListDialog list = (ListDialog) ShadowDialog.getLatestDialog();
        assertTrue(list.isShowing());
        shoot("3-first-use-notation", list.getWindow().getDecorView());
        // The click goes to row 1's content_view, the same view whose selected state is checked
        // after the list is reopened.
        list.recyclerView.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.content_view).performClick();
        idle();
        // The label must now read noteNames[1], the name in the row just picked.
        assertEquals(first.noteNames[1], first.notationLabel.getText().toString());
        // Reopened, the list marks the notation just picked.
        first.notationLabel.performClick();
        idle();
        ListDialog again = (ListDialog) ShadowDialog.getLatestDialog();
        // Row 1 selected and row 0 not shows that the reopened list starts from the stored pick
        // rather than from row 0.
        assertTrue(again.recyclerView.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.content_view).isSelected());
        assertFalse(again.recyclerView.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.content_view).isSelected());
        again.dismiss();

        // "Get started" saves the settings and opens the main screen.
        first.getStartedButton.performClick();
        // The activity is already finishing when the click returns, but the stored version is
        // waited for with idleUntil rather than read at once.
        assertTrue(first.isFinishing());
        idleUntil(() -> prefs.getInt("CURRENT_VERSION", 0) == 334);
        // The notation is stored as "1", the index of the row picked, and the main screen later
        // shows the same index in ChordNotes.languageIndex.
        assertEquals("1", prefs.getString("note_language", null));
        // Robolectric records the intent instead of launching the activity, so startMain builds
        // MainActivity from it by hand.
        Intent intent = shadowOf(first).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());

        startMain(intent, "4-main-first-start");
        // The main screen names notes in the notation picked.
        assertEquals(1, ChordNotes.languageIndex);
    }

    @Test
    public void secondStart() throws Exception
    {
        // With 334 stored before creation, the activity finishes during setup() and only forwards
        // to MainActivity.
        prefs.edit().putInt("CURRENT_VERSION", 334).commit();
        FirstAppUseActivity first = Robolectric.buildActivity(FirstAppUseActivity.class).setup().get();
        assertTrue(first.isFinishing());
        Intent intent = shadowOf(first).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        startMain(intent, "5-main-second-start");
    }

    /** Starts the main screen, waits for the audio engine, and checks the chord wheel shows. */
    @Test
    public void anUpdateFrom326MovesTheUserProjects() throws Exception
    {
        // The stored 326 takes the update path, and a song file is written to the old songs
        // directory first so that setup has something to move.
        prefs.edit().putInt("CURRENT_VERSION", 326).commit();
        ProjectDirectories dirs = ProjectDirectories.getInstance(context);
        File song = new File(dirs.filesSongDir.toString(), "My song.pcf");
        song.getParentFile().mkdirs();
        Files.write(song.toPath(), "verse".getBytes());
        FirstAppUseActivity first = Robolectric.buildActivity(FirstAppUseActivity.class).setup().get();
        idleUntil(() -> first.progressStep == 6);
        File moved = new File(dirs.songProjectsDir.toString(), "My song.pcf");
        // Reading the same bytes back from songProjectsDir shows the file arrived there with its
        // content.
        assertEquals("verse", new String(Files.readAllBytes(moved.toPath())));
    }

    private void startMain(Intent intent, String screen) throws Exception
    {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // newProcess cleared AudioEngine.isReady, so this waits for the engine of this start and
        // not an earlier one.
        idleUntil(() -> AudioEngine.isReady);
        idleFor(500);
        // The nav host's primary navigation fragment is the screen on show, and its string form
        // goes into the failure message.
        Fragment shown = main.navHostFragment.getChildFragmentManager().getPrimaryNavigationFragment();
        assertTrue(String.valueOf(shown), shown instanceof WheelFragment);
        assertTrue(shown.isVisible());
        shoot(screen, main.getWindow().getDecorView());
        // i counts only dialogs still showing, so dialog screenshots are numbered 1, 2 and so on
        // without gaps.
        int i = 0;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                shoot(screen + "-dialog" + (++i) + "-" + dialog.getClass().getSimpleName(), dialog.getWindow().getDecorView());
            }
        }
    }

    /** Draws a window to target/screens/NAME.png and prints its main views and texts. */
    private static void shoot(String name, View root) throws IOException
    {
        // The bitmap takes the view's laid-out size, and createBitmap rejects a zero width or
        // height, so shoot needs a window that has been laid out.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens", name + ".png");
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The LinkedHashSet keeps each custom view class once, in the order first met on the
        // depth-first walk, while texts keeps repeats in tree order.
        Set<String> views = new LinkedHashSet<>();
        List<String> texts = new ArrayList<>();
        describe(root, views, texts);
        System.out.println("== " + name + " (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ", " + file + ")");
        System.out.println("   views: " + String.join(", ", views));
        System.out.println("   texts: " + String.join(" | ", texts));
    }

    private static void describe(View view, Set<String> views, List<String> texts)
    {
        // Hidden or zero-sized views are skipped along with their whole subtree, so the printout
        // lists only what the screen can show.
        if (view.getVisibility() != View.VISIBLE || view.getWidth() == 0 || view.getHeight() == 0) return;
        String className = view.getClass().getName();
        // Platform and appcompat classes are left out, so the views line names only the app's own
        // widgets.
        if (!className.startsWith("android.") && !className.startsWith("com.android.") && !className.startsWith("androidx.appcompat.widget.")) {
            views.add(view.getClass().getSimpleName());
        }
        CharSequence text = null;
        if (view instanceof TextView) text = ((TextView) view).getText();
        else if (view instanceof LayeredTextButton && ((LayeredTextButton) view).getText() != null) {
            text = ((LayeredTextButton) view).getText().toString();
        }
        // Blank texts are dropped and the rest trimmed, so padding spaces never reach the printed
        // list.
        if (text != null && text.toString().trim().length() > 0) texts.add(text.toString().trim());
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                describe(group.getChildAt(i), views, texts);
            }
        }
    }
}
