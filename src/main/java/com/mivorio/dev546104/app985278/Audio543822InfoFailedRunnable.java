/*
 * Removes dialog 3 and shows a long toast saying the track info could not be got.
 */
package com.mivorio.dev546104.app985278;

import android.widget.Toast;

final class Audio543822InfoFailedRunnable implements Runnable {

	final Audio543822 activity;

	Audio543822InfoFailedRunnable(Audio543822 activity) {
        this.activity = activity;
    }

	@Override
	public final void run() {
		// The info fields and infoTask are left unchanged.
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
