/*
 * Shows track info for an item without any remote data. After dismissing dialog 3 and calling
 * updateCastdential and resetTrackInfo, it takes title and description from the item, blanks the
 * other fields, calls refreshTrackInfo and opens dialog 2.
 */
package com.MELTEREL;

final class ShowTrackInfoRunnable implements Runnable {
    final AudioItem item;
    final Audio445111 owner;

    ShowTrackInfoRunnable(Audio445111 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.updateCastdential();
        owner.resetTrackInfo();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshTrackInfo();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
