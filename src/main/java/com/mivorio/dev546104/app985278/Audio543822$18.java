package com.mivorio.dev546104.app985278;

final class Audio543822$18 implements Runnable {

	final Audio543822 activity;
	final AudioItem item;

	Audio543822$18(Audio543822 audio543822, AudioItem audioitem) {
        this.activity = audio543822;
        this.item = audioitem;
    }

	@Override
	public final void run() {
		activity.removeDialog(3);
		Audio543822.access$5300(activity);
		Audio543822.access$5500(activity);
		// Without track info, only the title and URL come from the item. Artist, album, year and
		// comment are blanked.
		activity.infoTitle = item.title;
		activity.infoArtist = "";
		activity.infoAlbum = "";
		activity.infoYear = "";
		activity.infoComment = "";
		activity.infoUrl = item.url;
		Audio543822.access$5100(activity);
		activity.trackInfoShown = true;
		activity.showDialog(2);
	}
}
