/*
 * Fills the track-info fields of this$0 from val$item and the looked-up TrackInfo, then shows
 * dialog 2 in place of dialog 3. A null trackInfo blanks artist, album and year instead of keeping
 * earlier values, and the shoutcast field is always cleared.
 */
package com.MELTEREL;

final class Audio445454$17 implements TrackInfoCallback {
    final Audio445454 this$0;
    final AudioItem val$item;
    
    Audio445454$17(final Audio445454 this$0, final AudioItem val$item) {
        super();
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        // Reset runs before any field is assigned, so nothing from a previously shown item
        // survives.
        this.this$0.resetTrackInfo();
        this.this$0.trackInfoTitle = this.val$item.title;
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
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.refreshTrackInfoViews();
        this.this$0.showingTrackInfo = true;
        this.this$0.prepareTrackInfoDialog();
        this.this$0.showDialog(2);
    }
}
