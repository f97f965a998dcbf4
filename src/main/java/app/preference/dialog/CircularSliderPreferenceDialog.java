/*
 * Dialog that edits an integer CircularSliderPreference with an AbstractCircularSlider. On first
 * creation onCreate copies the range, step, value, colors, summary and title from the preference;
 * after a restore it reads them back from the keys onSaveInstanceState wrote. onBindDialogView
 * pushes those fields into the slider and summary text, and onDialogClosed writes the slider's
 * value back to the preference only when the dialog closes with a positive result.
 */
package app.preference.dialog;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.preference.PreferenceDialogFragmentCompat;

import com.mivatia.pcomposer.R;
import com.mivatia.pocketcomposer.preference.CircularSliderPreference;
import com.mivatia.pocketcomposer.widget.slider.circularslider.AbstractCircularSlider;

import java.util.Objects;

public final class CircularSliderPreferenceDialog extends PreferenceDialogFragmentCompat {

    /**
     * Set in onBindDialogView and read again in onDialogClosed, so the dialog view must be bound
     * before it closes.
     */
    public AbstractCircularSlider rangeView;

    public int min;
    public int max;
    public int step;
    public int value;

    /**
     * 0 means no color was given; the slider then keeps its own track colors.
     */
    public int color1 = 0;
    public int color2 = 0;

    public CharSequence dialogSummary;
    public CharSequence label;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // A null bundle means a fresh dialog, so the preference is the source; otherwise the saved
        // copy is used.
        if (savedInstanceState == null) {
            CircularSliderPreference preference = getPreference();

            min = preference.minValue;
            max = preference.maxValue;
            step = preference.stepValue;
            value = preference.value;
            color1 = preference.trackColor1;
            color2 = preference.trackColor2;
            dialogSummary = preference.summary;
            label = preference.getTitle();
        } else {
            // Defaults used when a key is missing from the bundle: min 0, max 1, step 1, value 0.
            min = savedInstanceState.getInt("RPDFC.min", 0);
            max = savedInstanceState.getInt("RPDFC.max", 1);
            step = savedInstanceState.getInt("RPDFC.step", 1);
            value = savedInstanceState.getInt("RPDFC.value", 0);

            dialogSummary =
                    savedInstanceState.getCharSequence("RPDFC.dialogSummary");
            label =
                    savedInstanceState.getCharSequence("RPDFC.label");
            color1 = savedInstanceState.getInt("RPDFC.color1", 0);
            color2 = savedInstanceState.getInt("RPDFC.color2", 0);
        }

        // The superclass call comes after the fields are filled.
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("RPDFC.min", min);
        outState.putInt("RPDFC.max", max);
        outState.putInt("RPDFC.step", step);
        outState.putInt("RPDFC.value", value);
        outState.putInt("RPDFC.color1", color1);
        outState.putInt("RPDFC.color2", color2);
        outState.putCharSequence("RPDFC.dialogSummary", dialogSummary);
        outState.putCharSequence("RPDFC.label", label);
    }

    @Override
    public void onBindDialogView(View view) {
        super.onBindDialogView(view);

        rangeView = view.findViewById(R.id.abs_range_view_edit);
        final TextView summaryView = view.findViewById(R.id.dialogSummary);

        // Both views are required; without them the slider could not be set up or read back when
        // the dialog closes.
        if (rangeView == null || summaryView == null)
            throw new IllegalStateException("Dialog view must contain an mAbsRange "
                    + "with id @android:id/edit and a textView with id @android:id/dialogSummary");

        rangeView.setValues(min, max, step, value);
        if (color1 != 0)
            rangeView.setTrackValueColor1(color1);
        if (color2 != 0)
            rangeView.setTrackValueColor2(color2);

        rangeView.setLabel(label);
        summaryView.setText(dialogSummary);
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        if (positiveResult) {
            // The value is read from the slider, not from the value field, so it reflects what the
            // user chose.
            int v = rangeView.getValue();
            Objects.requireNonNull(getPreference());
            getPreference().setValue(v);
        }
    }

    /**
     * Narrows the library's preference to CircularSliderPreference; a preference of another type
     * fails here with a ClassCastException.
     */
    public final CircularSliderPreference getPreference() {
        return (CircularSliderPreference) super.getPreference();
    }
}
