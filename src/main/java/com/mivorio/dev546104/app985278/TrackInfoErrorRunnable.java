/*
 * Closes the loading dialog and shows a long toast saying the track info could not be fetched.
 */
package com.mivorio.dev546104.app985278;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Audio543816 activity;

	TrackInfoErrorRunnable(Audio543816 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		// 3: loading dialog
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info,	Toast.LENGTH_LONG).show();
	}
}
