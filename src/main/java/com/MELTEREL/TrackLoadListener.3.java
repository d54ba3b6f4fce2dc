/*
 * Forwards a loaded StreamInfo, together with its item, to the owner. On error it stores the
 * returned HTML only for codes -3 and -1, and ignores other codes.
 */
package com.MELTEREL;

final class TrackLoadListener implements TrackLoader.ResultListener {
    final Audio445425 owner;
    
    final AudioItem item;
    
    TrackLoadListener (final Audio445425 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onLoaded (final StreamInfo streamInfo) {
        owner.onStreamInfoLoaded(item, streamInfo);
    }

    @Override
    public final void onError (final String html, final int errorCode) {
    	if (errorCode == -3
    			|| errorCode == -1) {
    		owner.lastHtml = html;
    	}
    }
}
