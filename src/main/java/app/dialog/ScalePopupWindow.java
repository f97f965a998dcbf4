/*
 * Popup with two language buttons for scale names; each switches a ScaleFragment's language and
 * closes the popup. The Spanish-labelled button goes through PopupClickListener with setting 1,
 * while the English-labelled one sets 0 inline. In both cases the listener must be a
 * ScaleFragment, or the cast fails.
 */
package app.dialog;

import android.content.Context;
import android.view.View;

import com.mivatia.pcomposer.R;
import com.mivatia.pocketcomposer.activity.main.scale.ScaleFragment;
import com.mivatia.pocketcomposer.widget.button.LabelButton;
import app.popup.PopupBase;

public class ScalePopupWindow extends PopupBase
{
    public interface ScaleSelectionListener
    {
        void onValueChosen(String value, int first, int second);
    }

    public ScalePopupWindow(Context context, final ScaleSelectionListener listener, int layout)
    {
        super(context, layout);
        LabelButton spanish = panel.findViewById(R.id.scale_spanish_es);
        LabelButton english = panel.findViewById(R.id.scale_english_en);

        spanish.setOnClickListener(new PopupClickListener(this, listener));
        english.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ScaleFragment) listener).setLanguage(0);
                dismiss();
            }
        });

    }
}
