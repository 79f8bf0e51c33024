/*
 * TextView that always reports itself as focused and ignores focus loss, both for the view itself
 * and for its window, so the marquee keeps running after focus moves elsewhere.
 */
package com.zentetix.alge017;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Displays text that keeps scrolling by always reporting itself as focused,
 * since {@link android.widget.TextView} only scrolls its marquee while focused.
 */
public class ScrollingTextView extends TextView
{
    public ScrollingTextView(final Context context)
    {
        super(context);
    }

    public ScrollingTextView(final Context context, final AttributeSet attributeSet)
    {
        super(context, attributeSet);
    }

    public ScrollingTextView(final Context context, final AttributeSet attributeSet, final int defaultStyleAttribute)
    {
        super(context, attributeSet, defaultStyleAttribute);
    }


    @Override
    public boolean isFocused()
    {
        // Returning true unconditionally makes the marquee logic treat this view as focused at all
        // times.
        return true;
    }
    @Override
    protected void onFocusChanged(final boolean focused, final int direction, final Rect previouslyFocusedRect)
    {
        // Losing focus is not passed to the superclass, so the marquee is not stopped or reset.
        // Gaining focus still is.
        if (focused)
            super.onFocusChanged(focused, direction, previouslyFocusedRect);
    }
    @Override
    public void
    onWindowFocusChanged(final boolean hasWindowFocus)
    {
        // Loss of window focus is ignored for the same reason, and only gaining window focus
        // reaches the superclass.
        if (hasWindowFocus)
            super.onWindowFocusChanged(hasWindowFocus);
    }
}
