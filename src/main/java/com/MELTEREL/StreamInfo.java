package com.MELTEREL;

/**
 * The status of a live stream as its server reports it. empty() stands for "no status": it is one
 * shared instance, compared with ==.
 */
final class StreamInfo {

    /**
     * EMPTY has status 0, so it also reads as offline; tell it apart with ==, not by its fields.
     */
    private static final StreamInfo EMPTY = new StreamInfo(0, 0, 0, 0, 0, 0, "");

    // 0 when the stream is offline, any other value when it is online
    final int status;
    final int currentListeners;
    final int uniqueListeners;
    final int peakListeners;
    final int maxListeners;
    // In kbit/s
    final int bitrate;
    private final String songTitle;

    /**
     * The argument order is not the status page's field order: status comes first.
     */
    StreamInfo(int status, int currentListeners, int uniqueListeners, int peakListeners, int maxListeners, int bitrate, String songTitle) {
        this.status = status;
        this.currentListeners = currentListeners;
        this.uniqueListeners = uniqueListeners;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    static StreamInfo empty() {
        return EMPTY;
    }

    /**
     * @return The title of the song on air; "" when there is none.
     */
    String getSongTitle() {
        return songTitle;
    }
}
