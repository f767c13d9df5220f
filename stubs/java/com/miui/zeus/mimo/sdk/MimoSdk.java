// Stand-in for the Mimo ad SDK (not served anywhere): init answers on the main looper, failing
// without an app id.
package com.miui.zeus.mimo.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.miui.zeus.mimo.sdk.api.IMimoSdkListener;

public class MimoSdk {
    private static boolean debug;
    private static boolean enableUpdate;

    public static void init(Context context, final String appId, String appKey, String appToken,
                            final IMimoSdkListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (appId == null || appId.isEmpty()) {
                    if (debug) {
                        Log.d("MimoSdk", "init failed: no app id");
                    }
                    listener.onSdkInitFailed();
                } else {
                    listener.onSdkInitSuccess();
                }
            }
        });
    }

    public static void setDebug(boolean enable) {
        debug = enable;
    }

    /** The stand-in has nothing to update; the flag is only kept. */
    public static void setEnableUpdate(boolean enable) {
        enableUpdate = enable;
    }
}
