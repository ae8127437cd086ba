package com.mivorio.dev546104.app985278;

final class Audio543822InfoCallback implements InfoCallback {

	final Audio543822 activity;
	final AudioItem item;

	Audio543822InfoCallback(Audio543822 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		activity.removeDialog(3);
		activity.infoTask = null;
		activity.trackInfoTitle = item.title;
		// Null track info yields empty strings rather than nulls. The shoutcast field is always cleared,
		// and the description always comes from the item.
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.trackInfoItem = null;
		// All info fields are set before showDialog(2), so the dialog reads this track's values.
		activity.showDialog(2);
	}
}
