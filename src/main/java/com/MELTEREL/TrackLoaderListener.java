package com.MELTEREL;

import com.MELTEREL.TrackLookup.ResultListener;

/* Passes a looked-up track result on to the activity and remembers the
	 * message of certain errors. */
final class TrackLoaderListener implements ResultListener {
	final Audio445117 audio;

	final AudioItem item;

	TrackLoaderListener(Audio445117 audio, AudioItem item)
	{
		super();
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(final TrackResult result) {
		this.audio.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String error, int reasons) {
		// Any other reason code is ignored, and lastError keeps its earlier value.
		if (reasons == -3
				|| reasons == -1) {
			this.audio.lastError = error;
		}
	}
}
