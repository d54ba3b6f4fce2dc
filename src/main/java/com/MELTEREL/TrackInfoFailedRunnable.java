/*
 * Closes dialog 3 on the owner and shows a long toast saying track info could not be obtained.
 */
package com.MELTEREL;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable
{
    final Audio445084 owner;
    
    TrackInfoFailedRunnable(Audio445084 owner) {
        this.owner = owner;
    }
    
    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast toast = Toast.makeText(owner, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG);
        toast.show();
    }
}
