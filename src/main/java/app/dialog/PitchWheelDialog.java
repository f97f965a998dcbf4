/*
 * Shows a pitch wheel for choosing a tonic and a bass pitch, and reports the pair to a callback
 * when the user releases. showForMode picks a layout from an editing mode and calls
 * showPitchWheel. showPitchWheel inflates that layout, seeds the wheel with the values passed in
 * and, in chord mode, builds the wheel's chord mapping from ChordCache.current. onSelect updates
 * tonic or bass as the wheel moves, onRelease confirms and dismisses, and onDismiss clears the
 * callback.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import com.mivatia.pcomposer.R;
import com.mivatia.pocketcomposer.widget.pitchwheel.PitchWView;
import app.chord.Chord;
import app.chord.ChordCache;

public class PitchWheelDialog extends Dialog implements
        DialogInterface.OnDismissListener, PitchWView.PitchWListener {

    public PitchWheelCallback callback;
    public View contentView;
    public PitchWView wheel;
    public int targetId;
    public int tonic;
    public int bass;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCanceledOnTouchOutside(true);
    }

    public final void showPitchWheel(PitchWheelCallback callback, int targetId, CharSequence tonality, int tonic, int bass, boolean allow_octave, int layoutId, boolean allow_chord)
    {
        // A call while the dialog is showing is ignored, so the open wheel keeps its callback and
        // values.
        if (isShowing())
        {
           return;
        }

        this.callback = callback;
        this.targetId = targetId;
        this.tonic = tonic;
        this.bass = bass;

        // A fresh view is inflated from the chosen layout on every showing, and the listener is
        // attached to that new wheel.
        contentView = getLayoutInflater().inflate(layoutId, null);
        wheel = contentView.findViewById(R.id.pitchWheel);
        setContentView(contentView);
        wheel.setListener(this);

        wheel.tonalityText.writeSequence(tonality, true);
        wheel.selectedIndex = this.tonic;
        wheel.invalidate();
        wheel.showOctave = allow_octave;
        if (allow_octave)
        {
            // selectedDegree receives the bass only when octave display is on. Otherwise the bass
            // is held only in this dialog.
            wheel.selectedDegree = this.bass;
            wheel.invalidate();
        }
        wheel.showChord = allow_chord;
        if (allow_chord)
        {
            // Map each pitch class of the current chord to its degree; intervals within the first octave take precedence.
            int degree = 0;
            // Reads bits 0 to 23 of intervalCode. Example: tonality 2 with bits 0, 4 and 7 maps
            // pitches 2, 6 and 9 to degrees 0, 1 and 2, and sets every other first-octave pitch to
            // -1. A later bit 14 then fills pitch 4 with degree 3, because that pitch is still -1.
            for (int interval = 0; interval < 24; interval++)
            {
                // ChordCache.current must be non-null whenever allow_chord is true.
                Chord chord = ChordCache.current;
                if ((1 << interval & chord.intervalCode) != 0)
                {
                    int pitch = (chord.tonality + interval) % 12;
                    if (interval < 12 || wheel.chordMapping[pitch] == -1)
                    {
                        wheel.chordMapping[pitch] = degree;
                        degree++;
                    }
                }
                else if (interval < 12)
                {
                    wheel.chordMapping[(chord.tonality + interval) % 12] = -1;
                }
            }
        }
        wheel.invalidate();
        show();
    }

    public PitchWheelDialog(Context context) {
        super(context, R.style.transparentDialog);
        setOnDismissListener(this);
    }

    @Override
    public void onOutsideTap() {
        dismiss();
    }

    @Override
    public void onRelease() {
        // Reports either the last values set by onSelect or the ones passed to showPitchWheel,
        // then closes the dialog.
        callback.onConfirm(targetId, tonic, bass);
        dismiss();
    }

    /**
     * Arc 0 updates the tonic and arc 1 the bass. Other arcs and the moving flag are ignored, so
     * the values follow the drag and are confirmed only in onRelease.
     */
    @Override
    public void onSelect(int arc, int pitch, boolean moving) {
        if (arc == 0)
        {
            tonic = pitch;
        }
        else if (arc == 1)
        {
            bass = pitch;
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Every dismissal drops the caller's callback; the next showPitchWheel sets a new one.
        callback = null;
    }

    /**
     * Modes 1 to 4 select the layout: 1 is tonic, 2 is bass with chord mapping, 3 is scale tonic,
     * and 4 is octave tonic with octave display forced on. Any other mode shows nothing. In mode
     * 2, option still decides whether the octave is shown.
     */
    public void showForMode(PitchWheelCallback listener, int id, CharSequence tonality, int tonic, int bass, boolean option, int editingMode)
    {
        int layout = R.layout.pitch_wheel_dialog_tonic;
        boolean chord = false;

        if (editingMode == 2)
        {
            layout = R.layout.pitch_wheel_dialog_bass;
            chord = true;
        }
        else if (editingMode == 4)
        {
            layout = R.layout.pitch_wheel_dialog_octave_tonic;
            option = true;
        }
        else if (editingMode == 3)
        {
            layout = R.layout.pitch_wheel_dialog_scale_tonic;
        }
        else if (editingMode != 1)
        {
            return;
        }

        showPitchWheel(listener, id, tonality, tonic, bass, option, layout, chord);
    }

    public interface PitchWheelCallback
    {
        void onConfirm(int targetId, int tonic, int bass);
    }
}
