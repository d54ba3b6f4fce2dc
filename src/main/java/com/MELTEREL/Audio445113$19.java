/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.MELTEREL;

import android.widget.Toast;

final class Audio445113$19
  implements Runnable
{
  final Audio445113 this$0;
  
  Audio445113$19(Audio445113 activity)
  {
    this$0 = activity;
  }
  
  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
