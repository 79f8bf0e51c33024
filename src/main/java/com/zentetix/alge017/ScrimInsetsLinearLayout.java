/*
 * Linear container that paints a drawable over the window's system-window insets. fitSystemWindows
 * stores the insets, turns drawing on when a drawable was configured, and posts a redraw. draw
 * paints the children first and then four strips over them: top, bottom, left and right. The
 * drawable is read from the insetForeground attribute of the shared ScrimInsetsFrameLayout
 * styleable. It is given this view as its callback only while the view is attached.
 */
package com.zentetix.alge017;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A {@link android.widget.LinearLayout} that draws a scrim over the insets the window reports
 * through {@link android.view.View#fitSystemWindows(android.graphics.Rect)}.
 */
public class ScrimInsetsLinearLayout extends LinearLayout
{
    /**
     * Drawable from the insetForeground attribute, or null when none is set. While it is null,
     * nothing extra is drawn.
     */
    private Drawable         scrimDrawable;
    /**
     * A single Rect is reused for each strip, so draw allocates nothing.
     */
    private Rect             scrimBounds;
    /**
     * Copy of the latest insets. It stays null until fitSystemWindows runs, and the scrim is
     * skipped until then.
     */
    private Rect             insets;
    private InsetsCallback   insetsCallback;


    public interface InsetsCallback
    {
    }


    /**
     * Uses the same styleable and attribute as the frame variant, and recycles the TypedArray
     * right after reading.
     */
    private void initAttributes(Context context, AttributeSet attributeSet, final int defaultStyleRes)
    {
        TypedArray typedArray = context.obtainStyledAttributes(attributeSet, R.styleable.ScrimInsetsFrameLayout, defaultStyleRes, 0);
        if (typedArray != null)
        {
            scrimDrawable = typedArray.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
            typedArray.recycle();
            setWillNotDraw(true);
        }
    }

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        scrimBounds = new Rect();
        initAttributes(context, attrs, 0);
    }

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs, final int defaultStyleRes)
    {
        super(context, attrs, defaultStyleRes);
        scrimBounds = new Rect();
        initAttributes(context, attrs, defaultStyleRes);
    }

    @Override
    public void draw(final Canvas canvas)
    {
        // The children are painted before the scrim so that it covers them.
        super.draw(canvas);
        final int width = getWidth();
        final int height = getHeight();

        if ( (insets != null) && (scrimDrawable != null) )
        {
            final int saveCount = canvas.save();
            // Offsetting by the scroll position keeps the strips on the visible edges while the
            // content scrolls.
            canvas.translate(getScrollX(), getScrollY());

            // draw top
            scrimBounds.set(0, 0, width, insets.top);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            // draw bottom
            scrimBounds.set(0, height - insets.bottom, width, height);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            // draw left
            scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            // draw right
            scrimBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            canvas.restoreToCount(saveCount);
        }
    }

    @Override
    protected boolean fitSystemWindows(final Rect insetsParam)
    {
        // The incoming Rect is copied, not stored, so later changes to it do not affect this view.
        insets = new Rect(insetsParam);
        // Without a drawable the view stays in will-not-draw mode, so draw is not called.
        setWillNotDraw(scrimDrawable == null);
        ViewCompat.postInvalidateOnAnimation(this);
        // Returning true marks the insets as consumed by this view.
        return true;
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        // The callback is registered only while the view is attached, so the drawable can
        // invalidate it. It is removed on detach.
        if (scrimDrawable != null)
            scrimDrawable.setCallback(this);
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        if (scrimDrawable != null)
            scrimDrawable.setCallback(null);
    }

    public void setOnInsetsCallback(final InsetsCallback insetsCallback)
    {
        this.insetsCallback = insetsCallback;
    }
}
