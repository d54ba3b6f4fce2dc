/*
 * Listens for a track lookup for one item, passes a result to showTrackInfo, and on error codes -3
 * or -1 keeps the error text in lastBadHtml.
 */
package com.MELTEREL;

final class Audio445446$16
	implements TrackLoader.ResultListener
{
	final Audio445446 audio;
	final AudioItem item;

	Audio445446$16(Audio445446 audio1, AudioItem audioitem)
	{
		audio = audio1;
		item = audioitem;
	}

	@Override
	public final void onResult(TrackResult trackresult)
	{
		audio.showTrackInfo(item, trackresult);
	}

	@Override
	public final void onError(String s, int i)
	{
		if (i == -3 || i == -1)
			audio.lastBadHtml = s;
	}
}
