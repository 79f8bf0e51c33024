package com.zentetix.alge017;

/**
 * How a screen plays its items.
 */
public enum PlayerType
{
    /**
     * The only value, so every screen plays its items the same way.
     */
    STREAM
}
