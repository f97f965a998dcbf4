/*
 * Shows a one-time setup screen, or forwards straight to MainActivity when the stored
 * CURRENT_VERSION is already 334 or more. On the setup path, onCreate submits six tasks to
 * appConfig.taskRunner. They prepare and migrate project directories, copy bundled assets, open
 * the composer database and render four groups of drawables into DrawableCache. Each task's run
 * calls advanceProgress, which after the sixth call fades out the progress circle and reveals the
 * Get started button. The notation label opens a ListDialog whose choice comes back through
 * onItemSelected. Both that choice and the Get started button submit saveSettingsTask, which
 * stores version 334 and the notation index, so the next launch skips this screen.
 */
package com.mivatia.pocketcomposer.activity.firstAppUse;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;

import androidx.preference.PreferenceManager;

import text.buffer.TrackingTextBuffer;

import com.mivatia.pcomposer.R;
import com.mivatia.pocketcomposer.AppConfig;
import com.mivatia.pocketcomposer.activity.main.MainActivity;
import com.mivatia.pocketcomposer.widget.button.LabelButton;
import com.mivatia.pocketcomposer.widget.progress.ProgressCircle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;
import androidx.core.view.ViewPropertyAnimatorCompat;

import app.billing.BillingManager;
import app.chords.ChordNotes;
import app.composer.db.ComposerDatabase;
import app.dialog.ListDialog;
import app.drawing.DrawableCache;
import app.drawing.IconSpec;
import app.io.AssetFileHelper;
import app.io.ProjectDirectories;
import app.io.SilentErrorListener;
import ui.whatsnew.WhatIsNewDialog;
import threads.Task;

import animation.ScaleInterpolator;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Implements ListDialog.Callback so that the notation dialog created in onCreate reports the
 * picked entry to onItemSelected.
 */
public class FirstAppUseActivity extends AppCompatActivity implements ListDialog.Callback
{
    public static final int DEFAULT_FLAG;

    static {
        DEFAULT_FLAG = 0;
    }


    /**
     * Counts completed setup tasks; advanceProgress increments it once per call and acts when it
     * reaches exactly 6, one per submitted task.
     */
    public int progressStep = 0;
    /**
     * Index into noteNames; it is read from preferences in onCreate, replaced in onItemSelected
     * and written back by saveSettingsTask.
     */
    public int noteLanguage = 0;


    /**
     * Assigned only on the setup path; when onCreate forwards to MainActivity early, it stays
     * unset.
     */
    public AppConfig appConfig;
    public SharedPreferences preferences;

    public LabelButton notationLabel;
    public LabelButton getStartedButton;
    /**
     * Its progress grows by 60 per finished task, reaching 360 after all six.
     */
    public ProgressCircle progressCircle;

    public ListDialog notationDialog;

    /**
     * Display names for the notation choices, indexed by noteLanguage and by the ordinal returned
     * from the dialog.
     */
    public String[] noteNames;


    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        // Loaded first because the version check just below needs it before any layout is set.
        preferences = PreferenceManager.getDefaultSharedPreferences( this );

        // The returned instance is discarded here; each task that needs it calls getInstance
        // again.
        ProjectDirectories.getInstance( this );

        final int lastVersion;


        // The value is kept in the static AppConfig.lastVersion so the setup tasks can read it
        // later; a missing key gives 0, which takes every "older version" branch below.
        AppConfig.lastVersion = lastVersion =
            this.preferences.getInt( "CURRENT_VERSION", 0 );


        // 334 is the value saveSettingsTask writes, so a completed setup skips this screen. The
        // return keeps the rest of onCreate from running, so no layout is shown and no task is
        // submitted.
        if (lastVersion >= 334)
        {
            final Intent intent =
                new Intent( this, MainActivity.class );

            // CLEAR_TOP with SINGLE_TOP reuses a MainActivity already in the task instead of
            // stacking a new one, and drops any activities above it.
            intent.setFlags (
                Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP
            );

            startActivity( intent );
            finish();

            return;
        }


        this.appConfig = AppConfig.getInstance();

        BillingManager.offerEnabled = false;


        // Set before setContentView so that the layout is inflated with this theme.
        setTheme( R.style.AppTheme );

        setContentView( R.layout.first_app_use_activity );

        final Resources resources = getResources();


        this.getStartedButton = findViewById( R.id.get_started );
        // Hidden until advanceProgress has counted all six tasks, so the user can't continue while
        // setup is still running.
        this.getStartedButton.setVisibility( View.INVISIBLE );

        this.getStartedButton.setOnClickListener
        (
            new View.OnClickListener() {
                @Override
                public void onClick( View v ) {
                    // Saves version 334 and the current notation index, so that later launches
                    // take the early forward in onCreate.
                    appConfig.taskRunner.submit
                    (
                        saveSettingsTask
                    );

                    final Intent intent =
                        new Intent( FirstAppUseActivity.this, MainActivity.class );

                    intent.setFlags (
                        Intent.FLAG_ACTIVITY_CLEAR_TOP |
                        Intent.FLAG_ACTIVITY_SINGLE_TOP
                    );

                    startActivity( intent );
                    finish();
                }
            }
        );

        this.progressCircle = findViewById( R.id.progress_circle );
        final LabelButton whatIsNewButton = findViewById( R.id.what_is_new );

        whatIsNewButton.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick( View v ) {
                    new WhatIsNewDialog( FirstAppUseActivity.this ).show();
                }
            }
        );



        this.notationDialog = new ListDialog( this );

        this.noteNames = resources.getStringArray( R.array.note_names_entries );

        this.notationLabel = findViewById( R.id.music_notation_label );

        // The preference is stored as a string, so it is parsed here; a missing key gives "0", the
        // first entry.
        this.noteLanguage =
            Integer.parseInt( this.preferences.getString( "note_language", "0" ) );


        // Negative values fall back to the first entry of noteNames.
        if (this.noteLanguage < 0) {
            this.noteLanguage = 0;
        }

        this.notationLabel.setTextString( this.noteNames[ this.noteLanguage ], true, true );

        this.notationLabel.setOnClickListener
        (
            new View.OnClickListener() {
                @Override
                public void onClick( View v ) {

                    // Passes the current noteLanguage as the preselected ordinal and the label's
                    // view id as the dialog id; that id is what onItemSelected switches on.
                    notationDialog.showList
                    (
                        noteNames, null, R.id.music_notation_label,
                        getResources().getString( R.string.first_use_music_notation ),
                        noteLanguage, null
                    );
                }
            }
        );




        // Setup tasks run on the task runner; each one advances the progress circle when done.
        appConfig.taskRunner.submitOrPost
        (
            new Task() {

                @Override
                public void execute( Task task ) {
                     ProjectDirectories projectDirectories =
                         ProjectDirectories.getInstance( FirstAppUseActivity.this );

                     Context context = FirstAppUseActivity.this;

                    {
                        // Makes sure the history directory exists, creating missing parent
                        // directories too.
                        new File( projectDirectories.historyDir.toString() ).mkdirs();

                        {
                            // Clears filesSongDir unless lastVersion is 326 or 327. Those two
                            // versions need its contents for the copy further down. For example,
                            // with lastVersion 327 this is skipped, and the block below copies the
                            // files to songProjectsDir before deleting them. With lastVersion 0 it
                            // is cleared here.
                            File soundFontDirectory =
                                new File( projectDirectories.filesSongDir.toString() );

                            if (soundFontDirectory.exists() && soundFontDirectory.isDirectory() &&
                                (AppConfig.lastVersion < 326 || AppConfig.lastVersion >= 328)) {
                                projectDirectories.store.deleteChildren( soundFontDirectory );
                            }
                        }

                        {
                            // Builds the path files-dir plus "/soundFonts/" and clears its
                            // children whenever it exists, whatever the previous version.
                            File soundFontDirectory =
                                new File( new TrackingTextBuffer
                                (
                                    new String[] {
                                        context.getFilesDir().getAbsolutePath(),
                                        "/soundFonts/"
                                    }
                                ).toString() );

                            if (soundFontDirectory.exists() && soundFontDirectory.isDirectory()) {
                                projectDirectories.store.deleteChildren( soundFontDirectory );
                            }
                        }

                        {
                            // Same version rule as filesSongDir above: 326 and 327 keep their drum
                            // files for the copy below.
                            File drumTypeDirectory =
                                new File( projectDirectories.filesDrumDir.toString() );

                            if (drumTypeDirectory.exists() && drumTypeDirectory.isDirectory() &&
                                (AppConfig.lastVersion < 326 || AppConfig.lastVersion >= 328)) {
                                projectDirectories.store.deleteChildren( drumTypeDirectory );
                            }
                        }


                        // Only installs older than 328 reach this block. It creates the project
                        // directories and the six sound font and style directories.
                        if (AppConfig.lastVersion < 328)
                        {
                            new File( projectDirectories.songProjectsDir.toString() ).mkdirs();
                            new File( projectDirectories.drumProjectsDir.toString() ).mkdirs();

                            File filesSongDirectory = new File( projectDirectories.filesSongDir.toString() );
                            File filesDrumDirectory = new File( projectDirectories.filesDrumDir.toString() );


                            // Copies are made before the deletes, so the files exist in the
                            // project directories before the sources are emptied. Reversing the
                            // order would lose them.
                            if (AppConfig.lastVersion >= 326) {
                                projectDirectories.store.copyChildren
                                (
                                    filesSongDirectory,
                                    new File( projectDirectories.songProjectsDir.toString() )
                                );

                                projectDirectories.store.copyChildren
                                (
                                    filesDrumDirectory,
                                    new File( projectDirectories.drumProjectsDir.toString() )
                                );

                                if (filesSongDirectory.exists() && filesSongDirectory.isDirectory()) {
                                    projectDirectories.store.deleteChildren( filesSongDirectory );
                                }

                                if (filesDrumDirectory.exists() && filesDrumDirectory.isDirectory()) {
                                    projectDirectories.store.deleteChildren( filesDrumDirectory );
                                }
                            }


                            // Reads indexes 0 to 5 of soundFontDirs and styleDirs, so both arrays
                            // must hold at least six entries.
                            for (int i = 0; i < 6; i++) {
                                new File( projectDirectories.soundFontDirs[ i ].toString() ).mkdirs();
                                new File( projectDirectories.styleDirs[ i ].toString() ).mkdirs();
                            }
                        }


                        AssetFileHelper assetFileHelper = new AssetFileHelper( context );

                        assetFileHelper.label = "files";
                        // Errors during asset copying go to this listener, which is built from the
                        // project directories.
                        assetFileHelper.errorListener = new SilentErrorListener( projectDirectories );


                        final String baseDirPath = context.getFilesDir().getAbsolutePath();
                        // Lists the names of assets under the "files" asset folder; each name is
                        // joined to the app files directory to form its output path.
                        final ArrayList<String> names = assetFileHelper.listAssets( context, "files" , "", null );
                        // Maps each output file to true once its copy has succeeded.
                        final HashMap<File,Boolean> copyTracker = new HashMap<File,Boolean>();
                        final int count = names.size();


                        for (int i = 0; i < count; i++)
                        {
                            final String name = names.get( i );

                            final File outputFile;
                            final String filePath = baseDirPath + "/" + name;

                            if (filePath == null || filePath.trim().length() == 0) {
                                outputFile = null;
                            }
                            else {
                                outputFile = new File( filePath );
                            }

                            try
                            {
                                // A false result from copyStream, or an IOException while opening
                                // or copying, ends execute at once, so the remaining assets are
                                // not copied.
                                if (outputFile == null ||
                                    !assetFileHelper.copyStream( outputFile, context.getAssets().open( "files/" + name ) ))
                                {
                                    return;
                                }

                                if (assetFileHelper.errorListener != null) {
                                    // Completion percentage of this asset, for example 5 of 10
                                    // gives 5 * 100 / 10 = 50. With count 0 the loop never runs,
                                    // so there is no division by zero.
                                    final int percent = ((i + 1) * 100 / count);
                                }
                            }
                            catch (IOException e) {
                                return;
                            }

                            // If an exception was thrown, we never get here, and therefore
                            // the file will never count as copied.
                            copyTracker.put( outputFile, true );
                        }
                    }
                }


                @Override
                public void run() {
                    advanceProgress();
                }
            }, true
        );


        this.appConfig.taskRunner.submitOrPost
        (
            new Task() {
                @Override
                public void execute( Task task ) {

                    ComposerDatabase composerDatabase =
                        ComposerDatabase.getInstance( FirstAppUseActivity.this );

                    // Opens the writable database only when the singleton has none yet, so later
                    // calls reuse the same handle.
                    if (composerDatabase.database == null) {
                        composerDatabase.database = composerDatabase.getWritableDatabase();
                    }
                }


                @Override
                public void run() {
                    advanceProgress();
                }
            }, true
        );


        this.appConfig.taskRunner.submitOrPost
        (
            new Task() {
                @Override
                public void execute( Task task ) {

                    try {
                        // Eleven clef, accidental, octave and note icons are given without
                        // explicit sizes, and this group passes 0.45F where the other three groups
                        // pass 0.0F.
                        DrawableCache.cacheDrawables
                        (
                            FirstAppUseActivity.this,
                            new IconSpec[] {
                                new IconSpec( R.drawable.ic_treble_clef, "treble_clef.png" ),
                                new IconSpec( R.drawable.ic_c_clef, "c_clef.png" ),
                                new IconSpec( R.drawable.ic_bass_clef, "bass_clef.png" ),
                                new IconSpec( R.drawable.ic_double_flat, "double_flat.png" ),
                                new IconSpec( R.drawable.ic_staff_flat, "flat.png" ),
                                new IconSpec( R.drawable.ic_natural, "natural.png" ),
                                new IconSpec( R.drawable.ic_staff_sharp, "sharp.png" ),
                                new IconSpec( R.drawable.ic_double_sharp, "double_sharp.png" ),
                                new IconSpec( R.drawable.ic_octave_offset_8, "octave_offset_8.png" ),
                                new IconSpec( R.drawable.ic_octave_offset_15, "octave_offset_15.png" ),
                                new IconSpec( R.drawable.ic_whole_note, "whole_note.png" )
                            },
                            0.45F
                        );


                    } catch (Exception exception) {
                        // The exception is printed and not rethrown, so execute returns normally
                        // even if caching fails.
                        exception.printStackTrace();
                    }
                }

                @Override
                public void run() {
                    advanceProgress();
                }
            }, true
        );


        this.appConfig.taskRunner.submitOrPost
        (
            new Task() {
                @Override
                public void execute( Task task ) {

                try {
                    // Converts 72 dp to pixels with densityDpi / 160 as the scale. For example,
                    // 480 dpi gives 3.0 and 216 px, while 160 dpi gives 72 px. The cast truncates
                    // any fraction.
                    final int iconSize =
                        (int)(72.0F * (getResources().getConfiguration().densityDpi / 160.0F) );

                     DrawableCache.cacheDrawables
                     (
                         FirstAppUseActivity.this,
                         new IconSpec[] {
                             new IconSpec( R.drawable.ic_vectors_banjo, "instrument0.png", iconSize, iconSize ),
                             new IconSpec( R.drawable.ic_vectors_bass, "instrument1.png", iconSize, iconSize ),
                             new IconSpec( R.drawable.ic_vectors_cavaco, "instrument2.png", iconSize, iconSize ),
                             new IconSpec( R.drawable.ic_vectors_cello, "instrument3.png", iconSize, iconSize ),
                             new IconSpec( R.drawable.ic_vectors_contrabass, "instrument4.png", iconSize, iconSize ),
                             new IconSpec( R.drawable.ic_vectors_cuatro, "instrument5.png", iconSize, iconSize ),
                             new IconSpec( R.drawable.ic_vectors_guitar, "instrument6.png", iconSize, iconSize ),
                             new IconSpec( R.drawable.ic_vectors_mandolin, "instrument7.png", iconSize, iconSize ),
                             new IconSpec( R.drawable.ic_vectors_shamisen, "instrument8.png", iconSize, iconSize ),
                             new IconSpec( R.drawable.ic_vectors_tres, "instrument9.png", iconSize, iconSize ),
                             new IconSpec( R.drawable.ic_vectors_ukulele, "instrument10.png", iconSize, iconSize ),
                             new IconSpec( R.drawable.ic_vectors_viola, "instrument11.png", iconSize, iconSize ),
                             new IconSpec( R.drawable.ic_vectors_violin, "instrument12.png", iconSize, iconSize ),
                             new IconSpec( R.drawable.ic_vectors_mandocello, "instrument13.png", iconSize, iconSize ),
                             new IconSpec( R.drawable.ic_vectors_other, "instrument14.png", iconSize, iconSize ),
                             new IconSpec( R.drawable.ic_vectors_balalaika, "instrument15.png", iconSize, iconSize )
                         },
                         0.0F
                     );

                 } catch (Exception exception) {
                     exception.printStackTrace();
                 }
                }

                @Override
                public void run() {
                    advanceProgress();
                }
            }, true
        );


        this.appConfig.taskRunner.submitOrPost
        (
            new Task() {
                @Override
                public void execute( Task task ) {

                    try {

                        // Size comes from a dimension resource already converted to pixels, and is
                        // used for both width and height of every drum icon.
                        final int iconSize =
                            getResources().getDimensionPixelSize(
                                R.dimen.style_builder_channel_icon_size
                            );

                        DrawableCache.cacheDrawables
                        (
                            FirstAppUseActivity.this,
                            new IconSpec[] {
                                new IconSpec( R.drawable.ic_drum_builder_surdo, "surdo.png", iconSize, iconSize ),
                                new IconSpec( R.drawable.ic_drum_builder_castanets, "castanets.png", iconSize, iconSize ),
                                new IconSpec( R.drawable.ic_drum_builder_bell_tree, "bell_tree.png", iconSize, iconSize ),
                                new IconSpec( R.drawable.ic_drum_builder_jingle_bells, "jingle_bell.png", iconSize, iconSize ),
                                new IconSpec( R.drawable.ic_drum_builder_shaker, "shaker.png", iconSize, iconSize ),
                                new IconSpec( R.drawable.ic_drum_builder_triangle, "triangle.png", iconSize, iconSize ),
                                new IconSpec( R.drawable.ic_drum_builder_cuica, "cuica.png", iconSize, iconSize ),
                                new IconSpec( R.drawable.ic_drum_builder_wood_block, "wood_black.png", iconSize, iconSize ),
                                new IconSpec( R.drawable.ic_drum_builder_claves, "claves.png", iconSize, iconSize ),
                                new IconSpec( R.drawable.ic_drum_builder_guiro, "guiro.png", iconSize, iconSize ),
                                new IconSpec( R.drawable.ic_drum_builder_whistle, "whistle.png", iconSize, iconSize ),
                                new IconSpec( R.drawable.ic_drum_builder_maracas, "maracas.png", iconSize, iconSize ),
                                new IconSpec( R.drawable.ic_drum_builder_cabasa, "cabasa.png", iconSize, iconSize ),
                                new IconSpec( R.drawable.ic_drum_builder_agogo, "agogo.png", iconSize, iconSize ),
                                new IconSpec( R.drawable.ic_drum_builder_timbale, "timbale.png", iconSize, iconSize ),
                                new IconSpec( R.drawable.ic_drum_builder_conga, "conga.png", iconSize, iconSize ),
                                new IconSpec( R.drawable.ic_drum_builder_bongo, "bongo.png", iconSize, iconSize ),
                                new IconSpec( R.drawable.ic_drum_builder_cymbal_crash, "cymbal_crash.png", iconSize, iconSize ),
                                new IconSpec( R.drawable.ic_drum_builder_vibra_slap, "vibra_slap.png", iconSize, iconSize ),
                                new IconSpec( R.drawable.ic_drum_builder_cowbell, "cowbell.png", iconSize, iconSize ),
                                new IconSpec( R.drawable.ic_drum_builder_tambourine, "tambourine.png", iconSize, iconSize ),
                                new IconSpec( R.drawable.ic_drum_builder_tom, "tom.png", iconSize, iconSize ),
                                new IconSpec( R.drawable.ic_drum_builder_hit_hat, "hit_hat.png", iconSize, iconSize ),
                                new IconSpec( R.drawable.ic_drum_builder_floor_tom, "floor_tom.png", iconSize, iconSize ),
                                new IconSpec( R.drawable.ic_drum_builder_snare, "snare.png", iconSize, iconSize ),
                                new IconSpec( R.drawable.ic_drum_builder_hand_clap, "hand_clap.png", iconSize, iconSize ),
                                new IconSpec( R.drawable.ic_drum_builder_side_sticks, "side_stick.png", iconSize, iconSize ),
                                new IconSpec( R.drawable.ic_drum_builder_bass_drum, "bass_drum.png", iconSize, iconSize ),
                                new IconSpec( R.drawable.ic_drum_builder_metronome, "metronome.png", iconSize, iconSize ),
                                new IconSpec( R.drawable.ic_drum_builder_square_click, "square_click.png", iconSize, iconSize ),
                                new IconSpec( R.drawable.ic_drum_builder_sticks, "sticks.png", iconSize, iconSize ),
                                new IconSpec( R.drawable.ic_drum_builder_scratch, "scratch.png", iconSize, iconSize ),
                                new IconSpec( R.drawable.ic_drum_builder_slap, "slap.png", iconSize, iconSize ),
                                new IconSpec( R.drawable.ic_drum_builder_high_q, "high_q.png", iconSize, iconSize )
                            },
                            0.0F
                        );

                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                }

                @Override
                public void run() {
                    advanceProgress();
                }
            }, true
        );



        this.appConfig.taskRunner.submitOrPost
        (
            new Task() {
                @Override
                public void execute( Task task ) {

                    try {

                        // Subscription icons use separate width and height dimensions, unlike the
                        // square icons above.
                        final int iconWidth =
                            getResources().getDimensionPixelSize(
                                R.dimen.subscription_icon_width
                            );

                        final int iconHeight =
                            getResources().getDimensionPixelSize(
                                R.dimen.subscription_icon_height
                            );

                        DrawableCache.cacheDrawables
                        (
                            FirstAppUseActivity.this,
                            new IconSpec[] {
                                new IconSpec( R.drawable.ic_free_membership, "free_membership.png", iconWidth, iconHeight ),
                                new IconSpec( R.drawable.ic_basic_membership, "basic_membership.png", iconWidth, iconHeight ),
                                new IconSpec( R.drawable.ic_builder_membership, "builder_membership.png", iconWidth, iconHeight ),
                                new IconSpec( R.drawable.ic_premium_membership, "premium_membership.png", iconWidth, iconHeight )
                            },
                            0.0F
                        );

                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                }

                @Override
                public void run() {
                    advanceProgress();
                }
            }, true
        );
    }


    /**
     * A single shared task that both the Get started button and onItemSelected submit.
     * CURRENT_VERSION is written as 334 to match the threshold in onCreate. note_language is
     * written as a string because onCreate reads it with getString and parseInt. apply commits the
     * edit without waiting for the write. run does nothing.
     */
    public Task saveSettingsTask = new Task() {
        @Override
        public void execute( Task task ) {

            final SharedPreferences.Editor preferencesEditor =
                FirstAppUseActivity.this.preferences.edit();

            preferencesEditor.putInt( "CURRENT_VERSION", 334 );
            preferencesEditor.putString( "note_language", String.valueOf( noteLanguage ));
            preferencesEditor.apply();
        }


        @Override
        public void run() {
        }
    };


    /**
     * Called from each setup task's run. Each call adds 60 to the progress, so the third call sets
     * 180 and the sixth sets 360. Only the call that makes progressStep exactly 6 hides the circle
     * and reveals the button; a seventh call would set 420 without repeating the animation.
     */
    public void advanceProgress() {
        this.progressCircle.setProgress( ++progressStep * 60 );

        if (this.progressStep == 6) {
            // Fades the circle to transparent over 120 ms; withLayer keeps the view on a hardware
            // layer during the animation.
            ViewPropertyAnimatorCompat fadeOut = ViewCompat.animate( this.progressCircle );
            fadeOut.alpha( 0.0F );
            fadeOut.setDuration( 120L );
            fadeOut.withLayer();

            ScaleInterpolator fadeOutListener = new ScaleInterpolator( 4 );
            fadeOut.setListener( fadeOutListener );

            fadeOut.start();

            // Made visible before animating. It then moves to zero translation and full opacity
            // from whatever starting values the layout gives it, over the same 120 ms as the fade.
            this.getStartedButton.setVisibility( View.VISIBLE );

            ViewPropertyAnimatorCompat slideIn = ViewCompat.animate( this.getStartedButton );
            slideIn.translationY( 0.0F );

            slideIn.translationX( 0.0F );

            slideIn.alpha( 1.0F );
            slideIn.withLayer();
            slideIn.setInterpolator( null );
            slideIn.setDuration( 120L );
            slideIn.start();
        }
    }


    @Override
    public void onItemSelected( String title, int ordinal, int dialogId ) {
        switch (dialogId)
        {
            case R.id.music_notation_label: {
                // Stores the picked ordinal as the new notation index; it also becomes the
                // preselected entry the next time the dialog opens.
                this.noteLanguage = ordinal;

                this.notationLabel.setTextString( this.noteNames[ ordinal ], true, true );
                // Requests a new layout so the label is measured again for the new name.
                this.notationLabel.requestLayout();

                // Saves right away. Because saveSettingsTask also writes version 334, picking a
                // notation alone marks setup as done for the next launch.
                this.appConfig.taskRunner.submit
                (
                    this.saveSettingsTask
                );

                break;
            }
        }
    }
}
