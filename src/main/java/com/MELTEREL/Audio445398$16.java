/*
 * Forwards a track lookup's result for one AudioItem to the outer showTrackInfo. Error codes -3
 * and -1 keep the returned HTML in lastBadHtml, and other codes are ignored.
 */
package com.MELTEREL;

final class Audio445398$16 implements TrackLoader.ResultListener { 
	final Audio445398  outer;            
	final AudioItem item;
	
	Audio445398$16(final Audio445398  outer, final AudioItem item) {
		this.outer = outer;
		this.item  = item;
	}
	
	@Override
	public final void onResult(final TrackResult result) {
		outer.showTrackInfo(item, result);
	}
	
	@Override
	public final void onError(String html, final int error) {
		if ((error == -3) ||
		    (error == -1)) {
			outer.lastBadHtml = html;
		}
	}
}
