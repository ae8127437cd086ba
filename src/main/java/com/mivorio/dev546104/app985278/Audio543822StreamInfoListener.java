/*
 * Forwards a stream lookup's outcome for one item to the Audio543822 activity: station info goes
 * to showTrackInfo, and some error codes record the failing uri.
 */
package com.mivorio.dev546104.app985278;

final class Audio543822StreamInfoListener implements StreamInfoTask.ResultListener {

	final Audio543822 activity;
	final AudioItem item;

	Audio543822StreamInfoListener(Audio543822 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

	@Override
	public final void onStationInfo(StationInfo streamMetadata) {
		// The item fixed at construction is passed along, so the result is shown for the item that
		// was looked up.
		activity.showTrackInfo(item, streamMetadata);
	}

	@Override
	public final void onError(String uri, int errorCode) {
		// Only ERROR_HTTP and ERROR_NOT_STATUS_PAGE keep the uri. Other error codes are ignored.
		if (errorCode == StreamInfoTask.ERROR_HTTP || errorCode == StreamInfoTask.ERROR_NOT_STATUS_PAGE) {
			activity.lastBadStreamUri = uri;
		}
	}
}
