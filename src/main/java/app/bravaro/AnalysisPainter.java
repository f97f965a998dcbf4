/*
 * Sets up the paints and sizes for drawing an analysis lane. Sizes come from dimension resources
 * and two colors from the lite progression-chord style, and the circle, baseline, bracket and
 * curve sizes are worked out from them. A solid, round-capped stroke paint and a dashed copy of it
 * share one width, and one Path is kept for reuse.
 */
package app.bravaro;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;

import app.attrs.AttrIds;
import com.mivatia.pcomposer.R;

public class AnalysisPainter {

    public ChordTimelineView listener;

    /**
     * analysisSlot is the lane height plus its padding, which is the vertical room one lane takes.
     */
    public int analysisHeight, analysisPadding, analysisSlot;
    public int primaryColor, secondaryColor;
    public int strokeWidth;
    public int circleRadius, circleDiameter;
    /** Marks sit this far above the lane bottom; brackets rise to bracketTop; arcs start startInset past the cell centre. */
    public int baselineOffset, bracketTop, startInset, curveHeight;
    public final Paint fillPaint, strokePaint, dashPaint;
    public final Path path = new Path();

    public AnalysisPainter(Context context, ChordTimelineView view) {
        Resources res = context.getResources();
        // With no AttributeSet, the colors come from the style that the theme gives this
        // attribute. Indexes 0 and 1 follow the order of progressionChordAttrs, and each falls
        // back to 0, a transparent color, when it is missing.
        TypedArray array = context.obtainStyledAttributes(null, AttrIds.progressionChordAttrs, R.attr.progressionChordStyleLite, 0);

        analysisHeight = res.getDimensionPixelSize(R.dimen.timeline_analysis_height);
        analysisPadding = res.getDimensionPixelSize(R.dimen.timeline_analysis_padding);
        analysisSlot = analysisHeight + analysisPadding;
        listener = view;
        primaryColor = array.getColor(0, 0);
        secondaryColor = array.getColor(1, 0);

        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokeWidth = res.getDimensionPixelSize(R.dimen.timeline_analysis_stroke_width);
        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(strokeWidth);
        strokePaint.setColor(primaryColor);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        // The dash paint copies every stroke setting made above, so it has to be built after them.
        // Only its dash effect and its color differ.
        dashPaint = new Paint(strokePaint);
        dashPaint.setPathEffect(new DashPathEffect(new float[]{res.getDimensionPixelSize(R.dimen.timeline_analysis_dash_width), res.getDimensionPixelSize(R.dimen.timeline_analysis_dash_gap)}, 0f));
        dashPaint.setColor(secondaryColor);
        // The radius is read once and doubled by a shift: a radius of 6 gives a diameter of 12.
        circleDiameter = (circleRadius = res.getDimensionPixelSize(R.dimen.timeline_analysis_circle_radius)) << 1;
        baselineOffset = circleDiameter;
        bracketTop = analysisPadding;
        startInset = circleRadius;
        // A quadratic arc peaks at half its control height, so this puts the arc's top level with
        // the bracket top.
        curveHeight = (analysisHeight - baselineOffset - bracketTop) << 1;
        // The array is released only after both colors have been read from it.
        array.recycle();
    }

}
