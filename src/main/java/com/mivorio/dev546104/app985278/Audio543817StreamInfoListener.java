package com.mivorio.dev546104.app985278;

/**
 * Listener for the stream info lookup of an audio item.
 */
final class Audio543817StreamInfoListener implements StreamInfoTask.ResultListener {
    final Audio543817 audio;
    final AudioItem item;

    Audio543817StreamInfoListener(Audio543817 activity, AudioItem audioItem) {
        audio = activity;
        item = audioItem;
    }

    @Override
    public final void onStationInfo(StationInfo stationInfo) {
        audio.showTrackInfo(item, stationInfo);
    }

    @Override
    public final void onError(String uri, int code) {
        // Only ERROR_HTTP and ERROR_NOT_STATUS_PAGE store the uri in lastBadStreamUri; every other
        // error code is ignored here.
        if (code == StreamInfoTask.ERROR_HTTP || code == StreamInfoTask.ERROR_NOT_STATUS_PAGE) {
            audio.lastBadStreamUri = uri;
        }
    }
}
