/*
 * Fills the Audio445771 track-info fields when a lookup for one AudioItem returns. It removes
 * dialog 3, copies the item's title and description, sets showingTrackInfo and then shows dialog
 * 2.
 */
package com.MELTEREL;

final class Audio445771$17 implements TrackInfoCallback
{
    final Audio445771 this$0;
    final AudioItem val$item;

    Audio445771$17 (final Audio445771 this$0, final AudioItem val$item) {
        super();
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        Audio445771.access$5300(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        // A null TrackInfo still shows dialog 2, with empty strings for artist, album and year
        // rather than nulls.
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        }
        else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        // The shoutcast field is cleared in both branches.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Audio445771.access$5100(this.this$0);
        // The flag and the fields are all set before dialog 2 is shown.
        this.this$0.showingTrackInfo = true;
        Audio445771.access$5500(this.this$0);
        this.this$0.showDialog(2);
    }
}
