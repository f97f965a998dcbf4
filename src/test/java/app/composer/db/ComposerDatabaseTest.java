package app.composer.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import app.harmony.ScaleModelCompact;
import bravaro.BravaRoGenerator;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ComposerDatabaseTest
{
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
        assertTrue(wheel.moveToFirst());
        assertEquals(7, wheel.getInt(0));
        assertEquals("Major", wheel.getString(1));
        assertEquals(1, wheel.getInt(2));
        wheel.close();

        // Each default name id of the generator holds the scale whose interval code the generator
        // uses with it.
        BravaRoGenerator generator = new BravaRoGenerator();
        generator.loadSettings(PreferenceManager.getDefaultSharedPreferences(context));
        for (ScaleModelCompact scale : generator.settings) {
            Cursor row = db.rawQuery("SELECT interval_code FROM scale_name WHERE id = ?",
                    new String[]{String.valueOf(scale.nameId)});
            assertTrue(scale.tag, row.moveToFirst());
            assertEquals(scale.tag, scale.intervalCode, row.getInt(0));
            row.close();
        }
    }
}
