/*
 * Takes a track-info lookup result for one item and fills audio's track-info fields from it and
 * the item, clears the task and pending item, and replaces dialog 3 with dialog 2.
 */
package com.MELTEREL;

final class Audio445418TrackInfoCallback
        implements TrackInfoCallback {

    final Audio445418 audio;
    final AudioItem item;

    Audio445418TrackInfoCallback(Audio445418 audio,
                                 AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        audio.trackInfoTitle = item.title;
        // A null trackInfo still shows dialog 2, with blank artist, album and year instead of
        // values from an earlier lookup.
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.pendingTrackItem = null;
        audio.showDialog(2);
    }
}
