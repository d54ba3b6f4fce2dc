/*
 * Callback that fills the Audio445104 track info fields from a fetched TrackInfo and shows the
 * dialog; a null result blanks artist, album and year, while title and description always come
 * from the AudioItem.
 */
package com.MELTEREL;

final class TrackInfoLoadListener implements TrackInfoCallback {
    final Audio445104 originDM;
    final AudioItem item;

    TrackInfoLoadListener(Audio445104 d, AudioItem i) {
        originDM = d;
        item = i;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        originDM.removeDialog(3);
        originDM.buildTrackInfoDialog();

        originDM.trackInfoTitle = item.title;
        if (info != null) {
            originDM.trackInfoArtist = info.artist;
            originDM.trackInfoAlbum = info.album;
            originDM.trackInfoYear = info.year;
        } else {
            originDM.trackInfoArtist = "";
            originDM.trackInfoAlbum = "";
            originDM.trackInfoYear = "";
        }
        originDM.trackInfoShoutcast = "";
        originDM.trackInfoDescription = item.description;

        originDM.prepareTrackInfoDialog();
        originDM.showingTrackInfo = true;
        // Unlike ShowTrackInfoTask, receiveTrackInfo is called here after the fields are set and
        // the dialog prepared.
        originDM.receiveTrackInfo();

        originDM.showDialog(2);
    }
}
