/*
 * Checks that ColumnGridLayoutManager keeps the span count it was given under the default
 * configuration, and that on a tablet-sized configuration it changes that count according to the
 * width of the RecyclerView it lays out. Each case builds a fresh Activity, hosts a RecyclerView
 * of a chosen pixel width in it, and reads the span count once layout has run.
 */
package com.dorretec.badliar;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

    /**
     * Lays out a RecyclerView of the given width, with a manager given 2, in an Activity's window.
     */
    private static int spanCountAfterLayout(int width) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView recyclerView = new RecyclerView(activity);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);
        recyclerView.setLayoutManager(manager);
        // The width is passed in pixels through the layout params, so it sets the container width,
        // not the screen width.
        activity.setContentView(recyclerView, new ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT));
        // Runs the main looper's pending work, which includes the layout pass, so the span count
        // read next reflects it.
        shadowOf(Looper.getMainLooper()).idle();
        return manager.getSpanCount();
    }

    @Test
    public void phoneKeepsItsSpanCount() {
        // With no qualifiers the count stays at 2, even for a container as wide as 2560 px.
        assertEquals(2, spanCountAfterLayout(2560));
    }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-mdpi")
    public void tabletPicksTheColumnWidthNearestTheTarget() {
        // The target is 1280 / 2 = 640 px: a screen-wide container keeps 2, a 2560 px one gets 4.
        assertEquals(2, spanCountAfterLayout(1280));
        assertEquals(4, spanCountAfterLayout(2560));
    }

}
