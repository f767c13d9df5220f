// Stand-in for the Mimo ad SDK (not served anywhere): its workers answer on the main looper, fail
// a load without a pid, and show a plain placeholder view whose click and close give the click
// and dismiss callbacks.
package com.miui.zeus.mimo.sdk.ad;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.miui.zeus.mimo.sdk.listener.MimoAdListener;
import com.miui.zeus.mimo.sdk.listener.MimoRewardVideoListener;
import com.xiaomi.ad.common.pojo.AdType;

public class AdWorkerFactory {

    public static IAdWorker getAdWorker(Context context, ViewGroup container, MimoAdListener listener,
                                        AdType type) {
        PlaceholderWorker worker = new PlaceholderWorker(context, container, type);
        worker.listener = listener;
        return worker;
    }

    /**
     * The video is shown over the activity's window.
     */
    public static IRewardVideoAdWorker getRewardVideoAdWorker(Context context, String pid, AdType type) {
        PlaceholderWorker worker = new PlaceholderWorker(context, null, type);
        worker.pid = pid;
        return worker;
    }

    /**
     * Its ad is a coloured FrameLayout (tag "mimo_ad") with the text "Ad" and a close button (tag
     * "mimo_ad_close"). Closing a rewarded video counts as having watched it.
     */
    static class PlaceholderWorker implements IAdWorker, IRewardVideoAdWorker {
        private final Handler handler = new Handler(Looper.getMainLooper());
        private final Context context;
        private final ViewGroup container;
        private final AdType type;
        private MimoAdListener listener;
        private String pid;
        private boolean ready;
        private View adView;

        PlaceholderWorker(Context context, ViewGroup container, AdType type) {
            this.context = context;
            this.container = container;
            this.type = type;
        }

        @Override
        public void setListener(MimoRewardVideoListener listener) {
            this.listener = listener;
        }

        @Override
        public void load(String pid) {
            this.pid = pid;
            load();
        }

        @Override
        public void load() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (pid == null || pid.isEmpty()) {
                        listener.onAdFailed("no pid");
                    } else {
                        ready = true;
                        listener.onAdLoaded(1);
                    }
                }
            });
        }

        @Override
        public void loadAndShow(String pid) {
            load(pid);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (ready) {
                        show();
                    }
                }
            });
        }

        @Override
        public boolean isReady() {
            return ready;
        }

        @Override
        public void show() {
            ready = false;
            ViewGroup parent = container != null ? container
                    : (ViewGroup) ((Activity) context).getWindow().getDecorView();
            adView = createAdView(parent.getContext());
            parent.addView(adView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onAdPresent();
                    if (type == AdType.AD_REWARDED_VIDEO) {
                        ((MimoRewardVideoListener) listener).onVideoStart();
                    }
                }
            });
        }

        @Override
        public void recycle() {
            ready = false;
            removeAdView();
        }

        private void removeAdView() {
            if (adView != null) {
                ((ViewGroup) adView.getParent()).removeView(adView);
                adView = null;
            }
        }

        private void close() {
            removeAdView();
            if (type == AdType.AD_REWARDED_VIDEO) {
                ((MimoRewardVideoListener) listener).onVideoComplete();
                listener.onStimulateSuccess();
            }
            listener.onAdDismissed();
        }

        private View createAdView(Context ctx) {
            FrameLayout ad = new FrameLayout(ctx);
            ad.setTag("mimo_ad");
            ad.setBackgroundColor(Color.rgb(255, 193, 7));
            ad.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onAdClick();
                }
            });
            TextView label = new TextView(ctx);
            label.setText("Ad");
            ad.addView(label, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            Button close = new Button(ctx);
            close.setText("X");
            close.setTag("mimo_ad_close");
            close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    close();
                }
            });
            ad.addView(close, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
            return ad;
        }
    }
}
