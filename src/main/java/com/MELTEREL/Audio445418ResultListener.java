/*
 * Passes a remote stream-info result for one item to audio.showTrackInfo; on response codes -3 or
 * -1 it keeps the returned html in lastBadHtml, and ignores other errors.
 */
package com.MELTEREL;

final class Audio445418ResultListener
        implements RemoteInfoTask.ResultListener {

    final Audio445418 audio;
    final AudioItem item;

    Audio445418ResultListener(Audio445418 audio,
                              AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(StreamInfo result) {
        audio.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String html, int responseCode) {
        if ((responseCode == -3) ||
                (responseCode == -1)) {
            audio.lastBadHtml = html;
        }
    }
}
