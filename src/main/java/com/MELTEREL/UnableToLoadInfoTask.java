/*
 * Closes dialog 3 on the Audio445104 and shows a long toast saying track info could not be loaded.
 */
package com.MELTEREL;

import android.widget.Toast;

final class UnableToLoadInfoTask implements Runnable {
    final Audio445104 originDM;

    UnableToLoadInfoTask(Audio445104 d) {
        originDM = d;
    }

    @Override
    public final void run() {
        originDM.removeDialog(3);
        Toast.makeText(originDM, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
