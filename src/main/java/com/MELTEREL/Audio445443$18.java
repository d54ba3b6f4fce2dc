/*
 * Shows track info for one item when no lookup result is available. Only title and description are
 * filled from the item and the other fields are emptied before the info is formatted and shown.
 */
package com.MELTEREL;

final  class Audio445443$18 implements Runnable {

	final Audio445443 outer;

	Audio445443$18(Audio445443 audio445443,
			AudioItem item) {
		outer = audio445443;
		this.item = item;
	}

	public final void run() {
		// Close the progress dialog.
		outer.removeDialog(3);
		outer.removePrevTrackInfo();
		outer.PlayStreamLocation();

		// Display whatever information we have.
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.formatTrackInfo();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}

	private AudioItem item;
}
