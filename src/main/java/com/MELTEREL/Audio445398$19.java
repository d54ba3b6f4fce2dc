/*
 * Closes dialog 3 and shows a long toast saying track information could not be fetched.
 */
package com.MELTEREL;

import android.widget.Toast;

final class Audio445398$19 implements Runnable {
	final Audio445398  outer;
	
	Audio445398$19(final Audio445398  outer) {
		this.outer = outer;
	}
	
	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, 
				       Toast.LENGTH_LONG).show();
	}
}
