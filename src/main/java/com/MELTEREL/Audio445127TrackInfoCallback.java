/*
 * Handles the track info result for one item: it removes dialog 3, clears the activity's task and
 * pending item, fills the fields from the item and the result, resets the scroll to the top and
 * opens dialog 2.
 */
package com.MELTEREL;

final class Audio445127TrackInfoCallback implements TrackInfoCallback {
   final Audio445127 audio;
   final AudioItem item;

   Audio445127TrackInfoCallback(final Audio445127 audio, final AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(final TrackInfo info) {
      audio.removeDialog(3);
      audio.trackInfoTask = null;
      audio.trackInfoTitle = this.item.title;
      // A null result still opens the dialog, with artist, album and year left blank.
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
      audio.trackInfoScrollY = 0;
      // Marked showing before dialog 2 opens, so onSaveInstanceState keeps it across a restart.
      audio.trackInfoShowing = true;
      audio.pendingItem = null;
      audio.showDialog(2);
   }
}
