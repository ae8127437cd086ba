package com.mivorio.dev546104.app985278;

final class StreamInfoListener implements StreamInfoTask.ResultListener {
	final Audio543816 activity;
	final AudioItem item;

	StreamInfoListener(Audio543816 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onStationInfo(StationInfo info) {
		activity.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String uri, int responseCode) {
		// Only ERROR_HTTP and ERROR_NOT_STATUS_PAGE keep the looked-up uri in lastBadStreamUri;
		// other failures are dropped.
		if (responseCode == StreamInfoTask.ERROR_HTTP
				|| responseCode == StreamInfoTask.ERROR_NOT_STATUS_PAGE) {
			activity.lastBadStreamUri = uri;
		}
	}
}
