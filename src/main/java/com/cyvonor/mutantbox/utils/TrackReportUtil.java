/*
 * Both gatherInfo overloads build the same device map, add their own ids and call the listener
 * synchronously before returning. The values come from Constant and Utils, so the Constant ones
 * are empty until MSDKClient.onCreate. Each call makes a new HashMap, which the listener may keep
 * or change.
 */
package com.cyvonor.mutantbox.utils;

import com.cyvonor.mutantbox.constant.Constant;

import java.util.HashMap;
import java.util.Map;

/**
 * Gathers a diagnosis map: the ids given plus the device and network facts.
 */
public class TrackReportUtil {

    public interface OnTrackReportListener {
        void onFinish(Map<String, Object> map);
    }

    public void gatherInfo(String uid, OnTrackReportListener listener) {
        Map<String, Object> map = deviceInfo();
        // The uid overload adds one key; the other adds pid and ouid, so the keys differ by
        // overload.
        map.put("uid", uid);
        listener.onFinish(map);
    }

    public void gatherInfo(String pid, String ouid, OnTrackReportListener listener) {
        Map<String, Object> map = deviceInfo();
        map.put("pid", pid);
        map.put("ouid", ouid);
        listener.onFinish(map);
    }

    private Map<String, Object> deviceInfo() {
        Map<String, Object> map = new HashMap<>();
        map.put("deviceid", Constant.DEVICE_ID);
        map.put("model", Utils.getDeviceNodel());
        map.put("os_version", Utils.getOSVersion());
        map.put("network", Constant.NetworkType);
        map.put("timezone", Utils.getCurrentTimeZone());
        return map;
    }
}
