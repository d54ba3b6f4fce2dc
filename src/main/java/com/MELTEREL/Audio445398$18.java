/*
 * Shows the track-info dialog for one item using only its title and description. It first removes
 * dialog 3, refreshes the navigation buttons and screen orientation, then blanks artist, album,
 * year and shoutcast before formatting.
 */
package com.MELTEREL;

final class Audio445398$18 implements Runnable {
	final Audio445398  outer;
	
	final AudioItem item;
	Audio445398$18(final Audio445398  outer, final AudioItem item) {
		this.outer = outer;
		this.item  = item;
	}
	
	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.updateNavButtonState();
		outer.handleScreenOrientation();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast  = "";
		outer.trackInfoDescription = item.description;
		Audio445398.formatTrackInfo(outer);
		outer.showingTrackInfo = true;
		
		// showingTrackInfo is set before showDialog so that the flag is already true when dialog 2
		// opens.
		outer.showDialog(2);
	}
}
