/*
 * Sends a remote info lookup for one item back to its owner: a result goes to showTrackInfo, and
 * only some errors keep their message.
 */
package com.MELTEREL;

final class Audio445479$16 implements RemoteInfoTask.ResultListener {
    final Audio445479 audio;
    final AudioItem item;


    Audio445479$16(final Audio445479 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(final StreamInfo result) {
        audio.showTrackInfo(item, result);
    }

    @Override
    public final void onError(final String errorMessage, final int errorCode) {
        // Error codes -3 and -1 store the message in lastBadHtml; any other code is dropped.
        if ((errorCode == -3) || (errorCode == -1)) {
            audio.lastBadHtml = errorMessage;
        }
    }
}
