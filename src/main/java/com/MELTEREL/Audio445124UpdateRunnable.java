/*
 * Shows the item with no looked-up track info: it blanks artist, album, year and shoutcast text,
 * keeps the item's title and description, and then opens dialog 2. Here art is updated before the
 * fields are set.
 */
package com.MELTEREL;

final class Audio445124UpdateRunnable implements Runnable {

	final Audio445124 owner;
	final AudioItem item;
	
	Audio445124UpdateRunnable(Audio445124 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.stopCheckAnimation();
		owner.updateArt();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateShoutcastStatus();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
