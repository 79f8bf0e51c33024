package com.zentetix.alge017;

/**
 * A running track-info lookup, which a screen keeps so that it can cancel it.
 */
public interface TrackInfoTask
{
    /**
     * Same signature as AsyncTask.cancel and Future.cancel, so either can stand behind this.
     */
    boolean cancel(boolean mayInterruptIfRunning);
}
