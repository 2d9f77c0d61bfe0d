/*
 * Tests the event-reporting path from end to end. Events are logged through the bridge or the
 * report singleton and stored as a JSON array in the report queue; a timer tick then sends them to
 * a local SdkServer, and the server's reply removes them from the queue. Each test launches the
 * game through Harness and runs ticks by hand through Harness.tick, so the tests never wait on the
 * timer's real interval. The helpers poll the stored queue or the server's received reports,
 * idling the main looper between polls so that replies posted back to it get handled. The server
 * field exists only so the After method can stop whatever server a test started.
 */
package com.cyvonor.sdk.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.cyvonor.mutantbox.events.FGAppEvent;
import com.cyvonor.mutantbox.events.ReportDataEvents;
import com.cyvonor.mutantbox.storage.Storage;
import com.cyvonor.mutantbox.storage.UTokenStorage;
import com.google.gson.JsonObject;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.function.BooleanSupplier;

import sdkserver.SdkServer;

@RunWith(RobolectricTestRunner.class)
public class EventsTest {
    private SdkServer server;

    /**
     * Runs after every test, whether it passed or failed; server stays null in tests that never
     * start one.
     */
    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    /**
     * Waits until some report has key equal to value, then searches the reports again and returns
     * the first match; getAsString is called on the value, so the key must hold a primitive.
     */
    private JsonObject reported(String key, String value) throws InterruptedException {
        Harness.waitFor(() -> server.reports().stream().anyMatch(r -> r.has(key) && r.get(key).getAsString().equals(value)));
        return server.reports().stream().filter(r -> r.has(key) && r.get(key).getAsString().equals(value)).findFirst().get();
    }

    /**
     * Polls the raw queue text until it contains event, then returns the first queued entry whose
     * JSON text contains it; because matching is by substring, a name that appears anywhere inside
     * another entry matches that entry as well.
     */
    private static JSONObject queued(String event) throws Exception {
        Harness.waitFor(() -> Harness.queue().contains(event));
        return inQueue(event);
    }

    /**
     * Reads the queue once, without waiting. Harness.queue gives "" when nothing is stored, and
     * new JSONArray("") throws, so callers only use this once the entry is known to be queued; if
     * nothing matches, the AssertionError fails the test.
     */
    private static JSONObject inQueue(String event) throws Exception {
        JSONArray queue = new JSONArray(Harness.queue());
        for (int i = 0; i < queue.length(); i++) {
            if (queue.getJSONObject(i).toString().contains(event)) {
                return queue.getJSONObject(i);
            }
        }
        throw new AssertionError();
    }

    @Test
    public void customEventIsQueuedThenSentOnTheNextTick() throws Exception {
        // The server answers every request with an empty JSON object.
        server = new SdkServer("{}").start();
        Harness.launch();
        // Blocks until Unity has received the first onGuestLoginSuccess message, so login has
        // finished before the event is logged.
        Harness.message("onGuestLoginSuccess", 1);
        // The properties use single quotes, which org.json accepts, and level comes back as the
        // integer 3 alongside the fields the SDK adds.
        FGUnityBridge.FG_logCustomEvent("level_up", "{'level':3}");
        JSONObject properties = queued("level_up").getJSONObject("properties");
        assertEquals("level_up", properties.getString("eventKey"));
        assertEquals(3, properties.getInt("level"));
        assertEquals("1", properties.getString("needUid"));
        assertEquals("1", properties.getString("serverid"));
        assertEquals("6", properties.getString("operatorid"));
        assertEquals(1001, properties.getInt("opgameid"));

        // Only a tick sends the queue; until this call, level_up only sits in storage.
        Harness.tick();
        JsonObject sent = reported("event", "level_up");
        assertEquals(UTokenStorage.getOpenId(), sent.get("user_id").getAsString());
        // Once the reply is handled, the entry leaves the queue and the key tims holds "60"; the
        // reply's interval case is checked in acceptedReplyWithoutAnIntervalKeepsTheTimerStarting.
        Harness.waitFor(() -> !Harness.queue().contains("level_up"));
        assertEquals("60", Storage.getInstances().getString("tims"));

        // An empty event key and properties that fail to parse must both be dropped. The queue
        // text is compared before and after; the sleep plus idle stands in for waitFor, which can
        // only wait for something to happen, not for it to stay absent.
        String before = Harness.queue();
        FGUnityBridge.FG_logCustomEvent("", "");
        FGUnityBridge.FG_logCustomEvent("broken", "{'level':");
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(before, Harness.queue());
    }

    @Test
    public void typeEventWaitsForAnOpenId() throws Exception {
        // No server is running yet, and the guest login below fails, so there is no open id.
        Harness.launch();
        Harness.message("onGuestLoginFail", 1);
        FGAppEvent.logEvent("{'type':'cross','category':'cross_reward_start','action':'cross_reward_start'}");
        // Without an open id the entry is still queued, with ouid set to the literal string
        // asserted here.
        assertEquals("unkonwn_error", queued("cross_reward_start").getString("ouid"));

        // Once the server is up, a tick sends the login report but nothing carrying a type key,
        // and the cross event stays in the queue.
        server = new SdkServer("{}").start();
        Harness.tick();
        reported("event", "login");
        assertTrue(server.reports().stream().noneMatch(r -> r.has("type")));
        assertTrue(Harness.queue().contains("cross_reward_start"));

        // After a guest login succeeds, the next tick sends the held event with ouid equal to the
        // stored open id.
        FGUnityBridge.FG_guestLogin();
        Harness.message("onGuestLoginSuccess", 1);
        Harness.tick();
        assertEquals(UTokenStorage.getOpenId(), reported("category", "cross_reward_start").get("ouid").getAsString());
    }

    /** Waits on the other threads alone, so what they post to the main looper stays unhandled. */
    private static void awaitWithoutIdling(BooleanSupplier condition) throws InterruptedException {
        // Gives up after 1000 polls of 10 ms, about 10 s. Unlike Harness.waitFor, it never idles
        // the main looper by itself.
        for (int i = 0; !condition.getAsBoolean(); i++) {
            assertTrue("timed out", i < 1000);
            Thread.sleep(10);
        }
    }

    @Test
    public void eventQueuedWhileAReportIsInFlightStaysQueued() throws Exception {
        server = new SdkServer("{}").start();
        Harness.launch();
        Harness.message("onGuestLoginSuccess", 1);
        // Busy-waits until the first 100 ms of a wall-clock second, so that level_up and
        // level_down, logged moments apart, get the same time value; the assertion at the end
        // relies on this.
        while (System.currentTimeMillis() % 1000 > 100) {
            Thread.sleep(1);
        }
        FGUnityBridge.FG_logCustomEvent("level_up", "{}");
        queued("level_up");
        FGUnityBridge.FG_logCustomEvent("score", "{}");
        queued("score");
        Harness.tick();
        // Idles until the tick's request has gone out, then no more: its reply waits unhandled.
        awaitWithoutIdling(() -> {
            // Checks before idling, so the looper stops being idled as soon as score reaches the
            // server, and the reply's handling is left pending.
            if (server.reports().toString().contains("score")) {
                return true;
            }
            shadowOf(Looper.getMainLooper()).idle();
            return false;
        });
        // Logged while the tick's reply is still unhandled.
        FGUnityBridge.FG_logCustomEvent("level_down", "{}");
        awaitWithoutIdling(() -> Harness.queue().contains("level_down"));
        // Both entries have equal time strings, so their timestamps cannot be what tells the
        // reported entry from the new one.
        assertEquals("both in one second", inQueue("level_up").getString("time"), inQueue("level_down").getString("time"));

        // waitFor idles the looper, so the reply is handled now: it removes the reported level_up
        // but keeps level_down, which was queued after the request had left.
        Harness.waitFor(() -> !Harness.queue().contains("level_up"));
        assertTrue(Harness.queue().contains("level_down"));
    }

    @Test
    public void acceptedReplyWithoutAnIntervalKeepsTheTimerStarting() throws Exception {
        server = new SdkServer("{}").start();
        // The server's reply carries no report interval.
        server.setReportInterval(null);
        Harness.launch();
        FGUnityBridge.FG_logCustomEvent("level_up", "{}");
        queued("level_up");
        Harness.tick();
        Harness.waitFor(() -> !Harness.queue().contains("level_up"));
        // A second tick after that reply still leaves tims unset.
        Harness.tick();
        assertNull(Storage.getInstances().getString("tims"));
    }

    @Test
    public void appLaunchIsSentAsAReportDataEvent() throws Exception {
        server = new SdkServer("{}").start();
        Harness.launch();
        // APP_LAUNCH goes through the same queue and tick; the report has a non-empty time, isPf
        // true in its properties and os "android".
        EventUtils.logEvent(EventUtils.APP_LAUNCH);
        queued(EventUtils.APP_LAUNCH);
        Harness.tick();
        JsonObject sent = reported("event", EventUtils.APP_LAUNCH);
        assertFalse(sent.get("time").getAsString().isEmpty());
        assertTrue(sent.getAsJsonObject("properties").get("isPf").getAsBoolean());
        assertEquals("android", sent.get("os").getAsString());
    }

    @Test
    public void unreachableServerKeepsTheQueueForTheNextTick() throws Exception {
        // No server is running, so the tick's request cannot succeed.
        Harness.launch();
        FGUnityBridge.FG_logCustomEvent("level_up", "{}");
        queued("level_up");
        Harness.tick();
        // The sleep lets the failed request finish, and the idle handles its outcome; level_up
        // must still be queued afterwards.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Harness.queue().contains("level_up"));

        // With the server now up, the next tick sends the kept entry, and the reply clears it.
        server = new SdkServer("{}").start();
        Harness.tick();
        reported("event", "level_up");
        Harness.waitFor(() -> !Harness.queue().contains("level_up"));
    }

    @Test
    public void diagnosisEventIsQueuedOrSentAtOnce() throws Exception {
        server = new SdkServer("{}").start();
        Harness.launch();
        // diagnosisEvent queues an entry with event "maintain" and event_type "ops_track".
        ReportDataEvents.getInstances().diagnosisEvent("player7");
        JSONObject queued = queued("player7");
        assertEquals("maintain", queued.getString("event"));
        assertEquals("ops_track", queued.getString("event_type"));

        // The immediate variant reaches the server without a tick, while player7 stays in the
        // queue because no tick has run.
        ReportDataEvents.getInstances().diagnosisEventImmediately("player8");
        JsonObject sent = reported("event", "maintain");
        assertEquals("player8", sent.getAsJsonObject("properties").get("uid").getAsString());
        assertTrue(Harness.queue().contains("player7"));
    }
}
