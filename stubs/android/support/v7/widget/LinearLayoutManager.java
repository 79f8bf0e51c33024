// Stand-in for the support library's LinearLayoutManager: the vertical layout of the stand-in
// RecyclerView, with only the members this project calls.
package android.support.v7.widget;

import android.content.Context;

public class LinearLayoutManager extends RecyclerView.LayoutManager
{
    public LinearLayoutManager(final Context context)
    {
    }

    /** The first adapter position whose row is wholly on screen, or NO_POSITION. */
    public int findFirstCompletelyVisibleItemPosition()
    {
        return (recyclerView == null) ? RecyclerView.NO_POSITION : recyclerView.findFirstCompletelyVisiblePosition();
    }

    /** Scrolls the list so that the row of the position comes to the top, as far as it can. */
    public void scrollToPosition(final int position)
    {
        if (recyclerView != null)
            recyclerView.scrollToPosition(position);
    }
}
