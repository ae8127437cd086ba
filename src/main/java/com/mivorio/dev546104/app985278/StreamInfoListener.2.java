package com.mivorio.dev546104.app985278;

/**
 * Passes fetched station info for one item to its owner. On error codes -1 or -3, keeps the
 * returned HTML.
 */
final class StreamInfoListener implements StationInfoFetcher.ResultListener
{
  final Audio543820 owner;

  final AudioItem item;

  StreamInfoListener(Audio543820 audio, AudioItem audioItem)
  {
    owner = audio;
    item = audioItem;
  }

  @Override
  public final void onStationInfo(StationInfo stationInfo)
  {
    Audio543820.access$3300(owner, item, stationInfo);
  }

  @Override
  public final void onError(String html, int errorCode)
  {
    if (errorCode == -3 || errorCode == -1)
    {
      owner.lastBadHtml = html;
    }
  }
}
