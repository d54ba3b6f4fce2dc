/*
 * Closes the loading dialog and shows a long toast saying the track info could not be fetched.
 */
package com.MELTEREL;

import android.widget.Toast;

final class Audio445087$19 implements Runnable {
	final Audio445087 owner;
	
	Audio445087$19(Audio445087 owner) {
		this.owner = owner;
	}

    @Override
    public final void run() {
        // loading dialog
        owner.removeDialog(3);
        Toast.makeText(owner, 
                    R.string.unable_to_get_track_info, 
                    Toast.LENGTH_LONG).show();
    }
}
