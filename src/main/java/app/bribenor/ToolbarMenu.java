/*
 * Popup with six timeline edit actions: cut, paste, copy, select all, duplicate and delete. Every
 * click goes to the activity's screenState, which acts on the clicked view, and then the popup
 * closes.
 */
package app.bribenor;

import android.view.View;

import app.popup.PopupBase;
import com.mivatia.pcomposer.R;
import com.mivatia.pocketcomposer.activity.main.MainActivity;

public class ToolbarMenu extends PopupBase implements View.OnClickListener {
   public MainActivity activity;

   public ToolbarMenu (MainActivity activity) {
      super(activity, R.layout.progression_line_toolbar_menu);

      this.activity = activity;

      // Each of the six ids must exist in the layout, or setOnClickListener throws a
      // NullPointerException.
      View panel = this.panel.findViewById(R.id.prog_menu_cut);
      panel.setOnClickListener(this);
      panel = this.panel.findViewById(R.id.prog_menu_paste);
      panel.setOnClickListener(this);
      panel = this.panel.findViewById(R.id.prog_menu_copy);
      panel.setOnClickListener(this);
      panel = this.panel.findViewById(R.id.timeline_select_all);
      panel.setOnClickListener(this);
      panel = this.panel.findViewById(R.id.timeline_duplicate);
      panel.setOnClickListener(this);
      panel = this.panel.findViewById(R.id.progression_line_delete);
      panel.setOnClickListener(this);
   }

   @Override
   public void onClick(View v) {
      // With no activity, the click is ignored and the popup stays open.
      if (activity == null) {
         return;
      }

      activity.screenState.onClick(v);
      this.dismiss();
   }
}
