/*
 * Tests that paid actions open a BillingDialog while BillingManager.currentSubscription is below
 * their level, and go through once the level is set. The level is a static field shared by every
 * test, so it is set back to -1 after each one. ShadowDialog is reset between steps so that
 * purchaseDialogShown sees only the dialog the last action opened. The helpers call the activity's
 * click handlers directly with views that carry only an id.
 */
package app.billing;

import static com.mivatia.pocketcomposer.RunningApp.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.mivatia.pocketcomposer.RunningApp;
import com.mivatia.pcomposer.R;
import com.mivatia.pocketcomposer.AppConfig;
import com.mivatia.pocketcomposer.activity.main.MainActivity;
import com.mivatia.pocketcomposer.activity.main.harmony.HarmonyFragment;
import com.mivatia.pocketcomposer.widget.chordprogressionbuilder.BribeNorLayoutView;

import java.lang.ref.WeakReference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * No store answers under Robolectric, so the user is unpaid unless a test sets a level itself.
 * Harmony needs level 4, saving a progression level 2; below that the purchase dialog opens.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppConfig.class)
public class PurchaseGateTest
{
    @After
    public void unpaidAgain() { BillingManager.currentSubscription = -1; }

    /**
     * Starts the app and forgets the dialog from the first start, so that the next dialog checked
     * is one the test caused.
     */
    MainActivity start() throws Exception
    {
        MainActivity activity = RunningApp.start();
        // The first start offers the plans once; forget that dialog.
        ShadowDialog.reset();
        return activity;
    }

    /**
     * Builds an unattached view that only carries id, so onItemClicked or onClick can be called
     * without the real menu item.
     */
    static View withId(MainActivity activity, int id)
    {
        View v = new View(activity);
        v.setId(id);
        return v;
    }

    static boolean purchaseDialogShown()
    {
        // Null when no dialog has been shown; instanceof is then false, and so is a dismissed
        // BillingDialog.
        Dialog d = ShadowDialog.getLatestDialog();
        return d instanceof BillingDialog && d.isShowing();
    }

    /** Shows the message of a purchase dialog with no plan from the store, and closes it with its button. */
    static void readAndClose(BillingDialog dialog)
    {
        assertTrue(dialog.isShowing());
        // Row 0 of the dialog must hold the no-store message and be laid out with a size; row 1 is
        // the button that closes it.
        TextView message = (TextView) dialog.rows.getChildAt(0);
        assertEquals(dialog.getContext().getString(R.string.billing_google_play_error), message.getText().toString());
        assertTrue(message.getWidth() > 0 && message.getHeight() > 0);
        dialog.rows.getChildAt(1).performClick();
        // The dismissal is run by idle(); only then can isShowing() read false.
        idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void withNoStoreThePurchaseDialogSaysSoAndClosesAndTheGateHolds() throws Exception
    {
        // The first start's offer.
        MainActivity activity = RunningApp.start();
        BillingDialog offer = null;
        // On a first start the offer dialog is found among all dialogs shown, taking the last
        // showing BillingDialog. If none is found, offer stays null and readAndClose fails.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof BillingDialog && d.isShowing()) offer = (BillingDialog) d;
        }
        readAndClose(offer);

        // A paid gate: harmony stays closed to the unpaid user.
        ShadowDialog.reset();
        activity.onItemClicked(withId(activity, R.id.action_harmony_modal));
        idle();
        readAndClose((BillingDialog) ShadowDialog.getLatestDialog());
        // Closing the dialog without a plan leaves the user unpaid, and harmony does not become
        // the primary fragment.
        assertEquals(-1, BillingManager.currentSubscription);
        assertFalse(activity.navHostFragment.getChildFragmentManager().getPrimaryNavigationFragment() instanceof HarmonyFragment);
    }

    @Test
    public void harmonyOpensThePurchaseDialogBelowPremiumAndOpensForPremium() throws Exception
    {
        MainActivity activity = start();
        // The test needs an unpaid start, below harmony's level 4.
        assertTrue(BillingManager.currentSubscription < 4);
        activity.onItemClicked(withId(activity, R.id.action_harmony_modal));
        assertTrue(purchaseDialogShown());

        ShadowDialog.reset();
        BillingManager.currentSubscription = 4;
        activity.onItemClicked(withId(activity, R.id.action_harmony_modal));
        // idle() lets navigation finish, so the current destination is the harmony item's id.
        idle();
        assertFalse(purchaseDialogShown());
        assertEquals(R.id.action_harmony_modal, activity.navHostFragment.getNavController().getCurrentDestination().getId());
        assertTrue(activity.navHostFragment.getChildFragmentManager().getPrimaryNavigationFragment() instanceof HarmonyFragment);
    }

    @Test
    public void savingAProgressionOpensThePurchaseDialogBelowBasicAndNotForBasic() throws Exception
    {
        MainActivity activity = start();
        // Gives the controller a progression view to save from; the field holds it through a
        // WeakReference.
        activity.screenState.progressionViewRef = new WeakReference<>(new BribeNorLayoutView(activity, null));
        activity.screenState.onClick(withId(activity, R.id.prog_menu_save));
        assertTrue(purchaseDialogShown());

        ShadowDialog.reset();
        // Level 2 is enough to save, so no purchase dialog follows.
        BillingManager.currentSubscription = 2;
        activity.screenState.onClick(withId(activity, R.id.prog_menu_save));
        assertFalse(purchaseDialogShown());
    }
}
