/*
 * Forwards a TrackLoader result for one AudioItem to handleTrackResult. Errors with codes -3 and
 * -1 store their message in lastBadHtml, and other errors are dropped.
 */
package com.MELTEREL;

final class TrackLoadListener implements TrackLoader.ResultListener {
	final Audio445435 audio;
	final AudioItem item;
	
	TrackLoadListener(Audio445435 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onResult(TrackResult result) {
		audio.handleTrackResult(item, result);
	}

	@Override
	public final void onError(String s, int i) {
		if (i == -3 || i == -1) {
			audio.lastBadHtml = s;
		}
	}
}
