/*
 * Runs when track info for one AudioItem arrives: it closes the loading dialog, fills the owner's
 * track-info fields from the item and the result, then shows the track info dialog.
 */
package com.MELTEREL;

final class Audio445087$17 implements TrackInfoCallback {
	final Audio445087 owner;
	final AudioItem item;
	
	Audio445087$17(Audio445087 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

    @Override
    public final void onInfoLoaded(final TrackInfo info) {
        // loading dialog
        owner.removeDialog(3);
        owner.resumeCurrentPlaylistPickerDialog();
        owner.trackInfoTitle = item.title;
        // A null info still shows the dialog, with artist, album and year left blank.
        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoDialog();
        owner.showingTrackInfo = true;
        owner.dismissPlaylistPickerDialog();
        // track info dialog
        owner.showDialog(2);
    }
}
