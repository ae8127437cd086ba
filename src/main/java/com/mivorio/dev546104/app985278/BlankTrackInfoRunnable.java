package com.mivorio.dev546104.app985278;

/**
 * Opens the track info dialog with only the item's title and description after closing the loading
 * dialog.
 */
final class BlankTrackInfoRunnable implements java.lang.Runnable {
	final Audio543816 f;
	final AudioItem item;

	BlankTrackInfoRunnable(Audio543816 f, AudioItem item) {
		this.f = f;
		this.item = item;
	}

	@Override
	public final void run() {
		// 3: loading dialog
		f.removeDialog(3);

		f.metadataTask = null;
		f.pendingTrackInfoItem = null;
		
		//Track info without artist, album, year and shoutcast values
		f.trackInfoTitle = item.title;
		f.trackInfoArtist = "";
		f.trackInfoAlbum = "";
		f.trackInfoYear = "";
		f.trackInfoShoutcast = "";
		f.trackInfoDescription = item.description;
				
		f.trackInfoScrollY = 0;
		f.showingTrackInfo = true;
		// 2: track info dialog
		f.showDialog(2);
	}
}
