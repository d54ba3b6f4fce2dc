package com.MELTEREL;

import android.widget.Toast;

/**
 * Closes progress dialog 3 and shows a toast instead of the track-info dialog.
 */
final class UnableToGetTrackInfoTask implements Runnable
{

	// Private variables
	private final Audio445092	owner;

	// Unable to get track info task constructor.
	UnableToGetTrackInfoTask(Audio445092 audioInstance)
	{

		owner = audioInstance;

	}

	// Report the error.
	@Override
	public final void run()
	{

	// Remove the progress display.
		owner.removeDialog(3);

	// Tell the user that he or she is out of luck.
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();

	}

}
