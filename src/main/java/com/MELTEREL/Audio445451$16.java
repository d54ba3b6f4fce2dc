/*
 * Result listener bound to one activity and item: results are passed on to
 * Audio445451.access$3300, and error codes -3 or -1 store the error text in lastBadHtml.
 */
package com.MELTEREL;

final class Audio445451$16
	implements TrackLoader.ResultListener
{

	@Override
	public final void onResult(TrackResult result)
	{
		Audio445451.access$3300(activity, item, result);
	}

	@Override
	public final void onError(String strError, int nCode)
	{
		if(nCode == -3 || nCode == -1) 
			activity.lastBadHtml = strError; 
	}

	final Audio445451 activity;
	final AudioItem item;
	 Audio445451$16(Audio445451 audio445451, AudioItem audioitem)
	{
		activity = audio445451;
		item = audioitem;
	}
}
