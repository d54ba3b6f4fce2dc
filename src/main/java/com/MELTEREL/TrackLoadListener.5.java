/*
 * Hands a track load result to Audio445448.showTrackInfo with the stored item, and keeps HTML
 * status text on the activity for some request methods.
 */
package com.MELTEREL;

final class TrackLoadListener implements TrackLoader.ResultListener {

	final Audio445448	activity;
	final AudioItem				item;

	TrackLoadListener(Audio445448 audiolink, AudioItem audioitem) {
		activity = audiolink;
		item = audioitem;
	}

	@Override
       public final void onResult(TrackResult retrieved) {
           Audio445448.showTrackInfo(activity, item, retrieved);
	}

	@Override
	public final void onHtmlStatus(String html, int requestMethod) {
		// Only request methods -3 and -1 store the HTML in lastBadHtml; any other value drops it.
		if ((requestMethod == -3) || (requestMethod == -1)) {
			activity.lastBadHtml = html;
		}
	}

}
