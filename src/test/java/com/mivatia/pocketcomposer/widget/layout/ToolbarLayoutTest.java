/*
 * Attaches a ToolbarLayout to a Robolectric activity, starts the animated hide, and advances the
 * main looper so the animator can finish. It checks the visibility before and after the animation.
 */
package com.mivatia.pocketcomposer.widget.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The edit toolbar's hide: it slides out and only then takes the requested visibility. */
@RunWith(RobolectricTestRunner.class)
public class ToolbarLayoutTest
{
    @Test
    public void hideAnimatedAppliesTheVisibilityWhenTheAnimationEnds()
    {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ToolbarLayout bar = new ToolbarLayout(activity, null);
        // Setting the bar as the activity's content attaches it before the hide starts.
        activity.setContentView(bar);

        bar.hideAnimated(View.INVISIBLE);
        // Right after the call the bar is still VISIBLE; the INVISIBLE passed in is held until the
        // animation ends.
        assertEquals(View.VISIBLE, bar.getVisibility());

        // One second of looper time is expected to outlast the slide.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.INVISIBLE, bar.getVisibility());
        // runningAnimator is cleared once the animation has ended.
        assertNull(bar.runningAnimator);
    }
}
