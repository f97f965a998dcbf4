/*
 * Drives the button's shadow depth through a StateListAnimator set on r. Each of the state sets z,
 * A, B, C, D and E gets an animator that sets elevation at once and moves translationZ over 100 ms
 * with interpolator y. q() and f(padding) share the same test of the delegate's outer r flag and
 * s(). Several hooks are overridden with empty bodies.
 */
package ui.fab;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.StateListAnimator;
import android.content.res.ColorStateList;
import android.graphics.Rect;
import android.os.Build;
import android.view.View;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.floatingactionbutton.FloatingActionButtonImpl;

import java.util.ArrayList;
import java.util.List;

import shadow.ShadowDelegate;

public class FabLollipopImpl extends FloatingActionButtonImpl {

    public FabLollipopImpl(FloatingActionButton view, ShadowDelegate impl) {
        super(view, impl);
    }

    @Override
    public float e() {
        return r.getElevation();
    }

    @Override
    public void i() {
    }

    @Override
    public void j() {
        u();
        throw null;
    }

    @Override
    public void k(int[] drawableState) {
    }

    @Override
    public void l(float elevation, float hoveredFocusedTranslationZ, float pressedTranslationZ) {
        StateListAnimator stateListAnimator = new StateListAnimator();

        // StateListAnimator uses the first added state set that matches, so z, which gets
        // pressedTranslationZ, wins over A, B and C when more than one matches.
        stateListAnimator.addState(z, createShadowAnimator(elevation, pressedTranslationZ));

        stateListAnimator.addState(A, createShadowAnimator(elevation, hoveredFocusedTranslationZ));

        stateListAnimator.addState(B, createShadowAnimator(elevation, hoveredFocusedTranslationZ));

        stateListAnimator.addState(C, createShadowAnimator(elevation, hoveredFocusedTranslationZ));

        // Jump to the elevation, then animate translationZ down to 0
        AnimatorSet set = new AnimatorSet();
        List<Animator> animators = new ArrayList<>();
        animators.add(ObjectAnimator.ofFloat(this.r, "elevation", elevation).setDuration(0));

        // Up to API 24, translationZ is first animated over 100 ms to the value it had when l ran.
        // That value is captured once here, not when the state is entered, and only then does
        // translationZ drop to 0.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N) {
            animators.add(ObjectAnimator.ofFloat(this.r, View.TRANSLATION_Z, this.r.getTranslationZ()).setDuration(100));
        }

        animators.add(ObjectAnimator.ofFloat(this.r, View.TRANSLATION_Z, 0f).setDuration(100));
        set.playSequentially(animators.toArray(new Animator[0]));
        set.setInterpolator(y);
        stateListAnimator.addState(D, set);

        // E takes both elevation and translationZ to 0.
        stateListAnimator.addState(E, createShadowAnimator(0f, 0f));
        this.r.setStateListAnimator(stateListAnimator);

        if (q()) {
            u();
            throw null;
        }
    }

    @Override
    public boolean q() {
        return ((FloatingActionButton.ShadowDelegateImpl) s).this$0.r || !s();
    }

    @Override
    public void p(ColorStateList backgroundTintList) {
    }

    @Override
    public void f(final Rect padding) {

        // Uses the base padding when the delegate's outer r flag is set; otherwise the padding
        // depends on s().
        if (((FloatingActionButton.ShadowDelegateImpl) s).this$0.r) {
            super.f(padding);

        } else if (!s()) {

            int minPadding = (0 - r.getSizeDimension()) / 2;
            padding.set(minPadding, minPadding, minPadding, minPadding);

        } else {
            padding.set(0, 0, 0, 0);
        }
    }

    /**
     * Left empty, so the rotation change that FabPreDrawListener reports through t() does nothing
     * here.
     */
    @Override
    public void t() {
    }

    /**
     * Returns a set that sets r's elevation at once and, alongside it, animates TRANSLATION_Z to
     * translationZ over 100 ms.
     */
    public final Animator createShadowAnimator(float elevation, float translationZ) {
        AnimatorSet set = new AnimatorSet();

        ObjectAnimator elevationAnimator = ObjectAnimator.ofFloat(r, "elevation", elevation).setDuration(0);

        ObjectAnimator translationZAnimator = ObjectAnimator.ofFloat(r, View.TRANSLATION_Z, translationZ).setDuration(100);

        set.play(elevationAnimator).with(translationZAnimator);
        set.setInterpolator(y);

        return set;
    }
}
