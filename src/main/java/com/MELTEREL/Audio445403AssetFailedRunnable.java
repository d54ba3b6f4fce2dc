/*
 * Runnable that, when run, closes dialog 3 and clears the pending track-info task and item on the
 * Audio445403 instance, so no later result applies to this request; the scroll offset is reset so
 * dialog 2 opens at its top.
 */
package com.MELTEREL;

/**
 * Fallback that shows dialog 2 with only the item's title and description, all other fields blank.
 */
final class Audio445403AssetFailedRunnable
  implements Runnable
{
  final Audio445403 this$0;
  final AudioItem val$item;

  Audio445403AssetFailedRunnable(Audio445403 audio, AudioItem item)
  {
    this$0 = audio;
    val$item = item;
  }

  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    this$0.trackInfoTask = null;
    this$0.pendingTrackInfoItem = null;
    this$0.trackInfoTitle = val$item.title;
    this$0.trackInfoArtist = "";
    this$0.trackInfoAlbum = "";
    this$0.trackInfoYear = "";
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = val$item.description;
    this$0.trackInfoScrollY = 0;
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
  }
}
