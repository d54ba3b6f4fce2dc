/*
 * Fills in Audio445429's track-info fields for one AudioItem from a TrackInfo result and shows
 * dialog 2, after removing dialog 3 and clearing infoLoadTask and pendingTrackItem so no lookup is
 * left pending.
 */
package com.MELTEREL;

final class Audio445429TrackInfoCallback implements TrackInfoCallback
{
	final Audio445429 this$0;
	final AudioItem item;
	
	Audio445429TrackInfoCallback(final Audio445429 this$0, final AudioItem audioItem) {
		super();
		this.this$0 = this$0;
		this.item = audioItem;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		this.this$0.removeDialog(3);
		this.this$0.infoLoadTask = null;
		this.this$0.trackInfoTitle = this.item.title;
		if (trackInfo != null) {
			this.this$0.trackInfoArtist = trackInfo.artist;
			this.this$0.trackInfoAlbum = trackInfo.album;
			this.this$0.trackInfoYear = trackInfo.year;
		}
		else {
			// A null result blanks artist, album and year, so values from an earlier track are not
			// shown.
			final Audio445429 this$4 = this.this$0;
			final Audio445429 this$5 = this.this$0;
			final Audio445429 this$6 = this.this$0;
			final String s = "";
			this$6.trackInfoYear = s;
			this$5.trackInfoAlbum = s;
			this$4.trackInfoArtist = s;
		}
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.item.description;
		// The scroll position is reset so the new track's info opens at the top.
		this.this$0.trackInfoScrollY = 0;
		this.this$0.showingTrackInfo = true;
		this.this$0.pendingTrackItem = null;
		this.this$0.showDialog(2);
	}
}
