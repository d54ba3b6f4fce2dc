package com.MELTEREL;

/**
 * Fills the owner's track-info fields for one item and shows dialog 2 in place of progress dialog
 * 3.
 */
final class TrackInfoReceiver implements TrackInfoCallback
{

	// Private variables
	private final Audio445092	owner;
	private final AudioItem	item;

	// Track info receiver constructor.
	TrackInfoReceiver(Audio445092 audioInstance, AudioItem audioItem)
	{

		owner = audioInstance;
		item  = audioItem;

	}

	// Show retrieved track info.
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{

	// Remove the progress display.
		owner.removeDialog(3);
		owner.stopTrackInfoProgress();

	// Set up to show title, artist, etc.
		owner.trackInfoTitle = item.title;
		// A null trackInfo still shows the dialog, with empty artist, album and year.
		if (trackInfo != null)
		{
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		else
		{
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear  = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.setMinimumTrackInfoTextWidth();

	// Show the track info dialog.
		owner.showingTrackInfo = true;
		// Called after the fields are set, so the display is prepared from this item's values.
		owner.prepareTrackInfoDisplay();
		owner.showDialog(2);

	}

}
