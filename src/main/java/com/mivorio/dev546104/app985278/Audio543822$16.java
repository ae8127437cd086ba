package com.mivorio.dev546104.app985278;

final class Audio543822$16 implements StreamInfoTask.ResultListener {

	final Audio543822 activity;
	final AudioItem item;

	Audio543822$16(Audio543822 audio543822, AudioItem audioitem) {
        this.activity = audio543822;
        this.item = audioitem;
    }

	@Override
	public final void onStationInfo(StationInfo streamMetadata) {
		activity.showTrackInfo(item, streamMetadata);
	}

	@Override
	public final void onError(String message, int errorCode) {
		// Only codes -3 and -1 keep the message. Other error codes are ignored.
		if (errorCode == -3 || errorCode == -1) {
			activity.lastBadHtml = message;
		}
	}
}
