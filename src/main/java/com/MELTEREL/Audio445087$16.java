/*
 * Callback that gives a loaded track result for one AudioItem to its owner. On failure it keeps
 * the error text in lastBadHtml only for codes -3 or -1.
 */
package com.MELTEREL;

final class Audio445087$16 implements TrackLoader.ResultListener {
	final Audio445087 owner;
	final AudioItem item;
	
	Audio445087$16(Audio445087 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onComplete(TrackResult result) {
		owner.linkTrackResult(item, result);
	}

	@Override
	public final void onFailure(String error, int code) {
		if (code == -3
				|| code == -1) {
			owner.lastBadHtml = error;
		}
	}
}
