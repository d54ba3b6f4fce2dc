/*
 * Shows dialog 2 for one AudioItem with only its title and description and every other info field
 * blank. Before that, it dismisses dialog 3, relocks the screen orientation and builds the
 * track-info dialog.
 */
package com.MELTEREL;

final class ShowTrackInfoRunnable implements Runnable {
	final Audio445435 audio;
	final AudioItem item;
	
	ShowTrackInfoRunnable(Audio445435 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.unlockScreenOrientation();
		audio.lockScreenOrientation();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.onCreateDialog_trackinfo();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
