/*
 * Shows the track info dialog for one AudioItem with only its title and description. Artist,
 * album, year and shoutcast fields are set blank.
 */
package com.MELTEREL;

final class Audio445087$18 implements Runnable {
	final Audio445087 owner;
	final AudioItem item;
	
	Audio445087$18(Audio445087 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

    @Override
    public final void run() {
        // loading dialog
        owner.removeDialog(3);
        owner.resumeCurrentPlaylistPickerDialog();
        // Here the picker dialog is dismissed before the fields are filled.
        owner.dismissPlaylistPickerDialog();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoDialog();
        owner.showingTrackInfo = true;
        // track info dialog
        owner.showDialog(2);
    }
}
