/*
 * Popup for the progression timeline that shows either a history page or a transpose page, plus
 * undo and redo buttons. List selections and button clicks are passed straight to the controller
 * given at construction; the close button, when the layout has one, dismisses the popup.
 * showAtAnchor updates the title and visible page on each call. Only when the popup is not already
 * showing does it measure the panel, place it above or below an anchor point inside the visible
 * window frame, and shift the pointer triangle to stay aimed at that point.
 */
package app.bribenor;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.view.View;

import listmodel.ListAdapter;
import listmodel.ListItem;
import app.popup.PopupBase;
import com.mivatia.pcomposer.R;
import com.mivatia.pocketcomposer.AppConfig;
import com.mivatia.pocketcomposer.widget.button.LabelButton;
import com.mivatia.pocketcomposer.widget.layout.OptionCoordinatorLayout;
import com.mivatia.pocketcomposer.widget.layout.popup.PopupPanelLayout;
import com.mivatia.pocketcomposer.widget.list.HorizontalListView;
import com.mivatia.pocketcomposer.widget.list.ListViewBase;

public class ProgressionMenu extends PopupBase implements ListViewBase.ListViewListener, View.OnClickListener {

   public OptionCoordinatorLayout optionLayout;
   public LabelButton titleButton;
   public LabelButton undoButton;
   public LabelButton redoButton;

   public BribeNorController controller;

   public ProgressionMenu (Context context, BribeNorController controller) {
      super(context, R.layout.popup_progression_menu);
      this.controller = controller;

      optionLayout = panel.findViewById(R.id.timeline_menu_option_coordinator_layout);

      HorizontalListView menuList = panel.findViewById(R.id.transpose_list);
      menuList.setListViewListener(this);

      final PopupPanelLayout panelLayout = panel;
      // Hidden until showAtAnchor checks whether there is horizontal room for it.
      panelLayout.setTriangleVisible(false);

      undoButton = panel.findViewById(R.id.progression_undo);
      redoButton = panel.findViewById(R.id.progression_redo);

      titleButton = panel.findViewById(R.id.popup_title);
      View closeButton = panel.findViewById(R.id.close);

      if (closeButton != null) {
         closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              dismiss();
            }
         });
      }

      undoButton.setOnClickListener(this);
      redoButton.setOnClickListener(this);
   }

   @Override
   public void onItemSelected(ListViewBase host, ListAdapter adapter, ListItem item, int position) {
      controller.onItemSelected(host, adapter, item, position);
   }

   @Override
   public void onItemLongPress(ListViewBase host, ListAdapter adapter, ListItem item,
           int position) {
   }

   @Override
   public void onItemClick(ListViewBase host, ListAdapter adapter, ListItem item, int position) {
   }

   /**
    * selection 0 shows the history page, any other value the transpose page; offset 2 prefers
    * placing the panel below the anchor, any other value above it.
    */
   public void showAtAnchor (View view, int x, int yCenter, int anchorHeight, int offset, int selection) {
      Resources res = view.getContext().getResources();
      if (selection == 0) {
         titleButton.setTextString(res.getString(R.string.timeline_history), true, true);
      } else {
         titleButton.setTextString(res.getString(R.string.toolbar_timeline_transpose), true, true);
      }

      optionLayout.showChild(selection);

      // Both buttons are re-enabled on each call, whatever the history holds.
      undoButton.setEnabled(true);
      redoButton.setEnabled(true);

      // When already showing, only title, page and buttons change and the popup keeps its
      // position.
      if (isShowing() || panel == null) {
         return;
      }

      final Rect rect = this.windowFrame;
      // The visible display frame becomes the bound for the clamping below.
      view.getWindowVisibleDisplayFrame(rect);

      final AppConfig appConfig = AppConfig.getInstance();
      final PopupPanelLayout panelLayout = panel;

      final int margins = margin;
      // margins << 1 doubles the margin, e.g. screen width 1080 with margin 16 gives 1048.
      int width = appConfig.screenWidth - (margins << 1);
      int height = appConfig.screenHeight;

      final int maxWidth = this.maxWidth;

      int requiredWidth = Math.min(maxWidth, width);
      // The triangle is shown only when x lies strictly between margins and requiredWidth -
      // margins.
      boolean enoughHorizontalSpace = x > margins && x < requiredWidth - margins;
      panelLayout.setTriangleVisible(enoughHorizontalSpace);
      panelLayout.setTriangleDx(0);

      // AT_MOST lets the panel measure narrower or shorter than these limits; the measured size
      // then sets the popup size.
      width = View.MeasureSpec.makeMeasureSpec(requiredWidth, View.MeasureSpec.AT_MOST);
      height = View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST);

      panelLayout.measure(width, height);
      width = panelLayout.getMeasuredWidth();
      height = panelLayout.getMeasuredHeight();

      setWidth(width);
      setHeight(height);

      // anchorLocation[0] and [1] give the view's window position, which is added to the relative
      // x and yCenter.
      view.getLocationInWindow(anchorLocation);

      int triangleLocation;
      int locY;

      // triangle location 2 points down from above the anchor, 1 points up from below it
      if (offset == 2) {
         // Below first: yCenter 20, anchorHeight 20 and anchor y 500 give 540; if 540 plus height
         // passes rect.bottom, the panel moves above to 480 minus height.
         locY = yCenter + anchorHeight + anchorLocation[1];

         if (locY + height > rect.bottom) {
            locY = yCenter - anchorHeight + anchorLocation[1] - height;
            triangleLocation = 2;
         } else {
            triangleLocation = 1;
         }
      } else {
         // Above first, falling back below only when the top would pass rect.top.
         locY = yCenter - anchorHeight + anchorLocation[1] - height;

         if (locY >= rect.top) {
            triangleLocation = 2;
         } else {
            locY = yCenter + anchorHeight + anchorLocation[1];
            triangleLocation = 1;
         }
      }

      panelLayout.setTriangleLocation(triangleLocation);

      // Centres the panel on the anchor's x, shifted right by margins, e.g. anchor x 0, x 500,
      // width 400, margin 16 gives 316.
      int locX = anchorLocation[0] + x - (width >> 1) + margins;
      int rightX = locX + width;
      int maxRight = rect.right - margins;

      if (rightX > maxRight) {
         // Shift Left
         width = rightX - maxRight;
         locX -= width;
         panelLayout.setTriangleDx(width - margins);
      } else {
         int minLeft = rect.left + margins;
         if (locX < minLeft) {
            // Shift Right
            rightX = minLeft - locX;
            locX += rightX;
            panelLayout.setTriangleDx(-(rightX + margins));
         } else {
            // Center Triangle
            panelLayout.setTriangleDx(-margins);
         }
      }

      // Gravity 0 places the popup at the computed window coordinates.
      showAtLocation(view, 0, locX, locY);
   }

   @Override
   public void onClick(View v) {
      controller.onClick(v);
   }
}
