package com.xiaomi.gamecenter.sdk;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.ss.android.socialbase.downloader.model.DownloadInfo;
import com.ss.android.socialbase.downloader.model.DownloadTask;
import com.ss.android.socialbase.downloader.thread.CallbackHandler;

import java.util.List;

/**
 * Starts tasks and keeps track of them. A DownloadRunnable tells the end of its task through
 * taskHandler (arg1 = task id, what = end status), which releases the task.
 */
public abstract class AbstractDownloadTaskManager {
    protected final Handler taskHandler = new CallbackHandler(Looper.getMainLooper(), new CallbackHandler.MessageCallback() {
        @Override
        public void handleMsg(Message message) {
            releaseTask(message.arg1);
        }
    });

    /**
     * Stores the task's info in the download cache, marked prepared so that it counts as
     * downloading at once, then runs the task.
     */
    public void start(DownloadTask downloadTask) {
        DownloadCache cache = DownloadComponents.getDownloadCache();
        cache.updateDownloadInfo(downloadTask.getDownloadInfo());
        cache.markPrepared(downloadTask.getId());
        doDownload(downloadTask.getId(), downloadTask);
    }

    public DownloadInfo getDownloadInfo(int id) {
        return DownloadComponents.getDownloadCache().getDownloadInfo(id);
    }

    public abstract void doDownload(int id, DownloadTask downloadTask);

    public abstract void releaseTask(int id);

    public abstract boolean isDownloading(int downloadId);

    public abstract void removeTask(int downloadId);

    public abstract void cancelTask(int downloadId);

    public abstract List<Integer> getAllTaskIds();
}
