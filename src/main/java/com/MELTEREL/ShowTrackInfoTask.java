package com.MELTEREL;

/**
 * Fallback that shows only the item's title and description, without any retrieved details.
 */
final class ShowTrackInfoTask implements Runnable
{

	// Private variables
	private final Audio445092	owner;
	private final AudioItem	item;

	// Show track info task constructor.
	ShowTrackInfoTask(Audio445092 audioInstance, AudioItem audioItem)
	{

		owner = audioInstance;
		item  = audioItem;

	}

	// Show the track info without retrieved details.
	@Override
	public final void run()
	{

	// Remove the progress display.
		owner.removeDialog(3);
		owner.stopTrackInfoProgress();
		// This runs before the fields are assigned, unlike in TrackInfoReceiver, so it sees the
		// values left over from the previous display.
		owner.prepareTrackInfoDisplay();

	// Set up to show title, artist, etc.
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear  = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.setMinimumTrackInfoTextWidth();

	// Show the track info dialog.
		owner.showingTrackInfo = true;
		owner.showDialog(2);

	}

}
