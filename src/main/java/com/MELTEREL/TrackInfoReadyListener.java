package com.MELTEREL;

/* Fills in the track info fields from the received info, or blanks them
	 * when there is none, and shows the track info dialog. */
final class TrackInfoReadyListener implements TrackInfoCallback {
	final Audio445117 audio;

	final AudioItem item;

	TrackInfoReadyListener(Audio445117 audio, AudioItem item) {
		super();
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo info) {
		audio.removeDialog(3);
		// The fields are reset before they are filled, so nothing from an earlier track stays
		// behind.
		audio.resetTrackInfo();
		audio.trackInfoTitle = item.title;
		if (info != null) {
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfoViews();
		audio.showingTrackInfo = true;
		// The dialog is prepared only after the fields and views are set, and before it is shown.
		audio.prepareTrackInfoDialog();
		audio.showDialog(2);
	}
}
