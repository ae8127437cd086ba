package com.mivorio.dev546104.app985278;

final class Audio543822$17 implements InfoCallback {

	final Audio543822 activity;
	final AudioItem item;

	Audio543822$17(Audio543822 audio543822, AudioItem audioitem) {
        this.activity = audio543822;
        this.item = audioitem;
    }

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		activity.removeDialog(3);
		Audio543822.access$5300(activity);
		activity.infoTitle = item.title;
		// Null track info yields empty strings rather than nulls. The comment is always cleared,
		// and the URL always comes from the item.
		if (trackinfo != null) {
			activity.infoArtist = trackinfo.artist;
			activity.infoAlbum = trackinfo.album;
			activity.infoYear = trackinfo.year;
		} else {
			activity.infoArtist = "";
			activity.infoAlbum = "";
			activity.infoYear = "";
		}
		activity.infoComment = "";
		activity.infoUrl = item.url;
		Audio543822.access$5100(activity);
		activity.trackInfoShown = true;
		Audio543822.access$5500(activity);
		// All info fields are set before showDialog(2), so the dialog reads this track's values.
		activity.showDialog(2);
	}
}
