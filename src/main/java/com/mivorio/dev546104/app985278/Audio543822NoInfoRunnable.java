package com.mivorio.dev546104.app985278;

final class Audio543822NoInfoRunnable implements Runnable {

	final Audio543822 activity;
	final AudioItem item;

	Audio543822NoInfoRunnable(Audio543822 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.infoTask = null;
		activity.trackInfoItem = null;
		// Without track info, only the title and description come from the item. Artist, album,
		// year and shoutcast are blanked.
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
