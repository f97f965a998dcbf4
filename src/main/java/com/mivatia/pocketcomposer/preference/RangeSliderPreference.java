package com.mivatia.pocketcomposer.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import app.attrs.AttrIds;

import com.mivatia.pocketcomposer.widget.slider.RangeSliderView;

/**
 * Preference whose range start, range end, min bound and max bound are packed into one long and
 * persisted with putLong.
 */
public final class RangeSliderPreference extends Preference {

    /**
     * [63..48] = max bound, [47..32] = min bound, [31..16] = range end, [15..0] = range start.
     */
    public long value;

    /**
     * Value span allowed.
     */
    public int minSpan;
    public int maxSpan;

    public int trackColor1 = 0;
    public int trackColor2 = 0;

    /**
     * Whether left and right arrow keys are passed to the slider.
     */
    public boolean arrowKeysEnabled;

    /**
     * Slider view.
     */
    public RangeSliderView sliderView;

    /**
     * RangeSliderPreference constructor.
     *
     * @param context The {@link Context} this is associated with.
     * @param attrs   The attributes of the XML tag used to inflate the preference.
     */
    public RangeSliderPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, AttrIds.rangeSliderPreference);
        // The color indices here are swapped relative to CircularSliderPreference: color 1 is
        // index 4 and color 2 is index 3.
        this.trackColor1 = a.getInt(4, this.trackColor1);
        this.trackColor2 = a.getInt(3, this.trackColor2);
        this.minSpan = a.getInt(1, this.minSpan);
        this.maxSpan = a.getInt(2, this.maxSpan);
        this.arrowKeysEnabled = a.getBoolean(0, true);

        a.recycle();
    }

    /**
     * Sets the initial value from the persisted value or the given default.
     */
    @Override
    public void onSetInitialValue(Object defaultValue) {
        // A non-null default must be a Long, as produced by onGetDefaultValue; null passes the
        // current value through f.
        this.setValue(defaultValue == null ? getPersistedLong(this.value) : (Long) defaultValue);
    }

    /**
     * Parses the default value from a comma-separated string of range start, range end, min bound and max bound.
     */
    @Override
    public Object onGetDefaultValue(TypedArray a, int index) {
        // Expects "start,end,minBound,maxBound". A missing attribute gives a null string and a
        // NullPointerException, fewer than four fields throw ArrayIndexOutOfBoundsException, and
        // non-numeric text throws NumberFormatException.
        CharSequence range = a.getString(index);
        String[] vals = range.toString().split("[,]", 0);
        return RangeSliderPreference.packRange(Integer.parseInt(vals[0], 10), Integer.parseInt(vals[1], 10), Integer.parseInt(vals[2], 10), Integer.parseInt(vals[3], 10));
    }

    @Override
    public Parcelable onSaveInstanceState() {
        final Parcelable superState = super.onSaveInstanceState();
        if (isPersistent()) {
            // Not needed.
            return superState;
        }
        final SavedState myState = new SavedState(superState);
        myState.value = this.value;
        return myState;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // This is an exact class match, so subclasses of SavedState go to the superclass path.
        if (!state.getClass().equals(SavedState.class)) {
            // Didn't save state for us in onSaveInstanceState
            super.onRestoreInstanceState(state);
            return;
        }

        RangeSliderPreference.SavedState myState = (RangeSliderPreference.SavedState) state;
        super.onRestoreInstanceState(myState.getSuperState());
        // The field is set directly rather than through setValue, so nothing is written to
        // SharedPreferences on restore.
        this.value = myState.value;
        this.notifyChanged();
    }

    /**
     * Notifies the system that the {@link RangeSliderView} state has been updated.
     *
     * @param value The newly selected range.
     */
    public void setValue(Long value) {
        // An equal value returns at once, with no write and no call to notifyChanged.
        if (value.longValue() != this.value) {
            this.value = value.longValue();
            // Written only when the persisted value differs.
            persistLong(this.value);
            this.notifyChanged();
        }
    }

    /**
     * Notifies the system that the progress value for the range has changed.
     */
    public RangeSliderView.RangeSliderChangeListener rangeListener =
            new RangeSliderView.RangeSliderChangeListener() {
                @Override
                public void onRangeChanged(RangeSliderView view, int left, int right) {
                    // Only start and end come from the slider; both bounds are copied from the
                    // current value so the repack keeps them.
                    RangeSliderPreference.this.setValue(RangeSliderPreference.packRange(left, right, getMinBound(RangeSliderPreference.this.value), getMaxBound(RangeSliderPreference.this.value)));
                }

                // Every intermediate change is already stored by onRangeChanged, so nothing is
                // left to do when dragging ends.
                @Override
                public void onRangeChangeFinished(RangeSliderView view, int left, int right) {
                }
            };

    /**
     * Listener for key events sent to {@link RangeSliderPreference}.
     */
    public View.OnKeyListener keyListener =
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
                    // The slider exists only after onBindViewHolder has found it.
                    if (sliderView == null) {
                        Log.d(getClass().getCanonicalName(), "RangeSliderView view is null and hence cannot be adjusted.");
                        return false;
                    }

                    return sliderView.onKeyDown(keyCode, event);
                }
            };

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        // Forward key presses on the row to the slider.
        holder.itemView.setOnKeyListener(keyListener);

        // Init and configure Range Slider View.
        sliderView = (RangeSliderView) holder.findViewById(com.mivatia.pcomposer.R.id.edit);
        if (sliderView == null) {
            Log.d(RangeSliderPreference.class.getCanonicalName(), "RangeSliderView view is null in onBindViewHolder.");
            return;
        }

        if (trackColor1 != 0) {
            sliderView.setTrackValueColor1(trackColor1);
        }
        if (trackColor2 != 0) {
            sliderView.setTrackValueColor2(trackColor2);
        }

        // All six fields are written directly, and only after that do normalizeRange,
        // updateGeometry and invalidate run on them.
        sliderView.setRangeSliderChangeListener(this.rangeListener);

        RangeSliderView view = sliderView;
        view.min = getMinBound(this.value);
        view.max = getMaxBound(this.value);
        view.maxSpan = maxSpan;
        view.leftValue = getRangeStart(this.value);
        view.rightValue = getRangeEnd(this.value);
        view.minRangeValue = minSpan;
        view.normalizeRange();
        view.updateGeometry();
        view.invalidate();
    }

    /**
     * SavedState, a subclass of {@link BaseSavedState}, will store the state of this preference.
     */
    public static class SavedState extends BaseSavedState {
        public long value;

        /**
         * Constructor called from {@link #onSaveInstanceState()}
         */
        public SavedState(Parcelable superState) {
            super(superState);
        }

        /**
         * Constructor called from {@link #CREATOR}
         */
        public SavedState(Parcel source) {
            super(source);
            value = source.readLong();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeLong(this.value);
        }

        @SuppressWarnings("unused")
        public static final Parcelable.Creator<RangeSliderPreference.SavedState> CREATOR = new Parcelable.Creator<RangeSliderPreference.SavedState>() {
            @Override
            public RangeSliderPreference.SavedState createFromParcel(Parcel in) {
                return new RangeSliderPreference.SavedState(in);
            }

            @Override
            public RangeSliderPreference.SavedState[] newArray(int size) {
                return new RangeSliderPreference.SavedState[size];
            }
        };
    }

    public static int getRangeStart(long value) {
        // Low 16 bits, read as unsigned 0..65535.
        return (int) (value & 0xFFFF);
    }

    public static int getRangeEnd(long value) {
        return (int) ((value >> 16) & 0xFFFF);
    }

    public static int getMinBound(long value) {
        // Bits 32..47, read as unsigned 0..65535.
        return (int) ((value >> 32) & 0xFFFF);
    }

    public static int getMaxBound(long value) {
        // Arithmetic shift with no mask, so the top 16 bits come back signed and round-trip only
        // for -32768..32767.
        return (int) (value >> 48);
    }

    public static long packRange(int start, int end, int minBound, int maxBound) {
        // No field is masked, so each value must fit its 16 bits or it spills into its neighbours;
        // a negative start sets all upper bits. Example: packRange(10, 20, 0, 100) =
        // 0x006400000014000A.
        return ((long) end << 16) | start | ((long) minBound << 32) | ((long) maxBound << 48);
    }
}
