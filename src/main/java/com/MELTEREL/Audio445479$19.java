/*
 * Removes dialog 3 and shows a long toast saying track info could not be obtained.
 */
package com.MELTEREL;

import android.widget.Toast;

final class Audio445479$19 implements Runnable {
    final Audio445479 audio;


    Audio445479$19(final Audio445479 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
