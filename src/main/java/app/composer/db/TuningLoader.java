/*
 * Reads one row of the tuning table, selected by id, into a TuningModel supplied by the caller,
 * opening the writable database on first use. Every model field is cleared first, so a lookup that
 * finds no row leaves fixed defaults rather than values from an earlier load.
 */
package app.composer.db;

import android.database.Cursor;

import app.scale.CursorHelper;
import app.tuning.TuningModel;
import app.notes.NoteNames;
import text.buffer.TextBuffer;

public class TuningLoader {

    public int[] pitchClassValues=new int[12];

    public void load(ComposerDatabase db,TuningModel tuning, int id){
        // getWritableDatabase can run ComposerDatabase.onCreate if the file does not exist yet, so
        // the first load may seed every table.
        if (null== db.database) db.database=db.getWritableDatabase();
        tuning.name.reset();
        tuning.tuning.reset();
        tuning.tuningId=0;
        tuning.instrumentId=0;
        tuning.stringLength=0;
        tuning.stringSpaceFirst=0f;
        tuning.stringSpaceLast=0f;
        tuning.custom=false;
        tuning.shortString=false;
        TextBuffer query=new TextBuffer(140);

        query.writeString(
            "SELECT id, name, inst_id, value, string_length_mm, string_space_f_mm, string_space_l_mm, custom, banjo_drone FROM tuning where id = "
        ,true);
        // id is written into the SQL text through NoteNames.format, the same call importRow uses
        // to write its row id.
        NoteNames.format(id,true);
        query.writeChars(NoteNames.chars,0,NoteNames.length,false);
        query.writeString(" ;",false);
        Cursor c=db.database.rawQueryWithFactory(null, query.toString(), null,  null, null);

        // With no matching row, the name stays empty, both ids stay 0, and only the note list,
        // string length and spacings get defaults.
        if (null == c || c.getCount()==0){
            tuning.tuning.appendString("E4-B3-G3-D3-A2-E2");
            tuning.stringLength=650;
            tuning.stringSpaceFirst=8.5f;
            tuning.stringSpaceLast=10.5f;
            if (null != c) c.close();
        }
        else{
            // id is the primary key, so at most one row matches and only the first is read.
            c.moveToFirst();
            tuning.tuningId  =c.getInt(0);
            // Column indexes follow the SELECT list: text column 1 goes with tuning.name and
            // column 2 yields instrumentId, and columns 3 and 4 likewise fill tuning and
            // stringLength.
            tuning.instrumentId =CursorHelper.readStringAndInt(c,1,tuning.name,true,2);
            tuning.stringLength  =CursorHelper.readStringAndInt(c,3,tuning.tuning,true,4);
            tuning.stringSpaceFirst  =c.getFloat(5);
            tuning.stringSpaceLast  =c.getFloat(6);
            // Both flags are true only for a stored 1; banjo_drone sets shortString.
            tuning.custom = c.getShort(7) == (short)1;
            tuning.shortString = c.getShort(8) == (short)1;

            c.close();
        }
    }
}
