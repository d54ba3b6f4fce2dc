/*
 * Passes a finished StreamInfo result, together with the item, to owner.showTrackInfo, and stores
 * the raw html in owner.lastBadHtml only when the response code is -3 or -1.
 */
package com.MELTEREL;

final class TrackResultListener implements RemoteInfoTask.ResultListener {
	final AudioItem item;
	final Audio445111 owner;

	TrackResultListener(Audio445111 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(StreamInfo si) {
		owner.showTrackInfo(item, si);
	}

	@Override
	public final void onResponse(String html, int responseCode) {
		if (responseCode == -3 || responseCode == -1) {
			owner.lastBadHtml = html;
		}
	}
}
