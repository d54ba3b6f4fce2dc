/*
 * Removes a dialog and shows a long toast saying that track info could not be obtained.
 */
package com.MELTEREL;

import android.widget.Toast;

final class Audio445443$19 implements Runnable {

	final Audio445443 outer;

	Audio445443$19(Audio445443 audio445443) {
		outer = audio445443;
	}

	public final void run() {
		// Close the progress dialog.
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
