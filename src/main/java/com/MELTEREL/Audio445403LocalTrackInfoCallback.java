/*
 * Track-info callback that fills the Audio445403 dialog fields for the captured AudioItem, keeping
 * title and description from the item and artist, album and year from the TrackInfo, then closes
 * dialog 3 and shows dialog 2.
 */
package com.MELTEREL;

final class Audio445403LocalTrackInfoCallback
  implements TrackInfoCallback
{
  final Audio445403 this$0;
  final AudioItem val$item;

  Audio445403LocalTrackInfoCallback(Audio445403 audio, AudioItem item)
  {
    this$0 = audio;
    val$item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    this$0.removeDialog(3);
    this$0.trackInfoTask = null;
    this$0.trackInfoTitle = val$item.title;
    // A null TrackInfo blanks the fields rather than leaving values from an earlier item; the
    // shoutcast field is blank in both branches.
    if (info != null)
    {
      this$0.trackInfoArtist = info.artist;
      this$0.trackInfoAlbum = info.album;
      this$0.trackInfoYear = info.year;
      this$0.trackInfoShoutcast = "";
    }
    else
    {
      this$0.trackInfoArtist = "";
      this$0.trackInfoAlbum = "";
      this$0.trackInfoYear = "";
      this$0.trackInfoShoutcast = "";
    }
    this$0.trackInfoDescription = val$item.description;
    this$0.trackInfoScrollY = 0;
    this$0.showingTrackInfo = true;
    this$0.pendingTrackInfoItem = null;
    this$0.showDialog(2);
  }
}
