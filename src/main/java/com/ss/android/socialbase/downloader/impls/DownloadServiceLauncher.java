package com.ss.android.socialbase.downloader.impls;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;

import com.ss.android.socialbase.downloader.downloader.AbstractDownloadServiceHandler;
import com.ss.android.socialbase.downloader.downloader.DownloadService;
import com.ss.android.socialbase.downloader.logger.Logger;

public class DownloadServiceLauncher extends AbstractDownloadServiceHandler {
    private static final String logTag = "DownloadServiceLauncher";

    @Override
    public void startService(Context context, ServiceConnection serviceConnection) {
        // startService can throw when the platform forbids starting a service at this point. The
        // failure is only logged, so the service may stay stopped.
        try {
            context.startService(new Intent(context, DownloadService.class));
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStartCommand(Intent intent, int flags, int startId) {
        if (Logger.isDebug()) {
            Logger.debug(logTag, "onStartCommand");
        }
        // started is set before runPendingTasks, so tasks queued while the service was down are
        // run now.
        started = true;
        runPendingTasks();
    }
}
