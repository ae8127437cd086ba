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
com.mivorio.dev546104.app985278.Audio543821.access$5300(this$0);
this$0.trackInfoItemTitle = item.title;
if (ti != null) {
this$0.trackInfoTitle = ti.title;
this$0.trackInfoArtist = ti.artist;
this$0.trackInfoAlbum = ti.album;
}
else {
// If no track info arrived, the fields are blanked so values from an earlier item are not shown.
this$0.trackInfoTitle = "";
this$0.trackInfoArtist = "";
this$0.trackInfoAlbum = "";
}
// The comment field is always cleared, whatever the result.
this$0.trackInfoComment = "";
this$0.trackInfoLocation = item.location;
com.mivorio.dev546104.app985278.Audio543821.access$5100(this$0);
// Set before showDialog so the dialog is built from the fields filled in above.
this$0.trackInfoRequested = true;
com.mivorio.dev546104.app985278.Audio543821.access$5500(this$0);
this$0.showDialog(2);
}
}
