/*
 * Runnable that removes dialog 3 and shows a toast saying the track info could not be retrieved.
 */
package com.MELTEREL;

import android.widget.Toast;

final class Audio445470$19
    implements Runnable
{
    final Audio445470 activity;

    Audio445470$19(Audio445470 audio445470)
    {
        activity = audio445470;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }
}
