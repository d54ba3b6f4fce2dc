/*
 * Closes the owner's dialog 3, then shows the unable_to_get_track_info string resource as a long
 * toast.
 */
package com.MELTEREL;

import android.widget.Toast;

final class Audio445460$19 implements Runnable {

	Audio445460$19(Audio445460 audio445460) {
		this.owner = audio445460;
	}
	@Override
	public final void run(){
		this.owner.removeDialog(3);
		Toast.makeText(
				this.owner,

				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
	final Audio445460 owner;
}
