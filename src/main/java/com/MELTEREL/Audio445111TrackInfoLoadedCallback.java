/*
 * Fills the owner's track-info fields once a lookup finishes, then opens dialog 2. It dismisses
 * dialog 3 and clears the owner's pending task and item. Title and description come from the item;
 * artist, album and year come from ti, or are empty strings when ti is null. The scroll position
 * is reset to the top.
 */
package com.MELTEREL;

final class Audio445111TrackInfoLoadedCallback implements TrackInfoCallback {
    final AudioItem item;
    final Audio445111 owner;

    Audio445111TrackInfoLoadedCallback(Audio445111 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo ti) {
        owner.removeDialog(3);
        owner.pendingTask = null;
        owner.trackInfoTitle = item.title;
        if (ti != null) {
            owner.trackInfoArtist = ti.artist;
            owner.trackInfoAlbum = ti.album;
            owner.trackInfoYear = ti.year;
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
