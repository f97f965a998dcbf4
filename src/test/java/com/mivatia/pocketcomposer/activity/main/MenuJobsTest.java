/*
 * Drives the main activity under Robolectric through its navigation menu and checks what each item
 * opens: the four main screens, the about screen with its feedback mail, the tips dialog, the
 * feedback mail or its no-mail-app toast, and the purchase dialog, plus the crash report screen
 * and the long-press hint popup. Each test begins with startApp, which fills the shared fields
 * from RunningApp before any helper runs. menu() then opens the popup from the shown screen's
 * toolbar button, taps one item and checks the popup closed. installMailApp registers a mailto
 * handler in the shadow package manager, so tests that expect a mail intent call it before
 * tapping, and assertMail checks what every such mail has in common.
 */
package com.mivatia.pocketcomposer.activity.main;

import static com.mivatia.pocketcomposer.RunningApp.idle;
import static com.mivatia.pocketcomposer.RunningApp.idleFor;
import static com.mivatia.pocketcomposer.RunningApp.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.mivatia.pcomposer.R;
import com.mivatia.pocketcomposer.RunningApp;
import com.mivatia.pocketcomposer.AppConfig;
import com.mivatia.pocketcomposer.activity.AboutActivity;
import com.mivatia.pocketcomposer.activity.ReportActivity;
import com.mivatia.pocketcomposer.activity.main.chord.ChordFragment;
import com.mivatia.pocketcomposer.activity.main.editor.EditorFragment;
import com.mivatia.pocketcomposer.activity.main.scale.ScaleFragment;
import com.mivatia.pocketcomposer.activity.main.wheel.WheelFragment;
import com.mivatia.pocketcomposer.audio.AudioEngine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.billing.BillingDialog;
import app.main.AppSettings;
import app.tips.TipsDialog;

/** The navigation menu and what it opens besides the screens, the crash report and the hints. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MenuJobsTest
{
    /**
     * Filled by startApp before each test and read by the helpers; PreferencesJobTest also reads
     * them from an instance it builds itself.
     */
    Context context;
    SharedPreferences prefs;
    ActivityController<MainActivity> controller;
    MainActivity main;

    /**
     * Public and declared to throw so another test class can create a MenuJobsTest and call this
     * by hand to get a running main activity; the controller is kept so tests can later pause,
     * stop and destroy that activity.
     */
    @Before
    public void startApp() throws Exception
    {
        context = RuntimeEnvironment.getApplication();
        prefs = RunningApp.prefs();
        controller = RunningApp.startController();
        main = controller.get();
    }

    /**
     * The fragment the navigation host shows right now; it changes after each navigation, so
     * callers fetch it again rather than keep it.
     */
    Fragment screen()
    {
        return main.navHostFragment.getChildFragmentManager().getPrimaryNavigationFragment();
    }

    /** Opens the menu from the shown screen's toolbar button and taps one item. */
    void menu(int item)
    {
        // Looked up under the current screen's view, so this throws a NullPointerException if that
        // screen has no view or no such button.
        screen().getView().findViewById(R.id.navigator_menu).performClick();
        // Lets the posted show run before the popup state is checked.
        idle();
        assertTrue(main.menuHelper.isShowing());
        // Items are found in the popup's own content view, not in the activity layout.
        main.menuHelper.contentView.findViewById(item).performClick();
        idle();
        // Any item tap must dismiss the menu, so the next menu() call starts from a closed popup.
        assertFalse(main.menuHelper.isShowing());
    }

    /**
     * Returns the latest dialog only while it is still showing, so a dismissed one reads as null
     * and a test can tell nothing open from something opened earlier.
     */
    private static Dialog latestDialog()
    {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    /** Makes a mail app answer ACTION_SENDTO mailto: on this device. */
    private void installMailApp()
    {
        // Resolution of the mail intent matches this component through the filter below: the
        // action, the default category that implicit activity starts need, and the mailto scheme.
        ComponentName mail = new ComponentName("org.example.mail", "org.example.mail.Compose");
        IntentFilter filter = new IntentFilter(Intent.ACTION_SENDTO);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("mailto");
        // The activity is registered first so the filter has a component to attach to.
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(mail);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(mail, filter);
    }

    private static void assertMail(Intent mail)
    {
        // Every mail the app starts is checked the same way: a bare mailto: URI with no address in
        // it, the recipient carried in EXTRA_EMAIL as the first configured support address.
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:", mail.getDataString());
        assertEquals(AppConfig.supportEmail[0], mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    @Test
    public void menuOpensEveryMainScreenAndTheNextStartOpensTheLastOne() throws Exception
    {
        // A fresh start lands on the wheel screen.
        assertTrue(screen() instanceof WheelFragment);
        // The editor comes last, right after the wheel, so the saved screen differs from the
        // default one and the restart below can tell a restored screen from a fresh start.
        int[] items = {R.id.action_chord, R.id.action_scale, R.id.action_editor, R.id.action_wheel, R.id.action_editor};
        Class<?>[] screens = {ChordFragment.class, ScaleFragment.class, EditorFragment.class, WheelFragment.class, EditorFragment.class};
        for (int i = 0; i < items.length; i++) {
            menu(items[i]);
            // Waits on the looper so the fragment transition has finished before isVisible is
            // checked.
            idleFor(300);
            assertEquals(screens[i], screen().getClass());
            assertTrue(screen().isVisible());
            // Menu item ids double as navigation destination ids, so the current destination must
            // equal the tapped item.
            assertEquals(items[i], main.navHostFragment.getNavController().getCurrentDestination().getId());
        }
        // Leaving the app saves the screen; the next start opens it.
        controller.pause().stop();
        // The screen is saved by the time stop returns, so the value is already there before
        // destroy.
        assertEquals(3, prefs.getInt("nav_id3", -1));
        controller.destroy();
        // Clearing these statics makes the new activity behave as a new process: settings are read
        // again from the preferences and the engine load is awaited anew.
        AppSettings.instance = null;
        AudioEngine.isReady = false;
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The engine must be ready and the looper idled before the restored destination is shown
        // and checked.
        idleUntil(() -> AudioEngine.isReady);
        idleFor(500);
        assertEquals(EditorFragment.class, screen().getClass());
    }

    @Test
    public void aboutSendsFeedbackAndCloses()
    {
        // Installed before the tap so the feedback button on the about screen has a mail app to
        // resolve.
        installMailApp();
        menu(R.id.about_this);
        // The menu only starts AboutActivity; Robolectric records the intent, and the test builds
        // the activity from it by hand.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), intent.getComponent().getClassName());
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, intent).setup().get();
        about.findViewById(R.id.feedback).performClick();
        Intent mail = shadowOf(about).getNextStartedActivity();
        assertMail(mail);
        assertEquals(about.feedbackSubject, mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The body starts with the screen's feedback text and also holds the version string.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith(about.feedbackContent));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains(context.getString(R.string.activity_about_version)));
        about.findViewById(R.id.ok_button).performClick();
        // OK finishes the about screen.
        assertTrue(about.isFinishing());
    }

    @Test
    public void helpShowsTheTips()
    {
        // The first start shows the tips once; leave them closed.
        Dialog first = latestDialog();
        // Dismissed so the dialog found after the tap is the one help opened.
        if (first != null) first.dismiss();
        menu(R.id.help_menu_btn);
        Dialog tips = latestDialog();
        // The dialog is the failure message, so a failing run shows what was open instead.
        assertTrue(String.valueOf(tips), tips instanceof TipsDialog);
        // The tips adapter is expected to hold seven pages.
        assertEquals(7, ((TipsDialog) tips).adapter.getItemCount());
        // At least one row was laid out, so the list renders and not only holds items.
        assertTrue(((TipsDialog) tips).recyclerView.getChildCount() > 0);
        tips.findViewById(R.id.close).performClick();
        assertFalse(tips.isShowing());
    }

    @Test
    public void feedbackStartsAMailOrSaysThereIsNoMailApp()
    {
        // No mail app is installed yet, so the tap starts nothing and shows the no-email toast.
        menu(R.id.feedback_menu_btn);
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals(context.getString(R.string.error_no_email_client), ShadowToast.getTextOfLatestToast());

        // With a handler installed, the same item now starts a mail with the app's subject and a
        // body that starts with its feedback text.
        installMailApp();
        menu(R.id.feedback_menu_btn);
        Intent mail = shadowOf(main).getNextStartedActivity();
        assertMail(mail);
        assertEquals(context.getString(R.string.feedback_subject), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith(context.getString(R.string.feedback_content)));
    }

    @Test
    public void subscriptionItemOpensThePurchaseDialog()
    {
        menu(R.id.billing_subscription_btn);
        // latestDialog is read twice; the first read only builds the failure message.
        assertTrue(String.valueOf(latestDialog()), latestDialog() instanceof BillingDialog);
    }

    @Test
    public void crashReportMailsTheDetailsOnceOrGoesBack()
    {
        installMailApp();
        // What CrashReporter starts after an uncaught exception.
        Intent crash = new Intent(main, ReportActivity.class).putExtra("Details", (CharSequence) "Reporting uncaught exception. \n boom");
        ReportActivity report = Robolectric.buildActivity(ReportActivity.class, crash).setup().get();
        View send = report.findViewById(R.id.ar_send);
        send.performClick();
        Intent mail = shadowOf(report).getNextStartedActivity();
        assertMail(mail);
        assertEquals("Reporting uncaught exception. \n boom", mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());
        assertTrue(mail.getCharSequenceExtra(Intent.EXTRA_SUBJECT).toString().endsWith(context.getString(R.string.activity_about_version)));
        // Send is disabled after the first tap, so the report is mailed only once.
        assertFalse(send.isEnabled());

        report.findViewById(R.id.ar_cancel).performClick();
        // Cancel starts MainActivity again instead of only closing.
        assertEquals(MainActivity.class.getName(), shadowOf(report).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void longPressShowsTheHintAndItsCheckTurnsHintsOff()
    {
        AppConfig config = AppConfig.getInstance();
        // A hint may already be up from startup; dismissing it makes the checks below see only the
        // popup the long press opens.
        if (main.hintPopup.isShowing()) main.hintPopup.dismiss();
        View navigator = screen().getView().findViewById(R.id.navigator_menu);
        // performLongClick returns true only when the listener consumed the press, here by showing
        // the hint.
        assertTrue(navigator.performLongClick());
        assertTrue(main.hintPopup.isShowing());
        assertEquals(context.getString(R.string.hint_summary_navigate), main.hintPopup.messageView.getText().toString());

        // The icon acts as the popup's check: tapping it closes the popup, sets bit 11 in
        // disabledHints, turns hints off as a whole and writes false under dis_hint.
        main.hintPopup.iconView.performClick();
        assertFalse(main.hintPopup.isShowing());
        assertNotEquals(0L, config.disabledHints & (1L << 11));
        assertFalse(config.hintsEnabled);
        assertFalse(prefs.getBoolean("dis_hint", true));
        // Off now: a long-press shows nothing.
        assertFalse(navigator.performLongClick());
        assertFalse(main.hintPopup.isShowing());
        // Stopping the activity persists the disabled-hint mask under hint_dis_b.
        controller.pause().stop();
        assertEquals(config.disabledHints, prefs.getLong("hint_dis_b", 0L));
    }
}
