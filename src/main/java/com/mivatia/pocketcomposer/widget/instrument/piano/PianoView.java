package com.mivatia.pocketcomposer.widget.instrument.piano;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewParent;

import com.mivatia.pcomposer.R;
import com.mivatia.pocketcomposer.audio.AudioEngine;

import app.attrs.AttrIds;
import chord.ChordTransposer;
import app.chord.ChordCache;
import keyboard.KeyboardInterface;
import data.scale.ScaleState;
import data.scale.ScaleTables;
import app.chords.ChordNotes;

/**
 * A scrollable and zoomable piano keyboard. It marks chord and scale notes on
 * the keys and plays the touched keys through {@link AudioEngine}.
 */
public final class PianoView extends KeyboardInterface {

    /** Labels for octaves. */
    public static final String[] OCTAVE_LABELS = new String[]
            { "-1", "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12" };

    /** Corner radius of the marker on the chord root. */
    public float chordCornerRadius;

    /** Whether the parent has already been asked not to intercept touches. */
    public boolean interceptRequested;

    /** Width of contents. */
    public float contentWidth;

    /** Current width of a white key. */
    public float scale;

    /** Height of the white keys. */
    public float viewHeight;

    /** Width of a drawn black key. */
    public float blackKeyWidth;

    /** Height of the black keys. */
    public float octaveTopLimit;

    /** Scale factor lower bound. */
    public float minScale;

    /** Scale factor upper bound. */
    public float maxScale;

    /** y offset of the octave label text. */
    public float labelBaseline;

    /** Radius of a note marker. */
    public float keyCornerRadius;

    /** Pitch classes drawn in the first pass, under the markers (C, D, E, F, G, A, B). */
    public int blackKeyMask = 2741;

    /** Pitch classes drawn in the second pass as raised keys (C#, D#, F#, G#, A#). */
    public int whiteKeyMask = 1354;

    /** While set, scale notes take no part in fitting the visible range. */
    public boolean plainChordMode = false;

    /** Whether to shade the keys outside the touchable range. */
    public boolean drawTouchableLimit = true;

    /** Bounds of the marker drawn on a key. */
    public final RectF blackKeyRect = new RectF();

    /** Bounds of the key being drawn. */
    public final RectF whiteKeyRect = new RectF();

    /** The color of background. */
    public final int backgroundColor;

    /** Paint used to fill the area outside the touchable range. */
    public final Paint outOfRangePaint;

    /** Paint for stroking white key. */
    public final Paint keyStrokePaint;

    /** Paint for octave labels. */
    public final Paint labelPaint;

    /** Width of a single digit in {@link #labelPaint} at the default text size. */
    public final float digitWidth;

    /** Paint for drawing the black keys. */
    public final Paint blackKeyPaint;

    /** Gap between the bottom of a key and its note marker. */
    public final int keyInset;

    /** Padding on top of the octave number label. */
    public final int octaveTopInset;

    /** The radius for the drawing of the black key. */
    public int blackKeyCornerRadius;

    /** How {@link #updateDisplay} fits the visible range, from 0 to 5. */
    public int rangeMode;

    /** Minimum number of octaves shown in range mode 1. */
    public int instrumentRangeOctaves;

    /** Minimum number of octaves shown in range mode 3. */
    public int defaultRangeOctaves;

    /** Holds chord, scale and pressed notes. */
    public final ChordTransposer chordTransposer;

    public PianoView(Context context, AttributeSet attrs) {
        super(context, attrs, 0, 0);
        Resources res = context.getResources();
        TypedArray array = getContext().obtainStyledAttributes(attrs,
                AttrIds.PIANO_VIEW, R.attr.pianoViewStyle, 0);

        // The indexes are positions in AttrIds.PIANO_VIEW.
        backgroundColor = array.getColor(6, 0);

        outOfRangePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        outOfRangePaint.setColor(array.getColor(5, 0));

        // strokeWidth is set before the stroke paint reads it.
        strokeWidth = res.getDimensionPixelSize(R.dimen.piano_white_key_stroke_width);
        keyStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        keyStrokePaint.setColor(array.getColor(7, 0));
        keyStrokePaint.setStyle(Paint.Style.STROKE);
        keyStrokePaint.setStrokeWidth(strokeWidth);

        heightLevels[0] = res.getDimensionPixelSize(R.dimen.piano_height_smallest);
        heightLevels[1] = res.getDimensionPixelSize(R.dimen.piano_height_small);
        heightLevels[2] = res.getDimensionPixelSize(R.dimen.piano_height_default);
        heightLevels[3] = res.getDimensionPixelSize(R.dimen.piano_height_large);
        heightLevels[4] = res.getDimensionPixelSize(R.dimen.piano_height_largest);

        labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        labelPaint.setColor(array.getColor(1, 0));
        labelPaint.setTextAlign(Paint.Align.CENTER);
        labelPaint.setTextSize(textSize);
        // digitWidth is measured at textSize before updateMetrics shrinks the label text.
        digitWidth = labelPaint.measureText("6");

        blackKeyPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        blackKeyPaint.setColor(array.getColor(0, 0));

        keyInset = res.getDimensionPixelSize(R.dimen.piano_key_inset);
        octaveTopInset = res.getDimensionPixelSize(R.dimen.piano_octave_top_inset);

        blackKeyCornerRadius = res.getDimensionPixelSize(R.dimen.piano_black_key_corner_radius);

        // Both octave counts read index 3, with a default of 1.
        rangeMode = array.getInt(2, 2);
        instrumentRangeOctaves = array.getInt(3, 1);
        defaultRangeOctaves = array.getInt(3, 1);

        // The array is recycled after the last read. No reads may follow this line.
        array.recycle();

        chordTransposer = new ChordTransposer();
    }

    /**
     * Converts a white key's index to the corresponding note number.
     *
     * @param keyIndex the index of a white key
     * @return the note number of the key.
     */
    public static int whiteKeyToNote(int keyIndex) {
        // White-key index to note: within an octave, indexes 0..2 double to C, D, E (0, 2, 4), and
        // 3..6 map to 2i - 1, giving F, G, A, B (5, 7, 9, 11). Index 10 gives 12 + 5 = 17.
        int octave = keyIndex / 7;
        if (keyIndex >= 7) {
            keyIndex %= 7;
        }

        return octave * 12 + (keyIndex < 3 ?
                (keyIndex << 1) :
                (keyIndex << 1) - 1);
    }

    /**
     * Counts the white-key steps from one note to another, both ends included.
     *
     * @param from a note number
     * @param to another note number
     * @return the number of white-key steps.
     */
    public static int intervalSteps(int from, int to) {
        int c = from / 12;
        if (from >= 12) {
            from = from % 12;
        }

        // This is the inverse of whiteKeyToNote. A black key maps to the white key below it, so
        // pitch classes 5 and 6 both map to 3.
        int n = (c * 7) + ((from >= 5 ? from + 1 : from) >> 1);

        c = to / 12;
        if (to >= 12) {
            to = to % 12;
        }

        // Both ends are counted. intervalSteps(0, 11) = 6 - 0 + 1 = 7, so callers subtract 1 to
        // get a plain white-key index.
        return (c * 7) + ((to >= 5 ? to + 1 : to) >> 1) - n + 1;
    }

    @Override
    public void setChordDisplay(int drawType, boolean saveToPrefs) {
        super.setChordInfoDisplay(drawType);
        // The text sizes depend on the info display modes, so the metrics are recomputed here.
        updateMetrics();
    }

    @Override
    public boolean awakenScrollBars() {
        // This returns true without calling super, so no scrollbar is awakened.
        return true;
    }

    @Override
    public void setScaleDisplay(int scaleType, boolean saveToPrefs) {
        super.setScaleInfoDisplay(scaleType);
        updateMetrics();
    }

    public void updateMetrics() {
        // The content is 70 white keys wide, which is ten octaves.
        contentWidth = 70 * scale;

        blackKeyWidth = scale * 0.7f;
        // Markers are 1.12 times the black-key width (0.392 * scale) across, capped so they fit
        // below the black keys.
        keyCornerRadius = blackKeyWidth * 0.5f * 1.12f;
        if (keyCornerRadius > KeyboardInterface.maxKeyRadius) {
            keyCornerRadius = KeyboardInterface.maxKeyRadius;
        }

        chordCornerRadius = 0.3f * keyCornerRadius;

        // Text is scaled so its reference width matches the marker diameter, never above textSize.
        // A diameter of 20 with digitWidth 10 would double textSize, so the label size is capped
        // to textSize.
        float chordTextSize = keyCornerRadius * 2 / chordTextRef * textSize;
        float scaleTextSize = keyCornerRadius * 2 / scaleTextRef * textSize;
        float labelTextSize = keyCornerRadius * 2 / digitWidth * textSize;

        // Do not exceed the pre-defined max size
        if (chordTextSize > textSize) {
            chordTextSize = textSize;
        }
        if (scaleTextSize > textSize) {
            scaleTextSize = textSize;
        }
        if (labelTextSize > textSize) {
            labelTextSize = textSize;
        }

        activeTextPaint.setTextSize(chordTextSize);
        plainTextPaint.setTextSize(scaleTextSize);
        labelPaint.setTextSize(labelTextSize);

        // Half of (-ascent - descent) is the baseline shift that centres text vertically on a y
        // coordinate.
        activeTextOffset = (-activeTextPaint.ascent() - activeTextPaint.descent()) * 0.5f;
        plainTextOffset = (-plainTextPaint.ascent() - plainTextPaint.descent()) * 0.5f;
        labelBaseline = (-labelPaint.ascent() - labelPaint.descent());
    }

    @Override
    public void computeScroll() {
        // Animating the size change takes priority over scrolling
        if (animator.tick()) {
            // The scale is applied and the metrics updated before scrolling, so the scroll
            // position matches the new content width.
            scale = animator.currentFraction;
            updateMetrics();
            scrollX = animator.current;
        } else {
            if (scroller.computeScrollOffset()) {
                scrollX = scroller.getCurrX();
            } else {
                return;
            }
        }
        scrollTo(this.scrollX, 0);
        postInvalidateOnAnimation();
    }

    /**
     * Tries to scroll the piano by the provided amount, kept within the
     * content bounds.
     *
     * @return whether the view has actually scrolled.
     */
    public final boolean scrollBy(float dx) {
        // When the content is narrower than the view, maxScroll is negative and the clamp below
        // pins scrollX to that negative maxScroll.
        int maxScroll = (int) (contentWidth - viewWidth);
        if (dx > 0) {
            if (scrollX >= maxScroll) {
                return false;
            }
        } else if (scrollX <= 0) {
            return false;
        }

        scrollX += dx;
        if (scrollX < 0) {
            scrollX = 0;
        } else if (scrollX > maxScroll) {
            scrollX = maxScroll;
        }

        scrollTo(scrollX, 0);

        return true;
    }

    @Override
    @SuppressLint({ "MissingSuperCall", "WrongCall" })
    public void draw(Canvas canvas) {
        // View.draw is bypassed, so its background, foreground and scrollbars are never drawn.
        // onDraw paints everything.
        onDraw(canvas);
    }

    @Override
    public void onDraw(Canvas canvas) {
        canvas.drawColor(backgroundColor);

        int left = scrollX;
        int right = left + viewWidth;

        // White keys at the edges of the visible area
        int firstWhiteNote = (int) (left / scale);
        int lastWhiteNote = (int) (right / scale);

        // One more key on each side so partly visible keys get drawn
        if (firstWhiteNote > 0) {
            firstWhiteNote--;
        }
        // The drawn range is extended by one key on each side.
        if (lastWhiteNote < 120) {
            lastWhiteNote++;
        }

        int firstNote = whiteKeyToNote(firstWhiteNote);
        int lastNote = whiteKeyToNote(lastWhiteNote);

        if (drawTouchableLimit) {
            // Shade the keys outside notes 36 to 95
            if (firstNote < 36) {
                // White key 21 is the C of octave 3, which is note 36. White key 56 is note 96, so
                // notes 36..95 stay unshaded.
                canvas.drawRect(0, 0, 21 * scale, totalHeight, outOfRangePaint);
            }
            if (lastNote > 95) {
                canvas.drawRect(56 * scale, 0, contentWidth, totalHeight, outOfRangePaint);
            }
        }

        float left_ = firstWhiteNote * scale;

        // Start drawing white keys by stroking them
        whiteKeyRect.left = left_;
        whiteKeyRect.right = left_ + scale;

        // The strip is inset by half the stroke width so the top and bottom strokes are not
        // clipped.
        whiteKeyRect.top = strokeWidth * 0.5f;
        whiteKeyRect.bottom = whiteKeyRect.top + viewHeight - strokeWidth;
        blackKeyRect.bottom = whiteKeyRect.bottom - keyInset;
        blackKeyRect.top = blackKeyRect.bottom - keyCornerRadius * 2;

        float top = blackKeyRect.bottom - keyCornerRadius;
        float textLeft = scale * 0.5f + left_; // center x of the marker
        // With scale 40 and blackKeyWidth 28, the label is centred at (40 - 14) / 2 = 13 px,
        // between the key's left edge and the C# overlapping it.
        float center = (scale - blackKeyWidth * 0.5f) * 0.5f; // centers the label left of the next black key

        // The outer outline spans one stroke width past each side of the visible area, so its
        // vertical edges stay off screen.
        canvas.drawRect(scrollX - strokeWidth, whiteKeyRect.top, scrollX + viewWidth + strokeWidth,
                whiteKeyRect.bottom, keyStrokePaint);

        // Base note index of the chord octave needed for display
        int chordBase = chordTransposer.chordNotes.octave * 12;
        int pitchClass = firstNote % 12;

        // Scale labels use mode 1 while limited to the chord, except in modes 0 and 5
        int drawType = scaleInfoMode;
        if (drawType != 0 && drawType != 5 && limitToChord) {
            drawType = 1;
        }

        // Draw white keys and alternately paint backgrounds
        for (int note = firstNote, m = pitchClass, alternate = 0; note <= lastNote; note++, m++) {
            String label = null;
            if (m == 12) {
                m = 0;
            }

            // Bits 0, 2, 4, 5, 7, 9 and 11 are set in blackKeyMask, so this pass handles only the
            // pitches of C, D, E, F, G, A and B.
            if ((blackKeyMask & 1 << m) == 0) {
                continue;
            }

            // Notes below 63 index the low word directly, and higher notes use bit note - 63 of
            // the high word. This is the same split used by the chord, scale and pressed sets.
            long n = 1L << (note < 63 ? note : note - 63);

            long levelCN = note < 63 ? chordTransposer.chordNotes.lowBits : chordTransposer.chordNotes.highBits;
            long levelSN = note < 63 ? chordTransposer.scaleNotes.lowBits : chordTransposer.scaleNotes.highBits;
            long chordHit = levelCN & n;

            if (chordHit != 0) {
                if (chordInfoMode != 0) {
                    label = chordTransposer.chordLabel(chordBase, note, m, chordInfoMode);
                }
            } else if ((levelSN & n) != 0 && drawType != 0) {
                label = chordTransposer.scaleLabel(note, m, drawType, !plainChordMode);
            }

            blackKeyRect.left = textLeft - keyCornerRadius;
            blackKeyRect.right = keyCornerRadius + textLeft;

            long j = (note < 63 ? chordTransposer.selectedNotes.lowBits : chordTransposer.selectedNotes.highBits) & n;
            Paint paint = j != 0 ? pressedPaint : keyStrokePaint;

            // pressed keys are filled, every other key gets a stroke
            if (j != 0 || alternate != 0) {
                canvas.drawRect(whiteKeyRect, paint);
            }
            alternate ^= 1;

            // label the C of each octave
            if (m == 0) {
                // Labels start at "-1" for notes 0..11, so note 60 is labelled "4". The array
                // covers note / 12 up to 13.
                canvas.drawText(OCTAVE_LABELS[note / 12], whiteKeyRect.left + center,
                        whiteKeyRect.top + labelBaseline + octaveTopInset, labelPaint);
            }

            left_ += scale;
            whiteKeyRect.left = left_;
            whiteKeyRect.right = scale + left_;

            if (((levelCN | levelSN) & n) != 0) {
                if (chordHit != 0) {
                    // draw the chord key
                    if (m == ChordCache.current.tonalityIndex) {
                        canvas.drawRoundRect(blackKeyRect, chordCornerRadius, chordCornerRadius, chordPaint);
                        if ((levelSN & n) != 0) {
                            canvas.drawRoundRect(blackKeyRect, chordCornerRadius, chordCornerRadius, activeStrokePaint);
                        }
                    } else {
                        canvas.drawRoundRect(blackKeyRect, keyCornerRadius, keyCornerRadius, chordPaint);
                        if ((levelSN & n) != 0) {
                            canvas.drawRoundRect(blackKeyRect, keyCornerRadius, keyCornerRadius, activeStrokePaint);
                        }
                    }

                    if (label != null) {
                        canvas.drawText(label, textLeft, activeTextOffset + top, activeTextPaint);
                    }
                } else {
                    // draw the scale key
                    float radius = m == chordTransposer.scaleState.step ? chordCornerRadius : keyCornerRadius;
                    canvas.drawRoundRect(blackKeyRect, radius, radius, plainPaint);

                    if (label != null) {
                        canvas.drawText(label, textLeft, plainTextOffset + top, plainTextPaint);
                    }
                }
            }

            textLeft = scale + textLeft;
        }

        // Black keys are centered on the boundaries between white keys
        left_ = firstWhiteNote * scale;
        // The first black-key slot is centred on the left edge of the first drawn white key.
        whiteKeyRect.left = left_ - blackKeyWidth * 0.5f;
        whiteKeyRect.right = whiteKeyRect.left + blackKeyWidth;

        top = 0;
        whiteKeyRect.top = top;
        whiteKeyRect.bottom = octaveTopLimit + top;

        blackKeyRect.bottom = whiteKeyRect.bottom - keyInset;
        blackKeyRect.top = blackKeyRect.bottom - keyCornerRadius * 2;

        top = blackKeyRect.bottom - keyCornerRadius;

        chordBase = chordTransposer.chordNotes.octave * 12;

        drawType = scaleInfoMode;
        if (drawType != 0 && drawType != 5 && limitToChord) {
            drawType = 1;
        }

        // Draw black keys
        for (int note = firstNote, m = pitchClass; note <= lastNote; note++, m++) {
            if (m == 12) {
                m = 0;
            }

            // Each white-key pitch moves the boundary one key width to the right. A black-key
            // pitch is drawn on the boundary reached so far without moving. For example, C moves
            // to the C|D boundary, C# is drawn there, then D moves to D|E.
            if ((1 << m & whiteKeyMask) == 0) {
                whiteKeyRect.left += scale;
                whiteKeyRect.right += scale;
                left_ += scale;
                continue;
            }

            long n = 1L << (note < 63 ? note : note - 63);

            long levelCN = note < 63 ? chordTransposer.chordNotes.lowBits : chordTransposer.chordNotes.highBits;
            long levelSN = note < 63 ? chordTransposer.scaleNotes.lowBits : chordTransposer.scaleNotes.highBits;
            long chordHit = levelCN & n;

            String label;
            if (chordHit != 0) {
                if (chordInfoMode != 0) {
                    label = chordTransposer.chordLabel(chordBase, note, m, chordInfoMode);
                } else {
                    label = null;
                }
            } else if ((levelSN & n) != 0 && drawType != 0) {
                label = chordTransposer.scaleLabel(note, m, drawType, !plainChordMode);
            } else {
                label = null;
            }

            blackKeyRect.left = left_ - keyCornerRadius;
            blackKeyRect.right = keyCornerRadius + left_;

            long j = (note < 63 ? chordTransposer.selectedNotes.lowBits : chordTransposer.selectedNotes.highBits) & n;
            Paint paint = j != 0 ? pressedPaint : blackKeyPaint;

            canvas.drawRoundRect(whiteKeyRect, blackKeyCornerRadius, blackKeyCornerRadius, paint);

            if (((levelCN | levelSN) & n) != 0) {
                if (chordHit != 0) {
                    // draw the chord key
                    if (m == ChordCache.current.tonalityIndex) {
                        canvas.drawRoundRect(blackKeyRect, chordCornerRadius, chordCornerRadius, chordPaint);
                        if ((n & levelSN) != 0) {
                            canvas.drawRoundRect(blackKeyRect, chordCornerRadius, chordCornerRadius, activeStrokePaint);
                        }
                    } else {
                        canvas.drawRoundRect(blackKeyRect, keyCornerRadius, keyCornerRadius, chordPaint);
                        if ((n & levelSN) != 0) {
                            canvas.drawRoundRect(blackKeyRect, keyCornerRadius, keyCornerRadius, activeStrokePaint);
                        }
                    }

                    if (label != null) {
                        canvas.drawText(label, left_, activeTextOffset + top, activeTextPaint);
                    }
                } else {
                    // draw the scale key
                    float radius = m == chordTransposer.scaleState.step ? chordCornerRadius : keyCornerRadius;
                    canvas.drawRoundRect(blackKeyRect, radius, radius, plainPaint);

                    if (label != null) {
                        canvas.drawText(label, left_, plainTextOffset + top, plainTextPaint);
                    }
                }
            }
        }
    }

    /**
     * Finds the key under a point and returns its note number.
     *
     * @param x x-coordinate from a touch event
     * @param y y-coordinate from a touch event
     * @return the note number of the key at the point, or {@code -1} if a
     *         coordinate is negative.
     */
    public final int keyAt(float x, float y) {
        if (y < 0 || x < 0) {
            return -1;
        }

        float pos = x + scrollX;

        // pos is in content coordinates. i is the white key under it and base is its octave.
        int i = (int) (pos / scale), base = i / 7;
        int step = i % 7;

        int note;

        switch (step) {
            case 1:
                note = base * 12 + 2;
                break;
            case 2:
                note = base * 12 + 4;
                break;
            case 3:
                note = base * 12 + 5;
                break;
            case 4:
                note = base * 12 + 7;
                break;
            case 5:
                note = base * 12 + 9;
                break;
            case 6:
                note = base * 12 + 11;
                break;
            default:
                note = base * 12;
                break;
        }

        // In the black key area the edges of a white key belong to its neighbours
        if (y < octaveTopLimit) {
            // In the upper 60% of the height, half a black key's width at each inner edge belongs
            // to the black key. With scale 40 and blackKeyWidth 28, white key D spans 40..80, and
            // pos 50 < 54 gives C# (1).
            int keyLeft = (int) (i * scale);
            int leftEdge = (int) (blackKeyWidth * 0.5f + keyLeft);
            int rightEdge = (int) ((keyLeft + (int) scale) - blackKeyWidth * 0.5f);
            switch (step) {
                // C and F have a black key only on their right, and E and B have one only on their
                // left.
                case 0: case 3:
                    if (pos > rightEdge) {
                        note++;
                    }
                    break;
                case 2: case 6:
                    if (pos < leftEdge) {
                        note--;
                    }
                    break;
                default:
                    if (pos < leftEdge) {
                        note--;
                    }
                    if (pos > rightEdge) {
                        note++;
                    }
                    break;
            }
        }

        return note;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean ret;

        boolean needsInvalidate;
        boolean needsRelease = false;

        final int action = event.getActionMasked();

        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);

        // The pointer going up is left out
        final int skipIndex = action == MotionEvent.ACTION_POINTER_UP ? event.getActionIndex() : -1;

        // Horizontal span of the active pointers; newly touched keys are pressed
        float minX = viewWidth;
        float maxX = 0f;
        final int count = event.getPointerCount();
        for (int i = 0; i < count; i++) {
            if (skipIndex == i) continue;

            float x = event.getX(i);
            if (x < minX) {
                minX = x;
            }
            if (x > maxX) {
                maxX = x;
            }

            // Only mark if the action is down or pointer down
            if (!selectable || (action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_POINTER_DOWN)) {
                continue;
            }

            // On a pointer-down, every active pointer's key is passed to press, not only the new
            // pointer's. A negative coordinate presses note 0.
            int key = keyAt(x, event.getY(i));
            chordTransposer.selectedNotes.press(key <= -1 ? 0 : key);
            needsRelease = true;
        }

        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                downMinX = minX;
                lastMinX = minX;
                downMaxX = maxX;
                lastMaxX = maxX;

                // Stop any fling in progress
                ret = isScrolling = !scroller.isFinished();
                if (!scroller.isFinished()) {
                    scroller.abortAnimation();
                }

                isScrolling = false;
                isScaling = false;
                if (!(animator.progress >= 1f)) {
                    animator.running = false;
                }

                if ((selectable && chordTransposer.selectedNotes.lowBits != 0L)
                        || chordTransposer.selectedNotes.highBits != 0L) {
                    needsRelease = true;
                }

                needsInvalidate = true;
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                final float distance = maxX - minX;
                final float lastDistance = lastMaxX - lastMinX;
                final float dd = distance - lastDistance;

                final float downFocusX = (downMinX + downMaxX) * 0.5f;
                final float focalX = (minX + maxX) * 0.5f;
                final float scrollXDelta = (lastMinX + lastMaxX) * 0.5f - focalX;
                final float scrollX1 = minX - lastMinX;
                final float scrollX2 = maxX - lastMaxX;
                final float scrollX1Orig = minX - downMinX;
                final float scrollX2Orig = maxX - downMaxX;

                // Pinch zoom starts only when the span between the outermost pointers changes by
                // more than the touch slop within one event.
                if (!isScaling && count > 1 && dd * dd > touchSlopSquare) {
                    isScaling = true;
                    ret = true;
                } else {
                    ret = false;
                }

                // The scale is clamped first so that the limit check below sees a value within
                // bounds.
                if (isScaling && count > 1) {
                    // Bind existing scale now
                    if (scale < minScale) {
                        scale = minScale;
                    } else if (scale > maxScale) {
                        scale = maxScale;
                    }

                    boolean scaled;
                    if (dd > 0 ? scale >= maxScale : scale <= minScale) {
                        // Already at the limit in the stretch direction
                        scaled = false;
                    } else {
                        float distDelta = Math.abs(dd);
                        float scrollXDeltaM = Math.abs(scrollX1);
                        float center = distDelta > 0 ? scrollXDeltaM / distDelta : 0;

                        // New scaling
                        float z = distance / lastDistance;
                        float horiMax = contentWidth;

                        scale = scale * z;

                        if (scale < minScale) {
                            scale = minScale;
                        } else if (scale > maxScale) {
                            scale = maxScale;
                        }

                        float xFocus = (distance * center + minX + dd + scrollX) / horiMax;

                        // updateMetrics must run before scrollBy, because scrollBy bounds the
                        // scroll by the new contentWidth.
                        updateMetrics();
                        // The scroll moves by the growth in content width times xFocus, a fraction
                        // of the old width, so the area near the fingers stays roughly in place.
                        // Growing by 280 px at xFocus 0.5 scrolls by 140.
                        scrollBy((contentWidth - horiMax) * xFocus);
                        postInvalidateOnAnimation();

                        scaled = true;
                    }

                    if (scaled) {
                        // Only reset point location if the event was scaling event.
                        lastMinX = minX;
                        lastMaxX = maxX;

                        needsInvalidate = true;
                        ret = true;
                    } else {
                        needsInvalidate = false;
                    }
                } else {
                    needsInvalidate = false;
                }

                // Start scrolling once the fingers moved far enough in the same direction
                if (!isScrolling) {
                    // The focal point's horizontal travel since the down must pass the slop. With
                    // two pointers, both must have moved the same way.
                    int distVertY = (int) (focalX - downFocusX);
                    if ((count == 1 || (scrollX1Orig > 0 && scrollX2Orig > 0) || (scrollX1Orig < 0 && scrollX2Orig < 0))
                            && distVertY * distVertY > touchSlopSquare) {
                        isScrolling = true;
                        ret = true;
                    }
                }

                if (isScrolling) {
                    boolean together = count == 1 || (scrollX1 > 0 && scrollX2 > 0) || (scrollX1 < 0 && scrollX2 < 0);

                    lastMinX = minX;
                    lastMaxX = maxX;

                    if (together) {
                        // scrollXDelta is the previous focal x minus the current one. Moving the
                        // fingers 10 px right gives -10, so the content follows the fingers.
                        needsInvalidate |= scrollBy(scrollXDelta);
                    }

                    ret = true;
                }

                // Cancel the selected note
                if (needsInvalidate && ((selectable && chordTransposer.selectedNotes.lowBits != 0L)
                        || chordTransposer.selectedNotes.highBits != 0L)) {
                    chordTransposer.selectedNotes.clear();
                    needsRelease = true;
                }

                break;
            }
            case MotionEvent.ACTION_POINTER_DOWN: {
                downMinX = minX;
                lastMinX = minX;
                downMaxX = maxX;
                lastMaxX = maxX;

                needsInvalidate = true;
                ret = true;

                break;
            }
            case MotionEvent.ACTION_POINTER_UP: {
                downMinX = minX;
                lastMinX = minX;
                downMaxX = maxX;
                lastMaxX = maxX;

                final VelocityTracker velocityTracker = this.velocityTracker;
                // Velocities are in px per second, capped at maxFlingVelocity.
                velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);

                // Drop the tracked velocity when a remaining pointer moves against the lifted one
                final int index = event.getActionIndex();
                final int id = event.getPointerId(index);
                final float velocityX = velocityTracker.getXVelocity(id);

                for (int i = 0; i < count; i++) {
                    if (i == index) continue;

                    final int activeId = event.getPointerId(i);
                    final float velocity = velocityTracker.getXVelocity(activeId);

                    // If a remaining pointer moves against the lifted one, the gesture was a
                    // pinch. The tracker is cleared so the later up does not fling.
                    if (velocity * velocityX < 0) {
                        velocityTracker.clear();
                        break;
                    }
                }

                // Release the lifted pointer's key
                if ((selectable && chordTransposer.selectedNotes.lowBits != 0L)
                        || chordTransposer.selectedNotes.highBits != 0L) {
                    releaseNote(keyAt(event.getX(index), event.getY(index)));
                    needsInvalidate = true;
                    needsRelease = true;
                } else {
                    needsInvalidate = true;
                }

                ret = false;
                break;
            }
            case MotionEvent.ACTION_CANCEL: {
                // Ensure that a canceled pointer won't have playing notes
                if ((selectable && chordTransposer.selectedNotes.lowBits != 0L)
                        || chordTransposer.selectedNotes.highBits != 0L) {
                    chordTransposer.selectedNotes.clear();
                    needsInvalidate = true;
                    needsRelease = true;
                } else {
                    needsInvalidate = false;
                }

                if (velocityTracker != null) {
                    velocityTracker.recycle();
                    velocityTracker = null;
                }

                isScrolling = false;
                interceptRequested = false;
                isScaling = false;
                ret = false;
                break;
            }
            case MotionEvent.ACTION_UP: {
                // Get the unit px/s velocities for the current pointer
                final VelocityTracker velocityTracker = this.velocityTracker;
                final int pointerId = event.getPointerId(0);
                velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);

                final int velocityX = (int) velocityTracker.getXVelocity(pointerId);
                if (isScrolling && Math.abs(velocityX) > minFlingVelocity) {
                    // The content moves against the finger
                    final int flingVelocity = -velocityX;
                    final int max = (int) (contentWidth - viewWidth);
                    final int start = scrollX;
                    // No fling is started when already at an edge and moving further past it.
                    if (!(start <= 0 && flingVelocity <= 0 || start >= max && flingVelocity >= 0)) {
                        scroller.fling(start, 0, flingVelocity, 0, 0, max, 0, 0);
                        postInvalidateOnAnimation();
                    }

                    needsInvalidate = true;
                } else {
                    needsInvalidate = false;
                }

                // Recycle the velocity tracker
                if (this.velocityTracker != null) {
                    this.velocityTracker.recycle();
                    this.velocityTracker = null;
                }

                isScrolling = false;
                interceptRequested = false;
                isScaling = false;

                // Then remove the selected note
                if ((selectable && chordTransposer.selectedNotes.lowBits != 0L)
                        || chordTransposer.selectedNotes.highBits != 0L) {
                    // The key under the last pointer is released before the whole pressed set is
                    // cleared.
                    releaseNote(keyAt(event.getX(0), event.getY(0)));
                    chordTransposer.selectedNotes.clear();
                    needsRelease = true;
                    needsInvalidate = true;
                }

                ret = false;
                break;
            }
            default: {
                ret = false;
                needsInvalidate = false;
                break;
            }
        }

        // Parent interception is disallowed once per gesture. The flag is reset on up and cancel.
        if (ret && !interceptRequested) {
            interceptRequested = true;

            ViewParent parent = getParent();
            if (parent != null) {
                parent.requestDisallowInterceptTouchEvent(true);
            }
        }

        if (needsInvalidate) {
            postInvalidateOnAnimation();
        }

        // The whole low and high pressed sets are sent each time, including empty ones after a
        // clear.
        if (needsRelease) {
            AudioEngine.nPress(chordTransposer.selectedNotes.lowBits, chordTransposer.selectedNotes.highBits, 7, 100);
        }

        // Every event is consumed, including ACTION_DOWN, so the view receives the rest of the
        // gesture.
        return true;
    }

    /**
     * Releases a pressed key and, depending on the selection mode, adds the
     * note to the chord or to the scale.
     *
     * @param note the note number of the released key
     */
    public final void releaseNote(int note) {
        // Nothing happens when the target of the current selection mode is hidden.
        if ((selectionMode == 0 && !chordVisible) ||
                (selectionMode == 1 && !scaleVisible)) {
            return;
        }

        int pressed = note > -1 ? note : 0;

        if (chordTransposer.selectedNotes.contains(note)) {
            chordTransposer.selectedNotes.add(pressed);

            switch (selectionMode) {
                case 0: {
                    // Chord selection turns the shading of keys outside 36..95 back on.
                    drawTouchableLimit = true;

                    // Only notes 36 to 95 can join the chord
                    if (chordTransposer.chordNotes.contains(note)
                            || (note >= 36 && note <= 95)) {
                        chordTransposer.chordNotes.add(note);
                    }

                    if (listener != null) {
                        listener.notifyChordChanged(chordTransposer.chordNotes, null);
                    }
                    break;
                }
                case 1: {
                    // Scale selection sets limitToChord, which switches onDraw's scale labels to
                    // draw type 1.
                    limitToChord = true;
                    chordTransposer.scaleNotes.add(note);
                    if (listener != null) {
                        listener.notifyChordChanged(chordTransposer.scaleNotes, null);
                    }
                    break;
                }
            }
        }
    }

    /**
     * Shows a chord, or clears the chord notes when chords are hidden.
     *
     * @param octave octave used for the chord and the visible range
     * @param chord the chord to show
     * @param animate chooses the animator transition
     */
    public void showChord(int octave, int chord, boolean animate) {
        limitToChord = false;
        drawTouchableLimit = false;

        // Running animations are stopped so that updateDisplay starts from the settled scroll and
        // scale.
        animator.running = false;
        scroller.forceFinished(true);

        if (chordVisible) {
            chordTransposer.buildChord(octave, chord);
        } else {
            chordTransposer.chordNotes.clear();
        }

        updateDisplay(octave, animate);
    }

    /**
     * Sets the key and scale type and then the scale state.
     *
     * @param maj passed on to {@link #setChordState}
     * @param key the key offset from {@code c}.
     * @param scaleType the scale type index.
     * @param harmonyType passed on to {@link #setChordState}
     */
    public void setInstrumentSound(boolean maj, int key, int scaleType, int harmonyType) {
        limitToChord = false;
        drawTouchableLimit = false;

        animator.running = false;
        scroller.forceFinished(true);

        // Calculate scale from key
        ScaleState ss = chordTransposer.scaleState;

        ss.step = key;

        // key selects a column of chordTable's current row, so it must stay within that row.
        ss.pitch = ChordNotes.chordTable[ChordNotes.rowIndex][key];
        ss.keyMask = scaleType;

        ScaleTables.updateFromKey(ss);
        ScaleTables.computeNoteTable(chordTransposer.scaleState);

        setChordState(maj, harmonyType);
    }

    /**
     * Builds the scale notes, or clears them when scales are hidden, and
     * refreshes the display.
     *
     * @param maj stored as {@link #plainChordMode}
     * @param harm passed to the transposer and used as octave for the display
     */
    public void setChordState(boolean maj, int harm) {
        limitToChord = false;
        drawTouchableLimit = false;

        if (scaleVisible) {
            plainChordMode = maj;
            chordTransposer.setChord(maj, harm);
        } else {
            chordTransposer.scaleNotes.clear();
        }

        // harm is also the octave shown when nothing is marked.
        updateDisplay(harm, true);
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (needsLayout) {
            viewWidth = right - left;
            // On the first layout only, 35 white keys fill the width and the view scrolls to key
            // 21, which is note 36. A 1050 px view gives scale 30 and scrollX 630.
            scale = viewWidth / 35.0f;

            // Between 35 and 4 white keys fit in the view
            minScale = viewWidth / 35.0f;
            maxScale = viewWidth / 4.0f;

            scrollX = (int) (scale * 21.0f);
            scrollTo(scrollX, 0);

            activeTextPaint.setTextSize(textSize);
            plainTextPaint.setTextSize(textSize);
            labelPaint.setTextSize(textSize);
        }

        totalHeight = bottom - top;
        viewHeight = totalHeight;

        // Black keys take 60% of the height
        octaveTopLimit = viewHeight * 0.6f;

        // maxKeyRadius is a static of KeyboardInterface, so every keyboard view shares the value
        // set by the last layout. It keeps a marker inside the white area below the black keys:
        // height 200 and inset 8 give (80 - 16) / 2 = 32.
        KeyboardInterface.maxKeyRadius = (viewHeight - octaveTopLimit - keyInset * 2.0f) * 0.5f;
        updateMetrics();

        // The visible range is refitted on every layout under the current rangeMode, with octave 5
        // as the fallback.
        updateDisplay(5, false);

        needsLayout = false;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The height always comes from heightLevels[heightIndex], whatever the parent's height
        // spec.
        setMeasuredDimension(widthMeasureSpec, heightLevels[heightIndex]);
    }

    @Override
    public void setChordVisibility(boolean visible) {
        super.setChordVisibility(visible);
        if (!visible) {
            chordTransposer.chordNotes.clear();
        }
    }

    public void setDrawTouchableLimit(boolean drawLimit) {
        drawTouchableLimit = drawLimit;
    }

    /**
     * Sets how {@link #updateDisplay} fits the visible range.
     *
     * @param mode the new {@link #rangeMode}.
     */
    public void setRange(int mode) {
        rangeMode = mode;
    }

    @Override
    public void setScaleVisibility(boolean visible) {
        super.setScaleVisibility(visible);
        if (!visible) {
            chordTransposer.scaleNotes.clear();
        }
    }

    /**
     * Animates scroll position and zoom to fit the marked notes according to
     * {@link #rangeMode}.
     *
     * @param octave the octave shown when no note is marked.
     * @param l chooses the animator transition.
     */
    public void updateDisplay(int octave, boolean l) {
        long curLeft = 0;
        long curRight = 0;

        if (chordVisible) {
            curLeft |= chordTransposer.chordNotes.lowBits;
            curRight |= chordTransposer.chordNotes.highBits;
        }

        if (scaleVisible && !plainChordMode) {
            curLeft |= chordTransposer.scaleNotes.lowBits;
            curRight |= chordTransposer.scaleNotes.highBits;
        }

        // Nothing marked: use the whole given octave
        if (curLeft == 0 && curRight == 0) {
            int i = octave * 12;
            if (octave < 6) {
                // With nothing marked, the given octave's twelve notes are set across both words:
                // the low word holds notes 0 to 62 and the high word holds notes 63 and up at bit
                // note - 63. For octave 5 (i = 60), bits 60..62 go in the low word (bit 63 is
                // masked off) and 0xFFF >> 3 = 0x1FF puts notes 63..71 in the high word.
                curLeft = 0x7FFFFFFFFFFFFFFFL & 0xFFFL << i;
                curRight = 0xFFFL >> 63 - i;
            } else {
                curRight = 0xFFFL << i - 63 & 0x7FFFFFFFFFFFFFFFL;
                curLeft = 0;
            }
        }

        // The transition starts from the current scroll and zoom. Callers stop the scroller and
        // animator first, so these values have settled.
        animator.startValue = scrollX;
        animator.startFraction = scale;

        // Lowest and highest octave holding a marked note
        int first = 10, last = 10;

        // Each 12-bit group of the low word is one octave, so j = 5 only reaches notes 60..62. The
        // scan stops early once no higher bits remain.
        if (curLeft != 0) {
            long so = curLeft;
            for (int j = 0; j < 6; j++) {
                if ((so & 0xFFFL) != 0) {
                    if (j < first) first = j;
                    last = j;
                }
                so >>= 12;
                if (so == 0) {
                    break;
                }
            }
        }
        // The low 9 bits of the high word are notes 63..71, which complete octave 5.
        if ((0x1FFL & curRight) != 0) {
            if (5 < first) first = 5;
            last = 5;
        }
        // After dropping those 9 bits, each 12-bit group is one whole octave from octave 6 upward.
        // With no marked note, first and last stay at 10.
        long so = curRight >> 9;
        if (so != 0) {
            for (int j = 6; j < 10; j++) {
                if ((so & 0xFFFL) != 0) {
                    if (j < first) first = j;
                    last = j;
                }
                so >>= 12;
                if (so == 0) {
                    break;
                }
            }
        }

        int firstNote;
        int lastNote;
        if (curLeft == 0 && curRight == 0) {
            // This is reached only if the bits are still empty after the fallback above. Then
            // firstNote = 54 and lastNote = 66.
            firstNote = (int) (9 * 0.5f * 12.0f);
            lastNote = firstNote + 12;
        } else {
            firstNote = first * 12;
            // lastNote becomes the first note of the octave above the highest marked one. For
            // example, last = 4 gives lastNote = 60, and the downward search in the modes starts
            // there.
            last++;
            lastNote = last * 12;
        }

        switch (rangeMode) {
            case 0: {
                // Fit the white keys from the lowest to the highest marked note
                int lcd = 0;
                for (int i = firstNote; i < firstNote + 12; i++) {
                    if ((1L << (i < 63 ? i : i - 63) & (i < 63 ? curLeft : curRight)) != 0) {
                        int pc = i % 12;
                        // lcd is the white-key index of the left edge of the lowest marked note. A
                        // black key counts from the white key below it, because its left half lies
                        // over that key. C4 (48) gives 28, and C#4 (49) gives round(0) = 28 too.
                        lcd = i / 12 * 7 + Math.round(pc < 5 ? pc * 0.5f - 0.5f : pc * 0.5f);
                        break;
                    }
                }
                int prime = lastNote;
                for (int i = lastNote; i >= lastNote - 12; i--) {
                    if ((1L << (i < 63 ? i : i - 63) & (i < 63 ? curLeft : curRight)) != 0) {
                        int pc = i % 12;
                        // prime is the exclusive right edge, one past the white key. A black key
                        // rounds up to include the white key above it. G4 (55) gives 28 + 5 = 33,
                        // so C4..G4 spans 5 keys.
                        prime = i / 12 * 7 + Math.round(pc < 5 ? pc * 0.5f + 1.0f : pc * 0.5f + 1.5f);
                        break;
                    }
                }
                float keys = prime - lcd;
                // The zoom is clamped between 4 and 35 white keys across the view, the same bounds
                // as minScale and maxScale. Five keys on a 1000 px view give a key width of 200.
                float scaleV = viewWidth / (keys > 4.0f ? Math.min(keys, 35.0f) : 4.0f);
                animator.endValue = Math.round(lcd * scaleV);
                animator.endFraction = scaleV;
                break;
            }
            case 1: {
                // Whole octaves, at least instrumentRangeOctaves of them
                float octaves = Math.max((lastNote - firstNote) / 12, instrumentRangeOctaves) * 7.0f;
                float scaleV = viewWidth / (octaves > 4.0f ? Math.min(octaves, 35.0f) : 4.0f);
                if (curLeft != 0 || curRight != 0) {
                    animator.endValue = Math.round(firstNote / 12.0f * 7.0f * scaleV);
                } else {
                    animator.endValue = 0;
                }
                animator.endFraction = scaleV;
                break;
            }
            case 2: {
                // Fit the halves of the octaves that hold the lowest and highest marked notes
                int lowNote = 0;
                for (int i = firstNote; i < firstNote + 12; i++) {
                    if ((1L << (i < 63 ? i : i - 63) & (i < 63 ? curLeft : curRight)) == 0) {
                        continue;
                    }
                    int pc = i >= 12 ? i % 12 : i;
                    // The range starts at C when the lowest note lies in C..E, and at F otherwise.
                    lowNote = i / 12 * 12;
                    if (pc >= 5) {
                        lowNote += 5;
                    }
                    break;
                }
                int highNote = 0;
                for (int i = lastNote; i >= lastNote - 12; i--) {
                    if ((1L << (i < 63 ? i : i - 63) & (i < 63 ? curLeft : curRight)) == 0) {
                        continue;
                    }
                    int pc = i >= 12 ? i % 12 : i;
                    int base = i / 12 * 12;
                    // The range ends at E when the highest note lies in C..E, and at B otherwise.
                    // For marked E4 (52) and A4 (57), it runs from 48 to 59.
                    highNote = pc < 5 ? base + 4 : base + 11;
                    break;
                }
                // The range counts both ends, so 48..59 gives 7 keys. offset = intervalSteps(0,
                // 48) - 1 = 28 is the white-key index of C4.
                float keys = intervalSteps(lowNote, highNote);
                int offset = intervalSteps(0, lowNote) - 1;
                float scaleV = viewWidth / (keys > 4.0f ? Math.min(keys, 35.0f) : 4.0f);
                animator.endValue = Math.round(offset * scaleV);
                animator.endFraction = scaleV;
                break;
            }
            case 3: {
                // Whole octaves, at least defaultRangeOctaves of them
                float fillDefaultOctaves = Math.max((lastNote - firstNote) / 12, defaultRangeOctaves) * 7.0f;
                float scaleV = viewWidth / (fillDefaultOctaves > 4.0f ?
                        Math.min(fillDefaultOctaves, 35.0f) : 4.0f);
                if (curLeft != 0 || curRight != 0) {
                    animator.endValue = Math.round(firstNote / 12.0f * 7.0f * scaleV);
                } else {
                    animator.endValue = 0;
                }
                animator.endFraction = scaleV;
                break;
            }
            case 4: {
                // Five octaves, starting where the marked notes are best centered
                int lcd = 0;
                for (int i = firstNote; i < firstNote + 12; i++) {
                    if (((i < 63 ? curLeft : curRight) & 1L << (i < 63 ? i : i - 63)) != 0) {
                        int pc = i % 12;
                        lcd = i / 12 * 7 + Math.round(pc < 5 ? pc * 0.5f - 0.5f : pc * 0.5f);
                        break;
                    }
                }
                int prime = lastNote;
                for (int i = lastNote; i >= lastNote - 12; i--) {
                    if (((i < 63 ? curLeft : curRight) & 1L << (i < 63 ? i : i - 63)) != 0) {
                        int pc = i % 12;
                        prime = i / 12 * 7 + Math.round(pc < 5 ? pc * 0.5f + 1.0f : pc * 0.5f + 1.5f);
                        break;
                    }
                }
                // lowOctave and highOctave come from the white-key edges. highOctave is exclusive,
                // so C4..G4 (lcd 28, prime 33) gives 4 and 5.
                int lowOctave = lcd / 7;
                int highOctave = prime / 7 + 1;
                int startOctave = 5;
                if (lowOctave == 0 && highOctave == 11) {
                    startOctave = 3;
                } else {
                    // Half of the spare octaves out of five go below the marked ones, and one more
                    // when prime ends early in its octave (prime % 7 < 4). For C4..G4: 4 - (2 + 0)
                    // = 2, so octaves 2..6 are shown.
                    int start = lowOctave - ((int) ((5 - (highOctave - lowOctave)) * 0.5f)
                            + (prime % 7 < 4 ? 1 : 0));
                    if (start < 0) {
                        start = 0;
                    }
                    // A start above 4 keeps the default start octave of 5.
                    if (start + 5 < 10) {
                        startOctave = start;
                    }
                }
                // Mode 4 always shows exactly 35 white keys, which is five octaves.
                float scaleV = viewWidth / 35.0f;
                animator.endValue = (int) (startOctave * 7 * scaleV);
                animator.endFraction = scaleV;
                break;
            }
            case 5: {
                // Keep the current range
                postInvalidateOnAnimation();
                // Mode 5 returns before updateMetrics and before the animator is started, so
                // scroll and zoom stay as they are.
                return;
            }
            default:
                break;
        }

        // The metrics follow the current scale. The new scale arrives through computeScroll while
        // the animator ticks.
        updateMetrics();

        if (l)
            animator.reset();
        else
            animator.reverse();

        postInvalidateOnAnimation();
    }

}
