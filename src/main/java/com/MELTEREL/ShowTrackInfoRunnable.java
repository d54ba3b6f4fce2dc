/*
 * Shows an item's own title and description in dialog 2 with no lookup data, after closing dialog
 * 3, resetting the owner's track info and hiding its refresh indicator.
 */
package com.MELTEREL;

final class ShowTrackInfoRunnable implements Runnable
{
    final AudioItem item;
    final Audio445084 owner;
    
    ShowTrackInfoRunnable(Audio445084 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.resetTrackInfo();
        owner.hideRefreshIndicator();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // Views are filled from the fields just set before dialog 2 is shown.
        owner.fillTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);        
    }
}
