/*
 * Static helpers for the downloader: cleaning header values, deciding once per application context
 * whether the download service runs in its own process, and hashing text to a hex digest.
 * isChunkSaveEnabled follows the process decision.
 */
package com.ss.android.socialbase.downloader.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;

import com.ss.android.socialbase.downloader.downloader.DownloadService;
import com.xiaomi.gamecenter.sdk.DownloadComponents;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class DownloadUtils {
    private static Context checkedContext;
    private static boolean multiProcess;

    /**
     * Drops the characters an HTTP header value cannot carry: line breaks and other control
     * characters (tab stays), DEL and anything outside ASCII.
     */
    public static String sanitizeHeaderValue(String value) {
        if (value == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // Keeps tab and the printable ASCII range from space to '~'.
            if (c == '\t' || (c >= ' ' && c < 127)) {
                builder.append(c);
            }
        }
        return builder.toString();
    }

    /**
     * Whether DownloadService is declared to run in a process other than the application's. The
     * manifest cannot change while the app runs, so the answer is kept per application context.
     */
    public static synchronized boolean isMultiProcess() {
        Context context = DownloadComponents.getAppContext();
        // Recomputed only when the context object changes; the lock keeps the check and the two
        // cached fields in step.
        if (context != checkedContext) {
            boolean separate;
            try {
                ServiceInfo serviceInfo = context.getPackageManager().getServiceInfo(new ComponentName(context, DownloadService.class), 0);
                // The app's process is named after its package unless the manifest says otherwise.
                String appProcess = context.getApplicationInfo().processName;
                // Example: a service process "com.example.app:download" differs from the app
                // process "com.example.app", so the answer is true; a service without its own
                // process name counts as shared.
                separate = serviceInfo.processName != null
                        && !serviceInfo.processName.equals(appProcess != null ? appProcess : context.getPackageName());
            } catch (PackageManager.NameNotFoundException e) {
                // A service that is not declared is treated as sharing the app's process.
                separate = false;
            }
            multiProcess = separate;
            checkedContext = context;
        }
        return multiProcess;
    }

    /**
     * Chunk lists are put into the local database only by the process that owns it, i.e. when the
     * download service shares the app's process.
     */
    public static boolean isChunkSaveEnabled() {
        return !isMultiProcess();
    }

    /**
     * The md5 of the UTF-8 bytes as lower-case hex, or null when md5 is unavailable.
     */
    public static String digest(String text) {
        // A null text throws NullPointerException.
        try {
            byte[] hash = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder(hash.length * 2);
            for (byte b : hash) {
                // Masking with 0xff turns negative bytes positive, so each byte gives exactly two
                // digits and the 16-byte hash gives 32 characters.
                builder.append(String.format("%02x", b & 0xff));
            }
            return builder.toString();
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }
}
