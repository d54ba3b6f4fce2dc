/*
 * Listener for one AudioItem's RemoteInfoTask. A result is passed with that item to
 * Audio445771.access$3300. An error may record the returned page on the activity.
 */
package com.MELTEREL;

final class Audio445771$16 implements RemoteInfoTask.ResultListener
{
    final Audio445771 this$0;
    final AudioItem val$item;

    Audio445771$16 (final Audio445771 this$0, final AudioItem val$item) {
        super();
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void onResult(final StreamInfo streamInfo) {
        // The item captured at construction travels with the result.
        Audio445771.access$3300(this.this$0, this.val$item, streamInfo);
    }
    
    @Override
    public final void onError(final String lastBadHtml, final int errorCode) {
        // Keep the page only for these error codes
        if (errorCode == -3 || errorCode == -1) {
            this.this$0.lastBadHtml = lastBadHtml;
        }
    }
}
