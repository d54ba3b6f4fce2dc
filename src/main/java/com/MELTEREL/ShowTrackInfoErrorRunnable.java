/*
 * Removes dialog 3 from the held Audio445117 and shows a long toast saying that the track info
 * could not be fetched.
 */
package com.MELTEREL;

import android.widget.Toast;

final class ShowTrackInfoErrorRunnable implements Runnable {
	final Audio445117 audio;

	ShowTrackInfoErrorRunnable(Audio445117 audio) {
		super();
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
