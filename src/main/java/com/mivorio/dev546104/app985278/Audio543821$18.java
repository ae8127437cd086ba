package com.mivorio.dev546104.app985278;

final class Audio543821$18 implements Runnable {
	final AudioItem item;
	final com.mivorio.dev546104.app985278.Audio543821 this$0;
	
	Audio543821$18(com.mivorio.dev546104.app985278.Audio543821 audio543821, AudioItem audioitem) {
super();
this$0 = audio543821;
item = audioitem;
}
	@Override
	public final void run() {
// Fallback for when no track info is available: it shows the same dialog with only the item title
// and description filled in.
this$0.removeDialog(3);
this$0.infoTask = null;
this$0.trackInfoItem = null;
this$0.trackInfoTitle = item.title;
// These fields are blanked so that data from an earlier item is not shown.
this$0.trackInfoArtist = "";
this$0.trackInfoAlbum = "";
this$0.trackInfoYear = "";
this$0.trackInfoShoutcast = "";
this$0.trackInfoDescription = item.description;
this$0.trackInfoScrollY = 0;
this$0.showingTrackInfo = true;
this$0.showDialog(2);
}
}
