/*
 * Receives a StreamInfoTask result for one item. Station info goes to the activity's showTrackInfo
 * together with that item. Some errors only store the failing URI on the activity.
 */
package com.mivorio.dev546104.app985278;

final class Audio543827StreamInfoListener implements StreamInfoTask.ResultListener {

    final Audio543827 activity;
    final AudioItem item;

    Audio543827StreamInfoListener(final Audio543827 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onStationInfo(final StationInfo streamMetadata) {
        // The item given at construction is passed along, so the info is shown for that track.
        this.activity.showTrackInfo(this.item, streamMetadata);
    }

    @Override
    public final void onError(final String uri, final int code) {
        // lastBadStreamUri is kept only for ERROR_HTTP and ERROR_NOT_STATUS_PAGE. Other codes are
        // ignored.
        if (code == StreamInfoTask.ERROR_HTTP || code == StreamInfoTask.ERROR_NOT_STATUS_PAGE) {
            this.activity.lastBadStreamUri = uri;
        }
    }
}
