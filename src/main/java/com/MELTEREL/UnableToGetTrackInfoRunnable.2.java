/*
 * Dismisses dialog 3 on the Audio445435 screen and shows a long toast saying that the track info
 * could not be obtained.
 */
package com.MELTEREL;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable {
	final Audio445435 audio;
	
	UnableToGetTrackInfoRunnable(Audio445435 audio) {
		this.audio = audio;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3); 
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
