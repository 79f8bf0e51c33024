// Stand-in for the support library's MenuItemCompat: shows and hides the progress spinner of a
// menu item, which is the item's collapsible action view.
package android.support.v4.view;

import android.view.MenuItem;

public class MenuItemCompat
{
    /** Shows the spinner. */
    public static boolean expandActionView(MenuItem item)
    {
        return item.expandActionView();
    }

    /** Hides the spinner. */
    public static boolean collapseActionView(MenuItem item)
    {
        return item.collapseActionView();
    }
}
