/*
 * Shows the track-info dialog for an item using only its title and description, with artist,
 * album, year and shoutcast blanked. Before showing it, it re-enables the button, restarts the IME
 * check and rebuilds the playlist adapter.
 */
package com.MELTEREL;

final class ShowTrackInfoRunnable implements Runnable {
    final Audio445425 owner;
    
    final AudioItem item;
    
    ShowTrackInfoRunnable (final Audio445425 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
	@Override
	public final void run () {
        owner.removeDialog(3);
        owner.enableTrackInfoButton();
        owner.startCheckingImeStatus();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.buildPlaylistAdapter();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
	}

}
