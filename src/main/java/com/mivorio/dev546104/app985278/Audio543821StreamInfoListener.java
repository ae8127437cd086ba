/*
 * Forwards the result of a stream-info lookup for one item to the activity. Station info goes to
 * showTrackInfo, and some errors record the looked-up uri in lastBadStreamUri.
 */
package com.mivorio.dev546104.app985278;

final class Audio543821StreamInfoListener implements StreamInfoTask.ResultListener {
	final AudioItem item;
	final Audio543821 activity;
	
	Audio543821StreamInfoListener(Audio543821 activity, AudioItem item) {
super();
this.activity = activity;
this.item = item;
}
	@Override
	public final void onStationInfo(StationInfo meta) {
activity.showTrackInfo(item, meta);
}
	@Override
	public final void onError(String uri, int error) {
// Only ERROR_HTTP and ERROR_NOT_STATUS_PAGE keep the uri; all other codes are ignored.
if (error == StreamInfoTask.ERROR_NOT_STATUS_PAGE || error == StreamInfoTask.ERROR_HTTP) {
activity.lastBadStreamUri = uri;
}
}
}
