/*
 * Closes dialog 3, clears and refreshes the track info views, fills the fields from the item's
 * title and description with artist, album, year and shoutcast blank, and then opens dialog 2.
 */
package com.MELTEREL;

final class Audio445446$18
	implements Runnable
{
	final Audio445446 audio;
	final AudioItem item;

	Audio445446$18(Audio445446 audio1, AudioItem audioitem)
	{
		audio = audio1;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		audio.resetTrackInfoViews();
		audio.refreshTrackInfoView();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.populateTrackInfoFields();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
