/*
 * Shows the track info dialog for an item with only its title and description, after closing the
 * loading dialog and clearing the activity's pending lookup.
 */
package com.mivorio.dev546104.app985278;

final class BlankTrackInfoRunnable implements Runnable {
	final Audio543816 activity;
	final AudioItem item;

	BlankTrackInfoRunnable(Audio543816 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		// 3: loading dialog
		activity.removeDialog(3);

		activity.metadataTask = null;
		activity.pendingTrackInfoItem = null;
		
		//Track info without artist, album, year and shoutcast values
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
				
		// Resetting the scroll position makes the dialog open at the top.
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		// 2: track info dialog
		activity.showDialog(2);
	}
}
