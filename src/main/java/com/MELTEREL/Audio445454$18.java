/*
 * Shows dialog 2 for val$item using only its title and description, with artist, album, year and
 * shoutcast blank; unlike Audio445454$17 it calls prepareTrackInfoDialog before the fields are
 * filled.
 */
package com.MELTEREL;

final class Audio445454$18 implements Runnable {
    final Audio445454 this$0;
    final AudioItem val$item;
    
    Audio445454$18(final Audio445454 this$0, final AudioItem val$item) {
        super();
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.resetTrackInfo();
        this.this$0.prepareTrackInfoDialog();
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.refreshTrackInfoViews();
        // The flag is set before showDialog, as in Audio445454$17.
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
