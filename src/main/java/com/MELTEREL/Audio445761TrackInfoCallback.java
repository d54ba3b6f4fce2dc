/*
 * Receives a track-info lookup result and shows it in dialog 2 after removing dialog 3. Title and
 * description always come from the AudioItem; a null TrackInfo still opens the dialog, with blank
 * artist, album and year. It also clears pendingTask and pendingItem and resets the scroll
 * position to 0, so a later lookup starts from a clean state.
 */
package com.MELTEREL;

final class Audio445761TrackInfoCallback implements TrackInfoCallback
{

    private final Audio445761 parent;
    private final AudioItem item;

    Audio445761TrackInfoCallback(Audio445761 audio445761, AudioItem audioitem)
    {
        super();

        parent = audio445761;
        item = audioitem;
    }

	@Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        parent.removeDialog(3);
        parent.pendingTask = null;
        parent.trackInfoTitle = item.title;
        if(trackInfo != null)
        {
            parent.trackInfoArtist = trackInfo.artist;
            parent.trackInfoAlbum = trackInfo.album;
            parent.trackInfoYear = trackInfo.year;
        } else
        {
            parent.trackInfoArtist = "";
            parent.trackInfoAlbum = "";
            parent.trackInfoYear = "";
        }
        parent.trackInfoShoutcast = "";
        parent.trackInfoDescription = item.description;
        parent.trackInfoScrollY = 0;
        parent.showingTrackInfo = true;
        parent.pendingItem = null;
        parent.showDialog(2);
    }
}
