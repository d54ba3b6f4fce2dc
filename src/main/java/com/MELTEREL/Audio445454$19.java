/*
 * Closes dialog 3 on this$0 and shows the unable_to_get_track_info string as a toast.
 */
package com.MELTEREL;

import android.widget.Toast;

final class Audio445454$19 implements Runnable {
    final Audio445454 this$0;
    
    Audio445454$19(final Audio445454 this$0) {
        super();
        this.this$0 = this$0;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
