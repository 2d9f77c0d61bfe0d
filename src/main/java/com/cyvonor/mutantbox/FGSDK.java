/*
 * Keeps the SDK's Context in one eagerly made singleton and runs three kinds of request with it. A
 * store page is opened with an ACTION_VIEW Intent on a market URI. The listener then gets isSuc
 * true or false, whether the Activity started or not. Both ad requests build their JSON bodies as
 * text and POST them through HttpRequest. They pass the server's reply to the listener, or null on
 * any failure, so listeners must check for null. The context must be set before Storage or
 * HttpRequest call getContext.
 */
package com.cyvonor.mutantbox;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.cyvonor.mutantbox.constant.Constant;
import com.cyvonor.mutantbox.intf.OnFGSDKCallbackListenner;
import com.cyvonor.mutantbox.intf.net.HttpListener;
import com.cyvonor.mutantbox.log.MsgLoger;
import com.cyvonor.mutantbox.net.HttpRequest;

import org.json.JSONObject;

/**
 * Holds the game's Activity as the SDK context (null until MSDKClient is made), opens store pages
 * and asks the server for the ad list and the ad switches.
 */
public class FGSDK {
    private static final String TAG = "FGSDK";
    private static final FGSDK instance = new FGSDK();
    private Context mContext;

    public static FGSDK getInstances() {
        return instance;
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * Package-private: among the shown code, only MSDKClient.onCreate sets the context.
     */
    void setContext(Context context) {
        mContext = context;
    }

    public void loadStorePageWithAppID(String appId, OnFGSDKCallbackListenner listener) {
        boolean isSuc;
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appId));
            // A missing handler for the market scheme, or a null context, throws here; both are
            // caught and reported as isSuc false.
            mContext.startActivity(intent);
            isSuc = true;
        } catch (Exception e) {
            MsgLoger.e(TAG, "no store page: " + e.getMessage());
            isSuc = false;
        }
        try {
            // The listener is always called exactly once, after the attempt; an exception it
            // throws is only logged.
            listener.onResult(new JSONObject().put("isSuc", isSuc));
        } catch (Exception e) {
            MsgLoger.e(TAG, e.getMessage());
        }
    }

    // 请求广告列表，失败时回调 null
    public void requestAdvertisements(OnFGSDKCallbackListenner listener) {
        // APPID is an int placed inside quotes, so with 30 the body is {"gameid":"30"}.
        ask("/advertisements", "{\"gameid\":\"" + Constant.APPID + "\"}", listener);
    }

    // 请求广告开关，失败时回调 null
    public void requestAdvertisementsSwitch(String videoName, OnFGSDKCallbackListenner listener) {
        // JSONObject.quote adds the quotes and escapes the name, so a name holding a quote mark
        // still gives valid JSON.
        ask("/advertisement_switch", "{\"video_name\":" + JSONObject.quote(videoName) + "}", listener);
    }

    /**
     * HttpRequest calls back on the main thread, so listeners here run there too.
     */
    private void ask(String path, String body, final OnFGSDKCallbackListenner listener) {
        HttpRequest.getInstances().post(path, body, new HttpListener() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                listener.onResult(jsonObject);
            }

            @Override
            public void onErrorResponse(String msg) {
                MsgLoger.e(TAG, "request failed: " + msg);
                listener.onResult(null);
            }
        });
    }
}
