package com.mivorio.dev546104.app985278;

final class Audio543821$17 implements InfoCallback {
	final AudioItem item;
	final com.mivorio.dev546104.app985278.Audio543821 this$0;
	
	Audio543821$17(com.mivorio.dev546104.app985278.Audio543821 audio543821, AudioItem audioitem) {
super();
this$0 = audio543821;
item = audioitem;
}
	@Override
	public final void onTrackInfo(TrackInfo ti) {
// Removes dialog 3, copies the track info for this item into the activity and then shows dialog 2.
this$0.removeDialog(3);
this$0.infoTask = null;
// The tag title shows when there is one, else the item's own title.
this$0.trackInfoTitle = ti != null && ti.title != null && ti.title.length() > 0 ? ti.title : item.title;
if (ti != null) {
this$0.trackInfoArtist = ti.artist;
this$0.trackInfoAlbum = ti.album;
this$0.trackInfoYear = ti.year;
}
else {
// If no track info arrived, the fields are blanked so values from an earlier item are not shown.
this$0.trackInfoArtist = "";
this$0.trackInfoAlbum = "";
this$0.trackInfoYear = "";
}
// The shoutcast field is always cleared, whatever the result.
this$0.trackInfoShoutcast = "";
this$0.trackInfoDescription = item.description;
this$0.trackInfoScrollY = 0;
// Set before showDialog so the dialog is built from the fields filled in above.
this$0.showingTrackInfo = true;
this$0.trackInfoItem = null;
this$0.showDialog(2);
}
}
