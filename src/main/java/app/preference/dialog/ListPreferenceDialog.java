package app.preference.dialog;

import android.os.Bundle;

import x0.c_2;

public final class ListPreferenceDialog extends c_2 {

    /**
     * Adds nothing to the superclass behaviour.
     */
    @Override
    public void y0(Bundle savedInstanceState) {
        super.y0(savedInstanceState);
    }

}
