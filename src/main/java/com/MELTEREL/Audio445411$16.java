/*
 * Track loader listener bound to one item. On success it passes the result to onTrackLoaded.
 * Failure codes -3 and -1 store the message in lastBadHtml, and other codes are ignored.
 */
package com.MELTEREL;

final class Audio445411$16
	implements TrackLoader.ResultListener
{
	final Audio445411 audio;
	final AudioItem item;

	Audio445411$16(Audio445411 audio445411, AudioItem audioitem)
	{
		audio = audio445411;
		item = audioitem;
	}

	@Override
	public final void onResult(TrackResult trackresult)
	{
		audio.onTrackLoaded(item, trackresult);
	}

	@Override
	public final void onFailure(String s, int i)
	{
		if (i == -3 | i == -1)
		{
			audio.lastBadHtml = s;
		}
	}
}
