/*
 * Runs the same checks on the three ScrimInsets layouts built from one set of attributes.
 * fitSystemWindows must return true for inset rectangles. With an insetForeground colour, each
 * layout then turns drawing on, invalidates itself and paints one rectangle for each inset band.
 * Without that attribute, each layout stays a layout that does not draw.
 */
package com.zentetix.alge017;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.ViewGroup;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScrimInsetsLayoutTest
{
    private final Activity activity = Robolectric.setupActivity(Activity.class);

    /**
     * All three layouts get the same attributes, so every check runs once per layout type.
     */
    private List<ViewGroup> layouts(final AttributeSet attrs)
    {
        return Arrays.asList(new ScrimInsetsFrameLayout(activity, attrs),
            new ScrimInsetsLinearLayout(activity, attrs), new ScrimInsetsRelativeLayout(activity, attrs));
    }

    /**
     * Casts to each concrete class to call its own fitSystemWindows.
     */
    private static boolean fit(final ViewGroup layout, final Rect insets)
    {
        if (layout instanceof ScrimInsetsFrameLayout)
            return ((ScrimInsetsFrameLayout) layout).fitSystemWindows(insets);
        if (layout instanceof ScrimInsetsLinearLayout)
            return ((ScrimInsetsLinearLayout) layout).fitSystemWindows(insets);
        return ((ScrimInsetsRelativeLayout) layout).fitSystemWindows(insets);
    }

    /** Records the rectangles that the scrim paints. */
    private static List<Rect> drawnRects(final ViewGroup layout)
    {
        final List<Rect> rects = new ArrayList<>();
        // A Canvas with no bitmap whose drawRect(Rect, Paint) only records calls, so nothing is
        // really drawn.
        layout.draw(new Canvas()
        {
            @Override
            public void drawRect(final Rect rect, final Paint paint)
            {
                // Copies each rectangle so later changes to a reused Rect don't alter the recorded
                // ones.
                rects.add(new Rect(rect));
            }
        });
        return rects;
    }

    @Test
    public void consumesInsetsAndPaintsTheScrimOverTheFourBands()
    {
        final AttributeSet attrs = Robolectric.buildAttributeSet()
            .addAttribute(R.attr.insetForeground, "#80FF0000").build();
        for (final ViewGroup layout : layouts(attrs))
        {
            activity.setContentView(layout);
            // Idling lets the layout pass run so the layout has a width and height.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            // Clears the invalidated flag so the next check sees only invalidation caused by
            // fitting the insets.
            shadowOf(layout).clearWasInvalidated();
            // Rect(1, 2, 3, 4) means insets of left 1, top 2, right 3 and bottom 4.
            assertTrue(fit(layout, new Rect(1, 2, 3, 4)));
            assertFalse(layout.willNotDraw());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertTrue(shadowOf(layout).wasInvalidated());
            final int w = layout.getWidth();
            final int h = layout.getHeight();
            // Worked bands: top (0,0)-(w,2), bottom (0,h-4)-(w,h), then left (0,2)-(1,h-4) and
            // right (w-3,2)-(w,h-4) between them, in that order.
            assertEquals(Arrays.asList(new Rect(0, 0, w, 2), new Rect(0, h - 4, w, h),
                new Rect(0, 2, 1, h - 4), new Rect(w - 3, 2, w, h - 4)), drawnRects(layout));
        }
    }

    @Test
    public void withoutAScrimStaysALayoutThatDoesNotDraw()
    {
        for (final ViewGroup layout : layouts(Robolectric.buildAttributeSet().build()))
        {
            // Laid out by hand at 100 by 200 because it is not attached to the activity.
            layout.layout(0, 0, 100, 200);
            assertTrue(fit(layout, new Rect(1, 2, 3, 4)));
            // Fitting still returns true, but with no scrim the layout keeps willNotDraw and
            // paints nothing.
            assertTrue(layout.willNotDraw());
            assertEquals(0, drawnRects(layout).size());
        }
    }
}
