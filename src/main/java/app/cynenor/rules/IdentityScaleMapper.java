/*
 * Supplies a linear timing curve for Animator2: easeIn and easeOut both return their input
 * unchanged, and the constructor ignores the view it receives.
 */
package app.cynenor.rules;

import app.animation2.Animator2;
import com.mivatia.pocketcomposer.widget.cynenor.ChordWView;

public class IdentityScaleMapper implements Animator2.TimeInterpolator2 {

    public IdentityScaleMapper(ChordWView view) {
    }

    @Override
    public float easeIn(float value) {
        return value;
    }

    @Override
    public float easeOut(float value) {
        return value;
    }
}
