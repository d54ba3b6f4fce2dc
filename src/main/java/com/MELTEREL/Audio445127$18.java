/*
 * Runnable that removes dialog 3, finishes and saves any shown track info, then fills the fields
 * from the item's title and description, leaves the rest blank and opens dialog 2.
 */
package com.MELTEREL;

final class Audio445127$18 implements Runnable {
   final Audio445127 audio;
   final AudioItem item;

   Audio445127$18(final Audio445127 audio, final AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void run() {
      audio.removeDialog(3);
      audio.finishShowingTrackInfo();
      audio.saveTrackInfoShowing();
      audio.trackInfoTitle = this.item.title;
      audio.trackInfoArtist = "";
      audio.trackInfoAlbum = "";
      audio.trackInfoYear = "";
      audio.trackInfoShoutcast = "";
      audio.trackInfoDescription = this.item.description;
      audio.updateTrackInfo();
      audio.trackInfoShowing = true;
      audio.showDialog(2);
   }
}
