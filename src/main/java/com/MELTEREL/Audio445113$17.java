package com.MELTEREL;

final class Audio445113$17
  implements TrackInfoCallback
{
  final Audio445113 this$0;
  final AudioItem val$item;
  
  Audio445113$17(Audio445113 paramAudio445113, AudioItem paramAudioItem)
  {
    this$0 = paramAudio445113;
    val$item = paramAudioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    // Dismisses dialog 3 before showing the info in dialog 2.
    this$0.removeDialog(3);
    Audio445113.access$5300(this$0);
    this$0.trackInfoTitle = val$item.title;
    if (paramTrackInfo != null)
    {
      this$0.trackInfoArtist = paramTrackInfo.artist;
      this$0.trackInfoAlbum = paramTrackInfo.album;
      this$0.trackInfoYear = paramTrackInfo.year;
    }
    else
    {
      // With no track info, the fields are reset to empty so no values remain from an earlier
      // track.
      this$0.trackInfoArtist = "";
      this$0.trackInfoAlbum = "";
      this$0.trackInfoYear = "";
    }
    // Always cleared because these details come from the item, not a stream.
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = val$item.description;
    Audio445113.access$5100(this$0);
    this$0.showingTrackInfo = true;
    Audio445113.access$5500(this$0);
    this$0.showDialog(2);
  }
}
