/*
 * Bottom sheet dialog that switches its behavior to the expanded state each time it starts, after
 * the superclass has set it up.
 */
package app.dialog;

import android.content.Context;

import com.google.android.material.bottomsheet.BottomSheetDialog;

public class ExpandedBottomSheetDialog extends BottomSheetDialog {
    public ExpandedBottomSheetDialog(Context context) {
        super(context);
    }

    @Override
    public void onStart() {
        super.onStart();
        // open in the expanded state
        getBehavior().setState(3);
    }
}
