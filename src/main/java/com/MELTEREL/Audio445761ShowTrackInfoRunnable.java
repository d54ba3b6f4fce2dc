/*
 * Shows the track-info dialog using only the AudioItem's title and description, with artist,
 * album, year and shoutcast set to blank strings. It removes dialog 3, clears and prepares the
 * parent's track-info state, fills the fields and refreshes them, then sets showingTrackInfo and
 * shows dialog 2, so the values are in place before the dialog opens.
 */
package com.MELTEREL;

final class Audio445761ShowTrackInfoRunnable implements Runnable
{

    private final Audio445761 parent;
    private final AudioItem item;

    Audio445761ShowTrackInfoRunnable(Audio445761 audio445761, AudioItem audioitem)
    {
        super();

        parent = audio445761;
        item = audioitem;
    }

	@Override
	public final void run()
    {
        parent.removeDialog(3);
        parent.clearTrackInfo();
        parent.prepareTrackInfoDialog();
        parent.trackInfoTitle = item.title;
        parent.trackInfoArtist = "";
        parent.trackInfoAlbum = "";
        parent.trackInfoYear = "";
        parent.trackInfoShoutcast = "";
        parent.trackInfoDescription = item.description;
        parent.refreshTrackInfo();
        parent.showingTrackInfo = true;
        parent.showDialog(2);
    }
}
