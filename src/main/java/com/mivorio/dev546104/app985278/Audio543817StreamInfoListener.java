package com.mivorio.dev546104.app985278;

/**
 * Listener for the stream info lookup of an audio item.
 */
final class Audio543817StreamInfoListener implements StreamInfoTask.ResultListener {
    final Audio543817 audio;
    final AudioItem item;

    Audio543817StreamInfoListener(Audio543817 audio543817, AudioItem audioitem) {
        audio = audio543817;
        item = audioitem;
    }

    @Override
    public final void onStationInfo(StationInfo stationInfo) {
        audio.showTrackInfo(item, stationInfo);
    }

    @Override
    public final void onError(String s, int i) {
        // Only error codes -3 and -1 store the passed text in lastBadHtml; every other error code
        // is ignored here.
        if (i == -3 || i == -1) {
            audio.lastBadHtml = s;
        }
    }
}
