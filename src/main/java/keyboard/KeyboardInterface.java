/*
 * Abstract base View for the instrument views: the constructor reads the platform's fling, slop
 * and scroller settings and colors the shared paints from the theme's accent and primary text
 * colors. The setters store display and interaction modes for the subclasses and then call
 * invalidate, or requestLayout for a size change, so the view is drawn or measured again.
 * Listener, scroll, zoom and size fields are public state that subclasses read and write while
 * drawing and handling touches. Subclasses supply setChordDisplay and setScaleDisplay.
 */
package keyboard;

import android.content.Context;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.OverScroller;

import app.animation2.ColorAnimator;
import app.animation2.QuinticEaseOutInterpolator;
import app.chart.ChartTStringedView;
import info.ChordInfo;

/**
 * Base of the instrument views (piano and stringed): what they show, their touch, scroll and zoom
 * state, their note paints and the listener they report chords to.
 */
public abstract class KeyboardInterface extends View {

    /**
     * Receives the notes selected on the instrument.
     */
    public interface OnKeyListener {
        /**
         * chart is passed along with the chord; the shown code never calls this method itself.
         */
        void notifyChordChanged(ChordInfo chord, ChartTStringedView chart);
    }

    public static float maxKeyRadius;

    public boolean chordVisible = true;
    public boolean scaleVisible = true;
    public int chordInfoMode;
    public int scaleInfoMode;
    public int displayMode;
    public int labelMode;
    public int selectionMode;

    public OnKeyListener listener;
    public OnKeyListener errorReporter;

    public VelocityTracker velocityTracker;
    public final OverScroller scroller;
    /**
     * One animator with a 300 ms quintic ease-out curve, shared by every color change of this
     * view.
     */
    public final ColorAnimator animator = new ColorAnimator(new QuinticEaseOutInterpolator(), 300);
    public int minFlingVelocity;
    public int maxFlingVelocity;
    public int touchSlop;
    public float touchSlopSquare;

    public float downMinX, downMaxX, lastMinX, lastMaxX, prevMinX, prevMaxX;
    public boolean isScaling, isScrolling;
    /** True until the first layout, which sets the view's width and key scale. */
    public boolean needsLayout = true;
    public boolean limitToChord, selectable, hasHighlight, showNotes = true;
    public int viewWidth, viewHeight;
    public int scrollX, scrollOffset;

    public final int[] heightLevels = new int[5];
    public int heightIndex = 2;
    public final int[] gridSizes = new int[5];

    public float textSize, strokeWidth, totalHeight, maxTextSize;
    public float chordTextRef, scaleTextRef;
    public float activeTextOffset, plainTextOffset, textOffsetPrimary, textOffsetSecondary;
    public float primaryTextDivisor = 1f, secondaryTextDivisor = 1f;

    public final Paint chordPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint plainPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint pressedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint activeStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint primaryNotePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint secondaryNotePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final TextPaint activeTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    public final TextPaint plainTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    public final TextPaint primaryTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    public final TextPaint secondaryTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);

    public KeyboardInterface(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
        touchSlop = configuration.getScaledTouchSlop();
        // The int product is widened to float, so a slop of 8 gives 64f.
        touchSlopSquare = touchSlop * touchSlop;
        scroller = new OverScroller(context);

        // Each paint below gets one of these two theme colors; the constructor sets no other
        // color.
        int accent = themeColor(context, android.R.attr.colorAccent);
        int text = themeColor(context, android.R.attr.textColorPrimary);
        chordPaint.setColor(accent);
        primaryNotePaint.setColor(accent);
        pressedPaint.setColor(accent);
        plainPaint.setColor(text);
        secondaryNotePaint.setColor(text);
        activeStrokePaint.setStyle(Paint.Style.STROKE);
        activeStrokePaint.setColor(accent);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setColor(accent);
        // The text paints take the other color from their fills: active and primary text use the
        // text color, plain and secondary text use the accent.
        activeTextPaint.setColor(text);
        primaryTextPaint.setColor(text);
        plainTextPaint.setColor(accent);
        secondaryTextPaint.setColor(accent);
        // All four text paints are centered, so the x a subclass passes to drawText is the middle
        // of the label.
        activeTextPaint.setTextAlign(Paint.Align.CENTER);
        plainTextPaint.setTextAlign(Paint.Align.CENTER);
        primaryTextPaint.setTextAlign(Paint.Align.CENTER);
        secondaryTextPaint.setTextAlign(Paint.Align.CENTER);
    }

    private static int themeColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        // A nonzero resourceId means the attribute points to a color resource, which is resolved
        // against the same theme. Otherwise value.data already holds the packed ARGB color.
        return value.resourceId != 0 ? context.getResources().getColor(value.resourceId, context.getTheme()) : value.data;
    }

    public void setOnInstrumentChangeListener(OnKeyListener l) {
        listener = l;
        // Both fields get the same object, so chord reports and error reports go to one receiver.
        errorReporter = l;
    }

    public void setChordVisibility(boolean visible) {
        chordVisible = visible;
        invalidate();
    }

    public void setScaleVisibility(boolean visible) {
        scaleVisible = visible;
        invalidate();
    }

    public void setChordInfoDisplay(int mode) {
        // The mode is stored twice, in chordInfoMode and displayMode, so either field can be read.
        chordInfoMode = displayMode = mode;
        invalidate();
    }

    public void setScaleInfoDisplay(int mode) {
        // The mode is stored twice here as well, in scaleInfoMode and labelMode.
        scaleInfoMode = labelMode = mode;
        invalidate();
    }

    /**
     * Chooses what a touch edits: 0 the chord, 1 the scale; -1 turns touch editing off.
     */
    public void setInteraction(int mode) {
        selectionMode = mode;
        // Any mode other than -1, including values besides 0 and 1, leaves selectable true.
        selectable = mode != -1;
    }

    /**
     * Chooses the size level (0 smallest .. 4 largest) that onMeasure reads.
     */
    public void setRangeVertical(int index) {
        heightIndex = index;
        // requestLayout rather than invalidate, because the level changes the measured size and
        // not just what is drawn.
        requestLayout();
    }

    public abstract void setChordDisplay(int mode, boolean save);

    public abstract void setScaleDisplay(int mode, boolean save);
}
