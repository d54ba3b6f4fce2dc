/*
 * Track-loading listener bound to one activity and one item: it passes each result to the activity
 * together with the item, and keeps the response HTML only when the code is -3 or -1.
 */
package com.MELTEREL;

final class Audio445113$16
  implements TrackLoader.ResultListener
{
  final Audio445113 this$0;
  final AudioItem val$item;
  
  Audio445113$16(Audio445113 activity, AudioItem item)
  {
    this$0 = activity;
    val$item = item;
  }
  
  @Override
  public final void onResult(TrackResult result)
  {
    Audio445113.access$3300(this$0, val$item, result);
  }
  
  @Override
  public final void onResponse(String html, int code)
  {
    if ((code == -3) || (code == -1)) {
      this$0.lastHtml = html;
    }
  }
}
