/*
 * Shows track info for one audio item without a lookup: it removes dialog 3, calls three access
 * helpers, takes title and description from the item, blanks artist, album, year and shoutcast,
 * then marks info as showing and opens dialog 2.
 */
package com.MELTEREL;

final class Audio445095$18
    implements Runnable {
	
	final Audio445095 this$0;

    final AudioItem item$1;

    Audio445095$18(Audio445095 audio445095, AudioItem audioitem) {
        this$0 = audio445095;
        item$1 = audioitem;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Audio445095.access$5300(this$0);
        Audio445095.access$5500(this$0);
        this$0.trackInfoTitle = item$1.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item$1.description;
        Audio445095.access$5100(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
