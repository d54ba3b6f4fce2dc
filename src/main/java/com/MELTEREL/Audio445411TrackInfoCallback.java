package com.MELTEREL;

/**
 * Callback that fills the track info fields for one item and shows dialog 2. It also clears
 * infoTask and pendingItem and resets the scroll position.
 */
final class Audio445411TrackInfoCallback implements TrackInfoCallback {

    final Audio445411 audio;
    final AudioItem item;


    Audio445411TrackInfoCallback(Audio445411 audio445411, AudioItem audioitem) {
        audio = audio445411;
        item = audioitem;
    }


    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        audio.removeDialog(3);
        audio.infoTask = null;
        audio.trackInfoTitle = item.title;
        // A null TrackInfo still opens the dialog, with artist, album and year left blank.
        if (trackinfo != null) {
            audio.trackInfoArtist = trackinfo.artist;
            audio.trackInfoAlbum = trackinfo.album;
            audio.trackInfoYear = trackinfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.pendingItem = null;
        audio.showDialog(2);
    }
}
