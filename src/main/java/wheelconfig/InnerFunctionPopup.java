/*
 * Shows a scrolling list of radio buttons, one per inner-ring function, and writes the one the
 * user picks into the fragment's wheelState.innerFunction and its cyneNor wheel. The constructor
 * builds the views once. Each call to show() checks the stored function, then waits for a pick.
 * The radio button ids are the function number plus one, and onCheckedChanged subtracts that one
 * again.
 */
package wheelconfig;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;

import com.mivatia.pocketcomposer.activity.main.wheel.WheelFragment;

/**
 * Picks the function of the chord wheel's inner ring. The choice is stored in the fragment's
 * OuterWheelModel, applied to its wheel, and closes the popup.
 */
public class InnerFunctionPopup extends PopupWindow implements RadioGroup.OnCheckedChangeListener {

    /**
     * One name per inner-ring mode id, as CyneNorState.setMode takes them (0 = no inner ring).
     */
    public static final String[] FUNCTION_NAMES = {
            "None", "Relative", "Scale chords", "Hold", "Subdominant second", "Subdominant",
            "Fifth", "Seventh", "Rule C", "Rule A (3)", "Rule A (1)"};

    public final WheelFragment owner;
    public final RadioGroup functionGroup;

    public InnerFunctionPopup(Context context, WheelFragment owner) {
        super(context);
        this.owner = owner;

        functionGroup = new RadioGroup(context);
        functionGroup.setOrientation(RadioGroup.VERTICAL);
        // Turns 8 dp into pixels, rounding to nearest: at density 2.0 this is 16.5, cast to 16; at
        // 1.5 it is 12.5, cast to 12.
        int padding = (int) (8 * context.getResources().getDisplayMetrics().density + 0.5f);
        functionGroup.setPadding(padding, padding, padding, padding);
        for (int i = 0; i < FUNCTION_NAMES.length; i++) {
            RadioButton button = new RadioButton(context);
            // The id is offset by one, so "None" (function 0) gets id 1 and "Fifth" (index 6) gets
            // id 7.
            button.setId(i + 1);
            button.setText(FUNCTION_NAMES[i]);
            functionGroup.addView(button);
        }

        ScrollView scrollView = new ScrollView(context);
        scrollView.setBackgroundColor(Color.WHITE);
        scrollView.addView(functionGroup, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(scrollView);
        setWidth(LinearLayout.LayoutParams.WRAP_CONTENT);
        setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
        // A background drawable set with setOutsideTouchable lets a touch outside close the popup;
        // it is transparent so only the white scroll view shows.
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setFocusable(true);
        setOutsideTouchable(true);
    }

    /**
     * Shows the popup below anchor, moved by yOffset, with the current function checked.
     */
    public void show(View anchor, int yOffset) {
        // The listener is detached while the stored function is checked, because a check made by
        // the code would otherwise store the value again and dismiss the popup before it opens.
        functionGroup.setOnCheckedChangeListener(null);
        functionGroup.check(owner.wheelState.innerFunction + 1);
        functionGroup.setOnCheckedChangeListener(this);
        showAsDropDown(anchor, 0, yOffset);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Turns away ids outside the buttons, such as the -1 a cleared group reports.
        if (checkedId < 1 || checkedId > FUNCTION_NAMES.length) {
            return;
        }
        int function = checkedId - 1;
        owner.wheelState.innerFunction = function;
        owner.cyneNor.setInnerFunction(function);
        dismiss();
    }
}
