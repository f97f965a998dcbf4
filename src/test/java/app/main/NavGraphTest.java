/*
 * Inflates the app's navigation graph with a navigator registered under the fragment name that
 * only records destinations, then walks the screens by action and destination ids, checking the
 * current destination after each step. Between actions the walk navigates to a destination id to
 * return to the screen that owns the next action, since an action that is not global resolves only
 * from its own destination.
 */
package app.main;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;

import androidx.navigation.NavController;
import androidx.navigation.NavDestination;
import androidx.navigation.NavOptions;
import androidx.navigation.Navigator;

import com.mivatia.pcomposer.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The graph MainActivity inflates: each action the screens use leads from where they use it to its screen. */
@RunWith(RobolectricTestRunner.class)
public class NavGraphTest
{
    /** Stands for the fragment navigator: records the destination without a FragmentManager. */
    @Navigator.Name("fragment")
    static class ScreenNavigator extends Navigator<NavDestination>
    {
        /**
         * Plain NavDestination objects are enough, since no fragment is ever shown.
         */
        @Override public NavDestination createDestination() { return new NavDestination(this); }
        /**
         * Returning the destination makes the controller treat it as current.
         */
        @Override public NavDestination navigate(NavDestination d, Bundle args, NavOptions o, Navigator.Extras e) { return d; }
        /**
         * Reports every pop as done without doing any work.
         */
        @Override public boolean popBackStack() { return true; }
    }

    private NavController nav;

    @Before
    public void setUp()
    {
        nav = new NavController(RuntimeEnvironment.getApplication());
        // Registered before setGraph, because inflating fragment destinations asks the provider
        // for the navigator named fragment.
        nav.getNavigatorProvider().addNavigator(new ScreenNavigator());
        nav.setGraph(nav.getNavInflater().inflate(R.navigation.nav_graph), null);
    }

    private void go(int actionOrDestination, int expected)
    {
        // Takes either an action id, looked up from the current destination and then the graph, or
        // a destination id; the message is the expected screen's label, so a failure names the
        // screen.
        nav.navigate(actionOrDestination);
        assertEquals(nav.getGraph().findNode(expected).getLabel().toString(),
                expected, nav.getCurrentDestination().getId());
    }

    @Test
    public void wheelAndHarmonyOpenScaleListAndDetails()
    {
        // The graph's start destination is the wheel screen.
        assertEquals(R.id.action_wheel, nav.getCurrentDestination().getId());
        go(R.id.action_action_wheel_to_scaleDetailsFragment, R.id.scaleDetailsFragment);
        // Back to the wheel by destination id, because the next action is defined there.
        go(R.id.action_wheel, R.id.action_wheel);
        go(R.id.action_action_wheel_to_action_scale, R.id.action_scale);
        go(R.id.action_action_scale_to_scaleDetailsFragment, R.id.scaleDetailsFragment);
        // HarmonyFragment borrows the wheel's action: it is global.
        go(R.id.action_harmony_modal, R.id.action_harmony_modal);
        go(R.id.action_action_wheel_to_action_scale, R.id.action_scale);
        go(R.id.action_harmony_modal, R.id.action_harmony_modal);
        go(R.id.action_action_harmony_modal_to_scaleDetailsFragment, R.id.scaleDetailsFragment);
        go(R.id.action_harmony_modal, R.id.action_harmony_modal);
        go(R.id.action_action_harmony_modal_to_harmonySettingsFragment, R.id.harmonySettingsFragment);
        // Settings leads straight to the scale list.
        go(R.id.action_harmonySettingsFragment_to_action_scale, R.id.action_scale);
        go(R.id.action_chord, R.id.action_chord);
        go(R.id.action_action_chord_to_harmonySettingsFragment, R.id.harmonySettingsFragment);
        go(R.id.action_editor, R.id.action_editor);
    }
}
