/*
 * Closes dialog 3 and shows a toast saying that track info could not be fetched.
 */
package com.MELTEREL;

import android.widget.Toast;

final class Audio445446$19
	implements Runnable
{
	final Audio445446 audio;

	Audio445446$19(Audio445446 audio1)
	{
		audio = audio1;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
	}
}
