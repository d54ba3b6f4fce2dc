/*
 * Closes dialog 3, runs two activity helpers, fills the track-info fields with the item's title
 * and description and blanks the rest, then shows dialog 2.
 */
package com.MELTEREL;

final class Audio445451$18
	implements Runnable
{

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Audio445451.access$5300(activity);
		Audio445451.access$5500(activity);
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		// This runs after the fields are filled and before showingTrackInfo is set.
		Audio445451.access$5100(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}

	final AudioItem item;
	final Audio445451 activity;
	Audio445451$18(Audio445451 audio445451, AudioItem audioitem)
	{
		activity = audio445451;
		item = audioitem;
	}
}
