/*
 * Routes a track lookup's outcome back to the owner: a result goes to showTrackInfo with the
 * stored item, and an error only records its HTML.
 */
package com.MELTEREL;

/**
 * Listens for TrackResult and shows a dialogue with the track info.
 */
final class Audio443571$16 implements TrackLoader.ResultListener
{
	final Audio443571           owner;
	    final AudioItem             item;
	    
	    Audio443571$16(Audio443571 owner, AudioItem item)
	    {
	        this.owner = owner;
	        this.item  = item;
	    }

	    @Override
	    public void onResult(TrackResult trackResult)
	    {
	        this.owner.showTrackInfo(this.item, trackResult);
	    }

	    @Override
	    public void onError(String html, int numTracks)
	    {
	        // Only these two numTracks values store the HTML, so other errors leave lastBadHtml
	        // unchanged.
	        if ((numTracks == -3) || (numTracks == -1))
	            this.owner.lastBadHtml = html;
	    }
	}
