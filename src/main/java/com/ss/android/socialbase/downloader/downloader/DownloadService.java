/*
 * An Android Service that cannot be bound. Each start command goes to the service handler from
 * DownloadComponents, and START_STICKY asks the system to recreate the service if it is killed
 * while started.
 */
package com.ss.android.socialbase.downloader.downloader;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.xiaomi.gamecenter.sdk.DownloadComponents;

/**
 * Passes each start to the service handler, which then runs the tasks queued while it was down.
 */
public class DownloadService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        DownloadComponents.getDownloadServiceHandler().onStartCommand(intent, flags, startId);
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A null binder means clients cannot bind, so the service is reached only through start
        // commands.
        return null;
    }
}
