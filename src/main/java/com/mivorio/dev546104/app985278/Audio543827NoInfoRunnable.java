/*
 * Shows dialog 2 for an item with only its title and description, clearing the other track-info
 * fields on the Audio543827 activity, the same result Audio543827InfoCallback gives for a null
 * TrackInfo.
 */
package com.mivorio.dev546104.app985278;

final class Audio543827NoInfoRunnable implements Runnable {

    final Audio543827 activity;
    final AudioItem   item;

    @Override
    public final void run() {
        // Dialog 3 is removed and the metadata task dropped before any field is set.
        this.activity.removeDialog(3);
        this.activity.metadataTask = null;
        // The pending track is cleared here before the fields are filled; the scroll position is
        // reset after them.
        this.activity.pendingTrack = null;
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }

    Audio543827NoInfoRunnable(final Audio543827 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
}
