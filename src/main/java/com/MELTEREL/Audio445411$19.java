package com.MELTEREL;

import android.widget.Toast;

/**
 * Runnable that closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
final class Audio445411$19 implements Runnable {

    final Audio445411 audio;


    Audio445411$19(Audio445411 audio445411) {
        audio = audio445411;
    }


    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }
}
