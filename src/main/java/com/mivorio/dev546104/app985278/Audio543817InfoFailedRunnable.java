/*
 * Closes dialog 3 on the Audio543817 activity and shows a long toast that track info could not be
 * got, leaving infoTask and every track info field unchanged.
 */
package com.mivorio.dev546104.app985278;

import android.widget.Toast;

final class Audio543817InfoFailedRunnable
    implements Runnable
{
    final Audio543817 audio;

    Audio543817InfoFailedRunnable(Audio543817 activity)
    {
        audio = activity;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
