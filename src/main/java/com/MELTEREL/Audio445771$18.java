/*
 * Shows dialog 2 for one AudioItem with only its title and description, clearing the other
 * track-info fields as Audio445771$17 does when its TrackInfo is null.
 */
package com.MELTEREL;

final class Audio445771$18 implements Runnable
{
    final Audio445771 this$0;
    final AudioItem val$item;

    Audio445771$18 (final Audio445771 this$0, final AudioItem val$item) {
        super();
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Audio445771.access$5300(this.this$0);
        // Unlike Audio445771$17, access$5500 runs here before the fields are set rather than after
        // showingTrackInfo.
        Audio445771.access$5500(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Audio445771.access$5100(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
