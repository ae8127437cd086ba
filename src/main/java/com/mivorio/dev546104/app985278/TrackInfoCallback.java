package com.mivorio.dev546104.app985278;

final class TrackInfoCallback implements InfoCallback {
	final Audio543816 f;
	final AudioItem item;

	TrackInfoCallback(Audio543816 f, AudioItem item) {
		this.f = f;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		// 3: loading dialog
		f.removeDialog(3);
		f.metadataTask = null;
		f.trackInfoTitle = item.title;

		// A null info still opens the dialog, with the title and description and empty artist,
		// album and year.
		if (info != null) {
			f.trackInfoArtist = info.artist;
			f.trackInfoAlbum = info.album;
			f.trackInfoYear = info.year;

		} else {
			f.trackInfoArtist = "";
			f.trackInfoAlbum = "";
			f.trackInfoYear = "";
		}

		f.trackInfoShoutcast = "";
		f.trackInfoDescription = item.description;
		
		f.trackInfoScrollY = 0;
		f.showingTrackInfo = true;
		
		f.pendingTrackInfoItem = null;
		
		// 2: track info dialog
		f.showDialog(2);
	}
}
