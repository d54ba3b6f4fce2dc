package com.MELTEREL;

final class Audio445113$16
  implements TrackLoader.ResultListener
{
  final Audio445113 this$0;
  final AudioItem val$item;
  
  Audio445113$16(Audio445113 paramAudio445113, AudioItem paramAudioItem)
  {
    this$0 = paramAudio445113;
    val$item = paramAudioItem;
  }
  
  @Override
  public final void onResult(TrackResult paramTrackResult)
  {
    Audio445113.access$3300(this$0, val$item, paramTrackResult);
  }
  
  @Override
  public final void onResponse(String paramString, int paramInt)
  {
    // Response text is kept only for codes -3 and -1.
    if ((paramInt == -3) || (paramInt == -1)) {
      this$0.lastHtml = paramString;
    }
  }
}
