/*
 * Builds a toolbar and two section children of 100 and 200 px, then measures the layout at 400 px
 * wide with free height. It checks the derived sizes, the per-section offsets, where the second
 * child is placed, and the snap lookup. Each child carries SectionLayoutParams built from an
 * attribute set, and sectionIndex puts it in its section.
 */
package com.mivatia.pocketcomposer.widget.layout;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.view.View.MeasureSpec;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Sections stack under the toolbar; each section's offset is the negative top that shows it, and
 * a drag snaps to the nearest one.
 */
@RunWith(RobolectricTestRunner.class)
public class CollapsingSectionToolbarLayoutTest {

    /**
     * Sizes are given in px, which Android does not scale by density, so the expected numbers hold
     * on any test screen; the width is fixed at 100px.
     */
    private static BottomSectionLayout.SectionLayoutParams params(Activity a, int height) {
        BottomSectionLayout.SectionLayoutParams lp = new BottomSectionLayout.SectionLayoutParams(a,
                Robolectric.buildAttributeSet().addAttribute(android.R.attr.layout_width, "100px")
                        .addAttribute(android.R.attr.layout_height, height + "px").build());
        return lp;
    }

    private static View child(Activity a, CollapsingSectionToolbarLayout parent, int section, int height) {
        View v = new View(a);
        BottomSectionLayout.SectionLayoutParams lp = params(a, height);
        // Puts the child in the given section before it is added.
        lp.sectionIndex = section;
        parent.addView(v, lp);
        return v;
    }

    @Test
    public void sectionsGetOffsetsBelowTheToolbarAndSnap() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setTheme(androidx.appcompat.R.style.Theme_AppCompat);
        CollapsingSectionToolbarLayout layout = new CollapsingSectionToolbarLayout(activity, null);
        // With zero padding, the expected sizes below are plain sums of child heights and the
        // background radius.
        layout.setPadding(0, 0, 0, 0);

        layout.addView(new Toolbar(activity), params(activity, 50));
        child(activity, layout, 0, 100);
        View second = child(activity, layout, 1, 200);

        layout.measure(MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        layout.layout(0, 0, 400, layout.getMeasuredHeight());

        int radius = layout.background.radius;
        // Content is both sections, 100 + 200, plus the background radius. The measured height
        // adds the 50 px toolbar on top of that, giving 350 + radius.
        assertEquals(300 + radius, layout.contentHeight);
        assertEquals(350 + radius, layout.getMeasuredHeight());
        assertEquals(2, layout.sectionCount);
        // Section 0's offset is minus the whole content height. Section 1's offset is -100, minus
        // the height of the section above it.
        assertEquals(-layout.contentHeight, layout.sectionOffsets.data[0]);
        assertEquals(-100, layout.sectionOffsets.data[1]);
        // The second child sits below the 50 px toolbar and the 100 px first section: 50 + 100 =
        // 150.
        assertEquals(150, second.getTop());

        // -150 is 50 away from -100 but 150 + radius away from section 0's offset of -(300 +
        // radius). The snap therefore returns -100 and sets currentSection to 1.
        assertEquals(-100, layout.findNearestSection(-150));
        assertEquals(1, layout.currentSection);
    }
}
