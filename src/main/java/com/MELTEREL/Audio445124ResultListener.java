package com.MELTEREL;

/**
 * Hands each track result, paired with the item given at construction, to owner.onEnd.
 */
final class Audio445124ResultListener implements TrackLoader.ResultListener {

	final Audio445124 owner;
	final AudioItem item;
	
	Audio445124ResultListener(Audio445124 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(TrackResult result) {
		owner.onEnd(item, result);
	}

	@Override
	public final void onError(String html, int error) {
		// Only error codes -3 and -1 keep the returned HTML on the owner; any other code is
		// ignored.
		if (error == -3 ||
				error == -1) {
			owner.lastBadHtml = html;
		}
	}
}
