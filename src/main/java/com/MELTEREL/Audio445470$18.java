/*
 * Runnable that shows the track-info dialog for one AudioItem with only its title and description,
 * leaving artist, album, year and the shoutcast field empty; it removes dialog 3 first and sets
 * showingTrackInfo before showDialog(2).
 */
package com.MELTEREL;

final class Audio445470$18
    implements Runnable
{
    final Audio445470 activity;
    final AudioItem item;

    Audio445470$18(Audio445470 audio445470, AudioItem audioitem)
    {
        activity = audio445470;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.resetTrackInfoState();
        activity.prepareTrackInfoDialog();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.refreshTrackInfoView();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
