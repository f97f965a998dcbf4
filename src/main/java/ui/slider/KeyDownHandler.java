package ui.slider;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.KeyEvent;

import app.drawing.LabelTextPaint;

/**
 * Base of the circular sliders: a value between min and max that the + and - keys step, the paint
 * for the shown number and the paint for the progress. Subclasses clamp the value in
 * setValueChecked and recolor in updateColor.
 */
public abstract class KeyDownHandler extends AbstractSlider
{
    public int centerX;
    public int centerY;
    public int radius;
    public int currentValue;
    public boolean isDragging;
    public int minModifierPadding;

    /**
     * Paint of the number; subclasses set its size. sampleText is the widest number it must fit.
     */
    public final LabelTextPaint textPaint;
    public String sampleText = "000";

    /**
     * Paint of the progress; updateColor gives it the blend of startColor and endColor.
     */
    public final Paint progressPaint;
    public int startColor;
    public int endColor;
    public int iconColor;

    public KeyDownHandler(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        startColor = trackValueColor1;
        endColor = trackValueColor2;
        iconColor = trackColor;

        textPaint = new LabelTextPaint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
        textPaint.setColor(labelPaint.getColor());
        textPaint.setTextAlign(Paint.Align.CENTER);

        progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        progressPaint.setColor(startColor);
    }

    /**
     * Stores value clamped to min..max; false when it had to be clamped.
     */
    public abstract boolean setValueChecked(int value);

    public void updateColor()
    {
    }

    public void updateKnobPosition()
    {
    }

    /**
     * The number shown for a value.
     */
    public int formatValue(int value)
    {
        return value;
    }

    public void setValues(int min, int max, int step, int value)
    {
        this.min = min;
        this.max = max;
        this.step = step;
        setValueChecked(value);
        updateColor();
        invalidate();
    }

    @Override
    public void updateValue()
    {
        updateColor();
        invalidate();
    }

    /**
     * Left and minus step the value down, right, plus and equals step it up.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (isEnabled()) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_LEFT:
                case KeyEvent.KEYCODE_MINUS:
                    setValueChecked(currentValue - step);
                    updateColor();
                    invalidate();
                    return true;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                case KeyEvent.KEYCODE_PLUS:
                case KeyEvent.KEYCODE_EQUALS:
                    setValueChecked(currentValue + step);
                    updateColor();
                    invalidate();
                    return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }
}
