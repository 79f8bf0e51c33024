package com.zentetix.alge017;

/**
 * What a stream server's SHOUTCAST v1 status page tells.
 */
public class ServerStatus
{
    /**
     * One shared instance, so empty() always returns the same object and can be compared by
     * reference.
     */
    private static final ServerStatus EMPTY = new ServerStatus(0, 0, 0, 0, 0, 0, "");

    /** Not 0 while a source is streaming. */
    public final int online;
    public final int currentListeners;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String name;

    /**
     * The parameters follow the status page order, with currentListeners before online, unlike the
     * field order.
     */
    public ServerStatus(int currentListeners, int online, int peakListeners, int maxListeners, int uniqueListeners,
            int bitrate, String name)
    {
        this.online = online;
        this.currentListeners = currentListeners;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        // A null title is stored as "", so getName never returns null.
        this.name = name != null ? name : "";
    }

    /** The one status that stands for "no status". */
    public static ServerStatus empty()
    {
        return EMPTY;
    }

    /** @return the song title, "" when there is none */
    public String getName()
    {
        return name;
    }
}
