/*
 * Shows the item's own title and description with all other track-info fields blank, then opens
 * dialog 2 after removing dialog 3.
 */
package com.MELTEREL;

final class Audio445479$18 implements Runnable {
    final Audio445479 audio;
    final AudioItem item;


    Audio445479$18(final Audio445479 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.cancelRequestTimeout();
        // Here releaseClosedVideo runs before close, whereas Audio445479$17 calls it after close.
        audio.releaseClosedVideo();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.close();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
