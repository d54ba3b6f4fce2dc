package com.MELTEREL;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows the unable_to_get_track_info message as a toast.
 */
final class Audio445403MissingTrackInfoRunnable
  implements Runnable
{
  final Audio445403 this$0;

  Audio445403MissingTrackInfoRunnable(Audio445403 audio)
  {
    this$0 = audio;
  }

  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    // Duration 1 is Toast.LENGTH_LONG.
    Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
