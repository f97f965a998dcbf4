/*
 * Subclass of the library list preference dialog whose onCreate only calls the superclass.
 */
package app.preference.dialog;

import android.os.Bundle;

import androidx.preference.ListPreferenceDialogFragmentCompat;

public final class ListPreferenceDialog extends ListPreferenceDialogFragmentCompat {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

}
