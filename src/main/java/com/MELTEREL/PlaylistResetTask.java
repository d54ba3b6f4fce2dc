/*
 * Resets the activity's track info to the item's own title and description, with artist, album,
 * year and Shoutcast blank, then caches it and shows dialog 2. Unlike PlaylistEditListener, it
 * calls showTrackInfo before the fields are filled.
 */
package com.MELTEREL;

final class PlaylistResetTask implements Runnable {
	PlaylistResetTask(Audio443554 theActivity, AudioItem theEntry) {
		this.theActivity = theActivity;
		this.theItem = theEntry;
	}
	@Override
	public final void run() {
		theActivity.removeDialog(3);
		theActivity.enableTrackInfoDisplay();
		theActivity.showTrackInfo();
		theActivity.trackInfoTitle = theItem.title;
		theActivity.trackInfoArtist = "";
		theActivity.trackInfoAlbum = "";
		theActivity.trackInfoYear = "";
		theActivity.trackInfoShoutcast = "";
		theActivity.trackInfoDescription = theItem.description;
		theActivity.updateTrackInfoCache();
		theActivity.trackInfoFetched = true;
		theActivity.showDialog(2);
	}
	
	
	final Audio443554 theActivity;
	final AudioItem theItem;
}
