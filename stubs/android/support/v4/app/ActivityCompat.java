// Stand-in for the support library's ActivityCompat: the members this project calls, handed on to
// the platform.
package android.support.v4.app;

import android.app.Activity;

/**
 * Unlike the library, neither method falls back below API 23.
 */
public class ActivityCompat
{
    public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission)
    {
        return activity.shouldShowRequestPermissionRationale(permission);
    }

    /** The result reaches the activity's onRequestPermissionsResult. */
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode)
    {
        activity.requestPermissions(permissions, requestCode);
    }
}
