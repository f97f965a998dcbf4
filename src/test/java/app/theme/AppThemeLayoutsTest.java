/*
 * Inflates two layouts under the AppTheme style and checks that their custom views picked up
 * usable values. The LabelButton in the navigation dialog must have a nonzero text size, a colour
 * that is not fully transparent and a height that fits its text. The HorizontalSelector in the
 * scale dialog must have two items, a text size, and label and selected colours that differ.
 */
package app.theme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;

import com.mivatia.pcomposer.R;
import com.mivatia.pocketcomposer.widget.button.HorizontalSelector;
import com.mivatia.pocketcomposer.widget.button.LabelButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The views read their attributes with no default style; AppTheme's base values must give them a
 * readable text size and colours, and the layouts the values the views cannot do without.
 */
@RunWith(RobolectricTestRunner.class)
public class AppThemeLayoutsTest {

    @Test
    public void layoutViewsGetTextSizeColoursAndValuesFromTheTheme() {
        // Wrapping the application in AppTheme is what gives the inflated views the theme's
        // attribute values.
        Context ctx = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);

        View nav = LayoutInflater.from(ctx).inflate(R.layout.dialog_main_navigation, null);
        LabelButton close = nav.findViewById(R.id.close);
        assertTrue(close.paint.getTextSize() > 0);
        // Shifting the ARGB colour right by 24 leaves only its alpha byte, so a colour such as
        // 0x00FFFFFF gives 0 and fails as fully transparent.
        assertNotEquals(0, close.paint.getColor() >>> 24);
        // With UNSPECIFIED on both axes the button chooses its own size, so the height checked
        // next comes from the button and its theme values alone.
        close.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        assertTrue(close.getMeasuredHeight() >= close.paint.getTextSize());

        View edit = LayoutInflater.from(ctx).inflate(R.layout.dialog_edit_scale, null);
        HorizontalSelector type = edit.findViewById(R.id.edit_type);
        assertEquals(2, type.itemCount);
        assertTrue(type.textSize > 0);
        assertNotEquals(type.labelColor, type.selectedTextColor);
    }
}
