package com.ss.android.socialbase.downloader.impls;

import com.ss.android.socialbase.downloader.constants.DownloadStatus;
import com.ss.android.socialbase.downloader.logger.Logger;
import com.ss.android.socialbase.downloader.model.DownloadInfo;
import com.ss.android.socialbase.downloader.model.DownloadTask;
import com.ss.android.socialbase.downloader.thread.DownloadRunnable;
import com.ss.android.socialbase.downloader.thread.DownloadThreadPool;
import com.xiaomi.gamecenter.sdk.AbstractDownloadTaskManager;
import com.xiaomi.gamecenter.sdk.DownloadComponents;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;

public class DownloadTaskStarter extends AbstractDownloadTaskManager {
    /**
     * The field is static, so every new instance replaces the pool used by all instances.
     */
    private static DownloadThreadPool taskExecutor;

    public DownloadTaskStarter() {
        taskExecutor = new DownloadThreadPool();
    }

    /**
     * Blocks until every callable has completed. It does nothing when no executor is configured.
     */
    public static void invokeAllTasks(List<Callable<Object>> tasks) throws InterruptedException {
        ExecutorService executorService = DownloadComponents.getThreadExecutor();
        if (executorService != null) {
            executorService.invokeAll(tasks);
        }
    }

    @Override
    public void doDownload(int id, DownloadTask downloadTask) {
        if (downloadTask != null) {
            Logger.debug("DownloadTask", "start doDownload for task : " + id);
            taskExecutor.execute(new DownloadRunnable(downloadTask, taskHandler));
        }
    }

    @Override
    public void releaseTask(int id) {
        // Id 0 is ignored, and so is any call before a pool exists.
        if (!(taskExecutor == null || id == 0)) {
            taskExecutor.releaseTask(id);
        }
    }

    @Override
    public boolean isDownloading(int downloadId) {
        // A task counts as downloading only if the pool holds it and its stored status is a
        // downloading one.
        if (taskExecutor != null && taskExecutor.containsTask(downloadId)) {
            DownloadInfo downloadInfo = getDownloadInfo(downloadId);
            if (downloadInfo != null) {
                if (DownloadStatus.isDownloading(downloadInfo.getStatus())) {
                    return true;
                }
                // still held by the pool although the status is no longer active
                removeTask(downloadId);
            }
        }
        return false;
    }

    @Override
    public void removeTask(int downloadId) {
        if (taskExecutor != null) {
            taskExecutor.removeTask(downloadId);
        }
    }

    @Override
    public void cancelTask(int downloadId) {
        if (taskExecutor != null) {
            taskExecutor.cancelTask(downloadId);
        }
    }

    @Override
    public List<Integer> getAllTaskIds() {
        return taskExecutor.getTaskIds();
    }
}
