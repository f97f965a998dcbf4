/*
 * Main screen that wires a drop-down option menu: setupOptionMenu builds it on optionMenuButton
 * with this activity as listener, onClick opens it for the option_menu view, and onMenuItemClick
 * routes the chosen item to billing, settings, about, two web pages or a feedback message.
 * setupOptionMenu must run before the first click, since onClick uses optionMenu directly.
 */
package app.ui2;

import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.PopupMenu;

import app.billing.BillingDialog;

import com.mivatia.pcomposer.R;
import com.mivatia.pocketcomposer.AppConfig;
import com.mivatia.pocketcomposer.activity.AboutActivity;
import com.mivatia.pocketcomposer.activity.generalPreference.GeneralPreferenceActivity;
import com.mivatia.pocketcomposer.widget.button.IconButton;

public class MainActivity2 extends PermissionActivity implements PopupMenu.OnMenuItemClickListener, View.OnClickListener
{
    /* anchor of the option menu */
    public IconButton optionMenuButton;
    public PopupMenu optionMenu;

    public void setupOptionMenu()
    {
        // The menu anchors to optionMenuButton, so that field must be set first.
        optionMenu = new PopupMenu(this, optionMenuButton);
        optionMenu.inflate(R.menu.general_menu);

        ((androidx.appcompat.view.menu.MenuBuilder) optionMenu.getMenu()).setOptionalIconsVisible(true);

        optionMenu.setOnMenuItemClickListener(this);
    }

    @Override
    public void onClick(View v)
    {
        int viewId = v.getId();

        if (viewId == R.id.option_menu)
        {
            //opens the option menu (drop down)
            optionMenu.show();
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item)
    {
        // Each handled item returns true to consume the event; an unknown id falls through to
        // false.
        int itemId = item.getItemId();
        if (itemId == R.id.billing_subscription_btn)
        {
            // A new dialog is created on every tap.
            new BillingDialog(this).open(this);
            return true;
        }
        if (itemId == R.id.general_settings_btn)
        {
            Intent settings = new Intent(MainActivity2.this, GeneralPreferenceActivity.class);
            startActivity(settings);
            return true;
        }
        if (itemId == R.id.about_this)
        {
            Intent about = new Intent(MainActivity2.this, AboutActivity.class);
            startActivity(about);
            return true;
        }
        // Help and lessons consume the click without further action.
        if (itemId == R.id.help_menu_btn)
        {
            return true;
        }
        if (itemId == R.id.lessons_menu_btn)
        {
            return true;
        }
        // Both join items hand a web address to whichever app handles ACTION_VIEW.
        if (itemId == R.id.join_facebook)
        {
            Intent ff = new Intent(Intent.ACTION_VIEW);
            ff.setData(Uri.parse("https://social.example/groups/app-community/"));
            startActivity(ff);
            return true;
        }
        if (itemId == R.id.join_twitter)
        {
            Intent tt = new Intent(Intent.ACTION_VIEW);
            tt.setData(Uri.parse("http://microblog.example/app_account"));
            startActivity(tt);
            return true;
        }
        if (itemId == R.id.feedback_menu_btn)
        {
            Resources res = getResources();

            StringBuilder bodyText = new StringBuilder(100);
            bodyText.append(res.getString(R.string.feedback_content));
            // Blank lines separate the user's text from the app configuration appended below; the
            // whole body goes to AppConfig.sendFeedback with a resource subject.
            bodyText.append("\n\n\n\n\n\n\n\n");

            AppConfig.getInstance().appendConfig(bodyText);

            AppConfig.getInstance().sendFeedback(this, res.getString(R.string.feedback_subject), bodyText);
            return true;
        }

        return false;
    }
}
