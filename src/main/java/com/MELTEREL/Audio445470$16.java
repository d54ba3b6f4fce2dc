/*
 * Result listener bound to one AudioItem: a track result is handed to the activity's
 * showTrackInfo, and for error codes -3 or -1 the message string is kept in the activity's
 * lastBadHtml.
 */
package com.MELTEREL;

final class Audio445470$16 implements TrackLoader.ResultListener
{
    final Audio445470 activity;
    final AudioItem item;

    Audio445470$16(Audio445470 audio445470, AudioItem audioitem)
    {
        activity = audio445470;
        item = audioitem;
    }

    @Override
    public final void onResult(TrackResult trackresult)
    {
        activity.showTrackInfo(item, trackresult);
    }

    @Override
    public final void onError(String s, int i)
    {
        if(i == -3 || i == -1)
            activity.lastBadHtml = s;
    }
}
