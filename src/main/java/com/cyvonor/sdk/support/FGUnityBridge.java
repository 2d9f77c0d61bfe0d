/*
 * Static entry points that forward requests to one shared MSDKClient and the host Activity, both
 * set by createMSDKClient. Most entry points go through doTaskOnMainThread, which does nothing
 * until the client and Activity exist and then runs the task on the UI thread. Results go back
 * through UnityPlayer.UnitySendMessage to the game object named in sGameObject_Callback_Name. The
 * method name depends on the outcome, and the payload is built by getMsg. The lifecycle methods
 * pass Activity callbacks on to the client, and the splash methods drive the dialog held in
 * UnityPlayerActivity.mSplashDialog.
 */
package com.cyvonor.sdk.support;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import com.cyvonor.mutantbox.MSDKClient;
import com.cyvonor.mutantbox.constant.Constant;
import com.cyvonor.mutantbox.events.FGAppEvent;
import com.cyvonor.mutantbox.intf.OnFGSDKCallbackListenner;
import com.cyvonor.mutantbox.intf.OnFGSDKInitListener;
import com.cyvonor.mutantbox.log.MsgLoger;
import com.cyvonor.mutantbox.storage.UTokenStorage;
import com.cyvonor.mutantbox.vidoes.FGLocalMovieLoader;
import com.cyvonor.mutantbox.vidoes.MSDKVideoLoader;
import com.triggergame.peace.android.UnityPlayerActivity;
import com.unity3d.player.UnityPlayer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FGUnityBridge {

    /**
     * Every UnitySendMessage in this class targets this object name. The fields after it hold the
     * method names called on that object.
     */
    public static  String sGameObject_Callback_Name = "FG_ForGameSDK_Object";
    public static  String FG_UNITY_guest_login_success_callback = "onGuestLoginSuccess";
    public static  String FG_UNITY_guest_login_fail_callback = "onGuestLoginFail";
    public static  String FG_UNITY_purchase_success_callback = "onPurchaseSuccess";
    public static  String FG_UNITY_purchase_fail_callback = "onPurchaseFail";
    public static  String FG_UNITY_restore_success_callback = "onRestoreSuccess";
    public static  String FG_UNITY_play_fullscreen_video_success_callback = "onPlayFullScreenVideoSuccess";
    public static  String FG_UNITY_play_fullscreen_video_fail_callback = "onPlayFullScreenVideoFail";
    public static  String FG_UNITY_add_window_video_success_callback = "onAddWindowVideoSuccess";
    public static  String FG_UNITY_add_window_video_fail_callback = "onAddWindowVideoFail";
    private static String TAG= FGUnityBridge.class.getSimpleName();
    /**
     * Null until createMSDKClient runs. The lifecycle methods check only sClient, while
     * doTaskOnMainThread checks both fields.
     */
    public static  MSDKClient sClient = null;
    public static  Activity sActivity = null;
    /**
     * Window video now shown. While it is non-null, FG_addWindowVideo adds nothing;
     * FG_removeWindowVideo clears it.
     */
    private static FGLocalMovieLoader sLoader = null;

    /**
     * autoLogin uploads login info only while this count is below 20.
     */
    private static int loginIndex = 0; //游客登录次数标志

    /**
     * Stores the Activity, builds and creates the client, then starts SDK init. initGame runs from
     * the init callback whatever result it reports. Full-screen and window video data are then set
     * from fixed JSON literals, and a parse or set failure is only logged.
     */
    public static void createMSDKClient(Activity activity, boolean isDebug) {
        sActivity = activity;
        sClient = new MSDKClient(activity, isDebug, 4);
        sClient.onCreate();
        sClient.initFGSDK("zh", new OnFGSDKInitListener() {
            @Override
            public void onResult(boolean result) {
                MsgLoger.d(TAG,"resultCode:"+result);
                initGame();
            }
        });

        // 全屏广告数据
        try {
            JSONObject value = new JSONObject("{'shop1':{'link':'https://shop.example/product/Magic%20Hula%20Hoop','videos':['movie.mp4'],'imgs':['max.jpg']}}");
            sClient.setVideos(value);
        } catch (Exception e) {
            MsgLoger.d(TAG, e.getMessage());
        }

        //右下角广告自定义数据
        try {
            JSONObject value = new JSONObject("{'29':{'app':'com.example.towers3.android','videos':['min'],'to_name':'Drag Towers Duel 3'}}");
            sClient.setWindowVideos(value);
        } catch (Exception e) {
            MsgLoger.d(TAG, e.getMessage());
        }
    }

    /**
     * Asks the client to finish initialization and sends the login outcome to the game. On
     * failure, autoLogin is posted on the main looper to run after 20000 ms.
     */
    private static void initGame() {
        sClient.initialSDKOnGameFinishDraw(new OnFGSDKCallbackListenner() {
            @Override
            public void onResult(JSONObject data) {
                Log.d(TAG, "int  data = " + data);
                // Every result here is uploaded, unlike autoLogin, which stops uploading once the
                // count reaches 20.
                FGAppEvent.logUploadLoginInfo(data);
                //游客登录的次数加1
                loginIndex++;
                // A missing isSuc reads as false with optBoolean, so the fail method is sent.
                if (data.optBoolean("isSuc")) {
                    UnityPlayer.UnitySendMessage(sGameObject_Callback_Name, FG_UNITY_guest_login_success_callback, getMsg(data));
                } else {
                    UnityPlayer.UnitySendMessage(sGameObject_Callback_Name, FG_UNITY_guest_login_fail_callback, getMsg(data));
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            autoLogin();
                        }
                    }, 20000);
                }
            }
        });

    }

    /**
     * Retries guest login. Each failure posts another retry 20 s later, so the chain goes on until
     * a success is reported. The counter is shared with initGame, which leaves it at 1. autoLogin
     * results are then uploaded while the count is 1 to 19, which is 19 uploads, and not after
     * that.
     */
    private static void autoLogin() {
        //20秒后重新登录
        sClient.loginGuest(4, new OnFGSDKCallbackListenner() {
            @Override
            public void onResult(JSONObject data) {
                Log.d(TAG, "guest login data" + data);
                if (loginIndex < 20) {
                    FGAppEvent.logUploadLoginInfo(data);
                }
                loginIndex++;
                if (data.optBoolean("isSuc")) {
                    UnityPlayer.UnitySendMessage(sGameObject_Callback_Name, FG_UNITY_guest_login_success_callback, getMsg(data));
                } else {
                    UnityPlayer.UnitySendMessage(sGameObject_Callback_Name, FG_UNITY_guest_login_fail_callback, getMsg(data));
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            autoLogin();
                        }
                    }, 20000);
                }
            }
        });
        Log.e(TAG, "autoLogin被调用了！！");
    }

    /**
     * Before createMSDKClient these lifecycle forwards do nothing, because sClient is still null.
     */
    public static void onStart() {
        Log.d(TAG, "onStart");
        if (sClient != null) {
            sClient.onStart();
        }
    }

    public static void onResume() {
        Log.d(TAG, "onResume");
        if (sClient != null) {
            sClient.onResume();
        }
    }

    public static void onPause() {
        if (sClient != null) {
            sClient.onPause();
        }
    }

    public static void onStop() {
        if (sClient != null) {
            sClient.onStop();
        }
    }

    public static void onDestroy() {
        if (sClient != null) {
            sClient.onDestroy();
        }
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (sClient != null) {
            sClient.onActivityResult(requestCode, resultCode, data);
        }
    }

    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (sClient != null) {
            sClient.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    public static void onNewIntent(Intent intent) {
        if (sClient != null) {
            sClient.onNewIntent(intent);
        }
    }

    /**
     * 游客登录
     */
    public static void FG_guestLogin() {
        // Unlike the initGame and autoLogin path, a failure here is reported without scheduling a
        // retry.
        doTaskOnMainThread(new Runnable() {
            @Override
            public void run() {
                sClient.loginGuest(4, new OnFGSDKCallbackListenner() {
                    @Override
                    public void onResult(JSONObject data) {
                        Log.d(TAG, "guest login data" + data);
                        FGAppEvent.logUploadLoginInfo(data);
                        if (data.optBoolean("isSuc")) {
                            UnityPlayer.UnitySendMessage(sGameObject_Callback_Name, FG_UNITY_guest_login_success_callback, getMsg(data));
                        } else {
                            UnityPlayer.UnitySendMessage(sGameObject_Callback_Name, FG_UNITY_guest_login_fail_callback, getMsg(data));
                        }
                    }
                });
                Log.e(TAG, "FG_guestLogin被调用了！！");
            }
        });

    }

    public static void FG_queryProductHasBuyed() {
        doTaskOnMainThread(new Runnable() {
            @Override
            public void run() {
                //查询之前购买但没消耗的产品：
                sClient.queryUnCompleteTransation(new OnFGSDKCallbackListenner() {
                    @Override
                    public void onResult(JSONObject data) {
                        // Whatever the query returns goes to the restore-success method. No
                        // failure method is sent on this path.
                        UnityPlayer.UnitySendMessage(sGameObject_Callback_Name, FG_UNITY_restore_success_callback, getMsg(data));
                    }
                });
            }
        });
    }

    /**
     * Builds the pay parameters from the current server id and the stored open id as roleId, with
     * itemType inapp and an empty extend when none is given. The object is filled on the calling
     * thread before the switch to the main thread, so a JSONException from put stops the call
     * before pay is requested.
     */
    private static void FG_purchase(final String productId, final String extend, final String currency) {
        try {
            final JSONObject params = new JSONObject();
            params.put("serverId", Constant.GAMESERVICEID);
            params.put("roleId", UTokenStorage.getOpenId());
            params.put("productId", productId);
            params.put("itemType", "inapp");
            params.put("currency", currency);
            params.put("extend", TextUtils.isEmpty(extend) ? "" : extend);

            doTaskOnMainThread(new Runnable() {
                @Override
                public void run() {
                    sClient.pay(params, new OnFGSDKCallbackListenner() {
                        @Override
                        public void onResult(JSONObject data) {
                            Log.d(TAG, "pay data" + data);
                            if (data.optBoolean("isSuc")) {
                                UnityPlayer.UnitySendMessage(sGameObject_Callback_Name, FG_UNITY_purchase_success_callback, getMsg(data));
                            } else {
                                UnityPlayer.UnitySendMessage(sGameObject_Callback_Name, FG_UNITY_purchase_fail_callback, getMsg(data));
                            }
                        }
                    });
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void FG_goToGooglePlay(final String android_applicationId) {
        doTaskOnMainThread(new Runnable() {
            @Override
            public void run() {
                // The store-page result is ignored, and nothing is sent back to the game.
                sClient.loadStorePageWithAppID(android_applicationId, new OnFGSDKCallbackListenner() {
                    @Override
                    public void onResult(JSONObject data) {

                    }
                });
            }
        });
    }

    public static void FG_ratingAndCommenting() {
        doTaskOnMainThread(new Runnable() {
            @Override
            public void run() {
                sClient.loadRatingView();
            }
        });
    }

    /**
     * Waits 2000 ms before dismissing the splash. new Handler() binds to the calling thread's
     * Looper, so the caller's thread needs one. The dismiss then goes through doTaskOnMainThread.
     */
    public static void hideSplash() {
        Log.e(TAG, "hideSplash 被调用了！！");
        Handler handler = new Handler();
        handler.postDelayed(() -> {
            Log.e(TAG, "==============Java流程 dismissSplash");
            doTaskOnMainThread(new Runnable() {
                @Override
                public void run() {
                    // The splash methods below all use this static dialog, so it has to be set in
                    // UnityPlayerActivity before they run.
                    UnityPlayerActivity.mSplashDialog.dismissSplash();
                }
            });
        }, 2000);
    }

    public static void setFontColor(final String hex) {
        doTaskOnMainThread(new Runnable() {
            @Override
            public void run() {
                // hex must be a form Color.parseColor accepts, such as #RRGGBB or #AARRGGBB; any
                // other text makes it throw IllegalArgumentException.
                UnityPlayerActivity.mSplashDialog.setFontColor(Color.parseColor(hex));
            }
        });
    }

    public static void setTips(final JSONArray tips) {
        doTaskOnMainThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Copies the JSON array into a String array for the dialog. If getString
                    // throws, setTips is never reached and the old tips stay.
                    String[] array = new String[tips.length()];
                    for (int i = 0; i < tips.length(); i++) {
                        array[i] = tips.getString(i);
                    }
                    UnityPlayerActivity.mSplashDialog.setTips(array);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public static void bgColor(final String hex) {
        doTaskOnMainThread(new Runnable() {
            @Override
            public void run() {
                UnityPlayerActivity.mSplashDialog.setBackgroundColor(Color.parseColor(hex));
            }
        });
    }

    public static void loading(final double percent) {
        doTaskOnMainThread(new Runnable() {
            @Override
            public void run() {
                // The cast truncates toward zero, so 42.9 becomes 42.
                UnityPlayerActivity.mSplashDialog.setPercent((int) percent);
            }
        });
    }

    public static void showTextInfo(final boolean showTextInfo) {
        doTaskOnMainThread(new Runnable() {
            @Override
            public void run() {
                UnityPlayerActivity.mSplashDialog.showTextInfo(showTextInfo);
            }
        });
    }


    /**
     * Builds the event from jsonString when it is non-empty, and otherwise from an empty object
     * when eventName is set. With both empty, nothing is sent. eventName, when present, replaces
     * any eventKey in the JSON. needUid, serverid, operatorid and opgameid are then put in,
     * replacing keys of the same name.
     */
    public static void FG_logCustomEvent(String eventName, String jsonString) {
        if (sClient == null) {
            return;
        }

        try {

            JSONObject status = null;
            if (!TextUtils.isEmpty(jsonString)) {
                // Malformed JSON makes this constructor throw. The catch below only prints it, so
                // the event is not sent.
                status = new JSONObject(jsonString);
            }
            if (status == null) {
                if (TextUtils.isEmpty(eventName)) {
                    Log.e(TAG, "FG_customEvent的jsonString的eventName参数和jsonString参数均为空，无法上报事件");
                    return;
                } else {
                    status = new JSONObject();
                }
            }
            if (!TextUtils.isEmpty(eventName)) {
                status.put("eventKey", eventName);
            }
            status.put("needUid", "1");
            // 当前所选择服务器的id
            status.put("serverid", Constant.GAMESERVICEID);

            // 当前所选择的运营商的id
            status.put("operatorid", "6");//字符串
            // 当前游戏的opgameid
            status.put("opgameid", Constant.OPID);
            FGAppEvent.logEvent(""+status);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Type 1 leaves the outcome to the listener alone. Any other type also sends the success
     * method with an empty payload as soon as playVideoWithCallback returns, on top of whatever
     * the listener reports later.
     */
    public static void FG_playFullScreenVideo(final int type)
    {
        doTaskOnMainThread(new Runnable() {
            @Override
            public void run() {
                try {
                    sClient.playVideoWithCallback(type, new MSDKVideoLoader.VideoListener() {
                        @Override
                        public void onReturnWithVideoFinished(JSONObject data) {
                            UnityPlayer.UnitySendMessage(sGameObject_Callback_Name, FG_UNITY_play_fullscreen_video_success_callback, getMsg(data));
                        }

                        @Override
                        public void onReturnWithVideoFailed(JSONObject data) {
                            UnityPlayer.UnitySendMessage(sGameObject_Callback_Name, FG_UNITY_play_fullscreen_video_fail_callback, getMsg(data));
                        }
                    });
                    if (type != 1) {
                        UnityPlayer.UnitySendMessage(sGameObject_Callback_Name, FG_UNITY_play_fullscreen_video_success_callback, "");
                    }
                }catch (Exception e){
                    MsgLoger.d(TAG,e.getMessage());
                }
            }
        });


    }

    public static void FG_addWindowVideo(final float rx, final float ry, final float scale)
    {
        if (sLoader != null) // 不能重复添加
        {
            return;
        }

        doTaskOnMainThread(new Runnable() {

            /**
             * User interface should always run on ui thread.
             */
            public void run() {
                // Checked again here: a second call from Unity's thread may have passed the check
                // above before this task ran.
                if (sLoader != null)
                {
                    return;
                }

                // Pixel sizes divided by density give dp; for example, 1080 px at density 3.0
                // gives 360.
                DisplayMetrics metrics = sActivity.getResources().getDisplayMetrics();
                int width = (int)(metrics.widthPixels / metrics.density);
                int height = (int)(metrics.heightPixels / metrics.density);

                // These dp sizes centre a 230x318 window scaled by scale, and rx and ry are then
                // added. With width 360, scale 1.0 and rx 0, x is (360 - 230) * 0.5 = 65.
                // 按 230x318 的窗口尺寸（乘以 scale）居中后再加上偏移
                sLoader = sClient.playWindowVideos(sActivity,
                        (int)(rx + (width - 230 * scale) * 0.5), 
                        (int)(ry + (height - 318 * scale) * 0.5), scale);

                // Success needs a loader that has a view. Both outcomes send getMsg(null), which
                // is an empty string.
                if (sLoader != null && sLoader.mView != null)
                {
                    MsgLoger.d(TAG, "添加成功！！");
                    UnityPlayer.UnitySendMessage(sGameObject_Callback_Name, FG_UNITY_add_window_video_success_callback, FGUnityBridge.getMsg(null));
                }
                else
                {
                    MsgLoger.d(TAG, "添加失败！！");
                    UnityPlayer.UnitySendMessage(sGameObject_Callback_Name, FG_UNITY_add_window_video_fail_callback, FGUnityBridge.getMsg(null));
                }
            }
        });
    }

    /**
     * Removes and forgets the current window so that a later FG_addWindowVideo can add one. With
     * no window shown, it does nothing.
     */
    public static void FG_removeWindowVideo()
    {
        doTaskOnMainThread(new Runnable() {
            /**
             * User interface should always run on ui thread.
             */
            @Override
            public void run() {
                if (sLoader != null)
                {
                    sClient.removeWindowVideos(sLoader);
                    sLoader = null;
                }
            }
        });
    }

    /**
     * A null task, or a missing client or Activity, drops the task without notice. On the main
     * thread the task runs at once, before this returns. From any other thread it is queued with
     * runOnUiThread and runs later.
     */
    private static void doTaskOnMainThread(Runnable task)
    {
        if (task == null)
        {
            return;
        }

        if (sClient == null || sActivity == null)
        {
            return;
        }

        // 检查是不是运行在主线程（UI线程），不是的话就切换到主线程
        if (Looper.getMainLooper() == Looper.myLooper())
        {
            task.run();
        }
        else
        {
            // Add the task to ui thread.
            // 切换到主线程
            sActivity.runOnUiThread(task);
        }

    }

    /**
     * Builds the UnitySendMessage payload: the digit 3 followed by the JSON text, so
     * {"isSuc":true} becomes 3{"isSuc":true}. A null object gives an empty string.
     */
    private static String getMsg(JSONObject data) {
        String msg = "";
        if (data != null) {
            msg = 3 + "" + data;
        }
        return msg;
    }
}
