/*
 * Runnable that closes the owner's dialog 3 and shows a long toast saying the track info could not
 * be obtained.
 */
package com.mivorio.dev546104.app985278;

import android.widget.Toast;

final class TrackInfoFailedTask implements Runnable
{
  final Audio543820 owner;

  TrackInfoFailedTask(Audio543820 audio)
  {
    owner = audio;
  }

  @Override
  public final void run()
  {
    owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
        .show();
  }
}
