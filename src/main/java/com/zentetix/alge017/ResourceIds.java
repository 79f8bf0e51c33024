package com.zentetix.alge017;

/**
 * Resource ids that the views read under names of their own.
 */
public final class ResourceIds
{
    public static final class styleable
    {
        // Index 0 is the scrim drawable, insetForeground.
        public static final int[] ScrimInsetsFrameLayout = R.styleable.ScrimInsetsFrameLayout;
    }
}
