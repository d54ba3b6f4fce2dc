/*
 * Forwards track lookup results for one item to the owner's showTrackInfo and keeps error HTML for
 * some error codes.
 */
package com.MELTEREL;

final class TrackResultListener implements TrackLoader.ResultListener
{
    final AudioItem item;
    final Audio445084 owner;
    
    TrackResultListener(Audio445084 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onResult(TrackResult result) {
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // Only codes -3 and -1 store the HTML on the owner; every other error is dropped.
        if (errorCode == -3
                || errorCode == -1) {
            owner.lastErrorHtml = html;
        }
    }
}
