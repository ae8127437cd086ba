package com.mivorio.dev546104.app985278;

final class Audio543827$16 implements StreamInfoTask.ResultListener {

    final Audio543827 activity;
    final AudioItem item;

    Audio543827$16(final Audio543827 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onStationInfo(final StationInfo streamMetadata) {
        this.activity.showTrackInfo(this.item, streamMetadata);
    }

    @Override
    public final void onError(final String lastBadHtml, final int n) {
        // lastBadHtml is kept only for error codes -3 and -1. Other codes are ignored.
        if (n == -3 || n == -1) {
            this.activity.lastBadHtml = lastBadHtml;
        }
    }
}
