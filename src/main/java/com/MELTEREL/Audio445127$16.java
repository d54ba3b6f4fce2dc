/*
 * Receives the track loader's result for one item: on success it shows the stream info, and on
 * error code -3 or -1 it keeps the returned HTML on the activity.
 */
package com.MELTEREL;

final class Audio445127$16 implements TrackLoader.ResultListener {
   final Audio445127 audio;
   final AudioItem item;

   Audio445127$16(final Audio445127 audio, final AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void onError(final String html, final int errorCode) {
      if(errorCode == -3 || errorCode == -1) {
         audio.lastBadHtml = html;
      }
   }

   @Override
   public final void onResult(final StreamInfo info) {
      audio.showTrackInfo(item, info);
   }
}
