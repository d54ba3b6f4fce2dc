package com.MELTEREL;

/**
 * TrackInfoCallback that accepts a TrackInfo object and displays it on the
 * track info page.
 */
final class Audio443561TrackInfoCallback implements TrackInfoCallback 
{
    final Audio443561        owner;
    final AudioItem          item;

    Audio443561TrackInfoCallback(Audio443561 owner, AudioItem item) 
    {
        this.owner     = owner;
        this.item = item;
    }

    @Override
    public void onTrackInfo(TrackInfo result) 
    {
        // Dialog 3 is removed before the track info dialog 2 is shown at the end of this method.
        this.owner.removeDialog(3);
        
        // The owner drops the finished task before any field is set.
        owner.trackInfoTask = null;

        // ***** Initialize fields for track info page *****
        
        
        
        // Set track title
        this.owner.trackInfoTitle = item.title;

        // Only show some info if result isn't null
        if (result != null)
        {
            this.owner.trackInfoArtist = result.artist;
            this.owner.trackInfoAlbum = result.album;
            this.owner.trackInfoYear = result.year;
        }
        else
        {
            // Blanks keep the previous track's artist, album and year off this item's page.
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum  = "";
            this.owner.trackInfoYear   = "";
        }

        // The shoutcast field is always cleared here, whatever the result holds.
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = item.description;
        
        // Each new info page opens scrolled to the top.
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        
        // The pending item is cleared once its info is shown.
        this.owner.pendingTrackItem = null;
        // Every field is set before this call, because dialog 2 is built from them.
        this.owner.showDialog(2);
    }
}
