/*
 * Takes the result of a track info lookup for one audio item and turns it into the track info
 * dialog state on the Audio543818 activity. It closes dialog 3, clears metadataTask and
 * pendingTrack, fills the fields, then shows dialog 2.
 */
package com.mivorio.dev546104.app985278;

final class Audio543818InfoCallback implements InfoCallback {
    final Audio543818 audio;
    final AudioItem item;

    Audio543818InfoCallback(Audio543818 activity, AudioItem audioItem) {
        audio = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        audio.removeDialog(3);
        audio.metadataTask = null;
        audio.trackInfoTitle = item.title;
        // A null trackInfo still opens the dialog, with artist, album and year blank, so only the
        // item's own title and description show.
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.pendingTrack = null;
        audio.showDialog(2);
    }
}
