/*
 * Fills the activity's track-info fields from a TrackInfo lookup result and opens dialog 2 to show
 * them, falling back to empty artist, album and year when no info came back.
 */
package com.MELTEREL;

final class Audio445112TrackInfoLoadedCallback implements TrackInfoCallback {
	final Audio445112 activity;
	final AudioItem item;

	Audio445112TrackInfoLoadedCallback(Audio445112 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	/* The main task of this method is to show the track's information. */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		activity.removeDialog(3);
		// Cleared so the activity knows no lookup is pending.
		activity.trackInfoTask = null;

		activity.trackInfoTitle = item.title;
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;

		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;

		activity.gettingTrackInfoItem = null;
		// Every field is set before this call so the dialog reads complete values.
		activity.showDialog(2);
	}
};
