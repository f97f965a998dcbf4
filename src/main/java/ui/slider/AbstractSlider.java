/*
 * Provides the shared base for custom slider views. The constructor reads range, step, colors,
 * label text and padding, and knob and stroke sizes from styled attributes, falling back to
 * resource dimensions and fixed colors. It builds the stroke, track and label paints. Subclasses
 * implement updateValue, and they can use snapToStep to round values to the configured step while
 * keeping both ends of the range reachable.
 */
package ui.slider;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import app.attrs.AttrIds;
import app.drawing.LabelTextPaint;
import app.harmony.PaintFactory;

import com.mivatia.pcomposer.R;

public abstract class AbstractSlider extends View
{
    public boolean enabled;
    public LabelTextPaint labelPaint;
    public Paint trackPaint;

    public int min = 0;
    public int max = 1;
    public int step = 1;

    public int labelAlign = 0;
    public String labelText = "OO";
    public int trackColor;
    public int labelOffset;
    public int knobRadius;
    public int knobAlphaRadius;
    public int knobAlphaOffset;
    public int trackValueColor1;
    public int trackValueColor2;
    public int strokeMin;
    public int strokeMax;
    public float strokeScale;
    public Paint strokePaint;

    /**
     * Cache the touch area from resources.
     */
    public int touchAreaSize;

    public boolean dragging;

    public AbstractSlider(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public AbstractSlider(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        final Resources res = context.getResources();
        // Attributes are read by index into AttrIds.attrSetLowerD, so each index below must match
        // that array's order.
        TypedArray a = context.obtainStyledAttributes(attrs, AttrIds.attrSetLowerD, defStyle, 0);
        this.touchAreaSize = res.getDimensionPixelSize(R.dimen.abs_slider_touch_area);
        this.enabled = a.getBoolean(3, true);
        this.min = a.getInt(5, 0);
        this.max = a.getInt(4, 1);
        this.step = a.getInt(9, 1);
        this.trackValueColor1 = a.getColor(19, 0xff0000ff);
        this.trackValueColor1 = a.getColor(19, 0xff0000ff);
        this.trackValueColor2 = a.getColor(20, 0xff0000ff);

        // The default label text is replaced only when the attribute is present.
        final String labelText = a.getString(17);
        if(labelText != null)
        {
            this.labelText = labelText;
        }

        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setStyle(Paint.Style.STROKE);

        // The stroke paint is handed to the factory before the track paint is forced to a
        // round-jointed, round-capped stroke style.
        this.trackPaint = PaintFactory.createPaint(a, 18, 0xffcccccc, strokePaint, 1);

        Paint trackPaint = this.trackPaint;
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeJoin(Paint.Join.ROUND);
        trackPaint.setStrokeCap(Paint.Cap.ROUND);

        this.labelPaint = new LabelTextPaint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
        LabelTextPaint labelPaint = this.labelPaint;
        labelPaint.paddingTop = a.getDimensionPixelSize(14, 0);
        labelPaint.paddingBottom = a.getDimensionPixelSize(15, 0);
        labelPaint.paddingLeft = a.getDimensionPixelSize(16, 0);
        labelPaint.paddingRight = a.getDimensionPixelSize(13, 0);

        labelPaint.setColor(a.getColor(7, 0xff888888));
        // The default text size comes from the text_H6 dimension when the attribute is absent.
        labelPaint.setTextSizeAndMode(a.getDimensionPixelSize(8,
            res.getDimensionPixelSize(R.dimen.text_H6)), 3);

        labelPaint.setTextAlign(Paint.Align.CENTER);
        this.trackColor = a.getColor(0, 0xffffffff);
        // When no label offset is set, -1 is kept.
        this.labelOffset = a.getDimensionPixelOffset(6, -1);
        this.knobRadius = a.getDimensionPixelSize(2, res.getDimensionPixelSize(R.dimen.abs_slider_knob_radius));
        this.knobAlphaRadius = a.getDimensionPixelSize(1, res.getDimensionPixelSize(R.dimen.abs_slider_knob_alpha_radius));
        // The derived offset is the distance from the knob edge to the outer alpha ring; for
        // example, a radius of 20 and a knob of 12 give 8.
        this.knobAlphaOffset = this.knobAlphaRadius - this.knobRadius;
        this.strokeMin = a.getDimensionPixelSize(12, res.getDimensionPixelSize(R.dimen.abs_slider_stroke_min));
        this.strokeMax = a.getDimensionPixelSize(11, res.getDimensionPixelSize(R.dimen.abs_slider_stroke_max));
        a.getDimensionPixelSize(10, res.getDimensionPixelSize(R.dimen.abs_slider_track_over_stroke_width));

        // The TypedArray is released here, so no attribute may be read after this line.
        a.recycle();
    }

    public abstract void updateValue();

    /**
     * Returns min and max unchanged. Other values are cut by integer division to a multiple of
     * step, counted from zero rather than from min. With step 3, 7 gives 6 and -7 gives -6, since
     * Java division truncates toward zero. Step must be nonzero for values other than min and max,
     * or the division throws ArithmeticException.
     */
    public int snapToStep(int value)
    {
        return value == this.min ? this.min
            : (value == this.max ? this.max : value / this.step * this.step);
    }

    public int getMax()
    {
        return max;
    }

    public int getMin()
    {
        return min;
    }

    public int getStep()
    {
        return step;
    }

    public void setTrackValueColor1(int trackValueColor)
    {
        this.trackValueColor1 = trackValueColor;
    }

    public void setTrackValueColor2(int trackValueColor)
    {
        this.trackValueColor2 = trackValueColor;
    }
}
