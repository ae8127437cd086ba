/*
 * Covers the case where no track info is available: it closes dialog 3, clears the current task
 * and pending item, and opens dialog 2 with only the item's title and description, leaving every
 * other field empty.
 */
package com.mivorio.dev546104.app985278;

final class Audio543826NoInfoRunnable implements Runnable {
    final Audio543826 activity;
    final AudioItem item;

    Audio543826NoInfoRunnable(final Audio543826 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run () {
        activity.removeDialog(3);
        activity.currentInfoTask = null;
        activity.pendingItem = null;
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
