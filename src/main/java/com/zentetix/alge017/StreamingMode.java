package com.zentetix.alge017;

/**
 * How a screen streams its items.
 */
public enum StreamingMode
{
    STREAM
}
