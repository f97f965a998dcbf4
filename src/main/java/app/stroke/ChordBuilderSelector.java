/*
 * Popup that inflates the chord builder selector layout and exposes its selector view.
 */
package app.stroke;

import android.content.Context;

import app.popup.PopupBase;
import com.mivatia.pcomposer.R;
import com.mivatia.pocketcomposer.widget.chordbuilder.ChordBSelectorView;

public final class ChordBuilderSelector extends PopupBase {

    public final ChordBSelectorView chordBSelector;

    public ChordBuilderSelector (Context context) {
        super(context, R.layout.chord_builder_selector_layout);

        // panel is set up by the superclass constructor, so this lookup must follow the super
        // call.
        chordBSelector = panel.findViewById(R.id.chord_b_selector);
    }
}
