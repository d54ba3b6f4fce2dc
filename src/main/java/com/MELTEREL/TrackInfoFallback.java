/*
 * Shows the track info dialog using only the audio item's own title and description, with artist,
 * album, year and shoutcast blanked, after closing the progress dialog and marking track info as
 * shown.
 */
package com.MELTEREL;

final class TrackInfoFallback implements Runnable {

	final Audio445448	activity;
	final AudioItem				item;

	TrackInfoFallback(Audio445448 audiolink, AudioItem audioitem) {
		activity = audiolink;
		item = audioitem;
	}

	@Override
	public final void run() {
		// Dialog 3: track info progress, dialog 2: track info.
		activity.removeDialog(3);
        Audio445448.resetTrackInfo(activity);
		Audio445448.prepareTrackInfoDialog(activity);
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio445448.refreshTrackInfo(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}

}
