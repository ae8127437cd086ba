/*
 * Opens the track info dialog for an item without a lookup result: it closes dialog 3, clears
 * infoTask and pendingTrackItem, and takes title and description from the item, leaving the other
 * fields blank before showing dialog 2.
 */
package com.mivorio.dev546104.app985278;

final class Audio543817NoInfoRunnable
    implements Runnable
{
    final Audio543817 audio;
    final AudioItem item;

    Audio543817NoInfoRunnable(Audio543817 activity, AudioItem audioItem)
    {
        audio = activity;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        audio.infoTask = null;
        audio.pendingTrackItem = null;
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
