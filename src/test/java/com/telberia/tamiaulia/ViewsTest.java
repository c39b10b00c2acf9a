/*
 * Checks two view classes under Robolectric: that ColumnGridLayoutManager changes its span count
 * with the RecyclerView's width only on a wide screen, and that CustomCheckboxPreference lets a
 * single-line title wrap.
 */
package com.telberia.tamiaulia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

    /**
     * Lays out a RecyclerView with a ColumnGridLayoutManager asking for 3 columns in an Activity
     * and gives the manager's span count at attach, when the width is still 0, after layout, and
     * after the view is detached and attached again.
     */
    private static String spanCounts() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView recyclerView = new RecyclerView(activity);
        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 3);
        recyclerView.setLayoutManager(layoutManager);
        activity.setContentView(recyclerView);
        // Before any layout the width is 0 and the count is the 3 asked for.
        int atAttach = layoutManager.getSpanCount();
        // Running the main looper lets the pending layout pass give the view its width.
        shadowOf(Looper.getMainLooper()).idle();
        String counts = atAttach + " " + recyclerView.getWidth() + " " + layoutManager.getSpanCount();
        // Replacing the content detaches the RecyclerView, and setting it back attaches it again,
        // which checks that the count holds after reattaching.
        activity.setContentView(new View(activity));
        activity.setContentView(recyclerView);
        shadowOf(Looper.getMainLooper()).idle();
        return counts + " " + layoutManager.getSpanCount();
    }

    @Test
    @Config(qualifiers = "w2560dp-h1440dp-large-land-mdpi")
    public void onALargeScreenTheSpanCountFollowsTheWidth() {
        // At mdpi, 2560 dp is 2560 px; the count goes from 3 to 5 and stays 5 after reattaching.
        assertEquals("3 2560 5 5", spanCounts());
    }

    @Test
    @Config(qualifiers = "w1280dp-h720dp-normal-land-mdpi")
    public void onASmallScreenTheSpanCountStays() {
        // At 1280 px the count stays at the 3 asked for, both after layout and after reattaching.
        assertEquals("3 1280 3 3", spanCounts());
    }

    @Test
    public void theCheckboxTitleMayWrap() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CustomCheckboxPreference preference = new CustomCheckboxPreference(activity);
        preference.setTitle("A title long enough to need a second line on a narrow screen");
        LinearLayout item = new LinearLayout(activity);
        TextView title = new TextView(activity);
        title.setId(android.R.id.title);
        // Set to a single line first, so the test can see binding lift the limit.
        title.setSingleLine(true);
        item.addView(title);

        // Binding finds the title through android.R.id.title in this bare layout and must set the
        // preference's title text.
        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(item));
        assertNotEquals(1, title.getMaxLines());
        assertEquals(preference.getTitle(), title.getText().toString());
        // a layout without a title is left as it is
        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(new LinearLayout(activity)));
    }
}
