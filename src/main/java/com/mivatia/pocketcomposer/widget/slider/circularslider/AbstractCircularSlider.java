/*
 * Holds the shared state of a stepped integer slider with a - and + button at either end: the
 * value range, touch bookkeeping, button geometry and paints. The constructor reads styled
 * attributes into paints and sizes, then passes the initial attribute value through
 * setValueChecked. That call clamps it via setValueInternal and mirrors it into percentValue. A
 * subclass supplies layout, meaning the minusX, plusX and centerY used for hit tests, and drawing,
 * and it drives stepValue from touches. repeatRunnable re-posts itself to repeat a step while a
 * button is held, and SavedState carries the value across instance-state saving.
 */
package com.mivatia.pocketcomposer.widget.slider.circularslider;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;

import com.mivatia.pcomposer.R;

import app.attrs.AttrIds;
import ui.slider.KeyDownHandler;
import text.buffer.TextBuffer;

/**
 * Horizontal slider with + and - modifier buttons.
 */
public abstract class AbstractCircularSlider extends KeyDownHandler {
    public static final int DEFAULT_ZERO = 0;
    public int width; // The width of this view.
    public int height; // The height of this view.
    public float percentValue;
    /**
     * x position of the -, + buttons
     */
    public int minusX;
    public int plusX;
    public int touchedArea = 0;
    public boolean isTouching = false;
    public int repeatDelay;
    public boolean isRepeating;
    public boolean isAtLimit;
    public int activePointerId;
    public int paddingLeft;
    public int paddingTop;
    public int paddingRight;
    public int paddingBottom;
    public TextBuffer label;

    public AbstractCircularSlider.ChangeListener changeListener;

    public final Paint labelPaint;
    public final int labelBaseline;
    public final Paint buttonPaint;
    public final int modifierRadius;
    public final int modifierInnerRadius;


    //region Constructor
    public AbstractCircularSlider(Context context, AttributeSet attrs) {
        super(context, attrs);

        final Resources resources = context.getResources();
        // Attribute indices below are positions in AttrIds.abstractCircularSlider; the array stays
        // open until the initial value has been read and is recycled last.
        final TypedArray styledAttrs = context.obtainStyledAttributes(
                attrs,
                AttrIds.abstractCircularSlider,
                0 , 0 );

        // Number
        textPaint
                .setTextSizeAndMode(styledAttrs.getDimensionPixelSize(3,
                        resources.getDimensionPixelSize(R.dimen.circular_slider_text_size)),
                        3);
        // Label
        final int labelColor = styledAttrs.getColor(2 , Color.LTGRAY );
        labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG );
        labelPaint.setColor( labelColor );
        final Paint.Align align = Paint.Align.CENTER;
        labelPaint.setTextAlign( align );
        labelPaint.setTextSize( resources
                .getDimensionPixelSize( R.dimen.circular_slider_incrementer_size ) );
        final float descent = labelPaint.descent();
        // Offset added to centerY so glyphs sit vertically centred on it: ascent -20 and descent 5
        // sum to -15, which is negated to 15, halved to 7.5 and truncated to 7.
        labelBaseline = (int) ((int) -(labelPaint.ascent() + descent) * 0.5f );
        labelPaint.measureText( "+" );

        //Modifiers
        final int modifierColor = styledAttrs.getColor(0 , Color.LTGRAY );
        buttonPaint = new Paint( Paint.ANTI_ALIAS_FLAG );
        buttonPaint.setColor( modifierColor );
        modifierRadius = resources
                .getDimensionPixelSize( R.dimen.circular_slider_modifier_radius );
        //Radius of the pressed button highlight
        modifierInnerRadius = modifierRadius - styledAttrs
                .getDimensionPixelSize( 1 , 0 );

        strokeMin = resources
                .getDimensionPixelSize( R.dimen.circular_slider_stroke_min );
        strokeMax = resources
                .getDimensionPixelSize( R.dimen.circular_slider_stroke_max );

        // Defaults to min when the attribute is absent. setValueChecked clamps an out-of-range
        // value, and no listener can be set yet at this point.
        final int value = styledAttrs.getInt(4 , this.min );
        setValueChecked( value );
        styledAttrs.recycle();
    }
    //endregion

    //region Min & Max & Step
    @Override
    public int getMax() {
        return max;
    }

    @Override
    public int getMin() {
        return min;
    }

    @Override
    public int getStep() {
        return step;
    }

    public int getValue() {
        return currentValue;
    }
    //endregion

    //region Value
    @Override
    public boolean setValueChecked(int newValue) {
        boolean ok = setValueInternal(newValue);
        // Converts the stored, already clamped value rather than newValue into a fraction of the
        // range: min 0, max 10 and currentValue 4 give 0.4.
        setPercentValue((float) (currentValue - min) / (max - min)
                );
        return ok;
    }

    /**
     * Returns 2 for the + button, 1 for the - button and 0 otherwise.
     */
    public int getTouchedArea(float x, float y) {
        // Each hit area is an open square of side 2*modifierRadius centred on the button at
        // centerY, so points exactly on its edge miss. + is tested first and wins where the
        // squares overlap.
        if (y < centerY + modifierRadius && y > centerY - modifierRadius) {
            if (x < plusX + modifierRadius && x > plusX - modifierRadius) {
                return 2;
            }
            if (x < minusX + modifierRadius && x > minusX - modifierRadius) {
                return 1;
            }
        }
        return 0;
    }

    public boolean setValueInternal(int newValue) {
        // isAtLimit comes from the unclamped input and is also true on the bounds themselves. With
        // min 0 and max 10, an input of 12 stores 10 and returns false without notifying; an input
        // of exactly 10 sets isAtLimit but notifies and returns true.
        isAtLimit = newValue <= min || newValue >= max;
        currentValue = newValue;
        if (newValue < min) {
            currentValue = min;
            return false;
        } else if (newValue > max) {
            currentValue = max;
            return false;
        }
        final ChangeListener listener = changeListener;
        if (listener != null) {
            listener.onValueChanged( this , newValue );
        }
        return true;
    }

    /**
     * Area 2 adds step and any other non-zero area subtracts it. Redraw happens only when the new
     * value was accepted, so a step past a bound is clamped without an immediate repaint.
     */
    public void stepValue() {
        if (touchedArea == 0) {
            return;
        }
        int value = currentValue;
        if (touchedArea == 2) {
            value += step;
        } else {
            value -= step;
        }
        if (setValueChecked( value )) {
            updateColor();
            invalidate();
        }
    }

    public void setCircularSliderChangeListener(final ChangeListener l) {
        changeListener = l;
    }
    //endregion

    //region Events
    public final Runnable repeatRunnable = new Runnable() {
        // One tick of the held-button repeat. Clearing isTouching keeps release handling from
        // adding an extra step once repeating has started. The delay shrinks by 4% per tick while
        // above 40 ms (250, 240, 230, ...), and re-posting stops once a bound is reached.
        @Override
        public void run() {
            stepValue();
            isTouching = false;
            if (repeatDelay > 40) repeatDelay = (int) (repeatDelay * 0.96f);
            if (!isAtLimit) postDelayed( this, repeatDelay );
        }
    };
    //endregion

    public abstract void setLabel(CharSequence label);
    /**
     * Receives the value's position in the range as a fraction; CircularSlider stores it in
     * percentValue, which its drawing and colour read.
     */
    public abstract void setPercentValue(float percent );

    /**
     * Save the current value
     */
    @Override
    public Parcelable onSaveInstanceState() {
        // Only currentValue is added on top of the superclass state.
        final Parcelable superState = super.onSaveInstanceState();
        final SavedState ss = new SavedState( superState );
        ss.value = currentValue;

        return ss;
    }


    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }

        SavedState ss = (SavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());
        // Restoring goes through the range check, so a saved value outside the current min and max
        // is clamped. Colour and redraw run here in every case.
        setValueChecked(ss.value);
        updateColor();
        invalidate();
    }

    /**
     * A callback that notifies clients when the value changes
     */
    public interface ChangeListener {
        /**
         * Called when the user stops touching the slider
         *
         * @param slider
         * @param value
         */
        void onStopTracking(AbstractCircularSlider slider, int value);

        /**
         * Notification that the value has changed
         *
         * @param value
         */
        void onValueChanged(final AbstractCircularSlider slider,
                                      final int value);
    }

    /**
     * Parcelable wrapper carrying the slider value alongside the View's own saved state.
     */
    public static class SavedState extends BaseSavedState {
        public int value;

        /**
         * Constructor called from {@link AbstractCircularSlider#onSaveInstanceState()}
         */
        public SavedState(Parcelable superState) {
            super(superState);
        }

        /**
         * Constructor called from {@link #CREATOR}
         */
        private SavedState(Parcel in) {
            super(in);
            // Read order must match writeToParcel: superclass fields first, then the int value.
            value = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(value);
        }

        @Override
        public String toString() {
            return "AbsRangeView.SavedState{"
                    + Integer.toHexString(System.identityHashCode(this))
                    + "value= " + value + "}";
        }

        /**
         * Parcelable factory used by the framework to rebuild SavedState from a Parcel.
         */
        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }
}
