/*
 * Handles a track-info result for one item. It clears the previous info, takes title and
 * description from the item, and takes artist, album and year from the result, or empty strings
 * when the result is null. It then formats and shows the info.
 */
package com.MELTEREL;

final class Audio445443$17 implements TrackInfoCallback {

	final Audio445443 outer;

	Audio445443$17(Audio445443 audio445443,
			AudioItem audioitem) {
		outer = audio445443;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo result) {
		// Dismiss the progress dialog and display the results to the user.
		outer.removeDialog(3);
		outer.removePrevTrackInfo();

		outer.trackInfoTitle = item.title;
		if (result != null) {
			outer.trackInfoArtist = result.artist;
			outer.trackInfoAlbum = result.album;
			outer.trackInfoYear = result.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;

		outer.formatTrackInfo();
		outer.showingTrackInfo = true;
		outer.PlayStreamLocation();
		outer.showDialog(2);
	}

	private AudioItem item;
}
