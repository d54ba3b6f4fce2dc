/*
 * Run when track info cannot be fetched: it closes dialog 3 and shows a long toast saying the info
 * is unavailable.
 */
package com.MELTEREL;

import android.widget.Toast;

final class Audio445761InfoErrorRunnable implements Runnable
{

    private final Audio445761 parent;

    Audio445761InfoErrorRunnable(Audio445761 audio445761)
    {
        super();
        parent = audio445761;
    }

	@Override
	public final void run()
    {
        parent.removeDialog(3);
        Toast.makeText(parent, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
