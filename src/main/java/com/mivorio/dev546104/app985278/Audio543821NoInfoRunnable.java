package com.mivorio.dev546104.app985278;

final class Audio543821NoInfoRunnable implements Runnable {
	final AudioItem item;
	final Audio543821 activity;
	
	Audio543821NoInfoRunnable(Audio543821 activity, AudioItem item) {
super();
this.activity = activity;
this.item = item;
}
	@Override
	public final void run() {
// Fallback for when no track info is available: it shows the same dialog with only the item title
// and description filled in.
activity.removeDialog(3);
activity.infoTask = null;
activity.trackInfoItem = null;
activity.trackInfoTitle = item.title;
// These fields are blanked so that data from an earlier item is not shown.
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
