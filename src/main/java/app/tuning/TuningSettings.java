/*
 * Groups the tuning screen's shared state: two selections, the current TuningState, the pitch
 * wheel label and helper, and pitch wheel size and pitch range values that start at zero.
 */
package app.tuning;

import android.content.res.Resources;

import com.mivatia.pcomposer.R;
import com.mivatia.pocketcomposer.activity.tuning.TuningActivity;

import app.composer.db.PitchWheelHelper;
import selection.SelectionState;
import text.buffer.TextBuffer;

public class TuningSettings {

    public SelectionState stringSpacing = new SelectionState(6, -1);
    public SelectionState tuningSlot = new SelectionState(0, -1);


    public TuningState tuningState = new TuningState();

    public TextBuffer pitchWheelLabel;//pitch wheel label
    public PitchWheelHelper pitchWheelHelper;//pitch wheel


    public int pitchWheelOffset;
    public int pitchWheelWidth;
    public int pitchWheelHeight;
    public int minPitch;
    public int maxPitch;

    /**
     * Reads the pitch wheel label from the activity's resources; the constructor does not set the
     * static instance field.
     */
    public TuningSettings(TuningActivity p) {
        Resources res = p.getResources();

        pitchWheelLabel = new TextBuffer(res.getString(R.string.tuning_pitch_wheel_label));
        pitchWheelHelper = new PitchWheelHelper();
    }

    public static TuningSettings instance;
}
