/*
 * Handles a failed track-info lookup by closing dialog 3 and showing a long toast with the
 * unable_to_get_track_info string.
 */
package com.mivorio.dev546104.app985278;

import android.widget.Toast;

final class Audio543826InfoFailedRunnable implements Runnable {
    final Audio543826 activity;

    Audio543826InfoFailedRunnable(Audio543826 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(
                activity, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG)
             .show();
    }
}
