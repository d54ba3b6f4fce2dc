/*
 * Passes a track lookup result for one audio item on to Audio445095 through access$3300; on error
 * only codes -3 and -1 store the returned HTML in lastBadHtml, and other codes are ignored.
 */
package com.MELTEREL;

final class Audio445095$16 implements TrackLoader.ResultListener {
    final AudioItem item$1;
    final Audio445095 this$0;
    
    Audio445095$16(Audio445095 audio445095, AudioItem audioitem) {
        this.this$0 = audio445095;
        this.item$1 = audioitem;
    }
    
    @Override
    public final void onResult(TrackResult trackresult) {
        Audio445095.access$3300(this.this$0, this.item$1, trackresult);
    }
    
    @Override
    public final void onError(String html, int code) {
        if (code == -3 || code == -1) {
            this.this$0.lastBadHtml = html;
        }
    }
}
