/*
 * Closes dialog 3, stops the check animation, fills the owner's track info fields and then shows
 * dialog 2. The fields are set before updateShoutcastStatus and showDialog run, so both see the
 * new values.
 */
package com.MELTEREL;

final class Audio445124TrackInfoCallback implements TrackInfoCallback {

	final Audio445124 owner;
	final AudioItem item;
	
	Audio445124TrackInfoCallback(Audio445124 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.stopCheckAnimation();
		owner.trackInfoTitle = item.title;
		// A null TrackInfo leaves artist, album and year blank instead of keeping values from an
		// earlier track.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateShoutcastStatus();
		owner.showingTrackInfo = true;
		owner.updateArt();
		owner.showDialog(2);
	}
}
