package com.mivorio.dev546104.app985278;

final class Audio543827$17 implements InfoCallback {

    final Audio543827 activity;
    final AudioItem   item;

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 is removed first, and all fields are filled before updateTrackInfoViews, so the
        // views never show the previous track.
        this.activity.removeDialog(3);
        Audio543827.resetTrackInfo(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        // Without track info, artist, album and year are blanked. Title and description always
        // come from the item.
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
        // The Shoutcast field is always cleared on this path.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Audio543827.updateTrackInfoViews(this.activity);
        this.activity.showingTrackInfo = true;
        Audio543827.showTrackInfoDialog(this.activity);
        this.activity.showDialog(2);
    }

    Audio543827$17(final Audio543827 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
}
