/*
 * Shows the result of a track info lookup for one audio item: removes dialog 3, clears infoTask
 * and pendingItem, fills the info fields and scrolls to the top, then opens dialog 2.
 */
package com.MELTEREL;

final class Audio445095TrackInfoCallback
    implements TrackInfoCallback {
	
	final Audio445095 this$0;

    final AudioItem item$1;

    Audio445095TrackInfoCallback(Audio445095 audio445095, AudioItem audioitem) {
        this$0 = audio445095;
        item$1 = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        this$0.removeDialog(3);
        this$0.infoTask = null;
        this$0.trackInfoTitle = item$1.title;
        // A null result still opens the dialog, with artist, album and year empty.
        if (trackinfo != null) {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item$1.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.pendingItem = null;
        this$0.showDialog(2);
    }
}
