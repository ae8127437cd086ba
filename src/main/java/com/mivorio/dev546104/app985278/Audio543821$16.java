package com.mivorio.dev546104.app985278;

final class Audio543821$16 implements StreamInfoTask.ResultListener {
	final AudioItem item;
	final com.mivorio.dev546104.app985278.Audio543821 this$0;
	
	Audio543821$16(com.mivorio.dev546104.app985278.Audio543821 audio543821, AudioItem audioitem) {
super();
this$0 = audio543821;
item = audioitem;
}
	@Override
	public final void onStationInfo(StationInfo meta) {
// Passes the metadata for this item on to the outer activity.
this$0.showTrackInfo(item, meta);
}
	@Override
	public final void onError(String msg, int error) {
// Only error codes -1 and -3 keep their message; all other codes are ignored.
if (error == -1 || error == -3) {
this$0.lastBadHtml = msg;
}
}
}
