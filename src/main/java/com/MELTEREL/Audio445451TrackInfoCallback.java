/*
 * Ends a track-info request. It closes dialog 3, clears trackInfoTask and pendingTrackItem, resets
 * the scroll position, and copies the item's title and description plus the info's artist, album
 * and year into the activity. It then shows dialog 2.
 */
package com.MELTEREL;

final class Audio445451TrackInfoCallback
	implements TrackInfoCallback
{

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		activity.removeDialog(3);
		activity.trackInfoTask = null;
		activity.trackInfoTitle = item.title;
		if(info != null)
		{
			activity.trackInfoArtist = info.artist;
			activity.trackInfoAlbum = info.album;
			activity.trackInfoYear = info.year;
		} else
		{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.pendingTrackItem = null;
		activity.showDialog(2);
	}

	final AudioItem item;
	final Audio445451 activity;
	Audio445451TrackInfoCallback(Audio445451 audio445451, AudioItem audioitem)
	{
		activity = audio445451;
		item = audioitem;
	}
}
