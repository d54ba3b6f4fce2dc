/*
 * Takes a track info result for one audio item: closes dialog 3, clears the owner's info task and
 * pending item, copies fields into its track info state, and shows dialog 2.
 */
package com.MELTEREL;

final class Audio445503TrackInfoCallback implements TrackInfoCallback
{
	final Audio445503 this$0;
	final AudioItem val$item;

	Audio445503TrackInfoCallback(final Audio445503 audio445503, final AudioItem audioitem)
	{
		super();
		this$0 = audio445503;
		this.val$item = audioitem;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackinfo)
	{
		this$0.removeDialog(3);
		this$0.infoTask = null;

		this$0.trackInfoTitle = val$item.title;
		// A null result still shows the dialog, with artist, album and year blanked rather than
		// left from before.
		if (trackinfo != null)
		{
			this$0.trackInfoArtist =trackinfo.artist;
			this$0.trackInfoAlbum = trackinfo.album;
			this$0.trackInfoYear = trackinfo.year;
		} else
		{
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}

		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;

		// Scroll position returns to the top for each new result.
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.pendingItem = null;
		this$0.showDialog(2);
	}

}
