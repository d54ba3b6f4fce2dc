/*
 * On receiving track info, closes dialog 3 and clears the pending task and item. It fills the
 * fields from the item's title and description, takes artist, album and year from the result or
 * leaves them blank when the result is null, scrolls to the top and opens dialog 2.
 */
package com.MELTEREL;

final class Audio445446TrackInfoCallback
	implements TrackInfoCallback
{
	final Audio445446 audio;
	final AudioItem item;

	Audio445446TrackInfoCallback(Audio445446 audio1, AudioItem audioitem)
	{
		audio = audio1;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		audio.removeDialog(3);
		audio.trackInfoTask = null;
		audio.trackInfoTitle = item.title;
		if (trackinfo != null)
		{
			audio.trackInfoArtist = trackinfo.artist;
			audio.trackInfoAlbum = trackinfo.album;
			audio.trackInfoYear = trackinfo.year;
		} else
		{
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.pendingTrackInfoItem = null;
		audio.showDialog(2);
	}
}
