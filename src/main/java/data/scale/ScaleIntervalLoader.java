/*
 * Fills ScaleTables.scaleIntervals from the scale_name table when run as a Task. It opens the
 * shared ComposerDatabase connection only if none is open yet, then reads each main-name row's
 * scale code and interval code and stores the interval code at the scale code's index.
 */
package data.scale;

import android.database.Cursor;

import app.composer.db.ComposerDatabase;
import threads.Task;

public class ScaleIntervalLoader extends Task {

    @Override
    public void execute(Task actual) {

        ComposerDatabase composerDb = ComposerDatabase.instance;

        if (composerDb.database == null) {
            composerDb.database = composerDb.getWritableDatabase();
        }

        String query = "SELECT scale_code,\n" +
                "       interval_code       \n" +
                "  FROM scale_name\n" +
                "  where scale_name.main_name == 1\n" +
                "  order by scale_code;";

        Cursor cursor = composerDb.database.rawQueryWithFactory(null, query, null, null, null);

        while (cursor.moveToNext()){
            int scale_code = cursor.getInt(0);
            int interval_code = cursor.getInt(1);
            // Scale codes must lie in 0..4095, the array's size.
            ScaleTables.scaleIntervals[scale_code] = interval_code;

        }

        cursor.close();
    }
    /**
     * run does nothing; the loading happens only in execute.
     */
    @Override
    public void run() {
    }

}
