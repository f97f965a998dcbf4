package com.mivatia.pocketcomposer.widget.button;

import android.content.Context;
import android.util.AttributeSet;

/** An IconButton4 with eight icon slots. */
public class IconButton8 extends IconButton4 {

    public IconButton8(Context context, AttributeSet attrs) {
        super(context, attrs, 8);
    }
}
