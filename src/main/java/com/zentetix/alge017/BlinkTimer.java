package com.zentetix.alge017;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every half second, from start until stop.
 */
public class BlinkTimer
{
    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;

    public BlinkTimer(final Runnable task)
    {
        tick = new Runnable()
        {
            @Override
            public void run()
            {
                task.run();
                // Reposts after the task, so the half second counts from the end of each run.
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        };
    }

    /** Starts the ticks afresh; a timer that runs already keeps one loop. */
    public void start()
    {
        handler.removeCallbacks(tick);
        // The first tick comes half a second after start, not at once.
        handler.postDelayed(tick, INTERVAL_MILLIS);
    }

    public void stop()
    {
        handler.removeCallbacks(tick);
    }
}
