// Stand-in for the support library's ViewCompat: only the member this project calls, handed on to
// the platform.
package android.support.v4.view;

import android.view.View;

public class ViewCompat
{
    /** Asks for a redraw of the view on the next animation frame. */
    public static void postInvalidateOnAnimation(final View view)
    {
        view.postInvalidateOnAnimation();
    }
}
