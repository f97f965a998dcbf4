package com.mivatia.pocketcomposer.preference;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;

import androidx.preference.DialogPreference;
import androidx.preference.PreferenceViewHolder;

import app.attrs.AttrIds;

import com.mivatia.pocketcomposer.widget.slider.circularslider.CircularSliderMiniView;

/**
 * Preference for one int between minValue and maxValue in steps of stepValue, shown on the row
 * through a CircularSliderMiniView.
 */
public final class CircularSliderPreference extends DialogPreference {

    /**
     * The current value of the preference.
     */
    public int value;

    /**
     * Range for the preference.
     */
    public int minValue;
    public int maxValue;
    public int stepValue;

    public int trackColor1 = 0;
    public int trackColor2 = 0;

    /**
     * Whether left and right arrow keys are passed to the slider.
     */
    public final boolean arrowKeysEnabled;

    /**
     * Slider view.
     */
    public CircularSliderMiniView sliderView;

    /**
     * Summary text.
     */
    public final CharSequence summary;

    @SuppressLint("RestrictedApi")
    public CircularSliderPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The indices 0 to 6 below are positions in AttrIds.circularSliderPreference, so
        // reordering that array changes which attribute each read picks up.
        TypedArray a = context.obtainStyledAttributes(attrs, AttrIds.circularSliderPreference);
        // A color of 0 counts as unset, and onBindViewHolder then leaves the slider's own track
        // color in place.
        trackColor1 = a.getInt(5, trackColor1);
        trackColor2 = a.getInt(6, trackColor2);
        minValue = a.getInt(2, minValue);
        maxValue = a.getInt(1, maxValue);
        stepValue = a.getInt(3, stepValue);
        arrowKeysEnabled = a.getBoolean(0, true);
        CharSequence summary = a.getText(4);
        if (summary == null) {
            summary = a.getText(4);
        }
        this.summary = summary;

        setLayoutResource(com.mivatia.pcomposer.R.layout.preference_circular_slider);
        setDialogLayoutResource(com.mivatia.pcomposer.R.layout.preference_dialog_range);

        // Recycle only after the last read, because the TypedArray must not be used once it is
        // recycled.
        a.recycle();
    }

    @Override
    public void onClick() {
        androidx.preference.PreferenceManager.OnDisplayPreferenceDialogListener listener = getPreferenceManager().getOnDisplayPreferenceDialogListener();
        if (listener != null) {
            listener.onDisplayPreferenceDialog(this);
        }
    }

    @Override
    public Parcelable onSaveInstanceState() {
        final Parcelable superState = super.onSaveInstanceState();
        // When isPersistent() is true only the superclass state is returned, and onRestoreInstanceState then
        // takes its non-SavedState branch.
        if (isPersistent()) {
            // Not needed.
            return superState;
        }
        final SavedState myState = new SavedState(superState);
        myState.value = value;
        return myState;
    }

    /**
     * Assigning the current value does nothing; otherwise the field is updated before persistInt and notifyChanged run.
     */
    public void setValue(int value) {
        if (value != this.value) {
            this.value = value;
            persistInt(value);
            notifyChanged();
        }
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        // Forward key presses on the row to the slider.
        holder.itemView.setOnKeyListener(keyListener);

        sliderView = (CircularSliderMiniView) holder.findViewById(com.mivatia.pcomposer.R.id.edit);
        if (sliderView == null) {
            return;
        }

        if (trackColor1 != 0) {
            sliderView.setTrackValueColor1(trackColor1);
        }
        if (trackColor2 != 0) {
            sliderView.setTrackValueColor2(trackColor2);
        }

        // Bounds, step and current value go to the slider in one call, and the value is not
        // clamped here.
        sliderView.setValues(minValue, maxValue, stepValue, value);
    }

    @Override
    public Object onGetDefaultValue(TypedArray a, int index) {
        // A missing attribute at index yields 0.
        return a.getInt(index, 0);
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // This is an exact class match rather than instanceof, so any subclass of SavedState goes
        // to the superclass path.
        if (!state.getClass().equals(SavedState.class)) {
            // Didn't save state for us in onSaveInstanceState
            super.onRestoreInstanceState(state);
            return;
        }

        SavedState myState = (SavedState) state;
        super.onRestoreInstanceState(myState.getSuperState());
        // setValue skips all work when the restored value equals the current one.
        setValue(myState.value);
    }

    @Override
    public void onSetInitialValue(Object defaultValue) {
        // A non-null default must be an Integer, as produced by onGetDefaultValue; null passes the
        // current value through getPersistedInt.
        setValue(defaultValue == null ? getPersistedInt(value) : (Integer) defaultValue);
    }

    /**
     * Returning false leaves the event with the row, so up events, Enter and center keep their
     * normal handling there.
     */
    public final View.OnKeyListener keyListener =
            new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (event.getAction() != KeyEvent.ACTION_DOWN) {
                        // Only handle down action.
                        return false;
                    }
                    // Left and right keys are ignored when arrow keys are disabled.
                    if (!arrowKeysEnabled && (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)) {
                        return false;
                    }
                    // Center and enter keys are not passed to the slider.
                    if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
                        return false;
                    }
                    // Before the first bind, sliderView is null and keys stay unhandled.
                    return sliderView == null ? false : sliderView.onKeyDown(keyCode, event);
                }
            };

    /**
     * SavedState, a subclass of {@link BaseSavedState}, will store the state of this preference.
     */
    public static class SavedState extends BaseSavedState {
        /**
         * The Parcel constructor must read fields in the same order writeToParcel writes them.
         */
        public int value;

        public SavedState(Parcel source) {
            super(source);
            value = source.readInt();
        }

        public SavedState(Parcelable superState) {
            super(superState);
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(value);
        }

        @SuppressWarnings("unused")
        public static final Parcelable.Creator<CircularSliderPreference.SavedState> CREATOR = new Parcelable.Creator<CircularSliderPreference.SavedState>() {
            @Override
            public CircularSliderPreference.SavedState createFromParcel(Parcel in) {
                return new CircularSliderPreference.SavedState(in);
            }

            @Override
            public CircularSliderPreference.SavedState[] newArray(int size) {
                return new CircularSliderPreference.SavedState[size];
            }
        };
    }
}
