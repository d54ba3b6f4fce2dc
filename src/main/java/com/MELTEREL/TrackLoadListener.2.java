/*
 * Hands each track load result to finishTrackload together with the AudioItem this listener was
 * built for.
 */
package com.MELTEREL;

final class TrackLoadListener implements ShoutptPrivate.ResultListener {
    final Audio445104 originTP;
    final AudioItem item;

    TrackLoadListener(Audio445104 t, AudioItem i) {
        originTP = t;
        item = i;
    }

    @Override
    public final void onResult(TrackResult r) {
        originTP.finishTrackload(item, r);
    }

    @Override
    public final void onError(String s, int i) {
        // Only codes -3 and -1 keep the message in lastErrorHtml; other errors are dropped.
        if (i == -3 || i == -1) {
            originTP.lastErrorHtml = s;
            return;
        } else {
            return;
        }
    }
}
