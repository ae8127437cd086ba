package com.mivorio.dev546104.app985278;

/**
 * The tags of a track, as AssetInfoTask and ShoutcastInfoTask read them; a tag the track lacks is
 * null.
 */
final class TrackInfo {
    final String title;
    final String artist;
    final String album;
    final String year;

    TrackInfo(String title, String artist, String album, String year) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
