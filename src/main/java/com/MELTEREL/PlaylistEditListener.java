/*
 * When track info arrives, this closes dialog 3, fills the activity's track info fields and shows
 * dialog 2. The title and description come from the chosen item; artist, album and year come from
 * the result, or are blank when it is null. The Shoutcast field is always cleared. The fields are
 * cached before trackInfoFetched is set and the info is shown.
 */
package com.MELTEREL;

final class PlaylistEditListener implements TrackInfoCallback {
	
	PlaylistEditListener(Audio443554 theActivity, AudioItem theEntry) {
		this.theActivity = theActivity;
		this.theItem = theEntry;
	}
	

	@Override
	public final void onPlaylistLoaded(TrackInfo info) {
		theActivity.removeDialog(3);
		theActivity.enableTrackInfoDisplay();
		theActivity.trackInfoTitle = theItem.title;
		if (info != null) {
			theActivity.trackInfoArtist = info.artist;
			theActivity.trackInfoAlbum = info.album;
			theActivity.trackInfoYear = info.year;
		} else {
			theActivity.trackInfoArtist = "";
			theActivity.trackInfoAlbum = "";
			theActivity.trackInfoYear = "";
		}
		theActivity.trackInfoShoutcast = "";
		theActivity.trackInfoDescription = theItem.description;
		theActivity.updateTrackInfoCache();
		theActivity.trackInfoFetched = true;
		theActivity.showTrackInfo();
		theActivity.showDialog(2);		
	}


	final Audio443554 theActivity;
	final AudioItem theItem;
}
