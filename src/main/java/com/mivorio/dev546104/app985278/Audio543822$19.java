package com.mivorio.dev546104.app985278;

import android.widget.Toast;

final class Audio543822$19 implements Runnable {

	final Audio543822 activity;

	Audio543822$19(Audio543822 audio543822) {
        this.activity = audio543822;
    }

	@Override
	public final void run() {
		activity.removeDialog(3);
		// Duration 1 equals Toast.LENGTH_LONG.
		Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
	}
}
