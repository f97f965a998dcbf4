/*
 * Navigates the main activity's NavController to a destination with default enter, exit and pop
 * animations, single-top launch, and the back stack popped to the graph's start destination.
 */
package app.main;

import android.os.Bundle;

import com.mivatia.pcomposer.R;
import com.mivatia.pocketcomposer.activity.main.MainActivity;

import androidx.navigation.ActivityNavigator;
import androidx.navigation.NavGraph;
import androidx.navigation.NavOptions;

// Static utility class
public final class NavigationUtils {

    public static void navigateTo(MainActivity activity, int destinationId, Bundle args) {
        int enter, exit, popEnter, popExit;

        // view animations or animators, depending on the destination type
        if (activity.navController.getGraph().findNode(destinationId) instanceof ActivityNavigator.Destination) {
            enter = R.anim.nav_default_enter_anim;
            exit = R.anim.nav_default_exit_anim;
            popEnter = R.anim.nav_default_pop_enter_anim;
            popExit = R.anim.nav_default_pop_exit_anim;
        } else {
            enter = R.animator.nav_default_enter_anim;
            exit = R.animator.nav_default_exit_anim;
            popEnter = R.animator.nav_default_pop_enter_anim;
            popExit = R.animator.nav_default_pop_exit_anim;
        }

        try {
            NavGraph graph = activity.navController.getGraph();
            final NavOptions navOptions = new NavOptions.Builder()
                .setLaunchSingleTop(true)
                .setPopUpTo(graph.getStartDestination(), false)
                .setEnterAnim(enter).setExitAnim(exit).setPopEnterAnim(popEnter).setPopExitAnim(popExit).build();
            activity.navController.navigate(destinationId, args, navOptions);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
