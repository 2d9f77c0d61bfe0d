/*
 * Wraps the SDK for the game's Activity. The constructor stores the activity and login type and
 * sets the global log flag. onCreate must run before any other call, because it gives FGSDK the
 * context that Storage and HttpRequest read. It then fills the device fields in Constant. Every
 * server call goes through request(). That method turns a transport failure into
 * {"isSuc":false,"msg":…}, so listeners always get a non-null object. The lifecycle methods pass
 * on to ReportDataEvents and to the current window-video loader.
 */
package com.cyvonor.mutantbox;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import com.cyvonor.mutantbox.constant.Constant;
import com.cyvonor.mutantbox.events.ReportDataEvents;
import com.cyvonor.mutantbox.intf.OnFGSDKCallbackListenner;
import com.cyvonor.mutantbox.intf.OnFGSDKInitListener;
import com.cyvonor.mutantbox.intf.net.HttpListener;
import com.cyvonor.mutantbox.log.MsgLoger;
import com.cyvonor.mutantbox.net.HttpRequest;
import com.cyvonor.mutantbox.storage.Storage;
import com.cyvonor.mutantbox.storage.UTokenStorage;
import com.cyvonor.mutantbox.vidoes.FGLocalMovieLoader;
import com.cyvonor.mutantbox.vidoes.FGMovieDataManager;
import com.cyvonor.mutantbox.vidoes.MSDKVideoLoader;

import org.json.JSONObject;

import java.util.UUID;

/**
 * The SDK client the game holds: guest login, billing and the restore query on the SDK server,
 * store pages, the event report and the video ads.
 */
public class MSDKClient {
    private static final String TAG = "MSDKClient";
    private final Activity mActivity;
    private final int mLoginType;
    /**
     * The loader from the latest playWindowVideos call, resumed in onResume; null once that loader
     * is removed.
     */
    private FGLocalMovieLoader mWindowLoader;

    public MSDKClient(Activity activity, boolean isDebug, int loginType) {
        mActivity = activity;
        mLoginType = loginType;
        // A static flag, so the client built last decides logging for the whole SDK.
        MsgLoger.isDebug = isDebug;
    }

    /**
     * Gives the SDK its context and the ad manager its activity, and fills the device values.
     */
    public void onCreate() {
        // Must come before the Storage call below, since Storage opens its preferences through
        // this context.
        FGSDK.getInstances().setContext(mActivity);
        String deviceId = Storage.getInstances().getString("device_id");
        // The first run makes a random UUID and stores it, and later runs read it back, so the id
        // stays the same across launches.
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            Storage.getInstances().putString("device_id", deviceId);
        }
        Constant.DEVICE_ID = deviceId;
        // AD_ID stays empty: no advertising-id service is bound to this SDK.
        String androidId = Settings.Secure.getString(mActivity.getContentResolver(), Settings.Secure.ANDROID_ID);
        // A null ANDROID_ID becomes "", so no report carries a null id.
        Constant.ANDROID_ID = androidId == null ? "" : androidId;
        try {
            // If the package lookup fails, GAME_VERSION keeps its old value, "" at start.
            Constant.GAME_VERSION = mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            MsgLoger.e(TAG, e.getMessage());
        }
        ConnectivityManager cm = (ConnectivityManager) mActivity.getSystemService(Activity.CONNECTIVITY_SERVICE);
        // With no ConnectivityManager or no active network the type is "none"; otherwise it is the
        // platform's type name, such as "WIFI" or "MOBILE".
        NetworkInfo network = cm == null ? null : cm.getActiveNetworkInfo();
        Constant.NetworkType = network == null ? "none" : network.getTypeName();
        FGMovieDataManager.getInstance().init(mActivity);
    }

    public void initFGSDK(String lang, OnFGSDKInitListener listener) {
        Constant.GAME_LANG = lang;
        // The listener always gets true; nothing here can report a failure.
        ReportDataEvents.getInstances().init();
        listener.onResult(true);
    }

    public void setVideos(JSONObject videos) {
        FGMovieDataManager.setFullScreenVideos(videos);
    }

    public void setWindowVideos(JSONObject videos) {
        FGMovieDataManager.setWindowVideos(videos);
    }

    public void initialSDKOnGameFinishDraw(OnFGSDKCallbackListenner listener) {
        // Uses the login type given to the constructor.
        loginGuest(mLoginType, listener);
    }

    // 游客登录：成功时保存 open id
    public void loginGuest(int loginType, final OnFGSDKCallbackListenner listener) {
        // For example {"device_id":"<uuid>","login_type":1}.
        JSONObject body = new JSONObject();
        try {
            body.put("device_id", Constant.DEVICE_ID);
            body.put("login_type", loginType);
        } catch (Exception e) {
            MsgLoger.e(TAG, e.getMessage());
        }
        request("/guest_login", body, new OnFGSDKCallbackListenner() {
            @Override
            public void onResult(JSONObject data) {
                // Failure replies from request() carry isSuc false, so the stored open id changes
                // only on success; the listener gets the reply either way.
                if (data.optBoolean("isSuc")) {
                    UTokenStorage.setOpenId(data.optString("openid"));
                }
                listener.onResult(data);
            }
        });
    }

    public void pay(JSONObject params, OnFGSDKCallbackListenner listener) {
        // The caller's params are sent unchanged as the body.
        request("/pay", params, listener);
    }

    // 查询已支付未消耗的订单
    public void queryUnCompleteTransation(OnFGSDKCallbackListenner listener) {
        JSONObject body = new JSONObject();
        try {
            // Before any login getOpenId gives null, and JSONObject.put with a null value removes
            // the key, so the body is {}.
            body.put("roleId", UTokenStorage.getOpenId());
        } catch (Exception e) {
            MsgLoger.e(TAG, e.getMessage());
        }
        request("/pay/restore", body, listener);
    }

    /**
     * The server's reply goes to the listener as it is; a failure becomes isSuc false with msg.
     */
    private void request(String path, JSONObject body, final OnFGSDKCallbackListenner listener) {
        HttpRequest.getInstances().post(path, body.toString(), new HttpListener() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                listener.onResult(jsonObject);
            }

            @Override
            public void onErrorResponse(String msg) {
                // For example a 500 status gives {"isSuc":false,"msg":"http 500"}.
                JSONObject data = new JSONObject();
                try {
                    data.put("isSuc", false);
                    data.put("msg", msg);
                } catch (Exception e) {
                    MsgLoger.e(TAG, e.getMessage());
                }
                listener.onResult(data);
            }
        });
    }

    public void loadStorePageWithAppID(String appId, OnFGSDKCallbackListenner listener) {
        FGSDK.getInstances().loadStorePageWithAppID(appId, listener);
    }

    public void loadRatingView() {
        // Opens the store page for the game's own package; the result is only logged.
        FGSDK.getInstances().loadStorePageWithAppID(mActivity.getPackageName(), new OnFGSDKCallbackListenner() {
            @Override
            public void onResult(JSONObject data) {
                MsgLoger.d(TAG, "rating " + data);
            }
        });
    }

    public void playVideoWithCallback(int type, MSDKVideoLoader.VideoListener listener) {
        MSDKVideoLoader.getInstance().playVideoWithCallback(type, listener);
    }

    public FGLocalMovieLoader playWindowVideos(Activity activity, int x, int y, float scale) {
        // Each call makes a new loader and replaces the field; an earlier loader stops being
        // resumed but is removed only if passed to removeWindowVideos.
        mWindowLoader = new FGLocalMovieLoader();
        mWindowLoader.playWindowVideos(activity, x, y, scale);
        return mWindowLoader;
    }

    public void removeWindowVideos(FGLocalMovieLoader loader) {
        loader.removeWindowVideos();
        // The field is cleared only when the loader being removed is the current one, so removing
        // an older one keeps the newer one resuming.
        if (loader == mWindowLoader) {
            mWindowLoader = null;
        }
    }

    public void onStart() {
    }

    public void onResume() {
        ReportDataEvents.getInstances().onResum();
        if (mWindowLoader != null) {
            mWindowLoader.onResume();
        }
    }

    public void onPause() {
    }

    public void onStop() {
        ReportDataEvents.getInstances().onStop();
    }

    public void onDestroy() {
        // ClientTest checks that destroy leaves ReportDataEvents' timer null.
        ReportDataEvents.getInstances().onDestory();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    public void onNewIntent(Intent intent) {
    }
}
