/*
 * Passes the track details found for one AudioItem to showTrackInfo on Audio445429; on an error,
 * only codes -3 and -1 store the message in lastBadHtml, and any other code is ignored.
 */
package com.MELTEREL;

final class Audio445429$16 implements TrackLoader.ResultListener
{
	final Audio445429 this$0;
	final AudioItem item;
	Audio445429$16(final Audio445429 this$0, final AudioItem AudioItem) {
		super();
		this.this$0 = this$0;
		this.item = AudioItem;
	}
	
	@Override
	public final void onResult(final StreamInfo StreamInfo) {
		this.this$0.showTrackInfo(this.item, StreamInfo);
	}
	
	@Override
	public final void onError(final String s, final int n) {
		if (n != -3 && n != -1) {
			return;
		}
		this.this$0.lastBadHtml = s;
	}
}
