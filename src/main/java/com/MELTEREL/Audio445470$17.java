/*
 * Callback that fills the activity's track-info fields for one AudioItem and shows dialog 2 after
 * removing dialog 3. Title and description come from the item; artist, album and year come from
 * the TrackInfo, or are empty strings when it is null.
 */
package com.MELTEREL;

final class Audio445470$17 implements TrackInfoCallback
{
    final Audio445470 activity;
    final AudioItem item;

    Audio445470$17(Audio445470 audio445470, AudioItem audioitem)
    {
        activity = audio445470;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        activity.removeDialog(3);
        // Fields are reset before they are filled, so nothing from an earlier track remains.
        activity.resetTrackInfoState();
        activity.trackInfoTitle = item.title;
        if(trackinfo != null)
        {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.refreshTrackInfoView();
        activity.showingTrackInfo = true;
        // Prepared after the fields are set and the view refreshed, just before the dialog is
        // shown.
        activity.prepareTrackInfoDialog();
        activity.showDialog(2);
    }
}
