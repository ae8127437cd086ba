package com.mivorio.dev546104.app985278;

/** Receives station info for a playlist item and shows it.
 */
final class Audio543826$16 implements StreamInfoTask.ResultListener {
    final Audio543826 activity;
    final AudioItem item;

    Audio543826$16(final Audio543826 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onStationInfo(StationInfo info) {
        activity.setShuffleModeFromItem(item, info);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // Only error codes -3 and -1 keep the looked-up uri. Every other failure is ignored.
        if (errorCode == -3 || errorCode == -1) {
            activity.lastBadHtml = html;
        }

    }
}
