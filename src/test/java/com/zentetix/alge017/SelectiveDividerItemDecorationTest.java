/*
 * Tests SelectiveDividerItemDecoration on a four-row RecyclerView in which only one holder
 * implements Divisible. It checks the offset each position gets, that onDraw places the divider
 * just before the divided row in both orientations, and that any orientation other than 0 or 1 is
 * refused.
 */
package com.zentetix.alge017;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.app.Activity;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import java.lang.reflect.Field;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SelectiveDividerItemDecorationTest
{
    private final Activity activity = Robolectric.setupActivity(Activity.class);

    /**
     * A plain holder, so its row asks for no divider.
     */
    static class Holder extends RecyclerView.ViewHolder
    {
        Holder(final View view)
        {
            super(view);
        }
    }

    /**
     * Asks for a divider, which the decoration finds through the Divisible interface.
     */
    static class DivisibleHolder extends Holder implements SelectiveDividerItemDecoration.Divisible
    {
        DivisibleHolder(final View view)
        {
            super(view);
        }

        @Override
        public boolean hasDivider()
        {
            return true;
        }
    }

    /** Four rows; the one at position 2 asks for a divider. */
    private RecyclerView list()
    {
        final RecyclerView recyclerView = new RecyclerView(activity);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setAdapter(new RecyclerView.Adapter<Holder>()
        {
            private int created;

            @Override
            public Holder onCreateViewHolder(final ViewGroup parent, final int viewType)
            {
                final View view = new View(activity);
                // The post-increment compares the count before this call, so only the third holder
                // created, at count 2, is divisible.
                return (created++ == 2) ? new DivisibleHolder(view) : new Holder(view);
            }

            @Override
            public void onBindViewHolder(final Holder holder, final int position)
            {
            }

            @Override
            public int getItemCount()
            {
                return 4;
            }
        });
        return recyclerView;
    }

    @Test
    public void offsetsTheEdgesAndTheDividedRows()
    {
        final RecyclerView recyclerView = list();
        // Orientation 1 is LinearLayoutManager.VERTICAL, so the offsets below are top and bottom
        // values.
        final SelectiveDividerItemDecoration decoration = new SelectiveDividerItemDecoration(activity, null, 1);
        final int padding = activity.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        final TypedArray a = activity.obtainStyledAttributes(new int[] {android.R.attr.listDivider});
        // The divider height comes from the theme's listDivider drawable, so it is read here and
        // not hard-coded.
        final int dividerHeight = a.getDrawable(0).getIntrinsicHeight();
        a.recycle();
        // Position 0 gets no offset, 1 gets top padding, 2 gets top padding plus one divider
        // height since it is divided, and the last row, 3, gets bottom padding.
        final Rect[] expected = {new Rect(0, 0, 0, 0), new Rect(0, padding, 0, 0),
            new Rect(0, padding + dividerHeight, 0, 0), new Rect(0, 0, 0, padding)};
        for (int position = 0; position < 4; position++)
        {
            final Rect outRect = new Rect();
            decoration.getItemOffsets(outRect, recyclerView.getChildAt(position), recyclerView, new RecyclerView.State());
            assertEquals("position " + position, expected[position], outRect);
        }
    }

    @Test
    public void drawsTheDividerInTheRoomBeforeItsRow() throws Exception
    {
        final RecyclerView recyclerView = list();
        // Places the divided row at left 100, top 200, right 300 and bottom 400.
        recyclerView.getChildAt(2).layout(100, 200, 300, 400);
        // Reflection reads the private divider drawable, because its bounds show where onDraw put
        // it.
        final Field divider = SelectiveDividerItemDecoration.class.getDeclaredField("divider");
        divider.setAccessible(true);
        for (int orientation = 0; orientation < 2; orientation++)
        {
            final SelectiveDividerItemDecoration decoration = new SelectiveDividerItemDecoration(activity, null, orientation);
            decoration.onDraw(new Canvas(), recyclerView, new RecyclerView.State());
            final Rect bounds = ((Drawable) divider.get(decoration)).getBounds();
            // Vertical (1): the divider's bottom is the row's top, 200; horizontal (0): its right
            // is the row's left, 100.
            assertEquals("orientation " + orientation, orientation == 1 ? 200 : 100, orientation == 1 ? bounds.bottom : bounds.right);
        }
    }

    @Test
    public void refusesAnOrientationOtherThanZeroOrOne()
    {
        // 2 is neither HORIZONTAL (0) nor VERTICAL (1).
        assertThrows(IllegalArgumentException.class, () -> new SelectiveDividerItemDecoration(activity, null, 2));
    }
}
