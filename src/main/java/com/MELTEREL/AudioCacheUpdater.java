package com.MELTEREL;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * SKELETON (to be written by its issue).
 */
public class AudioCacheUpdater extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
