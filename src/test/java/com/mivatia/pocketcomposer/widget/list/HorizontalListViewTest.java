/*
 * Measures a HorizontalListView over three titles with both dimensions unspecified. Each item must
 * be as wide as its text, measured with the style's first column paint, plus the start and end
 * padding. The row must add up all item widths plus one separator for each gap between items.
 */
package com.mivatia.pocketcomposer.widget.list;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;

import com.mivatia.pcomposer.R;

import listmodel.ListItem;
import listmodel.SimpleListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HorizontalListViewTest {

    @Test
    public void measureSizesEachItemToItsPaddedTextAndTheRowToTheirSum() {
        Context context = RuntimeEnvironment.getApplication();
        // The list style reads the text padding (113 start, 112 end) and separator from the view's
        // attributes; item width limits stay unset.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.lv_115_textSize, "20px")
                .addAttribute(R.attr.lv_113_mainWidth, "4px")
                .addAttribute(R.attr.lv_112_listHeight, "6px")
                .addAttribute(R.attr.lv_051_separatorWidth, "2px")
                .build();
        HorizontalListView view = new HorizontalListView(context, attrs);
        String[] titles = {"C", "Dm7", "G7sus4"};
        view.setAdapter(new SimpleListAdapter(context, titles, null, null));

        // With no limit on either axis, the row takes the natural sum of its items.
        view.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        int sum = 0;
        for (int i = 0; i < titles.length; i++) {
            ListItem item = view.adapter.getItem(i);
            // The expected width is taken from the same paint the view measures with, cast to int.
            int text = (int) view.style.columns[0].textPaint.measureText(titles[i]);
            // The 10 is the 4 px start padding plus the 6 px end padding.
            assertEquals(text + 10, item.layoutWidth);
            sum += item.layoutWidth;
        }
        // Three items leave two gaps, each one 2 px separator wide, so the row is sum + 4.
        assertEquals(sum + 2 * 2, view.getMeasuredWidth());
    }
}
