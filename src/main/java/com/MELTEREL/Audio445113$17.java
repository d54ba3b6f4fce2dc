/*
 * Handles a track-info reply. It closes dialog 3 and fills the activity's track-info fields,
 * taking title and description from the item and artist, album and year from the info. Those three
 * become empty strings when the info is null. It then sets showingTrackInfo and opens dialog 2.
 */
package com.MELTEREL;

final class Audio445113$17
  implements TrackInfoCallback
{
  final Audio445113 this$0;
  final AudioItem val$item;
  
  Audio445113$17(Audio445113 activity, AudioItem item)
  {
    this$0 = activity;
    val$item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    this$0.removeDialog(3);
    Audio445113.access$5300(this$0);
    this$0.trackInfoTitle = val$item.title;
    if (info != null)
    {
      this$0.trackInfoArtist = info.artist;
      this$0.trackInfoAlbum = info.album;
      this$0.trackInfoYear = info.year;
    }
    else
    {
      this$0.trackInfoArtist = "";
      this$0.trackInfoAlbum = "";
      this$0.trackInfoYear = "";
    }
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = val$item.description;
    Audio445113.access$5100(this$0);
    this$0.showingTrackInfo = true;
    Audio445113.access$5500(this$0);
    this$0.showDialog(2);
  }
}
