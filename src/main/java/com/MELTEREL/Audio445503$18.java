/*
 * Runnable that closes dialog 3 for one audio item, rebuilds the owner's buttons, loudness and
 * chapter setup, fills track info from the item alone, then shows dialog 2.
 */
package com.MELTEREL;

final class Audio445503$18
	implements Runnable
{
	final Audio445503 this$0;
	final AudioItem val$item;

	Audio445503$18(final Audio445503 audio445503, final AudioItem audioitem)
	{
		super();
		this$0 = audio445503;
		this.val$item = audioitem;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		Audio445503.createButtons(this$0);
		Audio445503.setupEqualLoudness(this$0);

		this$0.trackInfoTitle = val$item.title;
		// Artist, album, year and Shoutcast are blanked so earlier values are replaced.
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		Audio445503.setupChapterAndNotification(this$0);

		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
