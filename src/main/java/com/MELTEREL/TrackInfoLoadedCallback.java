package com.MELTEREL;

/**
 * Fills the owner's track-info fields once track info arrives.
 */
final class TrackInfoLoadedCallback implements TrackInfoCallback {
    final AudioItem item;
    final Audio445111 owner;

    TrackInfoLoadedCallback(Audio445111 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo ti) {
        owner.removeDialog(3);
        owner.updateCastdential();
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
        owner.refreshTrackInfo();
        // Here resetTrackInfo runs after refreshTrackInfo and the flag is set.
        // ShowTrackInfoRunnable resets first instead.
        owner.showingTrackInfo = true;
        owner.resetTrackInfo();
        owner.showDialog(2);
    }
}
