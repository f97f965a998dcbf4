/*
 * Turns one semicolon-separated asset line into an INSERT into scale_name and executes it. Before
 * each call, sql must already hold the INSERT prefix that ComposerDatabase.onCreate writes,
 * followed by its mark. Each call rewinds to that mark and appends 15 values, using rowCount as
 * the id. IntervalTable fills the three ScaleIndex buffers from field 1. The semitones and
 * pitchSet buffers serve only onCreate's scale loop.
 */
package app.composer.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import app.music.IntervalTable;
import app.notes.NoteNames;
import scale.ui.ScaleIndex;
import text.buffer.TextBuffer;

public class AssetRowImporter {

    public TextBuffer
            sql,
            semitones,
            pitchSet;
    public Context context;
    public int rowCount=0;

    public final void importRow(SQLiteDatabase database, String row, ScaleIndex index) {
        String[] ms;
        ms= row.split(";");
        sql.rewindToMark();
        // Field 1, the interval code, drives all three derived texts. A line with fewer than 11
        // fields, or with a non-numeric field 1, throws before any SQL runs.
        long code=Integer.parseInt(ms[1]);
        index.byName.reset();
        IntervalTable.writeIntervals(code,true,index.byName);
        index.byInterval.reset();
        IntervalTable.writeIntervals(code,false,index.byInterval);
        index.byMode.reset();
        IntervalTable.writeNames(code,index.byMode);
        NoteNames.format(rowCount++,true);
        sql.writeChars(NoteNames.chars,0,NoteNames.length,false);
        sql.writeStrings(false
            , ", ",ms[0], ", ",ms[1], ", ",ms[2]
            , ", '", (ms[3].length()<1)?"NULL":ms[3].trim(), "', '"
            , (ms[4].length()<1)?"NULL":ms[4].trim(), "', '"
            , index.byName.toString()
            , "', '",index.byInterval.toString()
            , "', '", index.byMode.toString()
            , "', ", ms[5]
            ,", ",ms[6]
            ,", ",ms[7]
            ,", ",ms[8]
            ,", ",ms[9]
            ,", ",ms[10]
            ,");");
        database.execSQL(sql.toString());
    }

    public AssetRowImporter(Context context) {
        sql=new TextBuffer(250);
        semitones=new TextBuffer(30);
        pitchSet=new TextBuffer(36);
        this.context=context;
    }
}
