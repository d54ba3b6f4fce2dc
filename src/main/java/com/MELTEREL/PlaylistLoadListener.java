/*
 * Passes lookup results for one item to the activity's addPlaylistEntry. Errors are dropped except
 * for codes -3 and -1, whose pattern is stored in lastBadHtml.
 */
package com.MELTEREL;

final class PlaylistLoadListener implements TrackLookup.ResultListener {
	
	PlaylistLoadListener(Audio443554 theActivity, AudioItem theItem) {
		this.theActivity = theActivity;
		this.theItem = theItem;
	}
	

	@Override
	public final void onPlaylistReady(TrackResult result) {
		theActivity.addPlaylistEntry(theItem, result);
	}


	@Override
	public final void onPlaylistError(String pattern, int errorCode) {
		if ((errorCode == -3) || (errorCode == -1)) {
			theActivity.lastBadHtml = pattern;
		}
	}


	final Audio443554 theActivity;
	final AudioItem theItem;
}
