/*
 * Passes a TrackLoader result for the captured item to Audio445460.access$3300 with its owner;
 * errors are dropped except codes -3 and -1, whose message goes into lastBadHtml.
 */
package com.MELTEREL;

final class Audio445460$16 implements TrackLoader.ResultListener {
	final AudioItem val$item;

	Audio445460$16(Audio445460 audio445460, AudioItem audioItem) {
		this.owner = audio445460;
		this.val$item = audioItem;
	}
	@Override
	public final void onResult(TrackResult tr){
		Audio445460.access$3300(this.owner, this.val$item, tr);
	}
	@Override
	public final void onError(String errorMsg, int errorCode) {
		if (errorCode == -3 || errorCode == -1) {
			this.owner.lastBadHtml = errorMsg;
		}
	}
	final Audio445460 owner;
}
