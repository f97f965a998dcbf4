package com.mivatia.pocketcomposer.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import app.bravaro.OnChordActionListener;
import app.bravaro.TimelineChord;
import app.chord.ChordCache;
import data.scale.ScaleState;
import data.scale.ScaleTables;

/**
 * The wheel's full chord list: the current chord on each of the twelve roots, one cell per root,
 * with the current root filled and the bass outlined; without allChords only the scale's roots
 * show. Tapping a cell plays the current chord on that root.
 */
public class ChordFullListView extends View {

    public static final String[] ROOT_NAMES = {"C", "C#", "D", "D#", "E", "F", "F#", "G", "G#", "A", "A#", "B"};
    // Pitch class of each letter of a spelled note id (ChordNotes.noteNames: letter * 5 + accidental).
    private static final int[] LETTER_PITCHES = {0, 2, 4, 5, 7, 9, 11};

    /** Whether the list shows every chord rather than only the scale's. */
    public boolean allChords;
    public int currentChord;
    public byte bass, root;
    public OnChordActionListener listener;

    public final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    // The tapped cell's chord: the current chord's type on the cell's root.
    public final TimelineChord pick = new TimelineChord();

    public ChordFullListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(14 * density);
        fillPaint.setColor(0x40808080);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(density);
        strokePaint.setColor(0xFF808080);
    }

    public void setChordViewListener(OnChordActionListener listener) {
        this.listener = listener;
    }

    /** bass and root are spelled note ids, as Chord.bass and Chord.tonality hold them. */
    public void update(int currentChord, byte bass, byte root) {
        this.currentChord = currentChord;
        this.bass = (byte) ((LETTER_PITCHES[bass / 5] + bass % 5 + 10) % 12);
        this.root = (byte) ((LETTER_PITCHES[root / 5] + root % 5 + 10) % 12);
        invalidate();
    }

    /** Whether the cell's root is shown: every root with allChords, else the scale's. */
    public boolean isShown(int index) {
        ScaleState scale = ScaleTables.state;
        return allChords || (scale.activeMask >> ((index - scale.step + 12) % 12) & 1) != 0;
    }

    public float cellWidth() {
        return (float) (getWidth() - getPaddingLeft() - getPaddingRight()) / 12;
    }

    @Override
    public void onDraw(Canvas canvas) {
        float cell = cellWidth(), top = getPaddingTop(), bottom = getHeight() - getPaddingBottom();
        float baseline = (top + bottom - textPaint.descent() - textPaint.ascent()) * 0.5f;
        for (int i = 0; i < 12; i++) {
            float left = getPaddingLeft() + i * cell;
            if (i == root) canvas.drawRect(left, top, left + cell, bottom, fillPaint);
            if (i == bass) canvas.drawRect(left, top, left + cell, bottom, strokePaint);
            if (isShown(i)) canvas.drawText(ROOT_NAMES[i], left + cell * 0.5f, baseline, textPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_UP && listener != null) {
            int index = (int) ((event.getX() - getPaddingLeft()) / cellWidth());
            if (index >= 0 && index < 12 && isShown(index)) {
                pick.shape.copyFrom(ChordCache.current, true);
                pick.shape.tonalityIndex = (byte) index;
                pick.shape.scaleIntervalCode = currentChord;
                listener.onChordSelected(pick, index, true, false);
                // The marks follow the chord just picked.
                update(currentChord, ChordCache.current.bass, ChordCache.current.tonality);
            }
        }
        return true;
    }
}
