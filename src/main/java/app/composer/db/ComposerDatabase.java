/*
 * Opens and seeds the app's SQLite database through one shared helper reached by getInstance. When
 * the database file is first created, onCreate builds four tables in order. The scale table is
 * filled by computing every pitch set over positions 0 to 11 that holds the root plus at least one
 * more note. The scale_name table is filled line by line from a bundled asset through
 * AssetRowImporter. The instrument and tuning tables are filled from fixed INSERT statements. The
 * importer's buffers are shared scratch space: semitones and pitchSet are rebuilt for each scale
 * code, and sql keeps a marked prefix that importRow rewinds to on every line.
 */
package app.composer.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.nio.charset.Charset;

import app.notes.NoteNames;
import scale.ui.ScaleIndex;

/**
 * As a SQLiteOpenHelper, this class runs onCreate lazily on the first getWritableDatabase or
 * getReadableDatabase call that finds no database file, not in the constructor.
 */
public final class ComposerDatabase extends SQLiteOpenHelper {

    /**
     * Set only by getInstance, after the constructor returns; onCreate checks it and seeds nothing
     * while it is still null.
     */
    public static ComposerDatabase instance=null;
    /**
     * Left null here; TuningLoader fills it from getWritableDatabase on first use, which is the
     * point where onCreate can run.
     */
    public SQLiteDatabase database;
    /**
     * Weak, so the helper does not keep a Context alive; onCreate opens the asset through it, so
     * the referenced Context must still exist when the database is first created.
     */
    public WeakReference<Context> contextRef;

    /**
     * Creates the helper once; each later call keeps the same helper but points contextRef at the
     * newest Context passed in.
     */
    public static ComposerDatabase getInstance(Context context){
        if (null==instance)
            instance=new ComposerDatabase(context);
        else
            instance.contextRef=new WeakReference<>(context);

        return instance;
    }
    public ComposerDatabase(Context context) {
        // Schema version 1; because onUpgrade is empty, raising the version would apply no change
        // to an existing database file.
        super (context, "DBPocketComposer.db", null, 1);
        this.contextRef=new WeakReference<>(context);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}

    @Override
    public void onCreate(SQLiteDatabase database) {
        // Seeds only when getInstance has already stored a helper in instance; otherwise onCreate
        // returns and no tables are created.
        if (null==instance) return;
        int scaleCode;
        int mc, pim, mam;
        int minLeap, maxLeap;
        int noteCount;
        int precedence;

        // One importer serves the whole method: its semitones and pitchSet buffers are scratch for
        // the scale loop, and its sql buffer carries the scale_name insert.
        AssetRowImporter importer=new AssetRowImporter(contextRef.get());

        // scale_code is the primary key, so the generated codes must all differ; shifting distinct
        // patterns left by one and setting bit 0 keeps them distinct.
        database.execSQL(
                "CREATE TABLE scale (scale_code INT (0, 4) PRIMARY KEY UNIQUE NOT NULL,note_count INT (0, 2) NOT NULL,min_interval_distance INTEGER (0, 2) NOT NULL,max_interval_distance INTEGER (0, 2) NOT NULL, semitones TEXT NOT NULL, pitch_set VARCHAR (40) NOT NULL, precedence INT (2) DEFAULT (0));"
        );
        //Set up Scale Table
        for (int pattern=1;pattern<2048;pattern++){
            // every scale code contains the root (bit 0)
            scaleCode=(pattern<<1)|1;

            // pattern runs from 1 to 2047, giving the 2047 odd codes from 3 to 4095; code 1, the
            // root alone, is never produced. Both text buffers are cleared for each code so no
            // names carry over.
            importer.semitones.reset();
            importer.pitchSet.reset();
            noteCount=0;

            // Walks semitone positions 0 to 11. pim holds the previous set position and starts at
            // the root. minLeap and maxLeap start at 12 and 0, so the first real gap replaces
            // both.
            for (pim=0,mc=0,minLeap=12,maxLeap=0;(mc<12);mc++){
                if ( (scaleCode & (1<<mc)) != 0){
                    noteCount++;
                    // The root has no gap before it; the gap from the last note back up to the
                    // octave is added after the loop.
                    if ( (mc) > 0 )
                    {
                        // Gap in semitones from the previous note, at most 11 because positions
                        // run 0 to 11; NoteNames.names is indexed 1 to 11 here and 0 to 11 for
                        // pitchSet.
                        mam=mc-pim;
                        minLeap=(mam<minLeap)?mam:minLeap;
                        maxLeap=(mam>maxLeap)?mam:maxLeap;
                        importer.semitones.writeStrings(false,NoteNames.names[mam], " ");
                    }
                    importer.pitchSet.writeStrings(false,NoteNames.names[mc], " ");
                    pim=mc;
                }
            }
            // Closing gap up to the octave. pim is at least 1 because every code has a second
            // note, so this gap is 1 to 11. Example: code 2741 has bits 0,2,4,5,7,9,11, giving
            // gaps 2 2 1 2 2 2 and a closing 1, so noteCount is 7, minLeap 1 and maxLeap 2.
            mam=12-pim;
            minLeap=(mam<minLeap)?mam:minLeap;
            maxLeap=(mam>maxLeap)?mam:maxLeap;
            importer.semitones.writeStrings(false,NoteNames.names[mam], " ");

            // Each buffer ends with a space after its last name, so trim removes it before the
            // text is quoted into the row.
            StringBuilder insert=new StringBuilder()
                    .append("INSERT INTO scale (scale_code, note_count, min_interval_distance, max_interval_distance, semitones, pitch_set, precedence) VALUES (")
                    .append(scaleCode).append(", ").append(noteCount).append(", ").append(minLeap).append(", ").append(maxLeap).append(",'")
                    .append(importer.semitones.toString().trim()).append("','").append(importer.pitchSet.toString().trim()).append("', '");
            // precedence depends on the number of notes
            switch (noteCount){
                // noteCount is 2 to 12 here. Seven notes get precedence 1, then six, eight, five
                // and nine in that order, and every other count shares 6; code 2741 with 7 notes
                // gets 1.
                case 5:
                    precedence=4;
                    break;
                case 6:
                    precedence=2;
                    break;
                case 7:
                    precedence=1;
                    break;
                case 8:
                    precedence=3;
                    break;
                case 9:
                    precedence=5;
                    break;
                default:
                    precedence=6;
                    break;
            }
            // The precedence goes inside the quote left open above, so it is written as quoted
            // text.
            database.execSQL(insert.append(precedence).append("');").toString());
        }
        // Crete tabla de las Name de las escalas.
        database.execSQL(
                "CREATE TABLE scale_name ( id INTEGER PRIMARY KEY AUTOINCREMENT, scale_code REFERENCES scale (scale_code) ON DELETE NO ACTION ON UPDATE NO ACTION MATCH [FULL] NOT NULL, interval_code INT NOT NULL, mode_code INTEGER (0, 4) NOT NULL, nameEN VARCHAR (250), nameES VARCHAR (250), intervalsEN VARCHAR (48), intervalsES VARCHAR (48), formula VARCHAR (60), favorite INT (1) DEFAULT (0), main_name INT (1) DEFAULT (0), has_name INT (1) DEFAULT (0), selected INT (1) DEFAULT (0),mode_order INTEGER (0, 2) DEFAULT (0), usage INT (64) DEFAULT (0));"
        );
        // Written once and then marked, so every row importRow writes starts after this same
        // prefix; its 15 columns must match, in order, the 15 values importRow appends.
        importer.sql.writeString("INSERT INTO scale_name (id, scale_code, interval_code, mode_code, nameEN, nameES, intervalsEN, intervalsES, formula, favorite, main_name, has_name, selected, mode_order, usage) VALUES ( ",true);
        importer.sql.mark();

        // try-with-resources closes the stream. An IOException is only printed, so rows already
        // inserted stay and the instrument and tuning tables are still created. A malformed line
        // instead throws out of onCreate from importRow.
        try (InputStream is = importer.context.getAssets().open("content/assets.dat")) {
            BufferedReader r;
            // Lines are decoded as ISO-8859-1, one byte per character, so non-ASCII text in the
            // asset must be stored in that encoding.
            r = new BufferedReader(new InputStreamReader(is, Charset.forName("ISO-8859-1")));
            // One ScaleIndex is reused for every line; importRow resets its three buffers before
            // refilling them.
            ScaleIndex index=new ScaleIndex();
            String line;

            // Every line is passed on, including a blank one; a line needs at least 11
            // semicolon-separated fields, and String.split drops trailing empty ones.
            while ((line = r.readLine()) != null) {
                importer.importRow(database, line,index);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Each call hands a group of statements to InstrumentSeeder.execAll; the CREATE TABLE
        // comes first because the inserts after it need the table.
        InstrumentSeeder.execAll(database,
            "CREATE TABLE instrument (\n" +
            "    id     INTEGER PRIMARY KEY AUTOINCREMENT,\n" +
            "    nameEN STRING  NOT NULL\n" +
            "                   UNIQUE,\n" +
            "    nameES STRING  UNIQUE\n" +
            "                   NOT NULL,\n" +
            "   custom INT (1) DEFAULT (0)\n" +
            ");\n",

            "INSERT INTO instrument (id, nameEN, nameES, custom)  VALUES (0, 'Banjo', 'Banjo', 0);",
            "INSERT INTO instrument (id, nameEN, nameES, custom)  VALUES (1, 'Bass', 'Bajo',0);",
            "INSERT INTO instrument (id, nameEN, nameES, custom)  VALUES (2, 'Cavaco', 'Cavaco',0);");
        InstrumentSeeder.execAll(database,
            "INSERT INTO instrument (id, nameEN, nameES, custom)  VALUES (3, 'Cello', 'Cello',0);",
            "INSERT INTO instrument (id, nameEN, nameES, custom)  VALUES (4, 'Contrabass', 'Contrabajo',0);",
            "INSERT INTO instrument (id, nameEN, nameES, custom)  VALUES (5, 'Cuatro', 'Cuatro',0);",
            "INSERT INTO instrument (id, nameEN, nameES, custom)  VALUES (6, 'Guitar', 'Guitarra',0);");
        InstrumentSeeder.execAll(database,
            "INSERT INTO instrument (id, nameEN, nameES, custom)  VALUES (7, 'Mandolin', 'Mandolina',0);",
            "INSERT INTO instrument (id, nameEN, nameES, custom)  VALUES (8, 'Shamisen', 'Shamisen',0);",
            "INSERT INTO instrument (id, nameEN, nameES, custom)  VALUES (9, 'Tres', 'Tres',0);",
            "INSERT INTO instrument (id, nameEN, nameES, custom)  VALUES (10, 'Ukulele', 'Ukulele',0);");
        // Instrument ids are set explicitly from 0 to 15, and the tuning rows refer to them
        // through inst_id, such as 6 for Guitar and 15 for Balalaika; Other, id 14, is the only
        // instrument with custom 1.
        InstrumentSeeder.execAll(database,
            "INSERT INTO instrument (id, nameEN, nameES, custom)  VALUES (11, 'Viola', 'Viola',0);",
            "INSERT INTO instrument (id, nameEN, nameES, custom)  VALUES (12, 'Violin', 'Violín',0);",
            "INSERT INTO instrument (id, nameEN, nameES, custom)  VALUES (13, 'Mandocello', 'Mandocello',0);",
            "INSERT INTO instrument (id, nameEN, nameES, custom)  VALUES (14, 'Other', 'Otro',1);");
        // The tuning table is created in the same call as the last instrument insert and before
        // any tuning insert. Only tuning id 0 has custom 0, and the ids then continue from 3,
        // leaving 1 and 2 unused.
        InstrumentSeeder.execAll(database,
            "INSERT INTO instrument (id, nameEN, nameES, custom)  VALUES (15, 'Balalaika', 'Balalaica', 0);",
            "CREATE TABLE tuning (\n" +
            "    id            INTEGER        PRIMARY KEY AUTOINCREMENT\n" +
            "                                 UNIQUE,\n" +
            "    name          STRING (250)   NOT NULL,\n" +
            "    inst_id INTEGER REFERENCES instrument (id) ON DELETE NO ACTION\n" +
            "                                                            ON UPDATE NO ACTION\n" +
            "                                                            MATCH SIMPLE,\n" +
            "    value         STRING             NOT NULL,\n" +
            "    string_length_mm         INT             NOT NULL,\n" +
            "    string_space_f_mm         DECIMAL             NOT NULL,\n" +
            "    string_space_l_mm         DECIMAL             NOT NULL,\n" +
            "    custom      INT  (1)             DEFAULT (0),\n" +
            "    banjo_drone   INT  (1)           DEFAULT (0)\n" +
            ");\n"
            //Standatd
           ,"INSERT INTO tuning (id, name, inst_id, value, string_length_mm, string_space_f_mm, string_space_l_mm, custom, banjo_drone) VALUES (0, 'Standard', 6, 'E4 B3 G3 D3 A2 E2', 650, 10.5, 8.5, 0, 0);"
            //Balalaika
            , "INSERT INTO tuning (id, name, inst_id, value, string_length_mm, string_space_f_mm, string_space_l_mm, custom, banjo_drone) VALUES (3, 'Prima', 15, 'A4 E4 E4', 440, 10.5, 8.5, 1, 0);");
            // value lists note names separated by spaces, and TuningLoader copies that text as it
            // is; banjo_drone is 1 only for banjo tunings 9, 10 and 11 in the next group.
            InstrumentSeeder.execAll(database
           , "INSERT INTO tuning (id, name, inst_id, value, string_length_mm, string_space_f_mm, string_space_l_mm, custom, banjo_drone) VALUES (4, 'Secunda', 15, 'D4 A3 A3', 490, 10.5, 8.5, 1, 0);"
           , "INSERT INTO tuning (id, name, inst_id, value, string_length_mm, string_space_f_mm, string_space_l_mm, custom, banjo_drone) VALUES (5, 'Alto', 15, 'A3 E3 E3', 525, 10.5, 8.5, 1, 0);"
           , "INSERT INTO tuning (id, name, inst_id, value, string_length_mm, string_space_f_mm, string_space_l_mm, custom, banjo_drone) VALUES (6, 'Contrabass', 15, 'D2 A1 E1', 1090, 10.5, 8.5, 1, 0);"
           , "INSERT INTO tuning (id, name, inst_id, value, string_length_mm, string_space_f_mm, string_space_l_mm, custom, banjo_drone) VALUES (7, 'Bass', 15, 'D3 A2 E2', 790, 10.5, 8.5, 1, 0);");
            //Banjo
           InstrumentSeeder.execAll(database,
            "INSERT INTO tuning (id, name, inst_id, value, string_length_mm, string_space_f_mm, string_space_l_mm, custom, banjo_drone) VALUES (8, 'Standard', 0, 'E4 B3 G3 D3 A2 E2', 650, 10.5, 8.5, 1, 0);"
            , "INSERT INTO tuning (id, name, inst_id, value, string_length_mm, string_space_f_mm, string_space_l_mm, custom, banjo_drone) VALUES (9, 'Open G', 0, 'D4 B3 G3 C3 G4', 650, 10.5, 8.5, 1, 1);"
            , "INSERT INTO tuning (id, name, inst_id, value, string_length_mm, string_space_f_mm, string_space_l_mm, custom, banjo_drone) VALUES (10, 'G Modal', 0, 'D4 C4 G3 D3 G4', 650, 10.5, 8.5, 1, 1);"
            , "INSERT INTO tuning (id, name, inst_id, value, string_length_mm, string_space_f_mm, string_space_l_mm, custom, banjo_drone) VALUES (11, 'Double C', 0, 'D4 C4 G3 C3 G4', 650, 10.5, 8.5, 1, 1);");
            InstrumentSeeder.execAll(database,
            "INSERT INTO tuning (id, name, inst_id, value, string_length_mm, string_space_f_mm, string_space_l_mm, custom, banjo_drone) VALUES (12, 'Tenor', 0, 'A4 D4 G3 C3', 650, 10.5, 8.5, 1, 0);"
            , "INSERT INTO tuning (id, name, inst_id, value, string_length_mm, string_space_f_mm, string_space_l_mm, custom, banjo_drone) VALUES (13, 'Irish Tenor', 0, 'E4 A3 D3 G2', 650, 10.5, 8.5, 1, 0);"
            , "INSERT INTO tuning (id, name, inst_id, value, string_length_mm, string_space_f_mm, string_space_l_mm, custom, banjo_drone) VALUES (14, 'Chicago Tenor', 0, 'E4 B3 G3 D3', 650, 10.5, 8.5, 1, 0);"
            //Bass
            , "INSERT INTO tuning (id, name, inst_id, value, string_length_mm, string_space_f_mm, string_space_l_mm, custom, banjo_drone) VALUES (15, 'Standard', 1, 'G2 D2 A1 E1', 650, 10.5, 8.5, 1, 0);");
            // Bass rows 15 to 18 share the name Standard and instrument 1 and differ in string
            // count, from four to seven notes.
            InstrumentSeeder.execAll(database,

            "INSERT INTO tuning (id, name, inst_id, value, string_length_mm, string_space_f_mm, string_space_l_mm, custom, banjo_drone) VALUES (16, 'Standard', 1, 'G2 D2 A1 E1 B0', 650, 10.5, 8.5, 1, 0);"
            , "INSERT INTO tuning (id, name, inst_id, value, string_length_mm, string_space_f_mm, string_space_l_mm, custom, banjo_drone) VALUES (17, 'Standard', 1, 'C3 G2 D2 A1 E1 B0', 650, 10.5, 8.5, 1, 0);"
            , "INSERT INTO tuning (id, name, inst_id, value, string_length_mm, string_space_f_mm, string_space_l_mm, custom, banjo_drone) VALUES (18, 'Standard', 1, 'C3 G2 D2 A1 E1 B0 Gb0', 650, 10.5, 8.5, 1, 0);"
            //Cavaco
            , "INSERT INTO tuning (id, name, inst_id, value, string_length_mm, string_space_f_mm, string_space_l_mm, custom, banjo_drone) VALUES (19, 'Standard', 2, 'D4 B3 G3 D3', 330, 10.5, 8.5, 1, 0);");
            InstrumentSeeder.execAll(database,
            //Cello
            "INSERT INTO tuning (id, name, inst_id, value, string_length_mm, string_space_f_mm, string_space_l_mm, custom, banjo_drone) VALUES (20, 'Standard', 3, 'A3 D3 G2 C2', 700, 10.5, 8.5, 1, 0);"
            //Contrabass
            , "INSERT INTO tuning (id, name, inst_id, value, string_length_mm, string_space_f_mm, string_space_l_mm, custom, banjo_drone) VALUES (21, 'Standard', 4, 'G2 D2 A1 E1', 1090, 10.5, 8.5, 1, 0);"
            //Cuatro
            , "INSERT INTO tuning (id, name, inst_id, value, string_length_mm, string_space_f_mm, string_space_l_mm, custom, banjo_drone) VALUES (22, 'Cuatro Venezolano', 5, 'A3 D4 Gb4 B3', 510, 10.5, 8.5, 1, 0);"
            //Guitar
            , "INSERT INTO tuning (id, name, inst_id, value, string_length_mm, string_space_f_mm, string_space_l_mm, custom, banjo_drone) VALUES (23, 'Standard', 6, 'E4 B3 G3 D3 A2 E2 B1', 510, 10.5, 8.5, 1, 0);");
            // Guitar rows 23 to 26 are all named Standard and hold seven to ten notes.
            InstrumentSeeder.execAll(database,

            "INSERT INTO tuning (id, name, inst_id, value, string_length_mm, string_space_f_mm, string_space_l_mm, custom, banjo_drone) VALUES (24, 'Standard', 6, 'E4 B3 G3 D3 A2 E2 B1 Gb1', 510, 10.5, 8.5, 1, 0);"
            , "INSERT INTO tuning (id, name, inst_id, value, string_length_mm, string_space_f_mm, string_space_l_mm, custom, banjo_drone) VALUES (25, 'Standard', 6, 'E5 B4 G4 D4 A3 E3 B2 Gb2 Db2', 650, 10.5, 8.5, 1, 0);"
            , "INSERT INTO tuning (id, name, inst_id, value, string_length_mm, string_space_f_mm, string_space_l_mm, custom, banjo_drone) VALUES (26, 'Standard', 6, 'E5 B4 G4 D4 A3 E3 C3 Bb2 Ab2 Gb2', 650, 10.5, 8.5, 1, 0);"
            //Mandocello
            , "INSERT INTO tuning (id, name, inst_id, value, string_length_mm, string_space_f_mm, string_space_l_mm, custom, banjo_drone) VALUES (27, 'Standard', 13, 'A3 D3 G2 C2', 650, 10.5, 8.5, 1, 0);");
            InstrumentSeeder.execAll(database,

            //Mandolina
            "INSERT INTO tuning (id, name, inst_id, value, string_length_mm, string_space_f_mm, string_space_l_mm, custom, banjo_drone) VALUES (28, 'Standard', 7, 'E5 A4 D4 G3', 330, 10.5, 8.5, 1, 0);"
            //Shamisen
            , "INSERT INTO tuning (id, name, inst_id, value, string_length_mm, string_space_f_mm, string_space_l_mm, custom, banjo_drone) VALUES (29, 'Standard', 8, 'A4 E4 A3', 690, 10.5, 8.5, 1, 0);"
            //Tres
            , "INSERT INTO tuning (id, name, inst_id, value, string_length_mm, string_space_f_mm, string_space_l_mm, custom, banjo_drone) VALUES (30, 'Tres Cubano', 9, 'E4 C4 G3', 690, 10.5, 8.5, 1, 0);"
            //Ukulele
            , "INSERT INTO tuning (id, name, inst_id, value, string_length_mm, string_space_f_mm, string_space_l_mm, custom, banjo_drone) VALUES (31, 'C Tuning', 10, 'A4 E4 C4 G4', 330, 10.5, 8.5, 1, 0);");
            InstrumentSeeder.execAll(database,

            "INSERT INTO tuning (id, name, inst_id, value, string_length_mm, string_space_f_mm, string_space_l_mm, custom, banjo_drone) VALUES (32, 'D Tuning', 10, 'B4 Gb4 D4 A4', 380, 10.5, 8.5, 1, 0);"
            , "INSERT INTO tuning (id, name, inst_id, value, string_length_mm, string_space_f_mm, string_space_l_mm, custom, banjo_drone) VALUES (33, 'Low G', 10, 'A4 E4 C4 G3', 430, 10.5, 8.5, 1, 0);"
            , "INSERT INTO tuning (id, name, inst_id, value, string_length_mm, string_space_f_mm, string_space_l_mm, custom, banjo_drone) VALUES (34, 'Baritone', 10, 'E4 B3 G3 E3', 480, 10.5, 8.5, 1, 0);"
            //Viola
            , "INSERT INTO tuning (id, name, inst_id, value, string_length_mm, string_space_f_mm, string_space_l_mm, custom, banjo_drone) VALUES (35, 'Standard', 11, 'G2 D2 A1 E1', 430, 10.5, 8.5, 1, 0);");
            //Violín
            database.execSQL("INSERT INTO tuning (id, name, inst_id, value, string_length_mm, string_space_f_mm, string_space_l_mm, custom, banjo_drone) VALUES (36, 'Standard', 12, 'E5 A4 D4 G3', 330, 10.5, 8.5, 1, 0);");
    }
}
