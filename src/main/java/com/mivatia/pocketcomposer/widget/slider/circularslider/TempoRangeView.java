/*
 * Turns a slider into a tempo control with a tap-tempo mode. Taps that miss the modifier targets
 * are converted from their spacing into beats per minute, summed, averaged into the value and
 * shown as progress in the label. Drags follow the x position after the touch slop. ACTION_UP runs
 * the tap logic and steps the value, and the end of each gesture reports the averaged tap tempo
 * through changeListener. A delayed runnable clears the tap state once taps stop, and onDraw adds
 * a faint disc while the center is pressed.
 */
package com.mivatia.pocketcomposer.widget.slider.circularslider;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewParent;

import com.mivatia.pcomposer.R;

import app.notes.NoteNames;

public final class TempoRangeView extends CircularSlider {

    /**
     * Running sum of accepted tap tempos, not an average; every use divides it by tapCount to get
     * the average.
     */
    public int tapBpm = 0;
    public boolean isPressedHighlight = false;
    /**
     * Number of intervals summed into tapBpm; the label progress and the 16-tap finish depend on
     * it.
     */
    public int tapCount = 0;
    /**
     * Gates the onStopTracking report on up or cancel. Each press and a finished 16-tap run set it
     * false; a run in progress sets it true.
     */
    public boolean isLabelDefault = true;
    public long lastTapTime = 0L;
    /**
     * Static, so every instance shares the string loaded by the most recent constructor.
     */
    public static String stabilizedText;

    /**
     * Posted after each counted tap and removed by the next one, so it runs only when taps pause
     * for the delay chosen on ACTION_UP.
     */
    public final Runnable resetTapRunnable = new Runnable() {
        @Override
        public void run() {
            tapCount = 0;
            tapBpm = 0;
            lastTapTime = 0L;
            setLabel("bpm");
            invalidate();
        }
    };

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                isTouching = true;
                // A new press clears isLabelDefault, so the stop report at the end of this gesture
                // fires unless the tap logic sets it back.
                isLabelDefault = false;
                isDragging = false;

                //Simulate Halo
                this.repeatDelay = 250;
                isRepeating = true;
                postDelayed(this.repeatRunnable, repeatDelay);

                activePointerId = event.getPointerId(0);
                final float x = event.getX();
                final float y = event.getY();
                touchDownX = x;

                touchedArea = getTouchedArea(x, y);
                // The press disc shows only when the press misses the modifier targets; any move
                // or pointer lift clears it.
                isPressedHighlight = (touchedArea == 0);
                break;
            }

            case MotionEvent.ACTION_POINTER_UP: {
                isPressedHighlight = false;
                final int pointerIndex = event.getActionIndex();
                final int pointerId = event.getPointerId(pointerIndex);

                if (pointerId == activePointerId) {
                    //Replace Active pointer id
                    final int newPointerIndex = (pointerIndex == 0) ? 1 : 0;
                    activePointerId = event.getPointerId(newPointerIndex);
                    touchDownX = event.getX(newPointerIndex);
                }

                break;
            }

            case MotionEvent.ACTION_MOVE: {
                isPressedHighlight = false;

                //check moving state
                final float x = event.getX();

                if (!isDragging) {
                    // Start tracking only if the user has moved a sufficient distance away from the initial touch down
                    final float dx = x - touchDownX;
                    // This view has no angle-based dragging; it drags by x only, after the
                    // horizontal slop.
                    if (dx * dx > touchSlopSquared) {
                        final ViewParent parent = getParent();
                        if (parent != null) {
                            parent.requestDisallowInterceptTouchEvent(true);
                        }
                        isDragging = true;
                        isTouching = false;

                        //Set position to Event Location if not at limit
                        if (!isAtLimit) {
                            setValueFromLocation(x);
                            isAtLimit = false;
                        }

                        //Prevent repeat
                        if (isRepeating) {
                            this.removeCallbacks(this.repeatRunnable);
                            isRepeating = false;
                        }
                    }
                }

                //update position
                if (isDragging) {
                    //Linear Dragging
                    setValueFromLocation(x);
                }

                break;
            }

            case MotionEvent.ACTION_POINTER_DOWN: {
                break;
            }

            case MotionEvent.ACTION_UP: {

                // A tap counts only if no drag started and it missed the modifiers.
                if (isTouching && touchedArea == 0) {
                    final long tapTime = System.nanoTime();
                    // BPM = 60 / secondsBetweenTicks.
                    final float elapsedMinutes = (float)((tapTime - lastTapTime) / 1_000_000_000d);
                    // The interval from the previous tap, in seconds, becomes a rounded tempo:
                    // taps 0.5 s apart give 60 / 0.5 + 0.5, so 120.
                    int bpm = (int)(60f / elapsedMinutes + 0.5f);

                    removeCallbacks(resetTapRunnable);
                    int resetDelay;
                    if (tapBpm > 0) {
                        // The reset waits two beats of the running average: an average of 120
                        // gives a 500 ms beat and a 1000 ms delay. Before any accepted interval it
                        // waits 6 seconds.
                        final int tick = 60000 / (tapBpm / tapCount);
                        resetDelay = (int)((float)tick * 1f + 0.5f) * 2;
                    } else {
                        resetDelay = 6_000;
                    }
                    postDelayed(resetTapRunnable, resetDelay);

                    // An interval outside 10 to 522 bpm discards the collected sum and keeps the
                    // label in its tapping state.
                    if (bpm < 10 || bpm > 522) {
                        tapBpm = 0;
                        tapCount = 0;
                        setLabel("Tapping...");
                        isLabelDefault = true;
                    } else {
                        if (tapBpm == 0) {
                            // The first in-range interval starts the sum with tapCount 1, and the
                            // label shows the NoteNames.names entries for the count and for 16.
                            tapBpm = bpm;
                            tapCount = 0;
                            setLabel("Tapping...", NoteNames.names[++tapCount], " - ", NoteNames.names[16]);
                            isLabelDefault = true;
                        } else {
                            tapBpm += bpm;
                            tapCount++;
                            // Each later interval adds to the sum, and the average becomes the
                            // value; the knob is redrawn only when setValueChecked returns true.
                            if (setValueChecked(tapBpm / tapCount)) {
                                updateKnobPosition();
                                invalidate();
                            }

                            // After 16 intervals the label switches to the stabilized text and
                            // isLabelDefault goes false, so the stop report fires on this up.
                            if (tapCount < 16) {
                                isLabelDefault = true;
                                setLabel("Tapping...", NoteNames.names[tapCount], " - ", NoteNames.names[16]);
                            } else {
                                setLabel("bpm", " ", stabilizedText);
                                isLabelDefault = false;
                            }
                        }
                    }

                    // Stored for every counted tap, including out-of-range ones, so the next
                    // interval always runs from the latest tap.
                    lastTapTime = tapTime;
                }

                //Step only outside drag
                if (isTouching) {
                    stepValue();
                }
                // fall through
            }

            case MotionEvent.ACTION_CANCEL: {

                //Reset
                activePointerId = MotionEvent.INVALID_POINTER_ID;
                isTouching = false;
                touchedArea = 0;
                isDragging = false;
                isPressedHighlight = false;

                // Reported only when the label is not in its default state. It passes the average
                // of the accepted taps.
                if (changeListener != null && !isLabelDefault) {
                    // When tapCount is 0, the code paths above have already set tapBpm to 0, and
                    // it is passed without dividing.
                    changeListener.onStopTracking(this, tapCount > 0 ? tapBpm / tapCount : tapBpm);
                }

                if (isRepeating) {
                    this.removeCallbacks(this.repeatRunnable);
                    isRepeating = false;
                }
                this.repeatDelay = 250;
            }
        }

        // Runs for every event, as in the ring slider, so knob and label redraw after each step of
        // the gesture.
        updateKnobPosition();
        invalidate();

        return true;
    }


    public TempoRangeView(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        //Set values
        setValues(10, 400, 1, 120);
        // Initial hint only; resetTapRunnable later restores "bpm" in its place.
        setLabel("tap...");

        stabilizedText = context.getResources().getString(R.string.tempo_view_stabilized);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        //Draw Fill
        if (isPressedHighlight) {
            // The alpha is saved and restored so the 64-alpha press disc leaves fillPaint
            // unchanged for other drawing.
            final int fillAlpha = fillPaint.getAlpha();
            fillPaint.setAlpha(64);
            canvas.drawCircle(centerX, centerY, radius, fillPaint);
            fillPaint.setAlpha(fillAlpha);
        }
    }

    public void setLabel(String... labels) {
        // Joins the parts into the label buffer and measures the result on valuePaint.
        this.label.writeStrings(true, labels);
        valuePaint.measureText(this.label.chars, 0, this.label.length);
    }

}
