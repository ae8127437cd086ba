package com.mivorio.dev546104.app985278;

import android.widget.Toast;

final class Audio543821$19 implements Runnable {
	final com.mivorio.dev546104.app985278.Audio543821 this$0;
	
	Audio543821$19(com.mivorio.dev546104.app985278.Audio543821 audio543821) {
super();
this$0 = audio543821;
}
	@Override
	public final void run() {
this$0.removeDialog(3);
// A duration of 1 is Toast.LENGTH_LONG. Dialog 3 is removed first so it does not stay open behind
// the message.
Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
}
}
