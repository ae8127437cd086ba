package com.mivorio.dev546104.app985278;

/** Receives station info for a playlist item and shows it.
 */
final class Audio543826StreamInfoListener implements StreamInfoTask.ResultListener {
    final Audio543826 activity;
    final AudioItem item;

    Audio543826StreamInfoListener(final Audio543826 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onStationInfo(StationInfo info) {
        activity.showStationInfo(item, info);
    }

    @Override
    public final void onError(String uri, int errorCode) {
        // Only ERROR_HTTP and ERROR_NOT_STATUS_PAGE keep the looked-up uri. Every other failure is
        // ignored.
        if (errorCode == StreamInfoTask.ERROR_HTTP || errorCode == StreamInfoTask.ERROR_NOT_STATUS_PAGE) {
            activity.lastBadStreamUri = uri;
        }

    }
}
