/*
 * Drives CircularSliderMiniView.onKeyDown directly with arrow, minus and plus key events after
 * setValues. It checks that currentValue moves one step per press and stays within the range.
 */
package ui.slider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import com.mivatia.pocketcomposer.widget.slider.circularslider.CircularSliderMiniView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The preference slider takes the keys its preference forwards: each press moves the value one
 * step, and the range clamps it.
 */
@RunWith(RobolectricTestRunner.class)
public class KeyDownHandlerTest {

    @Test
    public void keysStepTheValueWithinTheRange() {
        CircularSliderMiniView slider = new CircularSliderMiniView(RuntimeEnvironment.getApplication(), null);
        // As the asserts below bear out, 0 and 10 bound the value, 2 is the step and 4 is the
        // starting value.
        slider.setValues(0, 10, 2, 4);

        // The handled arrow key returns true and moves 4 up by 2 to 6.
        assertTrue(slider.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT)));
        assertEquals(6, slider.currentValue);
        slider.onKeyDown(KeyEvent.KEYCODE_MINUS, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MINUS));
        slider.onKeyDown(KeyEvent.KEYCODE_MINUS, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MINUS));
        // Two minus presses take 6 down by 2 each, to 2.
        assertEquals(2, slider.currentValue);

        slider.setValues(0, 10, 2, 10);
        slider.onKeyDown(KeyEvent.KEYCODE_PLUS, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_PLUS));
        // Starting at 10, plus would give 12, but the maximum holds the value at 10.
        assertEquals(10, slider.currentValue);
    }
}
