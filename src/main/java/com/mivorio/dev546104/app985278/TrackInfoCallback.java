/*
 * Handles a track-info lookup result by closing the loading dialog, copying the artist, album and
 * year into the activity's fields, and showing the track info dialog.
 */
package com.mivorio.dev546104.app985278;

final class TrackInfoCallback implements InfoCallback {
	final Audio543816 activity;
	final AudioItem item;

	TrackInfoCallback(Audio543816 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		// 3: loading dialog
		activity.removeDialog(3);
		activity.metadataTask = null;
		activity.trackInfoTitle = item.title;

		// A null result still opens the dialog, with artist, album and year left blank.
		if (info != null) {
			activity.trackInfoArtist = info.artist;
			activity.trackInfoAlbum = info.album;
			activity.trackInfoYear = info.year;

		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}

		// The Shoutcast field is always blank on this path.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		
		activity.pendingTrackInfoItem = null;
		
		// 2: track info dialog
		activity.showDialog(2);
	}
}
