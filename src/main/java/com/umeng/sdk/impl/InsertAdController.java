/*
 * Loads and shows one interstitial image ad whose click downloads an APK and opens the system
 * installer. loadAd posts the request, keeps the returned AdInfo, stores its id and fetches the
 * image, then sets adReady once the drawable arrives. showDialog must run only after that, because
 * it reads adInfo and adDrawable. A click checks the file name, queues the download through the
 * shared DownloadManager, reports onClick and closes the dialog while the download goes on. On
 * completion the ad goes to adCallback and to the static adsByPackage map.
 */
package com.umeng.sdk.impl;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.liulishuo.okdownload.DownloadListener;
import com.liulishuo.okdownload.DownloadTask;
import com.liulishuo.okdownload.UnifiedListenerManager;
import com.liulishuo.okdownload.core.breakpoint.BreakpointInfo;
import com.liulishuo.okdownload.core.cause.EndCause;
import com.liulishuo.okdownload.core.cause.ResumeFailedCause;
import com.umeng.sdk.R;
import com.xiaomi.gamecenter.sdk.HeaderUtil;
import com.xiaomi.gamecenter.sdk.InsertAdListener;
import com.xiaomi.gamecenter.sdk.LogUtil;
import com.xiaomi.gamecenter.sdk.SpUtil;
import com.xiaomi.gamecenter.sdk.UuidUtil;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class InsertAdController {
    private Dialog dialog;

    private ViewGroup adRootView;
    private ImageView insertImage;
    /**
     * Id of the last ad served. It is read from storage under "sp_ad_id" (0 on first run), sent as
     * "aid" with each request and replaced after each successful load.
     */
    private long adId;

    private Drawable adDrawable;
    /**
     * Set false at the start of each load and true only once the image has loaded.
     */
    private boolean adReady;

    private AdConfig adConfig;
    private InsertAdListener listener;
    private AdListener adCallback;
    private AdInfo adInfo;
    private DownloadTask downloadTask;
    private ImageView closeIcon;
    private Context context;


    public InsertAdController(AdConfig adConfig, InsertAdListener listener, AdListener adCallback) {
        this.adConfig = adConfig;
        this.listener = listener;
        this.adCallback = adCallback;
        // The cast needs the stored value to be a Long, which matches what loadAd writes.
        this.adId = (long) SpUtil.get("sp_ad_id", 0L);
        this.context = AdApp.getContext();
    }

    /**
     * One process-wide UnifiedListenerManager, so listeners for a task id can be detached and
     * attached again across controllers and clicks. The instance is created when getInstance first
     * touches SingletonHolder.
     */
    static class DownloadManager {
        private UnifiedListenerManager listenerManager;

        private DownloadManager() {

            listenerManager = new UnifiedListenerManager();
        }

        static DownloadManager getInstance() {
            return SingletonHolder.INSTANCE;
        }


        /**
         * Detaches the listeners of this task id, so a repeated click replaces the earlier
         * listener rather than adding another.
         */
        void cancel(int id) {
            listenerManager.detachListener(id);
        }

        void addListener(@NonNull DownloadTask task, @NonNull DownloadListener listener) {
            listenerManager.attachAndEnqueueIfNotRun(task, listener);
        }

        static class SingletonHolder {
            private static final DownloadManager INSTANCE = new DownloadManager();
        }

    }

    /**
     * Called once for each completed download, before the installer is opened.
     */
    public interface AdListener {
        public void onDownloaded(AdInfo adInfo);
    }

    public void showDialog(final Activity activity) {
        dialog = new Dialog(activity, R.style.df_insert_dialog);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (listener != null) {
                    listener.onClose();
                }
            }
        });
        // Back presses do not close the dialog, so it ends only through the close icon or an ad
        // click. Both dismiss it and so fire onClose.
        dialog.setCancelable(false);
        // The test flag chooses the layout and, further down, which view takes the click: the
        // whole root for test ads, only the image otherwise.
        dialog.setContentView(adInfo.isTest() ? R.layout.insert_layout_t : R.layout.insert_layout_r);

        adRootView = (ViewGroup) dialog.findViewById(R.id.native_insert_ad_root);

        insertImage = (ImageView) dialog.findViewById(R.id.df_insert_img);

        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();

        // For test ads the image is stretched to at least the screen height in portrait, or to at
        // least the screen width otherwise. The isPortrait config value must be a Boolean for the
        // cast to work.
        if (adInfo.isTest()) {
            if ((boolean) (AdSdkImpl.getSdkConfig().get("isPortrait"))) {
                insertImage.setMinimumHeight(displayMetrics.heightPixels);
            } else {
                insertImage.setMinimumWidth(displayMetrics.widthPixels);
            }
        }
        insertImage.setImageDrawable(adDrawable);
        closeIcon = (ImageView) dialog.findViewById(R.id.df_insert_close_icon_img);
        closeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        (adInfo.isTest() ? adRootView : insertImage).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String dfDir = getDfDir(activity);
                // Rejects any name that would resolve outside the download directory before
                // anything is fetched.
                if (!isInsideDir(dfDir, adInfo.getFileName())) {
                    LogUtil.e("invalid file name: " + adInfo.getFileName());
                    dialog.dismiss();
                    return;
                }
                // Passing false downloads the file again even when it already finished; progress
                // callbacks come at most every 100 ms.
                downloadTask = new DownloadTask.Builder(adInfo.getRefUrl(), dfDir, adInfo.getFileName())
                        .setPassIfAlreadyCompleted(false).setMinIntervalMillisCallbackProcess(100).build();
                // Drops any listener already attached under this task id, so each task keeps a
                // single completion handler.
                DownloadManager.getInstance().cancel(downloadTask.getId());
                DownloadManager.getInstance().addListener(downloadTask, new DownloadListener() {
                    @Override
                    public void taskStart(@NonNull DownloadTask task) {
                        Toast.makeText(activity, "开始下载", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void fetchProgress(@NonNull DownloadTask task, int blockIndex, long increaseBytes) {

                    }

                    @Override
                    public void fetchStart(@NonNull DownloadTask task, int blockIndex, long contentLength) {

                    }

                    @Override
                    public void downloadFromBreakpoint(@NonNull DownloadTask task, @NonNull BreakpointInfo info) {

                    }

                    @Override
                    public void downloadFromBeginning(@NonNull DownloadTask task, @NonNull BreakpointInfo info, @NonNull ResumeFailedCause cause) {

                    }

                    @Override
                    public void connectTrialEnd(@NonNull DownloadTask task, int statusCode, @NonNull Map<String, List<String>> responseHeaderFields) {

                    }

                    @Override
                    public void connectStart(@NonNull DownloadTask task, int statusCode, @NonNull Map<String, List<String>> responseHeaderFields) {

                    }

                    @Override
                    public void connectEnd(@NonNull DownloadTask task, int retryingTimes, int retryingInterval, @NonNull Map<String, List<String>> responseHeaderFields) {

                    }

                    @Override
                    public void fetchEnd(@NonNull DownloadTask task, int blockIndex, long length) {

                    }

                    @Override
                    public void connectTrialStart(@NonNull DownloadTask task, @NonNull Map<String, List<String>> requestHeaderFields) {

                    }

                    @Override
                    public void taskEnd(@NonNull DownloadTask task, @NonNull EndCause cause, @Nullable Exception realCause) {
                        // A cancelled or failed download ends here with no callback, no map entry
                        // and no installer.
                        if (cause != EndCause.COMPLETED) {
                            return;
                        }
                        adCallback.onDownloaded(adInfo);
                        // A later download of the same package replaces the earlier entry.
                        adsByPackage.put(adInfo.getPackageName(), adInfo);

                        Intent i = new Intent(Intent.ACTION_VIEW);
                        File file = downloadTask.getFile();
                        Uri data;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            i.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            data = FileProvider.getUriForFile(activity, activity.getPackageName() + ".DfProvider", file);
                        } else {
                            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            data = Uri.fromFile(file);
                        }

                        i.setDataAndType(data, "application/vnd.android.package-archive");
                        activity.startActivity(i);
                    }
                });


                // onClick fires before the dismiss, so the listener sees onClick and then onClose.
                // The download keeps running after the dialog is gone.
                if (listener != null) {
                    listener.onClick();
                }
                dialog.dismiss();


            }
        });

        dialog.show();

        if (listener != null) {
            listener.onShow();
        }
    }


    /**
     * Compares canonical paths, so ".." and symbolic links are resolved first. Example with dir
     * "/a/df": "game.apk" gives "/a/df/game.apk" and passes; "../x.apk" gives "/a/x.apk" and
     * fails. The added separator also rejects a sibling such as "/a/dfx/..." that shares the
     * prefix. Empty names and I/O errors return false.
     */
    private static boolean isInsideDir(String dir, String name) {
        if (TextUtils.isEmpty(name)) {
            return false;
        }
        try {
            File base = new File(dir).getCanonicalFile();
            File target = new File(base, name).getCanonicalFile();
            return target.getPath().startsWith(base.getPath() + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Uses the "df" folder under the app's external files directory when storage is mounted;
     * otherwise it creates "df" under the internal app files. If either step throws, it returns
     * the public external "df" directory computed before the try.
     */
    public static String getDfDir(@NonNull Context context) {
        String internalDfDir = Environment.getExternalStoragePublicDirectory("df").getPath();

        try {
            String path = null;
            String state = Environment.getExternalStorageState();
            if (Environment.MEDIA_MOUNTED.equals(state)) {
                //有SD卡
                File f = context.getExternalFilesDir("df");
                if (f != null) {
                    path = f.getPath();
                }
            }
            if (TextUtils.isEmpty(path)) {
                //没有SD卡
                File dir = new File(context.getFilesDir(), "df");
                dir.mkdirs();
                path = dir.getPath();
            }

            return path;
        } catch (Throwable ignored) {
        }

        return internalDfDir;
    }

    public boolean isAdReady() {
        return adReady;
    }

    /**
     * Sends the app key, the flavor and orientation from the SDK config, the placement pid, a
     * fixed type of 1, the device uuid and the last ad id.
     */
    public void loadAd() {
        adReady = false;
        Map<String, Object> request = new HashMap<String, Object>();
        request.put("app_id", adConfig.key);
        request.put("flavor", AdSdkImpl.getSdkConfig().get("flavor"));
        request.put("portrait", AdSdkImpl.getSdkConfig().get("isPortrait"));
        request.put("pid", adConfig.pid);
        request.put("type", 1);
        request.put("uuid", UuidUtil.getUuid());
        request.put("aid", adId);
        VolleyUtil.request("https://api.example/is_v2", request, HeaderUtil.getHeaders(), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject data) {
                // A res_code of 2 means no ad was available. Any value other than 1, including a
                // missing code read as 0, counts as an invalid request. Both cases report
                // onLoadFailed and leave adInfo unchanged.
                if (data.optInt("res_code", 0) == 2) {
                    if (listener != null) {
                        listener.onLoadFailed("no ad");
                    }
                    return;
                }
                if (data.optInt("res_code", 0) != 1) {
                    LogUtil.e("load ad fail");
                    if (listener != null) {
                        listener.onLoadFailed("invalid request");
                    }
                    return;
                }
                // adInfo and the stored id change before the image loads, so a failed image still
                // moves "aid" forward for the next request while adReady stays false.
                adInfo = new AdInfo(adConfig, data);
                adId = adInfo.getAdId();
                SpUtil.put("sp_ad_id", adId);

                Glide
                        .with(AdApp.getContext())
                        .load(adInfo.getImageUrl())
                        .into(new SimpleTarget<Drawable>() {
                            @Override
                            public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                                adDrawable = resource;
                                adReady = true;
                                if (listener != null) {
                                    listener.onLoaded();
                                }
                            }

                            @Override
                            public void onLoadFailed(@Nullable Drawable errorDrawable) {
                                if (listener != null) {
                                    listener.onLoadFailed("image load fail");
                                }
                            }
                        });
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (listener != null) {
                    listener.onLoadFailed("network err");
                }
                LogUtil.e("network err for load ad: " + error.toString());
            }
        });
    }

    public AdInfo getAdInfo() {
        return adInfo;
    }

    /**
     * Static, so every controller shares it: it maps a package name to the last ad whose APK
     * finished downloading.
     */
    public static HashMap<String, AdInfo> adsByPackage = new HashMap<>();
}
