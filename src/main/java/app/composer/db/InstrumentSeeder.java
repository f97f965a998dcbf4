package app.composer.db;

import android.database.sqlite.SQLiteDatabase;

/** Runs a fixed list of SQL statements in order. */
public class InstrumentSeeder {
    public static void execAll(SQLiteDatabase db, String... sql) {
        for (String statement : sql) {
            db.execSQL(statement);
        }
    }
}
