/*
 * Receives looked-up track info for one AudioItem and copies it into the owner's track-info
 * fields. It takes the title and description from the item, then removes dialog 3 and shows dialog
 * 2.
 */
package com.MELTEREL;

final class Audio445425TrackInfoLoadCallback implements TrackInfoCallback {
    final Audio445425 owner;
    
    final AudioItem item;
    
    Audio445425TrackInfoLoadCallback (final Audio445425 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

	@Override
	public final void onTrackInfo (final TrackInfo trackInfo) {
        owner.removeDialog(3);
        // Clearing pendingTask and, later, pendingItem marks the lookup as finished on the owner.
        owner.pendingTask = null;
        owner.trackInfoTitle = item.title;
        // When there is no track info, artist, album and year are blanked so values from an
        // earlier track don't show.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
        	owner.trackInfoArtist = "";
        	owner.trackInfoAlbum = "";
        	owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.pendingItem = null;
        owner.showDialog(2);
	}

}
