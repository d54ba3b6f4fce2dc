/*
 * Removes dialog 3 from audio and shows a long toast with the unable-to-get-track-info string,
 * using audio as the toast's context.
 */
package com.MELTEREL;

import android.widget.Toast;

final class Audio445418ShowErrorToast
        implements Runnable {

    final Audio445418 audio;

    Audio445418ShowErrorToast(Audio445418 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(
                audio,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
