/*
 * Reports ad lifecycle events to two sinks. One is Umeng's MobclickAgent, reached by reflection so
 * that a missing library only produces a log line. The other is EventReporter, which receives a
 * JSON object under the "ad" key. Each report method sends a flat parameter map to MobclickAgent,
 * and the same fields plus the event name and ad id as JSON to EventReporter. init must store the
 * context first, because every reflective call passes mContext.
 */
package com.umeng.sdk.impl;

import android.content.Context;

import com.xiaomi.gamecenter.sdk.EventReporter;
import com.xiaomi.gamecenter.sdk.LogUtil;
import com.xiaomi.gamecenter.sdk.UuidUtil;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class AnalyticsUtil {
    private static Context mContext;

    /**
     * Reflective call to MobclickAgent.onEvent(Context, String, String); catching Error as well as
     * Exception means a class or method missing at run time only produces a log line.
     */
    private static void sendEvent(String eventId, String json) {
        try {
            Class<?> cls = Class.forName("com.umeng.analytics.MobclickAgent");
            Method method = cls.getDeclaredMethod("onEvent", Context.class, String.class, String.class);
            method.invoke(null, mContext, eventId, json);
        } catch (Exception e) {
            LogUtil.e(e.toString());
        } catch (Error e) {
            LogUtil.e(e.toString());
        }
    }

    public static void sendEventPublic(String eventId, String param) {
        sendEvent(eventId, param);
    }

    /**
     * For eventId adShow and an info whose ad id is 7, the JSON holds event, type, sdk, name, pid
     * and ad_id; with null info, as reportAdLoadFail passes, ad_id is left out.
     */
    private static String  buildEventJson(String eventId,AdConfig cfg,AdInfo info){
        Map<String, Object> map = new HashMap<>();

        map.put("event", eventId);
        map.put("type", cfg.adFormat);
        map.put("sdk", cfg.sdkName);
        map.put("name", cfg.name);
        map.put("pid", cfg.pid);
        if (info != null) {
            map.put("ad_id", info.getAdId());
        }
        return new JSONObject(map).toString();
    }

    /**
     * Each report goes out twice: as a parameter map to MobclickAgent, and as JSON through
     * EventReporter under "ad".
     */
    public static void reportAdLoad(AdConfig config,AdInfo info) {
        LogUtil.d(config.toString() + " load");
        sendEventWithMap("adLoad", buildAdParams(config));
        EventReporter.getInstance().report("ad", buildEventJson("adLoad",config,info));
    }
    public static void reportAdLoadFail(AdConfig config, String info) {
        LogUtil.d(config.toString() + " loadFail, reason: "+info);
        sendEventWithMap("adLoadFail", buildAdParams(config));
        EventReporter.getInstance().report("ad", buildEventJson("adLoadFail",config,null));
    }
    public static void reportAdInstall(AdInfo info) {
        // Install takes its config from the AdInfo, so info must not be null.
        sendEventWithMap("adInstall", buildAdParams(info.getAdConfig()));
        EventReporter.getInstance().report("ad", buildEventJson("adInstall",info.getAdConfig(),info));
    }

    /**
     * Holds the same fields as the JSON payload without event and ad_id, and goes to the Map
     * overload of onEvent.
     */
    private static Map buildAdParams(AdConfig config) {
        Map<String, Object> map = new HashMap<>();
        map.put("type", config.adFormat);
        map.put("sdk", config.sdkName);
        map.put("name", config.name);
        map.put("pid", config.pid);
        return map;
    }

    public static void reportAdOnLoad(AdConfig config,AdInfo info) {
        LogUtil.d(config.toString() + " onLoad");
        sendEventWithMap("adOnLoad", buildAdParams(config));
        EventReporter.getInstance().report("ad", buildEventJson("adOnLoad",config,info));
    }
    public static void reportAdShow(AdConfig config,AdInfo info) {
        LogUtil.d(config.toString() + " show");
        sendEventWithMap("adShow", buildAdParams(config));
        EventReporter.getInstance().report("ad", buildEventJson("adShow",config,info));
    }

    private static void sendEventWithMap(String event, Map params) {
        try {
            Class<?> cls = Class.forName("com.umeng.analytics.MobclickAgent");
            Method method = cls.getDeclaredMethod("onEvent", Context.class, String.class, Map.class);
            method.invoke(null, mContext, event, params);
        } catch (Exception e) {
            LogUtil.e(e.toString());
        } catch (Error e) {
            LogUtil.e(e.toString());
        }
    }

    public static void reportAdOnShow(AdConfig config,AdInfo info) {
        LogUtil.d(config.toString() + " onShow");
        sendEventWithMap("adOnShow", buildAdParams(config));
        EventReporter.getInstance().report("ad", buildEventJson("adOnShow",config,info));
    }
    public static void reportAdClick(AdConfig adConfig,AdInfo info) {
        sendEventWithMap("adClick", buildAdParams(adConfig));
        EventReporter.getInstance().report("ad", buildEventJson("adClick",adConfig,info));
    }
    public static void reportAdDownload(AdConfig config,AdInfo info) {
        sendEventWithMap("adDownload", buildAdParams(info.getAdConfig()));
        EventReporter.getInstance().report("ad", buildEventJson("adDownload",info.getAdConfig(),info));
    }

    public static void init(Context context) {
        mContext = context;
        // Stores the context used by every reflective call, then initialises EventReporter with
        // the device uuid before setting its endpoint.
        EventReporter.getInstance().init(context, UuidUtil.getUuid());
        EventReporter.setUrl("https://event.example/event_v1");
    }
    /**
     * Name-only overload of onEvent, used by the startup events below.
     */
    private static void onEventUmeng(String event) {
        try {
            Class<?> cls = Class.forName("com.umeng.analytics.MobclickAgent");
            Method method = cls.getDeclaredMethod("onEvent", Context.class, String.class);
            method.invoke(null, mContext, event);
        } catch (Exception e) {
            LogUtil.e(e.toString());
        } catch (Error e) {
            LogUtil.e(e.toString());
        }
    }

    public static void reportStartGt() {
        LogUtil.d("startGt");
        onEventUmeng("startGt");

    }

    public static void reportStartSt() {
        LogUtil.d("startSt");
        onEventUmeng("startSt");
    }
}
