package com.MELTEREL;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {
	final Audio445112 activity;
	
	TrackInfoFailedRunnable(Audio445112 activity) {
		this.activity = activity;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(3);
		/* Show a reason for failure to get the track information. */
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
};
