package com.MELTEREL;

/**
 * Shows the track info page with only the item's title and description.
 */
final class Audio443571$18 implements Runnable 
{
    final Audio443571        owner;
    final AudioItem          item;

    Audio443571$18(Audio443571 owner, AudioItem item) 
    {
        this.owner     = owner;
        this.item = item;
    }

    @Override
    public void run() 
    {
        this.owner.removeDialog(3);
        
        owner.clearTrackInfoProgress();
        // Unlike the callback version, the refresh starts before the fields are set and the views
        // updated.
        owner.startTrackInfoRefresh();
        
        // Set track title
        this.owner.trackInfoTitle = item.title;
        
        // Only the item's own title and description are available here, so every looked-up field
        // is blanked.
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum  = "";
        this.owner.trackInfoYear   = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = item.description;

        // Update the text in the views
        this.owner.updateTrackInfoViews();
        this.owner.showingTrackInfo = true;
        
        this.owner.showDialog(2);
    }
}
