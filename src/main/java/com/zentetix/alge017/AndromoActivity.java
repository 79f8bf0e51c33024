package com.zentetix.alge017;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * The base of the station screens: it sets a screen's layout and its title in the action bar,
 * and hands on what a screen retains across a configuration change.
 */
public abstract class AndromoActivity extends Activity
{
    /** Tells whether a screen can go up to a parent screen. */
    public static class ParentChecker
    {
        public boolean isReachable(AndromoActivity activity, String dashboardType)
        {
            // Reachable when a dashboard type other than "none" is set, or, with "none", when the
            // screen names at least one parent.
            return !"none".equals(dashboardType) || activity.getParentClassNamesArray().length > 0;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Each screen's layout is set here, right after the base Activity is created, so
        // subclasses need not call it themselves.
        setContentView();
    }

    /** Sets the screen's layout. */
    protected abstract void setContentView();

    protected void setToolbarTitle(int titleId)
    {
        setTitle(titleId);
    }

    /**
     * Finishes the options menu that a screen has inflated.
     * @param addDefaultItems whether to add the base's own items; it has none
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addDefaultItems)
    {
        return super.onCreateOptionsMenu(menu);
    }

    /** @return what the screen keeps across a configuration change */
    public Object onRetainCustomNonConfigurationInstance()
    {
        return null;
    }

    @Override
    public Object onRetainNonConfigurationInstance()
    {
        // The platform hook delegates here, so a screen overrides
        // onRetainCustomNonConfigurationInstance to keep something; the base's null keeps nothing.
        return onRetainCustomNonConfigurationInstance();
    }

    /** @return the class names of the screens that this one belongs with */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    /**
     * Takes the toolbar's colours for the screen's own controls.
     * @param rgb the background colour, or -1 for none
     * @param titleColor the text colour, or -1 for the toolbar theme's
     */
    protected abstract void onToolbarSwatchReady(int rgb, int titleColor);
}
