/*
 * Closes dialog 3 and shows a long toast with the unable-to-get-track-info message.
 */
package com.MELTEREL;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
	TrackInfoErrorTask(Audio443554 theActivity) {
		this.theActivity = theActivity;
	}
	@Override
	public final void run() {
		theActivity.removeDialog(3);
		Toast.makeText(theActivity,  R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
	
	final Audio443554 theActivity;
}
