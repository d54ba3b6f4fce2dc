/*
 * Runnable that closes dialog 3, calls three owner helpers, fills track info from the item's title
 * and description with the other fields blank, then shows dialog 2.
 */
package com.MELTEREL;

final class Audio445119$18 implements Runnable {
	final Audio445119 owner;
	final AudioItem item;

	@Override
	public final void run() {
		owner.removeDialog(3);
		Audio445119.access$5300(owner);
		Audio445119.access$5500(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio445119.access$5100(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

	Audio445119$18(Audio445119 audio, AudioItem audioitem) {
		super();
		owner = audio;
		item = audioitem;
	}
}
