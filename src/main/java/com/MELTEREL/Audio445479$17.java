/*
 * Fills the owner's track-info fields from a loaded TrackInfo, then removes dialog 3, cancels the
 * request timeout and opens dialog 2.
 */
package com.MELTEREL;

final class Audio445479$17 implements TrackInfoCallback {
    final Audio445479 audio;
    final AudioItem item;


    Audio445479$17(final Audio445479 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onInfoLoaded(final TrackInfo info) {
        audio.removeDialog(3);
        audio.cancelRequestTimeout();
        audio.trackInfoTitle = item.title;
        // A null info still opens the dialog, with artist, album and year set to empty strings
        // rather than null.
        if (info != null) {
            audio.trackInfoArtist = info.artist;
            audio.trackInfoAlbum = info.album;
            audio.trackInfoYear = info.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // The shoutcast field is always cleared here, and title and description come from the
        // item, not from the info.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.close();
        audio.showingTrackInfo = true;
        audio.releaseClosedVideo();
        audio.showDialog(2);
    }
}
