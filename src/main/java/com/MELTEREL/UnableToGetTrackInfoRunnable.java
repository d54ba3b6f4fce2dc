/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched; as a
 * Runnable it can be posted to run on the UI thread.
 */
package com.MELTEREL;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable {
    final Audio445425 owner;
    
    UnableToGetTrackInfoRunnable (final Audio445425 owner) {
        this.owner = owner;
    }

	@Override
	public final void run () {
	    owner.removeDialog(3);
        
        Toast.makeText(
        		owner,
        		R.string.unable_to_get_track_info,
        		Toast.LENGTH_LONG).show();
    }

}
