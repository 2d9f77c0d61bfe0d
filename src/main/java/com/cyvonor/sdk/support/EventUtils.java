/*
 * Sends named platform events through FGAppEvent as a JSON string with eventKey set to the name,
 * isAd false and isPf true. The constants hold the event keys for game launch and for the start
 * and completion of SDK initialization.
 */
package com.cyvonor.sdk.support;

import android.util.Log;

import com.cyvonor.mutantbox.events.FGAppEvent;
import com.cyvonor.mutantbox.log.MsgLoger;

import org.json.JSONObject;

public class EventUtils {
    private static final String TAG=EventUtils.class.getName();
    /**
     * 游戏启动
     */
    public static final String APP_LAUNCH = "app1_game_launch";
    /**
     * 游戏统计sdk初始化的开始
     */
    public static final String APP_INIT_SDK_BEGIN = "app1_init_sdk_begin";
    /**
     * 游戏统计sdk初始完成回调
     */
    public static final String APP_INIT_SDK_SUCCESS = "app1_init_sdk_success";

    /**
     * A JSON error is only printed, and the event is then not sent.
     */
    public static void logEvent(String eventName) {
        try{
            JSONObject data = new JSONObject();
            data.put("eventKey", eventName);
            data.put("isAd",false);
            data.put("isPf",true);
            MsgLoger.d(TAG,data.toString());
            Log.e(TAG,"eventName:"+eventName);
            FGAppEvent.logEvent(data+"");
        }catch (Exception e){
            e.printStackTrace();
        }

    }
}
