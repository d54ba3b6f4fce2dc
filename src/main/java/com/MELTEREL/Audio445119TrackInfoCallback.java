/*
 * Callback that closes dialog 3, clears the owner's pending task and item, copies the item's title
 * and description and the info's artist, album and year, resets scroll, then shows dialog 2.
 */
package com.MELTEREL;

final class Audio445119TrackInfoCallback implements TrackInfoCallback {
	final Audio445119 owner;
	final AudioItem item;

	Audio445119TrackInfoCallback(Audio445119 audio, AudioItem audioitem) {
		super();
		owner = audio;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.trackInfoTitle = item.title;
		// A null result leaves artist, album and year as empty strings rather than null.
		if (trackinfo != null) {
			owner.trackInfoArtist = trackinfo.artist;
			owner.trackInfoAlbum = trackinfo.album;
			owner.trackInfoYear = trackinfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.pendingTrackItem = null;
		owner.showDialog(2);
	}
}
