/*
 * Removes dialog 3 and reports in a toast that track info could not be fetched.
 */
package com.MELTEREL;

import android.widget.Toast;

final class Audio445771$19 implements Runnable
{
    final Audio445771 this$0;

    Audio445771$19 (final Audio445771 this$0) {
        super();
        this.this$0 = this$0;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // A duration of 1 equals Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
