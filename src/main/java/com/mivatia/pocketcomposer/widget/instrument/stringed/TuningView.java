/*
 * Shows a row of instrument strings, each drawn as a vertical line above a labelled box, and lets
 * the user pluck strings, tap boxes and scroll the row sideways. A touch above stringHeight plays
 * that string's pitch through AudioEngine and, on release, wobbles the string. A tap on a box
 * reports the string to an OnStringTouchListener. state starts null, so drawing is skipped and
 * indexAt returns -1 until state is set, either directly or by setTuning or setDefault. Layout
 * fits the gap between boxes to the view width, and that gap sets contentWidth, the scroll range
 * that dragging and flinging stay within.
 */
package com.mivatia.pocketcomposer.widget.instrument.stringed;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.OverScroller;

import com.mivatia.pcomposer.R;
import com.mivatia.pocketcomposer.audio.AudioEngine;

import app.animation2.FloatAnimator;
import app.animation2.OscillatingInterpolator;
import app.attrs.AttrIds;
import app.harmony.PaintFactory;
import text.buffer.TextBuffer;
import app.tuning.TuningModel;
import app.tuning.TuningState;
import app.ui.AndroidUtils;
import app.ui.NoteUtils;

public class TuningView extends View {
    /**
     * Drag is entered once horizontal movement passes the touch slop. Fling is entered on release
     * after a drag, and only in that state does computeScroll advance the scroller.
     */
    private static final int TOUCH_STATE_NONE = 0;
    private static final int TOUCH_STATE_DRAG = 1;
    private static final int TOUCH_STATE_FLING = 2;

    /**
     * Drives the wobble of the plucked string. Its value is scaled by waveAmplitude in onDraw, and
     * ACTION_DOWN stops it.
     */
    private final FloatAnimator pluckAnimator;
    private final RectF itemRect = new RectF();
    private final int waveAmplitude;

    private Paint highStringPaint;
    private Paint lowStringPaint;
    private int stringHeight;
    private int itemSize;
    private int itemGap;
    private int itemCorner;
    private int maxItemGap;
    private int minItemGap;
    private Paint itemPaint;
    private Paint pressedPaint;
    private Paint markPaint;
    private TextPaint pitchTextPaint;
    private float textOffset;
    private float middleIndex;
    private int width;
    private int height;
    private int contentWidth;
    /**
     * Public and shared with callers. It holds at most 10 strings because its arrays are fixed at
     * that length.
     */
    public TuningData state;

    /**
     * highlightIndex is the string that wobbles, pressedIndex is the box drawn with pressedPaint,
     * and markedIndex is the box outlined with markPaint. A value of -1 means none.
     */
    private int highlightIndex = -1;
    private int pressedIndex = -1;
    private int markedIndex = -1;
    /**
     * lastPlayedIndex notices a repeated tap on the same string. lastDragIndex keeps a strum from
     * replaying the string already under the finger.
     */
    private int lastPlayedIndex = -1;
    private int lastDragIndex = -1;
    private OnStringTouchListener listener;
    /**
     * Passed unchanged as the first argument of onStringTouched.
     */
    private int value = 0;

    public static class TuningData {
        public int stringCount;
        /**
         * Parallel arrays: entry i is the pitch number of string i and the label drawn under it.
         */
        public int[] pitchIndexes = new int[10];
        public TextBuffer[] labels = new TextBuffer[10];
    }

    public TuningView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        Resources res = context.getResources();

        // The colour and paint indices 0 to 5 read below are positions in AttrIds.TUNING_VIEW, not
        // resource ids.
        TypedArray ta = getContext().obtainStyledAttributes(attrs, AttrIds.TUNING_VIEW, R.attr.TuningViewStyle, 0);

        stringHeight = res.getDimensionPixelSize(R.dimen.tuning_view_string_size);
        itemSize = res.getDimensionPixelSize(R.dimen.tuning_view_item_size);
        maxItemGap = res.getDimensionPixelSize(R.dimen.tuning_view_max_item_gap);
        minItemGap = res.getDimensionPixelSize(R.dimen.tuning_view_min_item_gap);

        highStringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        highStringPaint.setStyle(Paint.Style.STROKE);
        highStringPaint.setStrokeCap(Paint.Cap.ROUND);
        highStringPaint.setStrokeJoin(Paint.Join.ROUND);
        highStringPaint.setColor(ta.getColor(0, 0x00000000));
        highStringPaint.setStrokeWidth(res.getDimensionPixelSize(R.dimen.stringed_high_string_stroke));

        float highDash = res.getDimensionPixelSize(R.dimen.stringed_low_string_dash_width);
        float lowDash = res.getDimensionPixelSize(R.dimen.stringed_low_string_dash_gap);
        // The two values are the on and off lengths of the dashes used for the low strings.
        DashPathEffect dash = new DashPathEffect(new float[]{highDash, lowDash}, 0);

        lowStringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        lowStringPaint.setStyle(Paint.Style.STROKE);
        lowStringPaint.setColor(ta.getColor(1, 0x00000000));
        lowStringPaint.setPathEffect(dash);
        lowStringPaint.setStrokeWidth(res.getDimensionPixelSize(R.dimen.stringed_low_string_stroke));
        itemCorner = res.getDimensionPixelSize(R.dimen.tuning_view_item_corner);

        pitchTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        pitchTextPaint.setColor(ta.getColor(4, 0x00000000));
        pitchTextPaint.setTextAlign(Paint.Align.CENTER);
        pitchTextPaint.setTextSize(res.getDimensionPixelSize(R.dimen.tuning_view_pitch_text_size));
        // This shift moves the baseline so the text's visual centre sits on a given y. It is added
        // to the box centre in onDraw.
        textOffset = (-pitchTextPaint.ascent() - pitchTextPaint.descent()) * 0.5f;

        itemPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        pressedPaint = PaintFactory.createPaint(ta, 2, 0, itemPaint, Paint.ANTI_ALIAS_FLAG);
        markPaint = PaintFactory.createPaint(ta, 3, 0, pressedPaint, Paint.ANTI_ALIAS_FLAG);
        markPaint.setStyle(Paint.Style.STROKE);
        markPaint.setColor(ta.getColor(5, 0x00000000));
        markPaint.setStrokeWidth(res.getDimensionPixelSize(R.dimen.tuning_view_short_string_stroke_width));

        pluckAnimator = new FloatAnimator(new OscillatingInterpolator(), 600);
        waveAmplitude = res.getDimensionPixelSize(R.dimen.stringed_wave_amplitude);

        ViewConfiguration vc = ViewConfiguration.get(context);
        touchSlop = vc.getScaledTouchSlop();
        maxFlingVelocity = vc.getScaledMaximumFlingVelocity();
        scroller = new OverScroller(context);
        ta.recycle();
    }

    public void setValue(int value) {
        this.value = value;
    }

    public void setListener(OnStringTouchListener listener) {
        this.listener = listener;
    }

    private boolean touching;
    private int touchSlop;
    private float maxFlingVelocity;
    private OverScroller scroller;

    private int touchState = TOUCH_STATE_NONE;
    private int activePointerId = -1;
    private float lastTouchX;
    private VelocityTracker velocityTracker;

    /**
     * Drawing changes are collected in changed so the view invalidates at most once per event. The
     * method always returns true, so this view receives the whole gesture.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean changed = false;
        int action = event.getActionMasked();

        if (action == MotionEvent.ACTION_DOWN) {
            // A new gesture drops the pointer, velocity tracker and strum memory left over from
            // the last one.
            resetTouch();
        }

        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }

        velocityTracker.addMovement(event);

        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                float curX = event.getX();
                int pi = event.getPointerId(0);
                activePointerId = pi;
                lastTouchX = curX;
                int index = indexAt(curX + getScrollX());
                if (index > -1) {
                    // The y coordinate chooses the target: below stringHeight is the box, which is
                    // pressed now and reported on release, while above it is the string, which
                    // sounds at once.
                    if (event.getY() > stringHeight) {
                        pressedIndex = index;
                    } else {
                        playPitch(index, false);
                    }
                }

                pluckAnimator.running = false;
                scroller.forceFinished(true);
                touching = true;
                changed = true;
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                int ai = event.findPointerIndex(activePointerId);
                if (ai != -1) {
                    float curX = event.getX(ai);
                    // lastTouchX changes only while dragging, so before a drag starts deltaX is
                    // measured from the down point. Squaring both sides compares distances without
                    // a square root.
                    int deltaX = (int) (curX - lastTouchX);
                    boolean scrollable = deltaX * deltaX > touchSlop * touchSlop;
                    if (touchState != TOUCH_STATE_DRAG && scrollable) {
                        touchState = TOUCH_STATE_DRAG;
                        if (!parentDisallowed) {
                            ViewParent parent = getParent();
                            if (parent != null) {
                                parentDisallowed = true;
                                parent.requestDisallowInterceptTouchEvent(true);
                            }
                        }
                    }
                    int scrollX = getScrollX();

                    // A sideways sweep over the string area strums. Each newly reached string
                    // plays once, with force set so no repeat press is sent first.
                    if (event.getY(ai) < stringHeight && scrollable) {
                        if (!parentDisallowed) {
                            ViewParent parent = getParent();
                            if (parent != null) {
                                parentDisallowed = true;
                                parent.requestDisallowInterceptTouchEvent(true);
                            }
                        }

                        int index = indexAt(curX + scrollX);
                        if (index > -1 && lastDragIndex != index) {
                            playPitch(index, true);
                            lastDragIndex = index;
                        }
                    }

                    if (touchState == TOUCH_STATE_DRAG) {
                        // Once dragging, release can no longer count as a tap, so the press and
                        // highlight are cleared.
                        touching = false;
                        pressedIndex = -1;
                        highlightIndex = -1;
                        lastTouchX = curX;

                        // Here contentWidth is the largest scroll offset. A positive deltaX,
                        // meaning the finger moved right, scrolls back toward 0.
                        int contentWidth = this.contentWidth - width;
                        boolean scrollBackward = deltaX > 0;
                        boolean scrolled = true;
                        // Scrolling happens only if there is room in the direction of travel. For
                        // example, at scrollX 0 with the finger moving right, forward is false and
                        // the drag state ends. The next move then has to pass the slop again.
                        boolean forward = (scrollX > 0 && scrollBackward) || (scrollX < contentWidth && !scrollBackward);

                        if (forward) {
                            if (deltaX != 0) {
                                int dest = AndroidUtils.clamp(scrollX - deltaX, 0, contentWidth);
                                scrollTo(dest, 0);
                            }
                        } else {
                            scrolled = false;
                        }

                        if (!scrolled) {
                            touchState = TOUCH_STATE_NONE;
                            changed = true;
                        }
                    }
                }
                break;
            }

            case MotionEvent.ACTION_UP: {
                if (touchState == TOUCH_STATE_DRAG) {
                    velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                    int xvel = (int) velocityTracker.getXVelocity(activePointerId);
                    touchState = TOUCH_STATE_FLING;
                    int contentWidth = this.contentWidth - width;
                    // The velocity is negated because a finger moving right must decrease scrollX.
                    // The fling is bounded to 0 through the largest offset.
                    scroller.fling(getScrollX(), 0, -xvel, 0, 0, contentWidth, 0, 0);
                    changed = true;
                } else {
                    int index = indexAt(event.getX() + getScrollX());
                    // touching is cleared as soon as a drag starts, so only an undragged touch
                    // counts as a tap.
                    if (touching && index > -1) {
                        if (event.getY() > stringHeight) {
                            if (listener != null)
                                listener.onStringTouched(value, index, state.pitchIndexes[index]);
                        } else {
                            highlightIndex = index;
                            // Restarts the wobble. computeScroll ticks it and keeps requesting
                            // frames while it runs.
                            pluckAnimator.reset();
                        }
                        changed = true;
                    }
                }

                resetTouch();
                break;
            }

            case MotionEvent.ACTION_CANCEL: {
                if (touchState == TOUCH_STATE_DRAG) {
                    touchState = TOUCH_STATE_NONE;
                }
                if (touching) {
                    touching = false;
                    pressedIndex = -1;
                    highlightIndex = -1;
                    changed = true;
                }

                resetTouch();
                break;
            }

            case MotionEvent.ACTION_POINTER_UP: {
                int pi = event.getActionIndex();
                int pointerId = event.getPointerId(pi);
                if (activePointerId == pointerId) {
                    // When the tracked finger lifts, tracking moves to the other of the first two
                    // pointers and restarts deltaX from its position.
                    int ni = pi == 0 ? 1 : 0;
                    activePointerId = event.getPointerId(ni);
                    lastTouchX = event.getX(ni);
                }
                break;
            }
        }

        if (changed) {
            invalidate();
        }

        return true;
    }

    private boolean parentDisallowed = false;

    /**
     * touchState is left unchanged here, so a fling keeps running after the gesture ends until the
     * next down forces the scroller to finish.
     */
    private void resetTouch() {
        activePointerId = -1;
        parentDisallowed = false;
        lastDragIndex = -1;
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }

    int indexAt(float x) {
        if (state == null) return -1;

        // Each slot is a box plus the gap after it, so a touch in a gap counts for the box on its
        // left. For example, with size 40 and gap 11, x = 120 gives 120 / 51 = 2.
        int res = (int) (x / (itemSize + itemGap));
        if (res < state.stringCount) {
            return res;
        }

        return -1;
    }

    private void updateLayout(boolean frameFill) {
        // Without state, layout assumes the maximum of 10 strings.
        int stringCount = state == null ? 10 : state.stringCount;
        if (frameFill) {
            int totalSize = itemSize * stringCount;
            // In fill mode the gap comes from the view width minus all boxes and the mark stroke.
            // For example, a width of 300 with 6 boxes of 40 and a stroke of 2 leaves 58, so 58 /
            // 5 = 11, which is then clamped to the min and max gap. A single string has no gap to
            // fit, so it takes the maximum gap.
            int availGap = width - totalSize - (int) (markPaint.getStrokeWidth() + 0.5f);

            int itemGap = stringCount > 1 ? availGap / (stringCount - 1) : maxItemGap;
            if (itemGap > maxItemGap) {
                itemGap = maxItemGap;
            } else if (itemGap < minItemGap) {
                itemGap = minItemGap;
            }
            this.itemGap = itemGap;
        } else {
            this.itemGap = maxItemGap;
        }

        // Strings at or after this index draw with the dashed low paint. For example, 6 strings
        // give 3, so strings 3 to 5 are dashed.
        middleIndex = stringCount >> 1;
        // The first box starts at 0 and the last has no trailing gap. With 6 boxes of 40 and a gap
        // of 11 this is 6 × 51 − 11 = 295.
        contentWidth = stringCount * (itemSize + itemGap) - itemGap;
    }

    @Override
    public void computeScroll() {
        // The scroller is advanced only while flinging. The pluck animation is ticked on every
        // call, and another frame is requested while either is active.
        boolean res = touchState == TOUCH_STATE_FLING && scroller.computeScrollOffset();
        if (res) {
            scrollTo(scroller.getCurrX(), 0);
        }

        if (pluckAnimator.tick()) {
            res = true;
        }

        if (res) {
            postInvalidateOnAnimation();
        }
    }

    private void playPitch(int index, boolean force) {
        // A repeated tap on the same string first sends a press with both masks empty, then the
        // real note.
        if (!force && lastPlayedIndex == index) {
            AudioEngine.nPress(0L, 0L, 8, 100);
        }
        lastPlayedIndex = index;

        // The pitch is passed to the engine as a bit mask split over two longs.
        int pitchIndex = state.pitchIndexes[index];
        long pitch, pitch2;
        // Pitch numbers 0 to 62 set that bit of the first long, and higher ones go into the
        // second. For example, 64 sets bit 1 of pitch2, and the transpose limit 120 sets bit 57.
        if (pitchIndex > 62) {
            pitch = 0L;
            pitch2 = 1L << (pitchIndex - 63);
        } else {
            pitch = 1L << pitchIndex;
            pitch2 = 0L;
        }

        AudioEngine.nPress(pitch, pitch2, 8, 100);
    }

    @SuppressLint({"MissingSuperCall", "WrongCall"})
    @Override
    public void draw(Canvas canvas) {
        onDraw(canvas);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (state == null) return;

        // The local itemSize holds half the box width, so firstX is the centre of box i. The
        // string is drawn on that centre line.
        float itemSize = this.itemSize >> 1;
        float firstX = itemSize;
        // The box runs downward from stringHeight, so its top plus half its size plus textOffset
        // centres the label vertically in a square box.
        float textY = stringHeight + textOffset + itemSize;

        for (int i = 0; i < state.stringCount; i++) {
            if (pluckAnimator.isInProgress() && highlightIndex == i) {
                float wave = pluckAnimator.value * waveAmplitude;
                float stringX = firstX + wave;
                Paint stringPaint = i >= middleIndex ? lowStringPaint : highStringPaint;
                canvas.drawLine(stringX, 0, stringX, stringHeight, stringPaint);
            } else {
                Paint stringPaint = i >= middleIndex ? lowStringPaint : highStringPaint;
                canvas.drawLine(firstX, 0, firstX, stringHeight, stringPaint);
            }

            itemRect.left = firstX - itemSize;
            itemRect.top = stringHeight;
            itemRect.right = firstX + itemSize;
            // Boxes stretch to the bottom of the view, so extra height makes them taller than
            // itemSize.
            itemRect.bottom = height;
            canvas.drawRoundRect(itemRect, itemCorner, itemCorner, pressedIndex == i ? pressedPaint : itemPaint);

            if (markedIndex == i) {
                canvas.drawRoundRect(itemRect, itemCorner, itemCorner, markPaint);
            }

            int octave = state.pitchIndexes[i] / 12;
            int pitch = state.pitchIndexes[i];
            canvas.drawText(state.labels[i], 0, state.labels[i].length, firstX, textY, pitchTextPaint);
            firstX += itemGap + this.itemSize;
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        width = right - left;
        height = bottom - top;
        // The gap is refit on every layout pass, so the spacing follows the current width.
        updateLayout(true);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int w = MeasureSpec.getSize(widthMeasureSpec);

        // Measurement uses the maximum gap. onLayout then refits the gap to the real width.
        updateLayout(false);

        switch (widthMode) {
            default:
            case MeasureSpec.UNSPECIFIED:
                // With no width limit, the view asks for all content plus the mark stroke, so the
                // outline of the last box is not clipped.
                w = (int) (contentWidth + markPaint.getStrokeWidth() + 0.5f);
                break;
            case MeasureSpec.AT_MOST:
                w = Math.min(w, contentWidth);
                break;
            case MeasureSpec.EXACTLY:
                break;
        }

        // Height is one string area plus one square box plus the mark stroke, rounded to the
        // nearest pixel.
        int h = (int) (stringHeight + itemSize + markPaint.getStrokeWidth() + 0.5f);
        setMeasuredDimension(w, h);
    }

    public void transposePitches(int dir, int count) {
        // Shifts the first count strings by dir semitones, kept within 12 to 120. For example, 118
        // + 5 becomes 120. The labels are then rebuilt to match.
        for (int i = count - 1; i >= 0; --i) {
            state.pitchIndexes[i] += dir;
            if (state.pitchIndexes[i] < 12) {
                state.pitchIndexes[i] = 12;
            } else if (state.pitchIndexes[i] > 12 * 10) {
                state.pitchIndexes[i] = 12 * 10;
            }
        }

        NoteUtils.fillNoteBuffers(state.pitchIndexes, state.labels, count);
        postInvalidateOnAnimation();
    }

    /**
     * Returns the live array, so writes by the caller change what the view plays and draws.
     */
    public int[] getPitchIndexes() {
        return state.pitchIndexes;
    }

    public int getString() {
        return state.stringCount;
    }

    public void setTuning(TuningModel tuning) {
        if (state == null) state = new TuningData();

        pressedIndex = -1;
        // parseNotes fills the pitch array and returns how many strings it read, and that count
        // limits every later loop.
        state.stringCount = NoteUtils.parseNotes(tuning.tuning, state.pitchIndexes);
        NoteUtils.fillNoteBuffers(state.pitchIndexes, state.labels, state.stringCount);
        // A short string outlines the fifth box. Any other tuning shows no outline.
        markedIndex = tuning.shortString ? 4 : -1;

        scrollTo(0, 0);
        // The gap is refit right away with the current width so indexAt is correct before the
        // requested layout runs.
        updateLayout(true);
        requestLayout();
        postInvalidateOnAnimation();
    }

    public void setTuning(TuningState tuning) {
        if (state == null) state = new TuningData();

        pressedIndex = -1;
        int stringCount = NoteUtils.parseNotes(tuning.instrumentName, state.pitchIndexes);
        state.stringCount = stringCount;
        // The parsed count is also written back into the caller's TuningState.
        tuning.stringCount = stringCount;
        NoteUtils.fillNoteBuffers(state.pitchIndexes, state.labels, state.stringCount);
        markedIndex = tuning.shortString ? 4 : -1;

        scrollTo(0, 0);
        updateLayout(true);
        requestLayout();
        postInvalidateOnAnimation();
    }

    public void setDefault(int stringCount) {
        if (state == null) state = new TuningData();
        pressedIndex = -1;

        // stringCount must not exceed 10, the length of the state arrays.
        state.stringCount = stringCount;
        for (int i = stringCount - 1; i >= 0; --i) {
            // Only empty slots get a default, so pitches already set are kept.
            if (state.pitchIndexes[i] != 0) continue;

            int n = 10 - i;
            // This reduces to 7n + 6. For example, string 0 gives n = 10 and pitch 76, and string
            // 5 gives n = 5 and pitch 41.
            state.pitchIndexes[i] = n + 6 * (n - 3) + 24;
        }

        NoteUtils.fillNoteBuffers(state.pitchIndexes, state.labels, stringCount);

        scrollTo(0, 0);
        updateLayout(true);
        requestLayout();
        postInvalidateOnAnimation();
    }

    public interface OnStringTouchListener {
        /**
         * instrIndex is the value set through setValue, pitchIndex is the tapped string's
         * position, and pitch is its entry in pitchIndexes.
         */
        public void onStringTouched(int instrIndex, int pitchIndex, int pitch);
    }
}
