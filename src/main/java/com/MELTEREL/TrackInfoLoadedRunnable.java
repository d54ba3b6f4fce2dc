package com.MELTEREL;

/* Shows the track info dialog with only the item's title and description
	 * filled in. */
final class TrackInfoLoadedRunnable implements Runnable {
	final Audio445117 audio;
	final AudioItem item;

	TrackInfoLoadedRunnable(Audio445117 audio, AudioItem item) {
		super();
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.resetTrackInfo();
		audio.prepareTrackInfoDialog();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfoViews();
		audio.showingTrackInfo = true;

		audio.showDialog(2);
	}
}
