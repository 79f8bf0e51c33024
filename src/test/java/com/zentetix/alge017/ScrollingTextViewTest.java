/*
 * Checks that a new ScrollingTextView reports focus and that focus and window-focus losses leave
 * its pressed state untouched.
 */
package com.zentetix.alge017;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScrollingTextViewTest
{
    @Test
    public void keepsItsMarqueeThroughFocusLosses()
    {
        final ScrollingTextView view = new ScrollingTextView(RuntimeEnvironment.getApplication());
        // Reports focus without any requestFocus call.
        assertTrue(view.isFocused());
        // A focus loss that reached the TextView would clear the pressed state.
        view.setPressed(true);
        // Both focus-loss callbacks are called directly, without a window.
        view.onFocusChanged(false, 0, null);
        view.onWindowFocusChanged(false);
        assertTrue(view.isPressed());
    }
}
