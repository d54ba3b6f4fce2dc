/*
 * On receiving track info, closes dialog 3, clears the owner's trackInfoTask and pendingTrackItem,
 * and copies the item's title and description plus the info's artist, album and year into the
 * owner before showing dialog 2 scrolled to the top.
 */
package com.MELTEREL;

final class Audio445460TrackInfoCallback implements TrackInfoCallback {
	final AudioItem val$item;

	Audio445460TrackInfoCallback(Audio445460 audio445460, AudioItem audioItem) {
		this.owner = audio445460;
		this.val$item = audioItem;
	}
	@Override
	public final void onTrackInfo(TrackInfo ti){

		this.owner.removeDialog(3);
		this.owner.trackInfoTask = null;
		this.owner.trackInfoTitle = this.val$item.title;
		// A null result still opens the dialog, with blank artist, album and year.
		if (ti != null) {
			this.owner.trackInfoArtist = ti.artist;
			this.owner.trackInfoAlbum=ti.album;
			this.owner.trackInfoYear=ti.year;
		} else {
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum="";
			this.owner.trackInfoYear="";
		}
		this.owner.trackInfoShoutcast = "";

		this.owner.trackInfoDescription = this.val$item.description;
		this.owner.trackInfoScrollY = 0;
		this.owner.showingTrackInfo = true;
		this.owner.pendingTrackItem = null;
		this.owner.showDialog (2);
	}
	final Audio445460 owner;
}
