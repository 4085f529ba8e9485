/*
 * Checks the span count ColumnGridLayoutManager picks once its RecyclerView has been laid out 1800
 * px wide inside an Activity, once under a tablet configuration and once under the default one.
 * layOut attaches the manager with a default of 2 columns and idles the main looper so that layout
 * actually runs before the width is checked.
 */
package com.obteria.wesam;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

    /** A RecyclerView 1800 px wide, laid out in an Activity, with two columns by default. */
    private static ColumnGridLayoutManager layOut() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView view = new RecyclerView(activity);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);
        view.setLayoutManager(manager);
        FrameLayout frame = new FrameLayout(activity);
        // The width is fixed so that only the configuration qualifiers change the column count.
        frame.addView(view, new FrameLayout.LayoutParams(1800, 100));
        activity.setContentView(frame);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1800, view.getWidth());
        return manager;
    }

    @Test
    @Config(qualifiers = "sw600dp-w1200dp")
    public void tabletGetsTheColumnCountNearestTheFullScreenColumnWidth() {
        ColumnGridLayoutManager manager = layOut();
        assertEquals(3, manager.getSpanCount());

        // Attached again, it still starts from the default of 2.
        RecyclerView view = manager.viewRef.get();
        FrameLayout frame = (FrameLayout) view.getParent();
        frame.removeView(view);
        // Re-adding the view and idling the looper run attachment and layout a second time.
        frame.addView(view);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, manager.getSpanCount());
    }

    @Test
    public void phoneKeepsTheDefaultCount() {
        // With no qualifiers, the count stays at the default of 2.
        assertEquals(2, layOut().getSpanCount());
    }
}
