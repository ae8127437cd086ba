package com.mivorio.dev546104.app985278;

final class Audio543821InfoCallback implements InfoCallback {
	final AudioItem item;
	final Audio543821 activity;
	
	Audio543821InfoCallback(Audio543821 activity, AudioItem item) {
super();
this.activity = activity;
this.item = item;
}
	@Override
	public final void onTrackInfo(TrackInfo ti) {
// Removes dialog 3, copies the track info for this item into the activity and then shows dialog 2.
activity.removeDialog(3);
activity.infoTask = null;
// The tag title shows when there is one, else the item's own title.
activity.trackInfoTitle = ti != null && ti.title != null && ti.title.length() > 0 ? ti.title : item.title;
if (ti != null) {
activity.trackInfoArtist = ti.artist;
activity.trackInfoAlbum = ti.album;
activity.trackInfoYear = ti.year;
}
else {
// If no track info arrived, the fields are blanked so values from an earlier item are not shown.
activity.trackInfoArtist = "";
activity.trackInfoAlbum = "";
activity.trackInfoYear = "";
}
// The shoutcast field is always cleared, whatever the result.
activity.trackInfoShoutcast = "";
activity.trackInfoDescription = item.description;
activity.trackInfoScrollY = 0;
// Set before showDialog so the dialog is built from the fields filled in above.
activity.showingTrackInfo = true;
activity.trackInfoItem = null;
activity.showDialog(2);
}
}
