/*
 * Removes dialog 3, clears earlier track info and refreshes the info dialog, then fills in only
 * the item's title and description, with artist, album, year and shoutcast left blank. Finally it
 * updates the views and sets showingTrackInfo before showing dialog 2.
 */
package com.MELTEREL;

final class Audio445429$18 implements Runnable
{
	final Audio445429 this$0;
	final AudioItem item;
	Audio445429$18(final Audio445429 this$0, final AudioItem item) {
		super();
		this.this$0 = this$0;
		this.item = item;
	}
	
	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		this.this$0.clearTrackInfo();
		this.this$0.updateTrackInfoDialog();
		this.this$0.trackInfoTitle = this.item.title;
		final Audio445429 this$0 = this.this$0;
		final Audio445429 this$2 = this.this$0;
		final Audio445429 this$3 = this.this$0;
		final String s = "";
		this$3.trackInfoYear = s;
		this$2.trackInfoAlbum = s;
		this$0.trackInfoArtist = s;
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.item.description;
		this.this$0.updateTrackInfoViews();
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
