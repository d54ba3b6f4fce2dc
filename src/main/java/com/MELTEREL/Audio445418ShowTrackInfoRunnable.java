/*
 * Fills audio's track-info fields from the item alone, blanking artist, album, year and shoutcast
 * and resetting the scroll, clears the pending task and item, then replaces dialog 3 with dialog
 * 2.
 */
package com.MELTEREL;

final class Audio445418ShowTrackInfoRunnable
        implements Runnable {

    final Audio445418 audio;
    final AudioItem item;

    Audio445418ShowTrackInfoRunnable(Audio445418 audio,
                                     AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        audio.pendingTrackItem = null;
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
