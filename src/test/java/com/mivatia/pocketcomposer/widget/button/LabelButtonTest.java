/*
 * Drives LabelButton's text buffer and value path. The first flag of setTextString and
 * setTextChars chooses between replacing and appending. The value set through setContent reaches
 * valueListener, and a restore from saved state reaches it again.
 */
package com.mivatia.pocketcomposer.widget.button;

import static org.junit.Assert.assertEquals;

import android.os.Parcelable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.ui.thumb.ThumbView;

/**
 * The button's text is written as the tempo display writes it, and its value reaches the listener
 * once per change, also when the saved state comes back.
 */
@RunWith(RobolectricTestRunner.class)
public class LabelButtonTest {

    @Test
    public void tempoTextIsReplacedThenSuffixed() {
        LabelButton button = new LabelButton(RuntimeEnvironment.getApplication(), null);
        // Seeds text that the next call must overwrite.
        button.setTextString("99 bpm", true, true);

        char[] digits = "120".toCharArray();
        // With the first flag true, the digits replace "99 bpm". The following call has it false
        // and appends, giving "120 bpm".
        button.setTextChars(digits, 0, digits.length, true, true);
        button.setTextString(" bpm", false, true);

        // The text is read as the first length chars of the array that getText() exposes.
        assertEquals("120 bpm", new String(button.getText().chars, 0, button.getText().length));
    }

    @Test
    public void valueChangeNotifiesOnceAndSurvivesSavedState() {
        LabelButton button = new LabelButton(RuntimeEnvironment.getApplication(), null);
        final int[] calls = new int[2];
        button.valueListener = new ThumbView.ValueChangeListener() {
            @Override
            public void onValueChanged(ThumbView view, int value) {
                calls[0]++;
                calls[1] = value;
            }
        };

        button.setContent("On", null, 1, true);
        // The same text and value again must not fire the listener a second time, so calls stays
        // at 1.
        button.setContent("On", null, 1, true);
        assertEquals(1, calls[0]);

        Parcelable saved = button.onSaveInstanceState();
        LabelButton restored = new LabelButton(RuntimeEnvironment.getApplication(), null);
        restored.valueListener = button.valueListener;
        // Restoring sets value 1 on the fresh button, which notifies the shared listener and
        // raises calls to 2.
        restored.onRestoreInstanceState(saved);

        assertEquals(1, restored.getValue());
        assertEquals(2, calls[0]);
        assertEquals("On", new String(restored.getText().chars, 0, restored.getText().length));
    }
}
