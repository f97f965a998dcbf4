package wheelconfig;

import android.app.Dialog;
import android.content.Context;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;

import com.mivatia.pocketcomposer.activity.main.wheel.OuterWheelModel;
import com.mivatia.pocketcomposer.activity.main.wheel.WheelFragment;

/**
 * The chord wheel's settings: the order of the outer ring (scale positions, chromatic, fourths or
 * fifths), whether the wheel answers touches interactively, and whether it shows the extended
 * labels. Each change is stored in the fragment's OuterWheelModel and applied to its wheel at
 * once.
 */
public class SettingsDialog extends Dialog implements RadioGroup.OnCheckedChangeListener,
        CompoundButton.OnCheckedChangeListener {

    /**
     * Outer ring orders, as LiveChordModel.setMode takes them: -1 keeps the scale positions, 1 is
     * chromatic, 5 steps by fourths and 7 by fifths.
     */
    public static final int[] ORDERS = {-1, 1, 5, 7};
    public static final String[] ORDER_NAMES = {"Scale", "Chromatic", "Fourths", "Fifths"};

    public final WheelFragment owner;
    public final RadioGroup orderGroup;
    public final CheckBox interactiveBox;
    public final CheckBox animatedBox;

    public SettingsDialog(Context context, WheelFragment owner) {
        super(context);
        this.owner = owner;
        setTitle("Wheel");

        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density + 0.5f);
        content.setPadding(padding, padding, padding, padding);

        orderGroup = new RadioGroup(context);
        orderGroup.setOrientation(RadioGroup.VERTICAL);
        for (int i = 0; i < ORDERS.length; i++) {
            RadioButton button = new RadioButton(context);
            button.setId(i + 1);
            button.setText(ORDER_NAMES[i]);
            orderGroup.addView(button);
        }
        content.addView(orderGroup);

        interactiveBox = new CheckBox(context);
        interactiveBox.setText("Interactive");
        content.addView(interactiveBox);

        animatedBox = new CheckBox(context);
        animatedBox.setText("Extended labels");
        content.addView(animatedBox);

        ScrollView scrollView = new ScrollView(context);
        scrollView.addView(content);
        setContentView(scrollView);
    }

    /**
     * Shows the values the model holds now; listeners are attached after, so this sets nothing.
     */
    @Override
    public void show() {
        OuterWheelModel model = owner.wheelState;
        orderGroup.setOnCheckedChangeListener(null);
        interactiveBox.setOnCheckedChangeListener(null);
        animatedBox.setOnCheckedChangeListener(null);
        orderGroup.clearCheck();
        for (int i = 0; i < ORDERS.length; i++) {
            if (ORDERS[i] == model.order) {
                orderGroup.check(i + 1);
            }
        }
        interactiveBox.setChecked(model.interactive);
        animatedBox.setChecked(model.animated);
        orderGroup.setOnCheckedChangeListener(this);
        interactiveBox.setOnCheckedChangeListener(this);
        animatedBox.setOnCheckedChangeListener(this);
        super.show();
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        if (checkedId < 1 || checkedId > ORDERS.length) {
            return;
        }
        int order = ORDERS[checkedId - 1];
        owner.wheelState.order = order;
        owner.cyneNor.setOrder(order);
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean checked) {
        OuterWheelModel model = owner.wheelState;
        if (button == interactiveBox) {
            model.interactive = checked;
            owner.cyneNor.setInteractive(checked, true);
        } else if (button == animatedBox) {
            model.animated = checked;
            owner.cyneNor.setAnimated(checked);
        }
    }
}
