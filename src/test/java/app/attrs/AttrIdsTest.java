/*
 * Checks the attribute id arrays in AttrIds and RadioButtonStyleables against the app's resources
 * under Robolectric. The first test reads every public int[] field by reflection. It requires the
 * ids in each array to be ascending, and each app attribute's entry name to carry the index it
 * sits at. The second test resolves each view's default style from AppTheme and requires every
 * colour attribute in it to have a value.
 */
package app.attrs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.view.ContextThemeWrapper;

import com.mivatia.pcomposer.R;

import java.lang.reflect.Field;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AttrIdsTest
{
    /**
     * Captures the number between the first underscore and the next; leading zeros are dropped, so
     * a name like "view_012_fill" yields 12.
     */
    private static final Pattern INDEX = Pattern.compile("^[a-z]+_0*(\\d+)_\\w+$");

    /** The views read each array by literal index: the app attr at index i must be the one declared for i. */
    @Test
    public void everyArrayHoldsItsAttrsInTheIndexOrderTheViewsRead() throws Exception
    {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        int checked = 0;
        for (Class<?> holder : new Class<?>[] {AttrIds.class, RadioButtonStyleables.class}) {
            for (Field f : holder.getFields()) {
                int[] ids = (int[]) f.get(null);
                for (int i = 0; i < ids.length; i++) {
                    // The order is checked before the framework skip, so framework ids must also
                    // sort in place; theirs (top byte 0x01) are lower than the app's.
                    if (i > 0) assertTrue(f.getName() + " sorted", ids[i - 1] < ids[i]);
                    // The top byte of a resource id is its package, and 0x01 is the Android
                    // framework. Framework ids have no indexed name to check.
                    if (ids[i] >>> 24 == 0x01) continue; // framework attrs (text appearance) come first
                    String name = res.getResourceEntryName(ids[i]);
                    Matcher m = INDEX.matcher(name);
                    assertTrue(f.getName() + "[" + i + "] = " + name, m.matches());
                    assertEquals(f.getName() + "[" + i + "] = " + name, i, Integer.parseInt(m.group(1)));
                    checked++;
                }
            }
        }
        // Makes sure the loops actually checked many entries, so an empty or misread field list
        // cannot pass.
        assertTrue(checked > 500);
        assertEquals(12, RadioButtonStyleables.textAppearance.length - 3);
        // letterSpacing is a framework id, the lowest value, so it must come first in a sorted
        // array.
        assertEquals(android.R.attr.letterSpacing, RadioButtonStyleables.materialTextAppearance[0]);
    }

    /** Views with a default style attribute draw in the colours of that style (0 would be invisible). */
    @Test
    public void defaultStylesOfTheThemeGiveEveryColourAValue()
    {
        Context ctx = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        Resources res = ctx.getResources();
        Object[][] views = {
            {AttrIds.PIANO_VIEW, R.attr.pianoViewStyle}, {AttrIds.stringedView, R.attr.stringedViewStyle},
            {AttrIds.chordWView, R.attr.ChordWStyle}, {AttrIds.harmonyView, R.attr.HarmonyViewStyle},
            {AttrIds.progressionChordView, R.attr.progressionChordStyle}, {AttrIds.progressionChord, R.attr.progressionChordStyle},
            {AttrIds.styleCreatorView, R.attr.styleCreatorViewStyle}, {AttrIds.pitchWView, R.attr.pitchWViewTonicStyle},
        };
        for (Object[] v : views) {
            int[] ids = (int[]) v[0];
            // With no attribute set, every value comes from the default style the theme names for
            // that view. progressionChordStyle serves two arrays.
            TypedArray a = ctx.obtainStyledAttributes(null, ids, (Integer) v[1], 0);
            try {
                for (int i = 0; i < ids.length; i++) {
                    String name = res.getResourceEntryName(ids[i]);
                    // A colour counts as missing when it resolves to 0, the default passed here,
                    // which draws nothing visible.
                    if (name.toLowerCase().endsWith("color") || name.matches(".*_color\\d+$")) {
                        assertTrue(name, a.getColor(i, 0) != 0);
                    }
                }
            } finally {
                // Recycled in finally, so a failed assertion still returns the TypedArray.
                a.recycle();
            }
        }
    }
}
