/*
 * Closes the track info progress dialog and shows a long toast saying track info could not be
 * fetched; it runs as a Runnable.
 */
package com.MELTEREL;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	
	final Audio445448	activity;
	
	TrackInfoErrorRunnable(Audio445448 audiolink) {
		activity = audiolink;
	}

	@Override
	public final void run() {
		// Dialog 3: track info progress.
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
}
