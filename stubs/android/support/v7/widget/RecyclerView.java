// Stand-in for the support library's RecyclerView: a plain vertical list that makes and binds a
// view holder for each adapter position, with only the members this project calls.
package android.support.v7.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class RecyclerView extends ViewGroup
{
    public static final int NO_POSITION = -1;

    private Adapter adapter;
    private LayoutManager layoutManager;
    private int pendingScrollPosition = NO_POSITION;

    public RecyclerView(final Context context)
    {
        super(context);
    }

    public RecyclerView(final Context context, final AttributeSet attrs)
    {
        super(context, attrs);
    }

    public void setHasFixedSize(final boolean hasFixedSize)
    {
        // A hint only: this list lays itself out again on every change.
    }

    public void setLayoutManager(final LayoutManager layoutManager)
    {
        this.layoutManager = layoutManager;
        layoutManager.recyclerView = this;
    }

    public Adapter getAdapter()
    {
        return adapter;
    }

    public void setAdapter(final Adapter adapter)
    {
        if (this.adapter != null)
            this.adapter.recyclerView = null;
        this.adapter = adapter;
        if (adapter != null)
            adapter.recyclerView = this;
        bindAll();
    }

    public ViewHolder getChildViewHolder(final View child)
    {
        return ((LayoutParams) child.getLayoutParams()).viewHolder;
    }

    public int getChildLayoutPosition(final View child)
    {
        return getChildViewHolder(child).position;
    }

    @SuppressWarnings("unchecked")
    private void bindAll()
    {
        removeAllViews();
        if (adapter == null)
            return;
        for (int position = 0; position < adapter.getItemCount(); position++)
        {
            // Creates and binds a holder for every adapter position at once, always with view type
            // 0. The support library's RecyclerView makes views only for the rows on screen,
            // recycles them, and asks the adapter for each view type.
            final ViewHolder holder = adapter.onCreateViewHolder(this, 0);
            holder.position = position;
            adapter.onBindViewHolder(holder, position);
            ViewGroup.LayoutParams params = holder.itemView.getLayoutParams();
            final LayoutParams layoutParams = checkLayoutParams(params) ? (LayoutParams) params
                : (params == null ? generateDefaultLayoutParams() : generateLayoutParams(params));
            layoutParams.viewHolder = holder;
            addView(holder.itemView, layoutParams);
        }
    }

    void scrollToPosition(final int position)
    {
        pendingScrollPosition = position;
        requestLayout();
    }

    int findFirstCompletelyVisiblePosition()
    {
        final int top = getScrollY() + getPaddingTop();
        final int bottom = getScrollY() + getHeight() - getPaddingBottom();
        for (int i = 0; i < getChildCount(); i++)
        {
            final View child = getChildAt(i);
            if ( (child.getTop() >= top) && (child.getBottom() <= bottom) && (child.getHeight() > 0) )
                return getChildLayoutPosition(child);
        }
        return NO_POSITION;
    }

    @Override
    protected void onMeasure(final int widthSpec, final int heightSpec)
    {
        int height = getPaddingTop() + getPaddingBottom();
        int width = 0;
        final int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        for (int i = 0; i < getChildCount(); i++)
        {
            final View child = getChildAt(i);
            measureChildWithMargins(child, widthSpec, 0, unspecified, 0);
            final LayoutParams lp = (LayoutParams) child.getLayoutParams();
            height += child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
            width = Math.max(width, child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin);
        }
        setMeasuredDimension(resolveSize(width + getPaddingLeft() + getPaddingRight(), widthSpec),
            resolveSize(height, heightSpec));
    }

    @Override
    protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b)
    {
        int top = getPaddingTop();
        int scrollTarget = -1;
        for (int i = 0; i < getChildCount(); i++)
        {
            final View child = getChildAt(i);
            final LayoutParams lp = (LayoutParams) child.getLayoutParams();
            if (lp.viewHolder.position == pendingScrollPosition)
                scrollTarget = top - getPaddingTop();
            top += lp.topMargin;
            final int left = getPaddingLeft() + lp.leftMargin;
            child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
            top += child.getMeasuredHeight() + lp.bottomMargin;
        }
        if (scrollTarget >= 0)
        {
            final int maxScroll = Math.max(0, top + getPaddingBottom() - (b - t));
            // Puts the target row at the top, limited by the end of the list. The support
            // library's LinearLayoutManager scrolls only as far as needed to bring the row into
            // view.
            scrollTo(0, Math.min(scrollTarget, maxScroll));
            pendingScrollPosition = NO_POSITION;
        }
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams()
    {
        return new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public LayoutParams generateLayoutParams(final AttributeSet attrs)
    {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateLayoutParams(final ViewGroup.LayoutParams params)
    {
        return (params instanceof MarginLayoutParams) ? new LayoutParams((MarginLayoutParams) params)
            : new LayoutParams(params);
    }

    @Override
    protected boolean checkLayoutParams(final ViewGroup.LayoutParams params)
    {
        return params instanceof LayoutParams;
    }

    public abstract static class Adapter<VH extends ViewHolder>
    {
        RecyclerView recyclerView;

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public final void notifyDataSetChanged()
        {
            // Rebinds every row at once, where the support library defers rebinding to its next
            // layout pass.
            if (recyclerView != null)
                recyclerView.bindAll();
        }
    }

    public abstract static class ViewHolder
    {
        public final View itemView;
        int position = NO_POSITION;

        public ViewHolder(final View itemView)
        {
            this.itemView = itemView;
        }

        public final int getAdapterPosition()
        {
            return position;
        }
    }

    public static class LayoutParams extends ViewGroup.MarginLayoutParams
    {
        ViewHolder viewHolder;

        public LayoutParams(final Context context, final AttributeSet attrs)
        {
            super(context, attrs);
        }

        public LayoutParams(final int width, final int height)
        {
            super(width, height);
        }

        public LayoutParams(final MarginLayoutParams source)
        {
            super(source);
        }

        public LayoutParams(final ViewGroup.LayoutParams source)
        {
            super(source);
        }
    }

    public abstract static class ItemDecoration
    {
        public void getItemOffsets(final Rect outRect, final View view, final RecyclerView parent, final State state)
        {
            outRect.set(0, 0, 0, 0);
        }

        public void onDraw(final Canvas canvas, final RecyclerView parent, final State state)
        {
        }
    }

    public static class State
    {
    }

    public abstract static class LayoutManager
    {
        RecyclerView recyclerView;
    }
}
