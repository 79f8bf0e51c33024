// Stand-in for the support library's ViewCompat (android.support.v4.view.r): only the member
// this project calls, handed on to the platform.
package android.support.v4.view;

import android.view.View;

public class r
{
    /** Asks for a redraw of the view on the next animation frame. */
    public static void c(final View view)
    {
        view.postInvalidateOnAnimation();
    }
}
