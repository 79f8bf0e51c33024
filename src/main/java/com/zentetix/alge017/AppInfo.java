package com.zentetix.alge017;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import java.util.Arrays;

/**
 * Names a screen by its place among the app's screens (R.array.activity_000_classes).
 */
public final class AppInfo
{
    private AppInfo()
    {
    }

    /** @return the place of the screen among the app's screens, or -1 */
    public static int getActivityIndex(Context context)
    {
        // Matches the screen's full class name against the array; -1 when the class is not listed.
        return Arrays.asList(context.getResources().getStringArray(R.array.activity_000_classes))
                .indexOf(context.getClass().getName());
    }

    /** @return the label of the screen at that place, or else the app's */
    public static String getActivityName(Context context, int index)
    {
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        PackageManager packageManager = context.getPackageManager();
        // An index outside the array, such as -1 from getActivityIndex, falls back to the app's
        // label.
        if (index >= 0 && index < classes.length) {
            try {
                return packageManager.getActivityInfo(new ComponentName(context, classes[index]), 0)
                        .loadLabel(packageManager).toString();
            } catch (PackageManager.NameNotFoundException e) {
                // Named by the app instead.
            }
        }
        // Also reached when the listed class is not a declared activity.
        return context.getApplicationInfo().loadLabel(packageManager).toString();
    }
}
