package com.xiaomi.gamecenter.sdk;

import android.content.Context;

import com.ss.android.socialbase.downloader.constants.SyncStatus;
import com.ss.android.socialbase.downloader.downloader.AbstractDownloadServiceHandler;
import com.ss.android.socialbase.downloader.impls.DownloadServiceLauncher;
import com.ss.android.socialbase.downloader.impls.DownloadStore;
import com.ss.android.socialbase.downloader.impls.DownloadTaskStarter;
import com.ss.android.socialbase.downloader.impls.GetRequestFactory;
import com.ss.android.socialbase.downloader.impls.HeadRequestFactory;
import com.ss.android.socialbase.downloader.impls.NetworkQualityPolicy;
import com.ss.android.socialbase.downloader.impls.SizeChunkPolicy;
import com.ss.android.socialbase.downloader.impls.TaskKeyHasher;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.OkHttpClient;

/**
 * The downloader's registry: creates each component once, on first use, and hands it on.
 */
public class DownloadComponents {
    private static volatile Context appContext;
    private static volatile SyncService syncService;
    private static volatile SyncStatus syncStatus;
    private static ExecutorService threadExecutor;
    private static OkHttpClient httpClient;
    private static DownloadCache downloadCache;
    private static AbstractDownloadTaskManager downloadTaskManager;
    private static HttpService httpService;
    private static HeadHttpService headHttpService;
    private static ChunkCountCalculator chunkCountCalculator;
    private static ChunkAdjustCalculator chunkAdjustCalculator;
    private static DownloadIdGenerator idGenerator;
    private static AbstractDownloadServiceHandler downloadServiceHandler;

    public static synchronized void setAppContext(Context context) {
        Context app = context.getApplicationContext();
        // the store keeps the database of the context it was created with
        if (appContext != null && appContext != app) {
            downloadCache = null;
        }
        appContext = app;
    }

    public static Context getAppContext() {
        return appContext;
    }

    public static void setSyncService(SyncService service) {
        syncService = service;
    }

    public static SyncService getSyncService() {
        return syncService;
    }

    public static void notifySyncStatus(SyncStatus status) {
        syncStatus = status;
    }

    public static SyncStatus getSyncStatus() {
        return syncStatus;
    }

    public static synchronized ExecutorService getThreadExecutor() {
        if (threadExecutor == null) {
            threadExecutor = Executors.newCachedThreadPool();
        }
        return threadExecutor;
    }

    public static synchronized OkHttpClient getHttpClient() {
        if (httpClient == null) {
            httpClient = new OkHttpClient();
        }
        return httpClient;
    }

    public static synchronized DownloadCache getDownloadCache() {
        if (downloadCache == null) {
            downloadCache = new DownloadStore();
        }
        return downloadCache;
    }

    public static synchronized AbstractDownloadTaskManager getDownloadTaskManager() {
        if (downloadTaskManager == null) {
            downloadTaskManager = new DownloadTaskStarter();
        }
        return downloadTaskManager;
    }

    public static synchronized HttpService getHttpService() {
        if (httpService == null) {
            httpService = new GetRequestFactory();
        }
        return httpService;
    }

    public static synchronized HeadHttpService getHeadHttpService() {
        if (headHttpService == null) {
            headHttpService = new HeadRequestFactory();
        }
        return headHttpService;
    }

    public static synchronized ChunkCountCalculator getChunkCountCalculator() {
        if (chunkCountCalculator == null) {
            chunkCountCalculator = new SizeChunkPolicy();
        }
        return chunkCountCalculator;
    }

    public static synchronized ChunkAdjustCalculator getChunkAdjustCalculator() {
        if (chunkAdjustCalculator == null) {
            chunkAdjustCalculator = new NetworkQualityPolicy();
        }
        return chunkAdjustCalculator;
    }

    public static synchronized DownloadIdGenerator getIdGenerator() {
        if (idGenerator == null) {
            idGenerator = new TaskKeyHasher();
        }
        return idGenerator;
    }

    public static synchronized AbstractDownloadServiceHandler getDownloadServiceHandler() {
        if (downloadServiceHandler == null) {
            downloadServiceHandler = new DownloadServiceLauncher();
        }
        return downloadServiceHandler;
    }
}
