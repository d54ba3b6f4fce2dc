/*
 * Receives a track-info lookup result for one AudioItem and copies it into the Audio445435
 * track-info fields, then swaps dialog 3 for dialog 2. A null result blanks artist, album and
 * year, while the title and description still come from the item.
 */
package com.MELTEREL;

final class Audio445435TrackInfoLoadedCallback implements TrackInfoCallback {
	final Audio445435 audio;
	final AudioItem item;
	
	Audio445435TrackInfoLoadedCallback(Audio445435 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) { // can be null
		audio.removeDialog(3);
		audio.infoTask = null;
		audio.trackInfoTitle = item.title;
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		}
		else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.pendingInfoItem = null;
		audio.showDialog(2);
	}
}
