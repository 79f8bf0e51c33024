/*
 * RecyclerView decoration that draws a list divider before the items that ask for one.
 * getItemOffsets reserves room before each such item: the divider's size plus a padding, with an
 * edge offset added at the start and end of the list. onDraw paints the divider into that room,
 * right before the child. Each item's view holder decides by implementing Divisible. Holders that
 * do not implement it follow the allDividers field. Neither method puts a divider before position
 * 0.
 */
package com.zentetix.alge017;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration
{
    /**
     * Implemented by view holders that choose for themselves whether a divider comes before their
     * item.
     */
    public static interface Divisible
    {
        boolean hasDivider();
    }


    // LinearLayout.VERTICAL or LinearLayout.HORIZONTAL
    private int orientation;

    /**
     * Drawable taken from the theme's android:listDivider attribute. Its intrinsic height or width
     * sets the divider's thickness.
     */
    private Drawable divider;

    /**
     * When true, the leading edge offset goes to position 1 instead of position 0.
     */
    private boolean startWithDivider;

    /**
     * Answer for view holders that do not implement Divisible. It is false unless it is set.
     */
    private boolean allDividers;

    /**
     * Gap placed between a divider and the item after it. It is read from
     * R.dimen.material_padding.
     */
    private int dividerPadding;
    /**
     * Extra space at the start of the list and after the last item. The constructor sets it equal
     * to the divider padding.
     */
    private int edgeOffset;

    /**
     * Creates a divider {@link RecyclerView.ItemDecoration}
     *
     * @param context     Current context, it will be used to access resources.
     * @param orientation Divider orientation: LinearLayout.VERTICAL or LinearLayout.HORIZONTAL.
     */
    public SelectiveDividerItemDecoration(final Context context, AttributeSet attributeSet, final int orientation)
    {
        // The listDivider attribute is read before the orientation check, so an invalid
        // orientation throws only after the TypedArray has been recycled.
        TypedArray a = context.obtainStyledAttributes(attributeSet, new int[] {android.R.attr.listDivider} );
        divider = a.getDrawable(0);
        a.recycle();
        if ( (orientation != LinearLayout.VERTICAL) && (orientation != LinearLayout.HORIZONTAL) )
            throw new IllegalArgumentException("invalid orientation");
        this.orientation = orientation;
        startWithDivider = true;
        dividerPadding = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        edgeOffset = dividerPadding;
    }

    /**
     * Asks the view holder through Divisible when it implements that interface. Otherwise it
     * returns allDividers.
     */
    private boolean shouldDrawDivider(final View view, final RecyclerView recyclerView)
    {
        boolean rv = false;
        final RecyclerView.ViewHolder viewHolder = recyclerView.getChildViewHolder(view);
        if (viewHolder instanceof Divisible)
            rv = ((Divisible) viewHolder).hasDivider();
        else
            rv = allDividers;
        return rv;
    }

    /**
     * Adds edge offsets to the first and last items, and room for the divider and its padding before divided items.
     */
    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state)
    {
        int offsetBegin = 0;
        int offsetEnd = 0;
        final int position = parent.getChildLayoutPosition(view);
        final int itemCount = parent.getAdapter().getItemCount();

        // Because startWithDivider is set, position 1 gets the leading edge offset. The else-if
        // means an item that is both the edge item and the last item gets only the leading offset.
        if ((position == (startWithDivider ? 1 : 0)))
            offsetBegin = edgeOffset;
        else if (position == (parent.getAdapter().getItemCount() - 1))
            offsetEnd = edgeOffset;

        // no divider before the first item
        if ( (position > 0) && shouldDrawDivider(view, parent) )
        {
            // Worked example for a vertical list with padding 16, edge offset 16 and a divider 1
            // px high: position 1 gets a top offset of 16 + 16 + 1 = 33, and a later divided item
            // gets 16 + 1 = 17.
            offsetBegin += dividerPadding;
            if (orientation == LinearLayout.VERTICAL)
            {
                outRect.set(0, divider.getIntrinsicHeight(), 0, 0);
                outRect.set(0, offsetBegin + divider.getIntrinsicHeight(), 0, offsetEnd);
            }
            else
            {
                outRect.set(divider.getIntrinsicWidth(), 0, 0, 0);
                outRect.set(offsetBegin + divider.getIntrinsicWidth(), 0, offsetEnd, 0);
            }
        }
        else
        {
            // Items without a divider keep only their edge offsets, on the top and bottom or on
            // the left and right depending on orientation.
            if (orientation == LinearLayout.VERTICAL)
                outRect.set(0, offsetBegin, 0, offsetEnd);
            else
                outRect.set(offsetBegin, 0, offsetEnd, 0);
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state)
    {
        // Dividers span the parent's width minus its padding. Only attached children are visited,
        // so offscreen items cost nothing.
        if (orientation == LinearLayout.VERTICAL)
        {
            int left = parent.getPaddingLeft();
            int right = parent.getWidth() - parent.getPaddingRight();
            final int childCount = parent.getChildCount();
            final int dividerHeight = divider.getIntrinsicHeight();
            // No divider is drawn above the first item, matching getItemOffsets.
            for (int i = 0; i < childCount; i++)
            {
                final View child = parent.getChildAt(i);
                if ( (parent.getChildLayoutPosition(child) > 0) && shouldDrawDivider(child, parent) )
                {
                    RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) child.getLayoutParams();
                    // Adding 0.5 before the int cast rounds a non-negative translation to the
                    // nearest pixel, so the divider follows items while they animate.
                    int translationY = (int)  (child.getTranslationY() + 0.5f);
                    // The divider is drawn just above the child's space, inside the room
                    // getItemOffsets reserved.
                    int top =  child.getTop() - layoutParams.topMargin - dividerHeight + translationY;
                    int bottom = top + dividerHeight;
                    divider.setBounds(left, top, right, bottom);
                    divider.draw(c);
                }
            }
        }
        else
        {
            // The horizontal case mirrors the vertical one. Dividers fill the parent's height
            // minus padding and sit just left of each divided child.
            int top = parent.getPaddingTop();
            int bottom = parent.getHeight() - parent.getPaddingBottom();
            final int childCount = parent.getChildCount();
            final int dividerWidth = divider.getIntrinsicWidth();
            for (int i = 0; i < childCount; i++)
            {
                final View child = parent.getChildAt(i);
                if ( (parent.getChildLayoutPosition(child) > 0) && shouldDrawDivider(child, parent) )
                {
                    RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) child.getLayoutParams();
                    int translationX = (int)  (child.getTranslationX() + 0.5f);
                    // The left edge is the child's left minus its left margin and the divider
                    // width, shifted by the rounded X translation.
                    int left =  child.getLeft() - layoutParams.leftMargin - dividerWidth + translationX;
                    int right = left + dividerWidth;
                    divider.setBounds(left, top, right, bottom);
                    divider.draw(c);
                }
            }
        }
    }
}
