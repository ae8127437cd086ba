/*
 * Runnable that closes the owner's dialog 3, clears its pending metadata request, loads the
 * owner's track-info fields from the item's title and description, blanks the other fields, then
 * shows dialog 2.
 */
package com.mivorio.dev546104.app985278;

final class ShowTrackInfoTask implements Runnable
{
  final Audio543820 owner;

  final AudioItem item;

  ShowTrackInfoTask(Audio543820 audio, AudioItem audioItem)
  {
    owner = audio;
    item = audioItem;
  }

  @Override
  public final void run()
  {
    owner.removeDialog(3);
    owner.metadataTask = null;
    owner.pendingTrackInfoItem = null;
    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    // Reset to 0 so each newly shown track info starts scrolled to the top.
    owner.trackInfoScrollY = 0;
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }
}
