/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.MELTEREL;

import android.widget.Toast;

final class Audio445127$19 implements Runnable {
   final Audio445127 audio;

   Audio445127$19(final Audio445127 audio) {
      this.audio = audio;
   }

   @Override
   public final void run() {
      audio.removeDialog(3);
      Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
