/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.MELTEREL;

import android.widget.Toast;

final class  Audio445451$19
	implements Runnable
{

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
	}

	final Audio445451 activity;
	 Audio445451$19(Audio445451 audio445451)
	{
		activity = audio445451;
	}
}
