package com.MELTEREL;

import android.widget.Toast;

/**
 * Shows an error toast message when the track info could not be looked up.
 */
final   class Audio443561$19  implements Runnable
{
	final Audio443561        owner;

    Audio443561$19(Audio443561 owner) 
    {
        this.owner = owner;
    }

    @Override
    public void run() 
    {
        // Dialog 3 is removed first, so the toast is not shown while that dialog is still open.
        this.owner.removeDialog(3);
        
        Toast t = Toast.makeText(this.owner,
                                     R.string.unable_to_get_track_info,
                                     Toast.LENGTH_LONG);
        t.show();
    }
}
