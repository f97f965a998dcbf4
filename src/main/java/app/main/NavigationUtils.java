package app.main;

import android.os.Bundle;

import com.mivatia.pcomposer.R;
import com.mivatia.pocketcomposer.activity.main.MainActivity;

import u0.o_2;
import u0.u_2;

// Static utility class
public final class NavigationUtils {

    public static void navigateTo(MainActivity activity, int destinationId, Bundle args) {
        int enter, exit, popEnter, popExit;

        // view animations or animators, depending on the destination type
        if (activity.navController.h().m(destinationId, true) instanceof u0.a_2.a_3) {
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

        // Any exception while building the options or navigating is only logged, and the caller is
        // not told.
        try {
            o_2 graph = activity.navController.f();
            final u_2 navOptions = new u_2(
                true
                , false
                , graph.o
                , false
                , false, enter, exit, popEnter, popExit);
            activity.navController.l(destinationId, args, navOptions);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
