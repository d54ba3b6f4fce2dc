package com.MELTEREL;

/**
 * Runnable that closes dialog 3, the download timeout and the progress dialog. It then shows
 * dialog 2 with only the item's title and description, blanking the other fields.
 */
final class Audio445411$18 implements Runnable {

    final Audio445411 audio;
    final AudioItem item;


    Audio445411$18(Audio445411 audio445411, AudioItem audioitem) {
        audio = audio445411;
        item = audioitem;
    }


    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.cancelDownloadTimeoutTimer();
        audio.releaseProgressDialog();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.hideMediaController();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
