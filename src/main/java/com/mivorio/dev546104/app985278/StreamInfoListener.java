package com.mivorio.dev546104.app985278;

final class StreamInfoListener implements StreamInfoTask.ResultListener {
	final Audio543816 f;
	final AudioItem item;

	StreamInfoListener(Audio543816 f, AudioItem item) {
		this.f = f;
		this.item = item;
	}

	@Override
	public final void onStationInfo(StationInfo info) {
		f.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String body, int responseCode) {
		// Only codes -3 and -1 keep the looked-up uri in lastBadHtml; other failures are dropped.
		if (responseCode == -3
				|| responseCode == -1) {
			f.lastBadHtml = body;
		}
	}
}
