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
		audio.infoTask = null;
		// Every field is set here, so nothing from an earlier track stays behind.
		audio.infoTitle = item.title;
		if (info != null) {
			audio.infoArtist = info.artist;
			audio.infoAlbum = info.album;
			audio.infoYear = info.year;
		} else {
			audio.infoArtist = "";
			audio.infoAlbum = "";
			audio.infoYear = "";
		}
		audio.infoShoutcast = "";
		audio.infoDescription = item.description;
		audio.trackInfoScroll = 0;
		audio.showingTrackInfo = true;
		audio.pendingItem = null;
		audio.showDialog(2);
	}
}
