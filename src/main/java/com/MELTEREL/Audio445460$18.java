/*
 * Runnable that closes dialog 3, runs two owner accessors, then fills the owner's track-info
 * fields from the captured item only, blanking artist, album, year and shoutcast, and shows dialog
 * 2.
 */
package com.MELTEREL;

final class Audio445460$18 implements Runnable {
	final AudioItem val$item;

	Audio445460$18(Audio445460 audio445460, AudioItem audioItem) {
		this.owner = audio445460;
		this.val$item = audioItem;
	}
	@Override
	public final void run(){
		this.owner.removeDialog(3);
		Audio445460.access$5300(this.owner);
		Audio445460.access$5500(this.owner);
		this.owner.trackInfoTitle = this.val$item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum="";
		this.owner.trackInfoYear="";
		this.owner.trackInfoShoutcast = "";

		this.owner.trackInfoDescription = this.val$item.description;
		Audio445460.access$5100(this.owner);
		// The flag is set before showDialog(2), so it already reads true when the dialog is shown.
		this.owner.showingTrackInfo = true;
		this.owner.showDialog (2);
	}
	final Audio445460 owner;
}
