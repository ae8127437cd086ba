/*
 * Takes the result of a track-info lookup into the activity: it closes dialog 3, fills the
 * activity's track-info fields, clears the current task and pending item, and opens dialog 2.
 */
package com.mivorio.dev546104.app985278;

final class Audio543826InfoCallback implements InfoCallback {
    final Audio543826 activity;
    final AudioItem item;

    Audio543826InfoCallback(final Audio543826 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        activity.removeDialog(3);
        // Title and description always come from the item.
        activity.currentInfoTask = null;
        activity.trackInfoTitle = item.title;
        // A null result sets artist, album and year to empty, so values from an earlier track are
        // not carried over.
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        }
        else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.pendingItem = null;
        activity.showDialog(2);
    }
}
