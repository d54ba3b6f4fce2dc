/*
 * Removes dialog 3 on Audio445095 and shows the unable_to_get_track_info string as a long toast.
 */
package com.MELTEREL;

import android.widget.Toast;

final class Audio445095$19
    implements Runnable {
	
	final Audio445095 this$0;

    Audio445095$19(Audio445095 audio445095) {
        this$0 = audio445095;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
