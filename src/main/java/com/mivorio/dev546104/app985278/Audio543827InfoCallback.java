/*
 * When metadata for an item arrives, this callback fills the track-info fields of an Audio543827
 * activity from it and then shows dialog 2. A null TrackInfo leaves artist, album and year empty,
 * so the dialog still opens with the item's title and description.
 */
package com.mivorio.dev546104.app985278;

final class Audio543827InfoCallback implements InfoCallback {

    final Audio543827 activity;
    final AudioItem   item;

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 is removed first, and all fields are filled before dialog 2 shows, so it never
        // shows the previous track.
        this.activity.removeDialog(3);
        this.activity.metadataTask = null;
        this.activity.trackInfoTitle = this.item.title;
        // Artist, album and year come from the metadata only when it is present.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        }
        else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // The scroll position restarts at 0 for each track shown.
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.pendingTrack = null;
        this.activity.showDialog(2);
    }

    Audio543827InfoCallback(final Audio543827 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
}
