/*
 * Shows the track-info dialog without fetched data: it closes dialog 3, clears artist, album, year
 * and shoutcast, and takes title and description from the item. Unlike the info callback, it calls
 * access$5500 before filling the fields.
 */
package com.MELTEREL;

final class Audio445113$18
  implements Runnable
{
  final Audio445113 this$0;
  final AudioItem val$item;
  
  Audio445113$18(Audio445113 activity, AudioItem item)
  {
    this$0 = activity;
    val$item = item;
  }
  
  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    Audio445113.access$5300(this$0);
    Audio445113.access$5500(this$0);
    this$0.trackInfoTitle = val$item.title;
    this$0.trackInfoArtist = "";
    this$0.trackInfoAlbum = "";
    this$0.trackInfoYear = "";
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = val$item.description;
    Audio445113.access$5100(this$0);
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
  }
}
