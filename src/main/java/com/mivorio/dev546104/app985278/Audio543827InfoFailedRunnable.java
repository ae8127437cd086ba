/*
 * Tells the user that track info could not be got: run takes down the activity's dialog 3 and
 * shows R.string.unable_to_get_track_info as a long toast.
 */
package com.mivorio.dev546104.app985278;

import android.widget.Toast;

final class Audio543827InfoFailedRunnable implements Runnable {

    final Audio543827    activity;

    Audio543827InfoFailedRunnable(final Audio543827 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // Dialog 3 is removed before the message shows.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
