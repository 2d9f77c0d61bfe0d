/*
 * logEvent parses the JSON with the shared Gson and reads eventKey and type from the result. It
 * hands both, with the whole map, to ReportDataEvents. A missing type becomes "custom". Any parse
 * or queue failure is logged and the event dropped, so callers never see an exception.
 */
package com.cyvonor.mutantbox.events;

import com.cyvonor.mutantbox.log.MsgLoger;
import com.cyvonor.mutantbox.utils.JsonUtil;

import org.json.JSONObject;

import java.util.Map;

/**
 * Turns a JSON event (single quotes allowed) into a mutable map and queues it with
 * ReportDataEvents. A "type" key makes it a flat cross record, otherwise it is sent as a ReportData
 * named by its "eventKey".
 */
public class FGAppEvent {
    private static final String TAG = "FGAppEvent";

    public static void logEvent(String json) {
        try {
            @SuppressWarnings("unchecked")
            Map<String, Object> map = JsonUtil.jsonToObject(json, Map.class);
            Object eventKey = map.get("eventKey");
            Object type = map.get("type");
            // String concatenation turns a non-string key into text, so a key of 3 becomes "3".
            ReportDataEvents.getInstances().ReportDataEvents(eventKey == null ? null : "" + eventKey,
                    type == null ? "custom" : "" + type, map);
        } catch (Exception e) {
            MsgLoger.e(TAG, "logEvent dropped " + json + ": " + e.getMessage());
        }
    }

    // 上报登录结果
    public static void logUploadLoginInfo(JSONObject data) {
        try {
            JSONObject event = new JSONObject();
            event.put("eventKey", "login");
            // optBoolean gives false and optString "" when the login reply lacks these keys.
            event.put("isSuc", data.optBoolean("isSuc"));
            event.put("msg", data.optString("msg"));
            logEvent(event.toString());
        } catch (Exception e) {
            MsgLoger.e(TAG, e.getMessage());
        }
    }
}
