package com.MELTEREL;

/**
 * Fills the track info fields from the lookup, removes dialog 3 and shows dialog 2.
 */
final class Audio445398TrackInfoCallback implements TrackInfoCallback {
	final Audio445398  outer;
	final AudioItem item;
	
	Audio445398TrackInfoCallback(final Audio445398  outer, final AudioItem item) {
		this.outer = outer;
		this.item  = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		// Dialog 3 is removed first so it never overlaps dialog 2 shown at the end.
		outer.removeDialog(3);
		// The owner drops the finished task.
		outer.pendingTask = null;

		outer.trackInfoTitle = item.title;

		// Fill in artist, album and year from the track info, or blank them if there is none.
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum  = trackInfo.album;
			outer.trackInfoYear   = trackInfo.year;
			
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum  = "";
			outer.trackInfoYear   = "";
		}
		
		// Cleared whether or not trackInfo is present.
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;

		// Show the dialog.
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		// The waiting item is cleared once its info is shown.
		outer.pendingItem = null;
		// Called last, after every field dialog 2 reads is set.
		outer.showDialog(2);
	}
}
