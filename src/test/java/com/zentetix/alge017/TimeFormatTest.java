/*
 * Pins TimeFormat.format on milliseconds: 65,999 gives 1:05, so part-seconds are dropped, and an
 * hours field appears from one hour on.
 */
package com.zentetix.alge017;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TimeFormatTest
{
    @Test
    public void writesMinutesAndSecondsThenHoursFromAnHourOn()
    {
        assertEquals("0:00", TimeFormat.format(0));
        assertEquals("1:05", TimeFormat.format(65_999));
        assertEquals("59:59", TimeFormat.format(3_599_000));
        assertEquals("1:00:01", TimeFormat.format(3_601_000));
    }
}
