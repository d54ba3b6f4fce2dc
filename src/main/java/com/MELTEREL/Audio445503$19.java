/*
 * Runnable that closes dialog 3 on the owning Audio445503 and shows a long toast that track info
 * was unavailable.
 */
package com.MELTEREL;

import android.widget.Toast;

final class Audio445503$19
	implements Runnable
{
	final Audio445503 this$0;

	Audio445503$19(final Audio445503 audio445503)
	{
		super();
		this$0 = audio445503;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		Toast.makeText(this$0,  R.string.unable_to_get_track_info,  Toast.LENGTH_LONG).show();
	}
}
