/*
 * Receives the result of a track info lookup for one item and shows it on the owner: closes dialog
 * 3, clears the owner's pending task, copies the item's title and description plus any returned
 * artist, album and year, and opens dialog 2.
 */
package com.MELTEREL;

final class Audio445084TrackInfoLoadCallback implements TrackInfoCallback
{ 
    final AudioItem item;
    final Audio445084 owner;
    
    Audio445084TrackInfoLoadCallback(Audio445084 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo info) {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.trackInfoTitle = item.title;
        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        }
        else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.trackInfoItem = null;
        owner.showDialog(2);        
    }
}
