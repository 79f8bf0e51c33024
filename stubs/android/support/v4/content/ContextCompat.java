// Stand-in for the support library's ContextCompat: the member this project calls, handed on to
// the platform.
package android.support.v4.content;

import android.content.Context;
import android.os.Process;

public class ContextCompat
{
    /** @return PERMISSION_GRANTED or PERMISSION_DENIED */
    public static int checkSelfPermission(Context context, String permission)
    {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
