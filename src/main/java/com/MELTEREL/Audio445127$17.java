package com.MELTEREL;

final class Audio445127$17 implements TrackInfoCallback {
   final Audio445127 audio;
   final AudioItem item;

   Audio445127$17(final Audio445127 audio, final AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(final TrackInfo info) {
      // Dismisses dialog 3 before filling the fields and showing dialog 2.
      audio.removeDialog(3);
      audio.finishShowingTrackInfo();
      audio.trackInfoTitle = this.item.title;
      if(info != null) {
         audio.trackInfoArtist = info.artist;
         audio.trackInfoAlbum = info.album;
         audio.trackInfoYear = info.year;
      } else {
         audio.trackInfoArtist = "";
         audio.trackInfoAlbum = "";
         audio.trackInfoYear = "";
      }

      audio.trackInfoShoutcast = "";
      audio.trackInfoDescription = this.item.description;
      audio.updateTrackInfo();
      // Marked showing and persisted before dialog 2 opens, so the state survives a restart.
      audio.trackInfoShowing = true;
      audio.saveTrackInfoShowing();
      audio.showDialog(2);
   }
}
