/*
 * Removes dialog 3 and shows a long toast saying that track info could not be fetched.
 */
package com.MELTEREL;

import android.widget.Toast;

final class Audio445429$19 implements Runnable
{
	final Audio445429 this$0;
	Audio445429$19(final Audio445429 this$0) {
		super();
		this.this$0 = this$0;
	}
	
	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
