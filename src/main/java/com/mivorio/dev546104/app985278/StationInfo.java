package com.mivorio.dev546104.app985278;

/**
 * What a stream server's status page (SHOUTcast v1 /7.html) tells about a live station. A status of
 * 0 means the station is off the air.
 */
final class StationInfo {
    private static final StationInfo EMPTY = new StationInfo(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    final int status;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    private final String songTitle;

    StationInfo(int currentListeners, int status, int peakListeners, int maxListeners,
                int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /** The one instance that means "no station info"; the pages compare with it by ==. */
    static StationInfo empty() {
        return EMPTY;
    }

    /** The title playing now; "" when the station names none. */
    String getSongTitle() {
        return songTitle;
    }
}
