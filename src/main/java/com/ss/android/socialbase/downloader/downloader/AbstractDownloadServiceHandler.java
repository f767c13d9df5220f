/*
 * Routes each task either to a pending queue or straight to the task manager, depending on the
 * started flag. Before started is true, startTask queues the task and asks the subclass to start
 * the service. After that, it starts the task directly. runPendingTasks drains the queue in
 * arrival order, starting each task on the task manager. The flag is volatile and protected, left
 * for subclasses to set.
 */
package com.ss.android.socialbase.downloader.downloader;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;

import com.ss.android.socialbase.downloader.model.DownloadTask;
import com.xiaomi.gamecenter.sdk.DownloadComponents;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands tasks to the task manager once DownloadService runs; tasks handed in before are queued
 * and the service is started.
 */
public abstract class AbstractDownloadServiceHandler {
    protected volatile boolean started;
    private final List<DownloadTask> pendingTasks = new ArrayList<>();

    public void startTask(DownloadTask downloadTask) {
        boolean queued;
        synchronized (this.pendingTasks) {
            // The check and the add happen under the lock that runPendingTasks drains under, so a
            // queued task is either in the copy a drain takes or stays for a later drain.
            queued = !this.started;
            if (queued) {
                this.pendingTasks.add(downloadTask);
            }
        }
        if (!queued) {
            DownloadComponents.getDownloadTaskManager().start(downloadTask);
        } else {
            // startService is called once for every queued task, each time with a null connection.
            startService(DownloadComponents.getAppContext(), null);
        }
    }

    protected void runPendingTasks() {
        List<DownloadTask> tasks;
        synchronized (this.pendingTasks) {
            // The list is copied and cleared under the lock, and the tasks are started outside it,
            // so starting them doesn't hold up new startTask calls.
            tasks = new ArrayList<>(this.pendingTasks);
            this.pendingTasks.clear();
        }
        for (DownloadTask downloadTask : tasks) {
            DownloadComponents.getDownloadTaskManager().start(downloadTask);
        }
    }

    public abstract void startService(Context context, ServiceConnection serviceConnection);

    public abstract void onStartCommand(Intent intent, int flags, int startId);
}
