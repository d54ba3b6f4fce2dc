/*
 * Runnable that closes the owner's dialog 3 and shows a long toast saying track info could not be
 * fetched.
 */
package com.MELTEREL;

import android.widget.Toast;

final class Audio445119$19 implements Runnable
{
    final Audio445119 owner;

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio445119$19(Audio445119 audio)
    {
        super();
        owner = audio;
    }
}
