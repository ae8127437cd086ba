package com.mivorio.dev546104.app985278;

import android.widget.Toast;

final class Audio543821InfoFailedRunnable implements Runnable {
	final Audio543821 activity;
	
	Audio543821InfoFailedRunnable(Audio543821 activity) {
super();
this.activity = activity;
}
	@Override
	public final void run() {
activity.removeDialog(3);
// Dialog 3 is removed first so it does not stay open behind the message.
Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
}
}
