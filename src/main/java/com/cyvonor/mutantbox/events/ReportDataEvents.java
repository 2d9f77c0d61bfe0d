/*
 * Queues analytics events in persistent storage as one JSON list and uploads them on a repeating
 * timer. ReportDataEvents(...) builds each event on a pool thread and appends it through
 * saveEventData. Every Timer tick posts a message to the handler, whose postEventData sends the
 * whole queue through HttpRequest. On an accepted reply it removes just the sent entries with
 * clearEventData and delete. Reads and writes of the stored list are synchronized on the
 * singleton, so each read-modify-write of the list completes before another starts; init must run
 * before anything queued is uploaded.
 */
package com.cyvonor.mutantbox.events;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.cyvonor.mutantbox.constant.Constant;
import com.cyvonor.mutantbox.intf.net.HttpListener;
import com.cyvonor.mutantbox.log.MsgLoger;
import com.cyvonor.mutantbox.mode.ReportData;
import com.cyvonor.mutantbox.net.HttpRequest;
import com.cyvonor.mutantbox.storage.Storage;
import com.cyvonor.mutantbox.storage.UTokenStorage;
import com.cyvonor.mutantbox.utils.JsonUtil;
import com.cyvonor.mutantbox.utils.ThreadManager;
import com.cyvonor.mutantbox.utils.TrackReportUtil;
import com.cyvonor.mutantbox.utils.Utils;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class ReportDataEvents {

    private static String TAG = "com.cyvonor.mutantbox.events.ReportDataEvents";

    /**
     * volatile so the double-checked locking in getInstances does not hand another thread a
     * reference to a partly built instance.
     */
    private volatile static ReportDataEvents instance;

    /**
     * Holds the batch loaded by the latest postEventData tick; the reply callback keeps its own
     * reference (sentDatas) instead of reading this field.
     */
    private List<Map<String, Object>> reportDatas;

    /**
     * Null until initTimer runs and again after onDestory; initTimer only schedules when it is
     * null, so a second init call keeps the first schedule.
     */
    private Timer timer;

    private ReportDataEvents() {
    }



    /**
     * The handler field is built in the constructor, so the no-argument Handler binds to the
     * Looper of whichever thread first calls this method, and that thread must have a Looper.
     */
    public static ReportDataEvents getInstances() {
        if (instance == null) {
            synchronized (ReportDataEvents.class) {
                if (instance == null) {
                    instance = new ReportDataEvents();
                }
            }
        }
        return instance;
    }

    public void init(){
        initTimer();
    }


    /**
     * Runs on the Timer's own thread and only posts what=1 to handler, so postEventData runs on
     * the handler's Looper thread rather than here.
     */
    class TimeerTask extends TimerTask {
        @Override
        public void run(){
            Message msg = new Message();
            msg.what = 1;
            handler.sendMessage(msg);
        }
    }

    /**
     * The period is the "tims" value in seconds, which postEventData stores from an accepted
     * reply; e.g. "30" gives 1000*30 = 30000 ms, and with nothing stored it is 60000 ms. The delay
     * is 0, so the first upload is attempted right after init, and a newly stored interval only
     * applies after onDestory and a fresh init.
     */
    private void initTimer(){
        MsgLoger.e(TAG,"initTimer");
        if(timer == null){
            if(Storage.getInstances().getString("tims") != null){
                // Integer.parseInt throws NumberFormatException if the stored string is not a
                // whole number, and Timer rejects a period of zero or less; postEventData only
                // stores values above zero.
                long time = Integer.parseInt( Storage.getInstances().getString("tims"));
                MsgLoger.e(TAG,"time init diff is "+time+"s");
               timer = new Timer();
                timer.schedule(new TimeerTask(),0, 1000*time);
            }else {
                timer = new Timer();
                MsgLoger.e(TAG,"time init diff is 60s");
                timer.schedule(new TimeerTask(),0, 1000*60);
            }

        }

    }

    /**
     * Loads the whole stored queue, appends eventInfo at the end and rewrites the JSON, so stored
     * order is save order. Synchronized so two pool threads cannot both read the old list and lose
     * one of their appends.
     */
    private synchronized void saveEventData(Map<String,Object> eventInfo){
        List<Map<String,Object>> list;
        if(getEventData() != null){
            list = getEventData();
        }else {
            list = new ArrayList<>();
        }
        list.add(eventInfo);
        saveEventDatas(JsonUtil.objetcToJson(list));
    }

    private synchronized void saveEventDatas(String reportdata){
        Storage.getInstances().putString("reportDatas",reportdata);
    }

    /**
     * Returns null, not an empty list, when nothing is stored or the stored string is empty, so
     * callers check for null. Gson reads JSON numbers in these maps as Double, while strings stay
     * String.
     */
    private synchronized List<Map<String,Object>> getEventData(){
        String str = Storage.getInstances().getString("reportDatas");
        if(!TextUtils.isEmpty(str)){
            return (List<Map<String,Object>>) JsonUtil.jsonToList(str,new TypeToken<ArrayList<Map<String,Object>>>(){});
        }
        return null;
    }

    private void clearEventData(){
        MsgLoger.i(TAG,"clearEventDatas");
        saveEventDatas("");
    }

    /**
     * Re-reads the stored list rather than reusing the sent batch, so events saved while the
     * request was in flight survive; only entries that delete matches are dropped, at most one
     * stored entry per sent entry.
     */
    private void clearEventData(List<Map<String,Object>> list){
        synchronized(this){
            List<Map<String,Object>> tmp = getEventData();
            for(int i = 0;i < list.size();i++){
                delete(list.get(i),tmp);
            }
            saveEventDatas(JsonUtil.objetcToJson(tmp));
            printLocalReportData();
        }
    }

    /**
     * Entries with a "type" key match on "timestamp" and checkEvent, and other entries on "time"
     * and all their fields, so another event of the same second stays queued. The target value is
     * turned into a string before it is compared. Only the first match is removed, and then the
     * result is true.
     */
    private boolean delete(Map<String,Object> target,List<Map<String,Object>> orig){
        for(int i = 0;i < orig.size();i++){
            Map<String,Object> tmp = orig.get(i);
            if(tmp.get("type") != null){
                if(target.get("timestamp") != null && (""+target.get("timestamp")).equals(tmp.get("timestamp")) && checkEvent(target, tmp)){
                    orig.remove(tmp);
                    return true;
                }
            }else{
                if(target.get("time") != null  && (""+target.get("time")).equals(tmp.get("time")) && target.equals(tmp)){
                    orig.remove(tmp);
                    return true;
                }
            }
        }
        return false;
    }

    private void printLocalReportData(){
        List<Map<String,Object>> tmp = getEventData();
        if(tmp == null){
            return;
        }
        MsgLoger.e(TAG,"loacl datas size "+tmp.size()+" | "+getEventNames(tmp));
    }


    /**
     * The work runs on a pool thread, so the event is stored after this returns; extra must be
     * non-null and mutable, and the caller should leave it alone meanwhile. With a "type" key,
     * extra itself is stamped with ids and queued as a flat map; otherwise it becomes the
     * properties of a ReportData.
     */
    public void ReportDataEvents(String eventName, String eventType, Map<String,Object> extra) {
        ThreadManager.getThreadPollProxy().execute(new Runnable() {
            @Override
            public void run() {
                String action = (String) extra.get("type");
                String uid = "unkonwn_error";
                if(action != null){
                    extra.put("gameid",""+ Constant.APPID);
                    // Seconds since the epoch as a string, e.g. 12345678 ms becomes "12345";
                    // delete matches queued typed entries on this exact string.
                    extra.put("timestamp",String.valueOf(System.currentTimeMillis() / 1000));
                    // Without an open id the entry gets the placeholder "unkonwn_error" plus
                    // needUid "1", which makes postEventData hold it back until an open id exists
                    // and then fill it in.
                    extra.put("ouid",!TextUtils.isEmpty(UTokenStorage.getOpenId()) ? UTokenStorage.getOpenId() : uid);
                    extra.put("timezone",Utils.getCurrentTimeZone());
                    extra.put("deviceid",Constant.DEVICE_ID);
                    extra.put("entry","android");
                    extra.put("needUid","1");
                    extra.put("opgameid",""+ Constant.OPID);
                    extra.put("serverid", Constant.GAMESERVICEID);
                    extra.put("sv", Constant.sv);

                    MsgLoger.i(TAG,"save event for type:"+action+"      "+extra.toString());
                    saveEventData(extra);
                }else {
                    ReportData event = new ReportData();
                    event.setIDFA(Constant.DEVICE_ID);
                    event.setAdvertising_id(Constant.AD_ID);
                    event.setAndroid_id(Constant.ANDROID_ID);
                    event.setApp_id("" + Constant.APPID);
                    event.setApp_version(Constant.GAME_VERSION);
                    event.setEvent(eventName);
                    event.setEvent_type(eventType);
                    event.setModel(Utils.getDeviceNodel());
                    event.setNetwork(Constant.NetworkType);
                    event.setOs("android");
                    event.setOs_version(Utils.getOSVersion());
                    event.setTime(String.valueOf(System.currentTimeMillis() / 1000));
                    event.setTime_zone(Utils.getCurrentTimeZone());
                    // This branch sets no needUid, which postEventData requires before it replaces
                    // a placeholder user id.
                    event.setUser_id(!TextUtils.isEmpty(UTokenStorage.getOpenId()) ? UTokenStorage.getOpenId() : uid);
                    event.setLang(Constant.GAME_LANG);
                    extra.put("sdk_version", Constant.SDK_VERSION);
                    event.setProperties(extra);
                    MsgLoger.i(TAG, "save event for name:" + eventName + "     uid:" + event.getUser_id());
                    // The JSON round trip turns the ReportData into the same Map shape as the
                    // other queue entries, so the queue is stored as one list of maps.
                    saveEventData((Map<String, Object>) JsonUtil.jsonToObject(JsonUtil.objetcToJson(event), Map.class));
                }
            }
        });
    }

    private void deleteduplicatedEvent(List<Map<String,Object>> list){
        List<Map<String,Object>> list2 = new ArrayList<>();
        for(int i = 0; i < list.size() ; i++){
            Map<String,Object> map = list.get(i);
                if(map.get("type") != null){
                for(int j = i+1;j < list.size();j++){
                    Map<String,Object> map2 = list.get(j);
                    if(map2.get("type") != null && !list2.contains(map2) && map.get("type").equals(map2.get("type"))){
                        Object adjust = map.get("act");
                        Object adjust2 = map2.get("act");
                        if(adjust != null && adjust2 != null){
                            adjust.equals(adjust2);
                        }
                    }
                }
                }
        }
    }

    /**
     * Two typed entries match when type is equal and category, action and param1 are each either
     * absent on both sides or equal; e.g. {type a, category b} and {type a, category b} match, but
     * a category present on only one side fails. map must have a non-null type, since its equals
     * is called directly.
     */
    private boolean checkEvent(Map<String,Object>map ,Map<String,Object>map2){
        if(!map.get("type").equals(map2.get("type"))){
            return false;
        }else{
           Object category = map.get("category");
           Object category2 = map2.get("category");
           if(category != null && category2 != null && !category.equals(category2)){
               return false;
           }
           if(category != null && category2 == null || (category == null && category2 != null)){
               return false;
           }

           Object action = map.get("action");
           Object action2 = map2.get("action");

           if(action != null && action2 != null && !action.equals(action2)){
               return false;
           }
            if(action != null && action2 == null || (action == null && action2 != null)){
                return false;
            }

            Object param1 = map.get("param1");
            Object param2 = map2.get("param1");

            if(param1 != null && param2 != null && !param1.equals(param2)){
                return false;
            }
            if(param1 != null && param2 == null || (param1 == null && param2 != null)){
                return false;
            }
            return true;
        }

    }



    /**
     * Runs on the handler's thread on each tick. Placeholder entries whose needUid is "1" or
     * "true" get the current open id if there is one. Otherwise they are left out of this batch
     * only: removeAll works on the loaded copy, and the stored queue keeps them for a later tick.
     */
    private void postEventData(){
        synchronized(this){
            reportDatas = getEventData();
            MsgLoger.i(TAG,"即将进行事件上报。总事件数："+(reportDatas != null? reportDatas.size():0));
            List<Map<String,Object>> missuidlist = new ArrayList<>();

            String openid = UTokenStorage.getOpenId();
            boolean isemptyopenid = TextUtils.isEmpty(openid);

            if(reportDatas != null){
                for(Map<String,Object> m : reportDatas){
                    Object uid = m.get("ouid");
                    if(uid != null && (""+uid).equals("unkonwn_error")){
                        Object needUid = m.get("needUid");
                        if(needUid != null && ("1".equals(needUid) || "true".equals(""+needUid))){
                            if(!isemptyopenid){
                                // The filled-in id exists only in the sent copy and the stored
                                // entry keeps the placeholder, but delete matches typed entries
                                // without comparing ouid, so it is still removed after an accepted
                                // reply.
                                m.put("ouid",openid);
                            }else{
                                missuidlist.add(m);
                            }
                        }
                    }
                }
            }

            if(missuidlist.size() > 0){
                reportDatas.removeAll(missuidlist);
                MsgLoger.i(TAG,"以下"+missuidlist.size()+"个事件缺少uid，等待下次上报:"+JsonUtil.objetcToJson(missuidlist));
            }

            // Also reached when every loaded entry was held back for a missing uid.
            if(reportDatas == null || reportDatas.size() == 0){
                MsgLoger.e(TAG,"reportDatas is null,no need report.");
                return;
            }

            MsgLoger.e(TAG,"begin data report size "+reportDatas.size()+" | "+JsonUtil.objetcToJson(reportDatas));

            // The reply clears what this request sent, even if a later tick has read the queue again.
            final List<Map<String,Object>> sentDatas = reportDatas;
            HttpRequest.getInstances().reportdata(sentDatas, new HttpListener() {
                @Override
                public void onResponse(JSONObject jsonObject) {
                    Log.d(TAG, "report response " + jsonObject);
                    int tims = jsonObject.optInt("tims");
                    String cent = jsonObject.optString("cent");
                    // Only cent "10007" counts as accepted. On any other reply, or on an error,
                    // the queue is kept and resent on the next tick. A missing or non-positive
                    // interval keeps the stored one.
                    if ("10007".equals(cent)) {
                        if (tims > 0) {
                            Storage.getInstances().putString("tims", "" + tims);
                        }
                        Storage.getInstances().putString("cent", cent);
                        clearEventData(sentDatas);
                    }
                    // Written on every response, accepted or not, but not when onErrorResponse is
                    // called.
                    Storage.getInstances().putLong("report_time", System.currentTimeMillis());
                }

                @Override
                public void onErrorResponse(String msg) {
                    MsgLoger.e(TAG, "reportError:" + msg);
                }
            });
        }
    }

    /**
     * Builds a log label: the first entry shows type-category-action for typed entries or event
     * otherwise, later ones only type or event; e.g. a typed a/b/c entry followed by an untyped
     * "login" gives "a-b-c | login".
     */
    private String getEventNames(List<Map<String,Object>> list){
        String names = "";
        for(int i = 0;i < list.size();i++){
            if(i == 0){
                if(list.get(i).get("type") == null){
                    names += list.get(i).get("event");
                }else{
                    names += list.get(i).get("type")+"-"+list.get(i).get("category")+"-"+list.get(i).get("action");
                }
            }else {
                if(list.get(i).get("type") == null){
                    names += " | "+list.get(i).get("event");
                }else {
                    names += " | "+list.get(i).get("type");
                }
            }
        }
        return names;
    }

    /**
     * Collects diagnostic data with TrackReportUtil and queues it as event "maintain" of type
     * "ops_track", so it goes out on a later tick with the rest of the queue; if the collected map
     * has a "type" key it takes the flat path instead.
     */
    public void diagnosisEvent(String uid){
        new TrackReportUtil().gatherInfo(uid, new TrackReportUtil.OnTrackReportListener() {
            @Override
            public void onFinish(Map<String, Object> map) {
                ReportDataEvents.this.ReportDataEvents("maintain","ops_track",map);
            }
        });
    }

    /**
     * Same as diagnosisEvent(uid), but passes pid and ouid to the gatherer.
     */
    public void diagnosisEvent(String pid,String ouid){
        new TrackReportUtil().gatherInfo(pid,ouid, new TrackReportUtil.OnTrackReportListener() {
            @Override
            public void onFinish(Map<String, Object> map) {
                ReportDataEvents.this.ReportDataEvents("maintain","ops_track",map);
            }
        });
    }

    //立即上报
    public void diagnosisEventImmediately(String uid){
        new TrackReportUtil().gatherInfo(uid, new TrackReportUtil.OnTrackReportListener() {
            @Override
            public void onFinish(Map<String, Object> map) {
                reportDiagnosisEvent(map);
            }
        });
    }

    //立即上报
    public void diagnosisEventImmediately(String pid,String ouid){
        new TrackReportUtil().gatherInfo(pid,ouid, new TrackReportUtil.OnTrackReportListener() {
            @Override
            public void onFinish(Map<String, Object> map) {
                reportDiagnosisEvent(map);
            }
        });
    }

    /**
     * Builds the same ReportData fields as the queued path but sends a one-entry list at once.
     * Nothing is stored, so a failed request is only logged and not retried. The reply is ignored,
     * so it neither clears the queue nor changes "tims". user_id is the raw open id, with no
     * placeholder when none is set.
     */
    private void reportDiagnosisEvent(Map<String, Object> map){
        ReportData event = new ReportData();
        event.setIDFA(Constant.DEVICE_ID);
        event.setAdvertising_id(Constant.AD_ID);
        event.setAndroid_id(Constant.ANDROID_ID);
        event.setApp_id(""+ Constant.APPID);
        event.setApp_version(Constant.GAME_VERSION);
        event.setEvent("maintain");
        event.setEvent_type("ops_track");
        event.setModel(Utils.getDeviceNodel());
        event.setNetwork(Constant.NetworkType);
        event.setOs("android");
        event.setOs_version(Utils.getOSVersion());
        event.setTime(String.valueOf(System.currentTimeMillis() / 1000));
        event.setTime_zone(Utils.getCurrentTimeZone());
        event.setUser_id(UTokenStorage.getOpenId());
        event.setLang(Constant.GAME_LANG);
        map.put("sdk_version", Constant.SDK_VERSION);
        event.setProperties(map);

        List<Map<String, Object>> list = new ArrayList<>();
        list.add((Map<String,Object>)JsonUtil.jsonToObject(JsonUtil.objetcToJson(event), Map.class));
        HttpRequest.getInstances().reportdata(list, new HttpListener() {
            @Override
            public void onResponse(JSONObject jsonObject) {
            }
            @Override
            public void onErrorResponse(String msg) {
                MsgLoger.e(TAG, "reportError:" + msg);
            }
        });
    }

    /**
     * Cancelling and nulling timer lets a later init start a new schedule that reads the current
     * "tims"; events already stored stay in Storage.
     */
    public void onDestory() {
        if(timer != null){
            MsgLoger.e(TAG,"cancel timer");
            timer.cancel();
            timer = null;
        }
    }

    public void onResum() {
    }

    public void onStop() {
    }

    /**
     * Every message runs postEventData, whatever its what value; since ticks arrive as messages,
     * uploads run one after another on this Looper thread.
     */
    private Handler handler = new Handler () {
        @Override
        public void handleMessage(Message msg) {
            postEventData();
            super.handleMessage(msg);
        }
    };
}
