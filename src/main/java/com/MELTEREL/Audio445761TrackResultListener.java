/*
 * Passes a stream-info result for an AudioItem on to the parent's showTrackInfo. On error it
 * stores the returned HTML in lastBadHtml only for response codes -3 and -1; other codes leave it
 * unchanged.
 */
package com.MELTEREL;

final class Audio445761TrackResultListener implements ResultListener
{

    private final Audio445761 parent;
    private final AudioItem item;

    Audio445761TrackResultListener(Audio445761 audio445761, AudioItem audioitem)
    {
        super();

        parent = audio445761;
        item = audioitem;
    }

	@Override
	public final void onResult(StreamInfo streamInfo)
    {
        parent.showTrackInfo(item, streamInfo);
    }

	@Override
    public final void onError(String html, int responseCode)
    {
        if(responseCode == -3 || responseCode == -1)
        {
            parent.lastBadHtml = html;
        }
        
    }
}
