package com.MELTEREL;

/**
 * Result listener for a RemoteInfoTask; a result is passed with the captured AudioItem to
 * showTrackInfo.
 */
final class Audio445403RemoteTrackInfoCallback
  implements RemoteInfoTask.ResultListener
{
  final Audio445403 this$0;
  final AudioItem val$item;

  Audio445403RemoteTrackInfoCallback(Audio445403 audio, AudioItem item)
  {
    this$0 = audio;
    val$item = item;
  }

  @Override
  public final void onResult(StreamInfo result)
  {
    this$0.showTrackInfo(val$item, result);
  }

  @Override
  public final void onError(String message, int code)
  {
    // Only error codes -3 and -1 store the message in lastBadHtml; every other code is ignored.
    if ((code != -3) && (code != -1))
      return;
    this$0.lastBadHtml = message;
  }
}
