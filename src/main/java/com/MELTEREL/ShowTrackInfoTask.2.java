/*
 * Rebuilds and shows the track info dialog on an Audio445104 straight from the AudioItem, using
 * its title and description and blanking artist, album, year and shoutcast fields, without waiting
 * for fetched track info.
 */
package com.MELTEREL;

final class ShowTrackInfoTask implements Runnable {
    final Audio445104 originDM;
    final AudioItem item;

    ShowTrackInfoTask(Audio445104 d, AudioItem i) {
        originDM = d;
        item = i;
    }

    @Override
    public final void run() {
        originDM.removeDialog(3);
        originDM.buildTrackInfoDialog();
        originDM.receiveTrackInfo();

        originDM.trackInfoTitle = item.title;
        originDM.trackInfoArtist = "";
        originDM.trackInfoAlbum = "";
        originDM.trackInfoYear = "";
        originDM.trackInfoShoutcast = "";
        originDM.trackInfoDescription = item.description;

        originDM.prepareTrackInfoDialog();
        originDM.showingTrackInfo = true;

        originDM.showDialog(2);
    }
}
