/*
 * Passes a track lookup result for val$item to this$0.showTrackInfo; on error it only records the
 * returned HTML in this$0.lastBadHtml, and only for codes -3 and -1.
 */
package com.MELTEREL;

final class Audio445454$16 implements TrackLoader.ResultListener {
    final Audio445454 this$0;
    final AudioItem val$item;
    
    Audio445454$16(final Audio445454 this$0, final AudioItem val$item) {
        super();
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void onResult(final TrackResult trackResult) {
        this.this$0.showTrackInfo(this.val$item, trackResult);
    }
    
    @Override
    public final void onError(final String lastBadHtml, final int n) {
        if (n == -3 || n == -1) {
            this.this$0.lastBadHtml = lastBadHtml;
        }
    }
}
