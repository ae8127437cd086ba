package com.mivorio.dev546104.app985278;

/**
 * Gets what AssetInfoTask or ShoutcastInfoTask read, on the main thread. The info is null when the
 * track could not be read.
 */
interface InfoCallback {
    void onTrackInfo(TrackInfo info);
}
