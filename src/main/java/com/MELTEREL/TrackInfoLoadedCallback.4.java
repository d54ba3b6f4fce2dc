/*
 * Receives retrieved track info, closes the progress dialog and fills the activity's track info
 * fields: title and description always come from the audio item, while artist, album and year come
 * from the result.
 */
package com.MELTEREL;

final class TrackInfoLoadedCallback implements TrackInfoCallback {

	final Audio445448	activity;
	final AudioItem				item;

	TrackInfoLoadedCallback(Audio445448 audiolink, AudioItem audioitem) {
		activity = audiolink;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo retrieved) {
           // Dialog 3: track info progress, dialog 2: track info.
           activity.removeDialog(3);
           Audio445448.resetTrackInfo(activity);
           activity.trackInfoTitle = item.title;
			// A null result still shows the dialog, with artist, album and year set to empty
			// strings.
			if (retrieved != null) {
				activity.trackInfoArtist = retrieved.artist;
				activity.trackInfoAlbum = retrieved.album;
				activity.trackInfoYear = retrieved.year;
			} else {
				activity.trackInfoArtist = "";
				activity.trackInfoAlbum = "";
				activity.trackInfoYear = "";
			}
			activity.trackInfoShoutcast = "";
           activity.trackInfoDescription = item.description;
           Audio445448.refreshTrackInfo(activity);
           activity.showingTrackInfo = true;
           Audio445448.prepareTrackInfoDialog(activity);
           activity.showDialog(2);
	}

}
