// Stand-in for the support library's MenuItemCompat (android.support.v4.view.g): shows and hides
// the progress spinner of a menu item, which is the item's collapsible action view.
package android.support.v4.view;

import android.view.MenuItem;

public class g
{
    /** Hides the spinner. */
    public static boolean a(MenuItem item)
    {
        return item.collapseActionView();
    }

    /** Shows the spinner. */
    public static boolean b(MenuItem item)
    {
        return item.expandActionView();
    }
}
