/*
 * Stops the player, fills the cache, then shows dialog 2 with only the item's own title and
 * description, and shows a notification.
 */
package com.MELTEREL;

final class ShowTrackInfoRunnable implements Runnable {
	final Audio445112 activity;
	final AudioItem item;

	ShowTrackInfoRunnable(Audio445112 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);

		activity.stopPlayer();
		// Done before the info fields are filled and before the dialog opens.
		activity.fillCache();
				
		/* No extra track details are available; show what the item itself has. */
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;

		activity.showNotification();
		activity.showingTrackInfo = true;

		activity.showDialog(2);
	}
};
