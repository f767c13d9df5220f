/*
 * Tracks each task's DownloadRunnable by id from submission until it is released or removed, so it
 * can be canceled, stopped or listed later.
 */
package com.ss.android.socialbase.downloader.thread;

import android.util.SparseArray;

import com.xiaomi.gamecenter.sdk.DownloadComponents;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs DownloadRunnables on the shared executor and keeps them by task id until released.
 */
public class DownloadThreadPool {
    private final SparseArray<DownloadRunnable> runnables = new SparseArray<>();

    public void execute(DownloadRunnable runnable) {
        synchronized (this.runnables) {
            // Registered before submission, so containsTask is already true when the runnable
            // starts.
            this.runnables.put(runnable.getId(), runnable);
        }
        DownloadComponents.getThreadExecutor().execute(runnable);
    }

    public boolean containsTask(int id) {
        synchronized (this.runnables) {
            return this.runnables.get(id) != null;
        }
    }

    /**
     * Forgets a task that has ended.
     */
    public void releaseTask(int id) {
        synchronized (this.runnables) {
            this.runnables.remove(id);
        }
    }

    /**
     * Forgets a task and stops its runnable, leaving its stored status as it is.
     */
    public void removeTask(int id) {
        // The entry is dropped under the lock and stop runs outside it, so aborting connections
        // never blocks other callers of the map.
        DownloadRunnable runnable;
        synchronized (this.runnables) {
            runnable = this.runnables.get(id);
            this.runnables.remove(id);
        }
        if (runnable != null) {
            runnable.stop();
        }
    }

    /**
     * Cancels a task; it stays held until its end is told and it is released.
     */
    public void cancelTask(int id) {
        // Unlike removeTask, this leaves the entry in place, so containsTask stays true until
        // releaseTask runs.
        DownloadRunnable runnable;
        synchronized (this.runnables) {
            runnable = this.runnables.get(id);
        }
        if (runnable != null) {
            runnable.cancel();
        }
    }

    /**
     * A snapshot of the ids in ascending order; later changes to the map do not alter it.
     */
    public List<Integer> getTaskIds() {
        List<Integer> ids = new ArrayList<>();
        synchronized (this.runnables) {
            for (int i = 0; i < this.runnables.size(); i++) {
                ids.add(this.runnables.keyAt(i));
            }
        }
        return ids;
    }
}
