/*
 * Opens the app database through the ComposerDatabase singleton on a Robolectric context and
 * checks that the first run seeds the scale names whose ids other code uses by default. The first
 * query joins scale to scale_name by scale_code, so the seeded name must also have a matching
 * scale row.
 */
package app.composer.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ComposerDatabaseTest
{
    /**
     * Clears the singleton so the next test builds a helper for its own context instead of reusing
     * this one.
     */
    @After
    public void forgetSharedHelper() { ComposerDatabase.instance = null; }

    @Test
    public void firstRunSeedsTheScaleNamesThatTheDefaultIdsName()
    {
        Context context = RuntimeEnvironment.getApplication();
        SQLiteDatabase db = ComposerDatabase.getInstance(context).getWritableDatabase();

        // The wheel's default scale (pref scaleID 4) is a named seven-note scale.
        Cursor wheel = db.rawQuery("SELECT scale.note_count, scale_name.nameEN, scale_name.main_name FROM scale"
                + " JOIN scale_name ON scale.scale_code = scale_name.scale_code WHERE scale_name.id = ?", new String[]{"4"});
        // moveToFirst is false when no row matches, so this fails when id 4 is not seeded.
        assertTrue(wheel.moveToFirst());
        assertEquals(7, wheel.getInt(0));
        assertEquals("Major", wheel.getString(1));
        assertEquals(1, wheel.getInt(2));
        wheel.close();

        // BravaRoGenerator's default name ids, each with the interval code the generator uses with it.
        int[][] defaults = {{9, 18105617}, {47, 17908997}, {29, 17371717}, {66, 21258513}, {15, 18105425},
                {1262, 18093125}, {1439, 18112785}};
        // Each pair is a name id and its expected interval_code, read only from rows flagged as
        // the main name; the id goes into every message so a failure shows which one.
        for (int[] scale : defaults) {
            Cursor row = db.rawQuery("SELECT interval_code FROM scale_name WHERE main_name = 1 AND id = ?",
                    new String[]{String.valueOf(scale[0])});
            assertTrue("id " + scale[0], row.moveToFirst());
            assertEquals("id " + scale[0], scale[1], row.getInt(0));
            row.close();
        }
    }
}
