package com.mivorio.dev546104.app985278;

/**
 * Fills the owner's track-info fields for one item, then removes dialog 3 and shows dialog 2.
 */
final class TrackInfoCallback implements InfoCallback
{
  final Audio543820 owner;

  final AudioItem item;

  TrackInfoCallback(Audio543820 audio, AudioItem audioItem)
  {
    owner = audio;
    item = audioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    owner.removeDialog(3);
    Audio543820.access$5300(owner);
    owner.trackInfoTitle = item.title;
    // A null result still shows the dialog, with artist, album and year left empty.
    if (info != null) {
      owner.trackInfoArtist = info.artist;
      owner.trackInfoAlbum = info.album;
      owner.trackInfoYear = info.year;
    } else {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    Audio543820.access$5100(owner);
    owner.showingTrackInfo = true;
    Audio543820.access$5500(owner);
    owner.showDialog(2);
  }
}
