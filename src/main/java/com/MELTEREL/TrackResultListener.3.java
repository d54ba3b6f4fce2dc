/*
 * Receives track lookup callbacks for one item: a result is passed to the activity's
 * showTrackInfo, and some errors keep their text.
 */
package com.MELTEREL;

final class TrackResultListener implements TrackLookup.ResultListener {
	final Audio445112 activity;
	final AudioItem item;
	
	TrackResultListener(Audio445112 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onResult(TrackResult result) {
		activity.showTrackInfo(item, result);
	}
	
	@Override
	public final void onError(String language, int errorType) {
		/* Only error codes -3 and -1 keep the returned text. */
		if ((errorType == -3) || (errorType == -1)) {
			// Every other error type is ignored and leaves lastBadHtml as it was.
			activity.lastBadHtml = language;
		}
	}
		
	};
