/*
 * Listens for the result of a remote info request about one audio item. It passes loaded stream
 * info to the outer object with that item, and keeps page content only for two status codes.
 */
package com.MELTEREL;

final  class Audio445443$16 implements RemoteInfoTask.ResultListener {

	final Audio445443 outer;

	Audio445443$16(Audio445443 audio445443,
			AudioItem audioitem) {
		outer = audio445443;
		item = audioitem;
	}

	@Override
	public final void onInfoLoaded(StreamInfo streamInfo) {
		outer.updateStreamInfo(item, streamInfo);
	}

	@Override
	public final void onPageLoaded(String result,
			int httpStatus) {
		if (httpStatus == -3  ||  httpStatus == -1) {
			// Keep the page's content for these status codes.
			outer.trackInfoHtml = result;
		}
	}

	private AudioItem item;
}
