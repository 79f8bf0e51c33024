// Stand-in for the ad service that fills the screens' ad container: it shows no ads, so the
// container stays empty.
package com.zentetix.alge017;

import android.app.Activity;
import android.widget.LinearLayout;

public class AdLoader
{
    /** Would load an ad into the container; there are none. */
    public static void load(Activity activity, LinearLayout container)
    {
    }

    /** Would resume the ads of a screen that comes back. */
    public static void resume()
    {
    }
}
